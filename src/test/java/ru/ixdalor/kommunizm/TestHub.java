package ru.ixdalor.kommunizm;

import hub.HubStub;

/** Starts the hub stand-in once per sandbox and points Net at it through kommunizm.hub. */
final class TestHub {
    static HubStub hub;

    static synchronized String start() {
        if (hub == null) hub = HubStub.start(0);
        String base = "http://127.0.0.1:" + hub.port();
        System.setProperty("kommunizm.hub", base);
        return base;
    }

    private TestHub() {}
}

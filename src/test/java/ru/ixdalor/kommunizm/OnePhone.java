package ru.ixdalor.kommunizm;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The phone in a test: an account on the hub stand-in, a fresh mail store, HomeActivity, its dialogs and fields. */
final class OnePhone {
    /** This phone is the account acc (token "" = never logged in): LanAgent stopped, MailTab's state cleared. */
    static void be(JSONObject acc, String token) throws Exception {
        LanAgent.stop();
        KampfServiceTest.portFree();
        Tap.phone(RuntimeEnvironment.getApplication(), acc.getString("code"), acc.getString("name"), token);
        MailTab.view = MailTab.VIEW_LIST; MailTab.lastSig = ""; MailTab.etherAutoBusy = false; MailTab.editing = false;
        MailTab.shelf = 0; MailTab.listFilter = 0; MailTab.draftTo = ""; MailTab.draftText = ""; MailTab.draftPlace = ""; MailTab.routeDraft = "";
    }

    static HomeActivity home() { return Robolectric.buildActivity(HomeActivity.class).setup().get(); }

    static View screen(HomeActivity a) { return a.getWindow().getDecorView(); }

    static Dialog latest() { return ShadowDialog.getLatestDialog(); }

    static View top() { return latest().getWindow().getDecorView(); }

    /** The n-th text field under v, counted from the top. */
    static EditText field(View v, int n) {
        java.util.List<EditText> out = new java.util.ArrayList<>();
        fields(v, out);
        return out.get(n);
    }

    static void fields(View v, java.util.List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
    }

    private OnePhone() {}
}

/*
 * Sends every request through call, which passes the URL through route, writes an optional UTF-8
 * JSON body and returns the reply body as text, or null when anything fails. The session token
 * lives in one volatile static: loadToken fills it from the "kommunizm" preferences, setToken
 * replaces it and withToken adds it to a URL's query. lanIp only reads local network interfaces.
 */
package ru.ixdalor.kommunizm;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** Связь с пультом: GET и POST JSON, жетон и адрес телефона в локальной сети. */
public final class Net {
    /**
     * volatile so a token set on one thread is seen by requests running on another.
     */
    private static volatile String token = "";

    private Net() {}

    public static String token() { return token == null ? "" : token; }

    public static void setToken(String t) { token = t == null ? "" : t; }

    public static void loadToken(Context c) {
        setToken(c.getSharedPreferences("kommunizm", Context.MODE_PRIVATE).getString("token", ""));
    }

    public static String withToken(String url) {
        // With no query yet the token starts one, otherwise it is appended with &; Uri.encode
        // percent-escapes it.
        return url + (url.contains("?") ? "&" : "?") + "token=" + Uri.encode(token());
    }

    /**
     * The hub's hosts are written into the code; the system property kommunizm.hub
     * (say http://127.0.0.1:8089) sends every request to that base instead, path and query kept.
     */
    static String route(String url) {
        String base = System.getProperty("kommunizm.hub", "");
        // Only https URLs are rewritten; an unset property or another scheme keeps the URL
        // unchanged.
        if (base.isEmpty() || !url.startsWith("https://")) return url;
        int slash = url.indexOf('/', "https://".length());
        // No slash after the host means no path, so the result is the base alone.
        if (slash < 0) slash = url.length();
        // A trailing slash on the base is dropped, since the kept path already begins with one.
        String b = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        return b + url.substring(slash);
    }

    public static String getUrl(String url) { return call("GET", url, null); }

    public static String postJson(String url, String json) { return call("POST", url, json); }

    private static String call(String method, String url, String json) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(route(url)).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestMethod(method);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream o = c.getOutputStream()) { o.write(json.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            // Statuses 400 and above are read from the error stream, so the hub's error body still
            // reaches the caller as text.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            // getErrorStream may be null, which gives the same null as a failure.
            if (in == null) return null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            return bo.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Адрес этого телефона в локальной сети (10/8, 172.16/12, 192.168/16), или "". */
    public static String lanIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The first up, non-loopback interface with an IPv4 site-local address wins; IPv6
                // addresses are skipped.
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
            }
        } catch (Exception ignored) {}
        return "";
    }
}

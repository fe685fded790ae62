package ru.ixdalor.kommunizm;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Адресная книга: справочник товарищей с приложением (копия с пульта в prefs «book»),
 * свои имена для них (prefs «aliases», только на этом телефоне) и контакты телефона.
 */
public final class Book {
    private Book() {}

    static final int REQ_CONTACTS = 73;

    private static volatile List<Entry> entries;
    // копия a.aliases для Entry.display(); list(a) обновляет её
    private static JSONObject al = new JSONObject();

    /** Товарищ из справочника. */
    public static final class Entry {
        public final String code, name, city;
        Entry(String code, String name, String city) { this.code = code; this.name = name; this.city = city; }
        /** Своё имя, если дано, иначе имя из справочника. */
        public String display() {
            String s = al.optString(MailStore.normCode(code), "");
            return s.isEmpty() ? name : s;
        }
        public String sub() { return HomeActivity.display(code) + (city.isEmpty() ? "" : " · " + city); }
    }

    /** Контакт из записной книжки телефона. */
    public static final class Phone {
        final String name;
        public Entry comrade, maybe;
        Phone(String name) { this.name = name; }
        public String display() { return name; }
    }

    /** Справочник — из копии в prefs. */
    public static void load(HomeActivity a) {
        List<Entry> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(a.getSharedPreferences("kommunizm", 0).getString("book", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new Entry(o.optString("code", ""), o.optString("name", ""), o.optString("city", "")));
            }
        } catch (Exception ignored) {}
        entries = out;
    }

    public static List<Entry> list(HomeActivity a) {
        if (entries == null) load(a);
        al = a.aliases;
        return entries;
    }

    /** Обновить справочник с пульта в фоне; done зовётся из того же фонового потока, чем бы ни кончилось. */
    public static void kick(HomeActivity a, Runnable done) {
        new Thread(() -> {
            String r = Net.getUrl(Net.withToken("https://hub.example/hub/book"));
            try {
                JSONArray c = new JSONObject(r == null ? "{}" : r).getJSONArray("comrades");
                a.getSharedPreferences("kommunizm", 0).edit().putString("book", c.toString()).apply();
                load(a);
            } catch (Exception ignored) {} // нет связи или жетона — остаётся прежний
            done.run();
        }).start();
    }

    /** Своё имя для кода, или "". */
    public static String alias(HomeActivity a, String code) {
        return a.aliases.optString(MailStore.normCode(code), "");
    }

    /** Записать своё имя в prefs «aliases»; пустое — стереть. a.aliases перечитывает вызывающий. */
    public static void setAlias(HomeActivity a, String code, String name) {
        SharedPreferences sp = a.getSharedPreferences("kommunizm", 0);
        try {
            JSONObject o = new JSONObject(sp.getString("aliases", "{}"));
            String k = MailStore.normCode(code), n = name.trim();
            if (n.isEmpty()) o.remove(k); else o.put(k, n);
            sp.edit().putString("aliases", o.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Куда уйдёт письмо: код, место, своё имя, имя из справочника или соседа; "" — не понял. */
    public static String resolve(HomeActivity a, String text) {
        String t = text.trim();
        if (t.isEmpty()) return "";
        String d = MailStore.addrOf(t);
        if (d.matches("kom.*[0-9].*|selo.*")) return d;
        for (Iterator<String> it = a.aliases.keys(); it.hasNext(); ) {
            String k = it.next();
            if (a.aliases.optString(k, "").equalsIgnoreCase(t)) return k;
        }
        for (Entry e : list(a)) if (e.name.equalsIgnoreCase(t)) return MailStore.addrOf(e.code);
        for (LanAgent.Neigh n : LanAgent.neighbours()) if (n.name.equalsIgnoreCase(t)) return MailStore.addrOf(n.code);
        return "";
    }

    /** Строка под «кому»: кого это значит. */
    public static String explain(HomeActivity a, String text) {
        String t = text.trim(), addr = resolve(a, t);
        if (t.isEmpty()) return "кому пишу — пока не указано";
        if (addr.isEmpty()) return "не разобрал адрес";
        if (MailStore.isPlace(addr)) return "→ место: " + t;
        String nm = MailTab.nameByCode(a, addr);
        for (LanAgent.Neigh n : LanAgent.neighbours())
            if (nm.isEmpty() && MailStore.addrOf(n.code).equals(addr)) nm = n.name;
        return "→ " + (nm.isEmpty() ? "" : nm + " ") + "(" + HomeActivity.display(addr) + ")";
    }

    /** 1 товарищ, 2–4 товарища, 5+ товарищей; 11–14 — товарищей. */
    public static String pluralComrade(int n) {
        int d = n % 10, h = n % 100;
        if (h >= 11 && h <= 14 || d == 0 || d >= 5) return "товарищей";
        return d == 1 ? "товарищ" : "товарища";
    }

    public static boolean contactsAllowed(HomeActivity a) {
        return a.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static void askContacts(HomeActivity a) {
        a.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQ_CONTACTS);
    }

    /** Контакты телефона; comrade — уже привязан своим именем, maybe — тёзка из справочника. */
    public static List<Phone> phones(HomeActivity a) {
        List<Phone> out = new ArrayList<>();
        Cursor c = a.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, ContactsContract.Contacts.DISPLAY_NAME);
        if (c == null) return out;
        try {
            while (c.moveToNext()) {
                String nm = c.getString(0) == null ? "" : c.getString(0).trim();
                if (nm.isEmpty()) continue;
                Phone p = new Phone(nm);
                for (Entry e : list(a)) {
                    if (p.comrade == null && alias(a, e.code).equalsIgnoreCase(nm)) p.comrade = e;
                    if (p.maybe == null && e.name.equalsIgnoreCase(nm)) p.maybe = e;
                }
                out.add(p);
            }
        } finally { c.close(); }
        return out;
    }
}

/*
 * Stores the app's letters and a short per-letter path log in one SQLite database, opened through
 * a process-wide singleton. Letters written here become OUT rows, and JSON response bodies are
 * merged in as IN rows (mergeIncoming) or as BAG rows carried for others (mergeBag). Further
 * bodies raise statuses or remove rows (markAccepted, mergeJournal, mergeAcked), and prune drops
 * old rows. bump only moves status upward, upsert keeps a row's fs and readPeer when it is
 * rewritten, and most state changes also append a transit entry. onUpgrade adds the later columns
 * to older databases, and read tolerates their absence.
 */
package ru.ixdalor.kommunizm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Хранилище писем «Коммунизма» в SQLite.
 *
 * У каждого письма глобально-уникальный id и направление
 * (OUT — пишу я, IN — мне, BAG — чужие письма в моей сумке).
 * Входящие дедуплицируются по id (PRIMARY KEY), так что письмо не задваивается.
 */
public final class MailStore extends SQLiteOpenHelper {

    /**
     * Values of the dir column; every query below separates outgoing, incoming and carried letters
     * by these numbers.
     */
    public static final int OUT = 0;
    public static final int IN = 1;
    public static final int BAG = 2;  // моя сумка с чужими письмами
    /** Предел сумки с чужими письмами. */
    public static final int CAP_BAG = 100;
    /**
     * Status codes are ordered by progress: bump keeps the larger of the stored and requested
     * code, so a new stage must get a number that fits this order.
     */
    public static final int S_WRITTEN = 0;   // написано, лежит у меня
    public static final int S_IN_BAG = 1;    // в сумке курьера
    public static final int S_AT_HUB = 2;    // на пульте
    public static final int S_DELIVERED = 3; // входящее: привезено мне
    public static final int S_HANDED = 4;    // исходящее: вручено адресату

    /** Срок хранения писем, дней. */
    public static final int KEEP_DAYS = 183;

    private static final String DB = "kommunizm-mail.db";
    /**
     * Schema version; raising it runs onUpgrade, where each step is guarded by oldV and also added
     * to onCreate for fresh installs.
     */
    private static final int VER = 4;
    /**
     * volatile makes the double-checked locking in get publish a fully built instance to other
     * threads.
     */
    private static volatile MailStore one;

    /**
     * Double-checked locking: the first call creates the helper from the application context, so
     * no Activity is held. Every later call returns the same object and ignores its ctx.
     */
    public static MailStore get(Context ctx) {
        if (one == null) {
            synchronized (MailStore.class) {
                if (one == null) one = new MailStore(ctx.getApplicationContext());
            }
        }
        return one;
    }

    private MailStore(Context ctx) {
        // No cursor factory is given; the database file is opened or created lazily on the first
        // getReadableDatabase or getWritableDatabase call.
        super(ctx, DB, null, VER);
    }

    /**
     * Runs only when the database file is new. It already contains the place, fs and readpeer
     * columns, so onUpgrade never runs for fresh installs. ts is TEXT in now() format, so ORDER BY
     * ts is a string sort that matches time order for same-format values.
     */
    @Override public void onCreate(SQLiteDatabase d) {
        d.execSQL("CREATE TABLE IF NOT EXISTS letters(id TEXT PRIMARY KEY,dir INTEGER NOT NULL,"
                + "frm TEXT NOT NULL,toc TEXT NOT NULL,kind TEXT NOT NULL DEFAULT 'letter',"
                + "text TEXT NOT NULL DEFAULT '',attach TEXT NOT NULL DEFAULT '',"
                + "attach_kind TEXT NOT NULL DEFAULT '',ts TEXT NOT NULL,"
                + "delivered_ts TEXT NOT NULL DEFAULT '',status INTEGER NOT NULL DEFAULT 0,"
                + "read INTEGER NOT NULL DEFAULT 0,hops INTEGER NOT NULL DEFAULT 0,"
                + "seen_by TEXT NOT NULL DEFAULT '',for_id TEXT NOT NULL DEFAULT '',"
                + "place TEXT NOT NULL DEFAULT '',fs INTEGER NOT NULL DEFAULT 0,readpeer INTEGER NOT NULL DEFAULT 0)");
        // Serves the many queries that filter on dir and sort by ts.
        d.execSQL("CREATE INDEX IF NOT EXISTS letters_dir ON letters(dir, ts)");
        d.execSQL("CREATE INDEX IF NOT EXISTS letters_status ON letters(status)");
        // transit — журнал пути письма на этом устройстве: кто, когда, что случилось
        d.execSQL("CREATE TABLE IF NOT EXISTS transit(n INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "lid TEXT NOT NULL, who TEXT NOT NULL, note TEXT NOT NULL, ts TEXT NOT NULL)");
        // Serves the per-letter lookups, trims and deletes in transit, transitText and delete.
        d.execSQL("CREATE INDEX IF NOT EXISTS transit_lid ON transit(lid)");
    }

    @Override public void onUpgrade(SQLiteDatabase d, int oldV, int newV) {
        if (oldV < 2) {
            Cursor c = d.rawQuery("PRAGMA table_info(letters)", null);
            boolean hasPlace = false;
            try { while (c.moveToNext()) if ("place".equals(c.getString(1))) { hasPlace = true; break; } } finally { c.close(); }
            if (!hasPlace) d.execSQL("ALTER TABLE letters ADD COLUMN place TEXT NOT NULL DEFAULT ''");
        }
        if (oldV < 3) {
            Cursor c = d.rawQuery("PRAGMA table_info(letters)", null);
            boolean hasFs = false;
            try { while (c.moveToNext()) if ("fs".equals(c.getString(1))) { hasFs = true; break; } } finally { c.close(); }
            if (!hasFs) d.execSQL("ALTER TABLE letters ADD COLUMN fs INTEGER NOT NULL DEFAULT 0");
            // ALTER fills existing rows with the default 0, so fs is derived from ts right after
            // the column is added.
            backfillFs(d);
        }
        if (oldV < 4) {
            Cursor c = d.rawQuery("PRAGMA table_info(letters)", null);
            boolean hasRp = false;
            try { while (c.moveToNext()) if ("readpeer".equals(c.getString(1))) { hasRp = true; break; } } finally { c.close(); }
            if (!hasRp) d.execSQL("ALTER TABLE letters ADD COLUMN readpeer INTEGER NOT NULL DEFAULT 0");
        }
    }

    /** Заполняет fs из ts у строк, где fs ещё не задан. */
    private static void backfillFs(SQLiteDatabase d) {
        // Picks rows whose fs is still unset; rows that already have a value are left alone.
        Cursor c = d.rawQuery("SELECT id, ts FROM letters WHERE fs IS NULL OR fs=0", null);
        // Updates are collected and applied after the cursor is closed, so the table is not
        // written while it is being iterated.
        java.util.ArrayList<Object[]> fix = new java.util.ArrayList<>();
        try {
            while (c.moveToNext()) {
                String id = c.getString(0), ts = c.getString(1);
                // Default when ts cannot be parsed: the time of the migration itself.
                long v = System.currentTimeMillis();
                // Only the first 19 characters are parsed, as yyyy-MM-dd HH:mm:ss (now()) or with 'T'
                // in place of the space. A shorter or unparsable ts falls back to the current time.
                if (ts != null && ts.length() >= 19) {
                    try { v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                            .parse(ts.substring(0, 19).replace('T', ' ')).getTime(); } catch (Exception ignore) { }
                }
                // Stored as {fs, id} to match the two placeholders of the UPDATE below.
                fix.add(new Object[]{v, id});
            }
        } finally { c.close(); }
        for (Object[] f : fix)
            d.execSQL("UPDATE letters SET fs=? WHERE id=?", f);
    }

    // ---------- служебное ----------

    public static String now() {
        // Device-local time, always 19 characters and zero-padded, so string comparison and ORDER
        // BY ts follow time order. prune and shiftDays rely on this same format.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Генерация id письма. myCode — мой код, чтобы id был из него. */
    public static String newId(String myCode) {
        // Lowercases the code and drops everything outside [a-z0-9]; null or a code with nothing
        // left becomes "anon". For example, "Kom-7" becomes "kom7", and the id reads "kom7-", then
        // the current millis in base 36, "-", then a random value below 0xffffff in base 36.
        String c = (myCode == null) ? "anon" : myCode.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        if (c.isEmpty()) c = "anon";
        return c + "-" + Long.toString(System.currentTimeMillis(), 36)
                + "-" + Integer.toString((int) (Math.random() * 0xffffff), 36);
    }

    /** Код адресата: часть после последнего '@', нижний регистр, «ком»/«село» → латиница, только [a-z0-9]. */
    public static String addrOf(String raw) {
        // Trailing "@…" wins because lastIndexOf is used. For example, " Иван@Ком12 " becomes
        // "ком12", then "kom12". Only the two prefixes are transliterated; any other Cyrillic
        // letter is removed by the final filter, so "Иван" alone gives "".
        if (raw == null) return "";
        String s = raw.trim();
        int at = s.lastIndexOf('@');
        if (at >= 0) s = s.substring(at + 1).trim();
        String t = s.toLowerCase(Locale.US).replace('ё', 'е');
        if (t.startsWith("ком")) t = "kom" + t.substring(3);
        else if (t.startsWith("село")) t = "selo" + t.substring(4);
        return t.replaceAll("[^a-z0-9]", "");
    }

    /** Адрес места («selo…»), а не человека. */
    public static boolean isPlace(String addr) { return addr != null && addr.startsWith("selo"); }

    // ---------- запись / выборка ----------

    /** Написать письмо: появляется в исходящих как «написано, не ушло». */
    public Letter compose(String myCode, String to, String place, String text, String attach, String attachKind) {
        // The sender goes through normCode (no '@' split, no "село" mapping), while the recipient
        // goes through addrOf. upsert fills fs with the current millis because the row is new.
        Letter l = new Letter();
        l.id = newId(myCode);
        l.dir = OUT;
        l.from = normCode(myCode);
        l.to = addrOf(to);
        l.place = (place == null) ? "" : place.trim();
        l.text = (text == null) ? "" : text;
        l.attach = (attach == null) ? "" : attach;
        l.attachKind = (attachKind != null) ? attachKind : "";
        l.ts = now();
        l.status = S_WRITTEN;
        upsert(l);
        transit(l.id, l.from, "написано");   // первая точка пути письма
        return l;
    }

    /**
     * INSERT OR REPLACE rewrites every column from l, so fields the caller left at defaults (read,
     * deliveredTs, hops…) overwrite the stored ones. Only fs and readPeer are carried over from
     * the old row, which byId reads first.
     */
    public void upsert(Letter l) {
        SQLiteDatabase d = getWritableDatabase();
        Letter old = byId(l.id);
        // fs (момент появления у меня) — раз задан, не меняется
        if (old != null && old.fs > 0) l.fs = old.fs;
        // A first insert gets the current time in ms; this value then orders the chat views.
        if (l.fs <= 0) l.fs = System.currentTimeMillis();
        // отметка «прочитано собеседником» не сбрасывается при перезаписи строки
        if (old != null && old.readPeer > 0) l.readPeer = 1;
        d.execSQL("INSERT OR REPLACE INTO letters(id,dir,frm,toc,kind,text,attach,attach_kind,"
                        + "ts,delivered_ts,status,read,hops,seen_by,for_id,place,fs,readpeer) "
                        + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{l.id, l.dir, l.from, l.to, l.kind, l.text, l.attach, l.attachKind,
                        l.ts, l.deliveredTs, l.status, l.read, l.hops, l.seenBy, l.forId, l.place,
                        l.fs, l.readPeer});
    }

    /**
     * Returns null when no row has this id; callers use that as the "unknown letter" test.
     */
    public Letter byId(String id) {
        SQLiteDatabase d = getReadableDatabase();
        Cursor c = d.rawQuery("SELECT * FROM letters WHERE id=?", new String[]{id});
        try {
            if (c.moveToFirst()) return read(c);
            return null;
        } finally {
            c.close();
        }
    }

    /** Входящие, последние — сверху. */
    public List<Letter> inbox(int limit) {
        // The limit is clamped to at least 1, so 0 or a negative value still returns the newest
        // letter.
        return q("SELECT * FROM letters WHERE dir=" + IN + " ORDER BY ts DESC LIMIT "
                + Math.max(1, limit));
    }

    /** Исходящие. */
    public List<Letter> outbox(int limit) {
        return q("SELECT * FROM letters WHERE dir=" + OUT + " ORDER BY ts DESC LIMIT "
                + Math.max(1, limit));
    }

    /** id непрочитанных входящих и тех, чьё получение пульт ещё не принял (markDelivered). */
    public List<String> undeliveredIn() {
        // Picks incoming rows that are unread or still have an empty delivered_ts. At most 200 ids
        // are returned, in no stated order.
        List<String> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id FROM letters WHERE dir=" + IN + " AND (read=0 OR delivered_ts='') LIMIT 200", null);
        try {
            while (c.moveToNext()) out.add(c.getString(0));
        } finally {
            c.close();
        }
        return out;
    }

    /** Исходящие, ещё не сданные курьеру (статусы написано/в сумке). */
    public List<Letter> unsentOut(int limit) {
        // Oldest first (ts ASC), unlike inbox and outbox.
        return q("SELECT * FROM letters WHERE dir=" + OUT + " AND status IN ("
                + S_WRITTEN + "," + S_IN_BAG + ") ORDER BY ts ASC LIMIT " + Math.max(1, limit));
    }

    /**
     * [непрочитанных входящих, несданных исходящих, всего писем] — для бейджей.
     * Эфирные (kind='ether') в первые два числа не входят.
     */
    public int[] counts() {
        // One pass over the table: two conditional sums and a total. The total counts every dir,
        // BAG included, and ether letters too.
        int[] r = new int[]{0, 0, 0};
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT SUM(CASE WHEN dir=" + IN + " AND read=0 AND kind<>'ether' THEN 1 ELSE 0 END),"
                + "SUM(CASE WHEN dir=" + OUT + " AND status IN (" + S_WRITTEN + "," + S_IN_BAG
                + ") AND kind<>'ether' THEN 1 ELSE 0 END),COUNT(*) FROM letters", null);
        try {
            if (c.moveToFirst()) { r[0] = c.getInt(0); r[1] = c.getInt(1); r[2] = c.getInt(2); }
        } finally { c.close(); }
        return r;
    }

    /**
     * No delivery time is passed, so delivered_ts is untouched; the transit entry has an empty
     * "who".
     */
    public void markSent(String id) { bump(id, S_AT_HUB, ""); transit(id, "", "сдано на пульт"); }

    /** Только проставляет время доставки, статус не меняет. */
    public void markDelivered(String id) { bump(id, -1, now()); }

    /** Отметить прочитанными все входящие от коммуниста с этим кодом. */
    public void markReadAllFrom(String code) {
        // Only letters, digits and '-' remain; an empty result returns early so the LIKE patterns
        // never degrade to a bare '@%'. For code "kom7", frm values "kom7", "kom7@x" and "x@kom7"
        // all match. Any database error is swallowed.
        String c = (code == null) ? "" : code.replaceAll("[^a-zA-Z0-9-]", "");
        if (c.isEmpty()) return;
        try {
            getWritableDatabase().execSQL(
                    "UPDATE letters SET read=1 WHERE dir=" + IN + " AND (frm=? OR frm LIKE '" + c + "@%' OR frm LIKE '%@" + c + "')",
                    new Object[]{c});
        } catch (Throwable ignore) { }
    }

    /** Непрочитанных входящих от коммуниста. */
    public int unreadBy(String code) {
        // Same sender matching as markReadAllFrom; any error yields 0.
        String c = (code == null) ? "" : code.replaceAll("[^a-zA-Z0-9-]", "");
        if (c.isEmpty()) return 0;
        android.database.Cursor cu = null;
        try {
            cu = getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM letters WHERE dir=" + IN + " AND read=0 AND (frm='" + c
                            + "' OR frm LIKE '" + c + "@%' OR frm LIKE '%@" + c + "')", null);
            return cu.moveToFirst() ? cu.getInt(0) : 0;
        } catch (Throwable t) { return 0; } finally {
            if (cu != null) { try { cu.close(); } catch (Throwable ig) { } }
        }
    }

    /** Всего непрочитанных входящих (и от людей, и эфирных). */
    public int unreadTotal() {
        // Unlike counts()[0], ether letters are included here.
        android.database.Cursor cu = null;
        try {
            cu = getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM letters WHERE dir=" + IN + " AND read=0", null);
            return cu.moveToFirst() ? cu.getInt(0) : 0;
        } catch (Throwable t) { return 0; } finally {
            if (cu != null) { try { cu.close(); } catch (Throwable ig) { } }
        }
    }

    /** Отметить моё исходящее письмо как прочитанное собеседником. */
    public void markReadPeer(String id) {
        SQLiteDatabase d = getWritableDatabase();
        // Restricted to OUT rows; upsert later keeps this flag set even if the row is rewritten.
        d.execSQL("UPDATE letters SET readpeer=1 WHERE id=? AND dir=" + OUT, new Object[]{id});
    }

    /** id прочитанных входящих от собеседника, новые сверху, не больше cap. */
    public java.util.List<String> readIdsFor(String code, int cap) {
        // Matches frm exactly or as "code@…", but not the "…@code" form that markReadAllFrom
        // accepts. Rows without fs sort as 0 and so come last; cap is clamped to at least 1.
        String c = (code == null) ? "" : code.replaceAll("[^a-zA-Z0-9-]", "");
        java.util.List<String> out = new java.util.ArrayList<>();
        if (c.isEmpty()) return out;
        SQLiteDatabase d = getReadableDatabase();
        Cursor cu = d.rawQuery(
                "SELECT id FROM letters WHERE dir=" + IN + " AND read=1 AND (frm=? OR frm LIKE '" + c + "@%') "
                        + "ORDER BY CASE WHEN fs>0 THEN fs ELSE 0 END DESC LIMIT " + Math.max(1, cap),
                new String[]{c});
        try { while (cu.moveToNext()) out.add(cu.getString(0)); } finally { cu.close(); }
        return out;
    }

    /**
     * Applies to any dir, not only incoming rows.
     */
    public void markRead(String id) {
        SQLiteDatabase d = getWritableDatabase();
        d.execSQL("UPDATE letters SET read=1 WHERE id=?", new Object[]{id});
    }

    /**
     * Does nothing for an unknown id. The status never decreases: for example, a stored 3 bumped
     * to 2 stays 3. delivered_ts is written only when a non-empty value is given and none is
     * stored yet, so the first delivery time is kept.
     */
    private void bump(String id, int status, String issuedOrDelivered) {
        SQLiteDatabase d = getWritableDatabase();
        Letter l = byId(id);
        if (l == null) return;
        int ns = Math.max(l.status, status);
        String dt = l.deliveredTs;
        if (!issuedOrDelivered.isEmpty() && dt.isEmpty()) dt = issuedOrDelivered;
        d.execSQL("UPDATE letters SET status=?, delivered_ts=? WHERE id=?",
                new Object[]{ns, dt, id});
    }

    /**
     * Removes the letter's path log together with the row.
     */
    public void delete(String id) {
        SQLiteDatabase d = getWritableDatabase();
        d.execSQL("DELETE FROM letters WHERE id=?", new Object[]{id});
        d.execSQL("DELETE FROM transit WHERE lid=?", new Object[]{id});
    }

    // ---------- слияние ----------

    /** Слить входящие из ответа (массив letters); добавляются только новые id. */
    public int mergeIncoming(String body) {
        // Ids already present in any dir are skipped, so an own OUT or BAG letter is not turned
        // into IN. attachKind is guessed from the payload rather than read from attach_kind. A
        // parse error stops the loop, but letters stored before it remain and are counted in the
        // result.
        if (body == null || body.isEmpty()) return 0;
        int fresh = 0;
        try {
            JSONArray arr = new JSONObject(body).optJSONArray("letters");
            if (arr == null) return 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String id = o.optString("id", "").trim();
                if (id.isEmpty()) continue;
                if (byId(id) != null) continue;
                Letter l = new Letter();
                l.id = id;
                l.dir = IN;
                l.from = o.optString("from", "");
                l.to = o.optString("to", "");
                l.kind = o.optString("type", "letter");
                l.text = o.optString("text", "");
                l.attach = o.optString("attach", "");
                l.attachKind = guessKind(l.attach);
                l.ts = o.optString("ts", now());
                l.hops = o.optInt("hops", 0);
                l.place = o.optString("place", "");
                l.status = S_DELIVERED;
                l.read = 0;
                upsert(l);
                transit(l.id, l.from, "пришло");
                fresh++;
            }
        } catch (Exception e) {
            // мусор на входе — не роняем приём
        }
        return fresh;
    }

    /** Отметить исходящие из accepted и dup как сданные на пульт; возвращает число accepted. */
    public int markAccepted(String body) {
        // Both arrays raise the letters to S_AT_HUB, but only the length of "accepted" is
        // returned; a parse error returns what was counted so far.
        if (body == null || body.isEmpty()) return 0;
        int n = 0;
        try {
            JSONObject o = new JSONObject(body);
            n += markSentIds(o.optJSONArray("accepted"), true);
            markSentIds(o.optJSONArray("dup"), true);
        } catch (Exception e) {
            // ignore
        }
        return n;
    }

    /**
     * Returns the array length, which includes empty entries that were skipped.
     */
    private int markSentIds(JSONArray arr, boolean sent) {
        if (arr == null) return 0;
        for (int i = 0; i < arr.length(); i++) {
            String id = arr.optString(i, "");
            if (id.isEmpty()) continue;
            if (!sent) continue;
            markSent(id);   // bump статус не понижает
        }
        return arr.length();
    }

    /** Слить журнал доставки: «ack» — моё исходящее вручено адресату,
     *  «bag» — письмо взято в сумку курьером. Статус только повышается. */
    public int mergeJournal(String body) {
        // Unknown lids are skipped. An "ack" applies only to own OUT letters below S_HANDED and
        // sets the status and delivered_ts directly, replacing any stored time. A "bag" applies
        // only while the status is S_WRITTEN. Only acks are counted in the result.
        if (body == null || body.isEmpty()) return 0;
        int n = 0;
        try {
            JSONArray arr = new JSONObject(body).optJSONArray("journal");
            if (arr == null) return 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String act = o.optString("action", "");
                String lid = o.optString("lid", "");
                if (lid.isEmpty()) continue;
                Letter l = byId(lid);
                if (l == null) continue;
                if ("ack".equals(act) && l.dir == OUT && l.status < S_HANDED) {
                    getWritableDatabase().execSQL("UPDATE letters SET status=?, delivered_ts=? WHERE id=?",
                            new Object[]{S_HANDED, o.optString("ts", now()), lid});
                    transit(lid, o.optString("courier", ""), "вручено адресату");
                    n++;
                } else if ("bag".equals(act) && l.status < S_IN_BAG) {
                    bump(lid, S_IN_BAG, "");
                    transit(lid, o.optString("courier", ""), "взято в сумку курьером");
                }
            }
        } catch (Exception e) {
            // ignore
        }
        return n;
    }

    /** Дописать шаг пути письма. */
    public void transit(String lid, String who, String note) {
        // The AUTOINCREMENT key n grows with each insert, so keeping the 12 highest n per letter
        // keeps the newest 12. The 13th insert deletes the first one. Failures are swallowed so
        // logging never breaks the calling operation.
        try {
            SQLiteDatabase d = getWritableDatabase();
            d.execSQL("INSERT INTO transit(lid,who,note,ts) VALUES(?,?,?,?)",
                    new Object[]{lid, who == null ? "" : who, note == null ? "" : note, now()});
            // держим последние 12 точек на письмо
            d.execSQL("DELETE FROM transit WHERE lid=? AND n NOT IN "
                    + "(SELECT n FROM transit WHERE lid=? ORDER BY n DESC LIMIT 12)",
                    new Object[]{lid, lid});
        } catch (Exception e) {
            // ошибки журнала не пробрасываем
        }
    }

    /** След письма читаемыми строками, новые сверху. */
    public String transitText(String lid) {
        // Each line reads "ts  note", with " (who)" added when who is non-empty. A letter with no
        // entries gives "".
        StringBuilder sb = new StringBuilder();
        SQLiteDatabase d = getReadableDatabase();
        Cursor c = d.rawQuery("SELECT ts,who,note FROM transit WHERE lid=? ORDER BY n DESC LIMIT 12",
                new String[]{lid});
        try {
            while (c.moveToNext()) {
                if (sb.length() > 0) sb.append("\n");
                sb.append(c.getString(0)).append("  ").append(c.getString(2));
                String w = c.getString(1);
                if (w != null && !w.isEmpty()) sb.append(" (").append(w).append(")");
            }
        } finally {
            c.close();
        }
        return sb.toString();
    }

    /** Положить письма из ответа (массив letters) в свою сумку (dir=BAG). */
    public int mergeBag(String body) {
        // Unlike mergeIncoming, an existing id is rewritten: it becomes BAG with the payload's
        // fields while keeping its stored ts, and upsert keeps its fs. read=1 keeps carried
        // letters out of unread counts. The count includes rewritten rows.
        if (body == null || body.isEmpty()) return 0;
        int n = 0;
        try {
            JSONArray arr = new JSONObject(body).optJSONArray("letters");
            if (arr == null) return 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String id = o.optString("id", "").trim();
                if (id.isEmpty()) continue;
                Letter l = byId(id);
                if (l == null) {
                    l = new Letter();
                    l.id = id;
                    l.ts = o.optString("ts", now());
                }
                l.dir = BAG;
                l.from = o.optString("from", "");
                l.to = o.optString("to", "");
                l.kind = o.optString("type", "letter");
                l.text = o.optString("text", "");
                l.attach = o.optString("attach", "");
                l.attachKind = guessKind(l.attach);
                l.place = o.optString("place", "");
                l.status = S_IN_BAG;
                l.read = 1;
                upsert(l);
                transit(l.id, "", "взято в сумку");
                n++;
            }
        } catch (Exception e) {
            // сумку не роняем
        }
        return n;
    }

    /** Несданные исходящие, адресованные коммунисту code. */
    public List<Letter> unsentTo(String code) {
        // The code is stripped to [a-zA-Z0-9] (hyphens removed too) before matching toc exactly;
        // at most 50 letters are returned, oldest first.
        return q("SELECT * FROM letters WHERE dir=" + OUT + " AND status IN ("
                + S_WRITTEN + "," + S_IN_BAG + ") AND toc='" + code.replaceAll("[^a-zA-Z0-9]", "")
                + "' ORDER BY ts LIMIT 50");
    }

    /** Переписка с коммунистом: входящие и исходящие без ack и эфира, по порядку появления. */
    public List<Letter> convWith(String code) {
        // Includes only OUT and IN rows, so BAG letters never appear. Rows without fs sort with
        // the maximum long value and end up last, with ts breaking ties.
        String c = (code == null) ? "" : code.replaceAll("[^a-zA-Z0-9-]", "");
        if (c.isEmpty()) return new ArrayList<>();   // пустой код — пустая переписка
        return q("SELECT * FROM letters WHERE dir IN(" + OUT + "," + IN + ") AND kind<>'ack'"
                + " AND (toc='" + c + "' OR frm='" + c + "' OR frm LIKE '" + c + "@%' OR frm LIKE '%@" + c + "')"
                + " AND kind<>'ether'"
                + " ORDER BY CASE WHEN fs>0 THEN fs ELSE 9223372036854775807 END ASC, ts ASC");
    }

    /** Эфир: новое сверху. */
    public List<Letter> etherFeed(int limit) {
        // Not filtered by dir, so ether letters from any direction are listed; rows without fs
        // sort as 0 and fall to the bottom.
        return q("SELECT * FROM letters WHERE kind='ether' ORDER BY CASE WHEN fs>0 THEN fs ELSE 0 END DESC, ts DESC LIMIT "
                + Math.max(1, limit));
    }

    /** Вся переписка без ack, новое сверху. */
    public List<Letter> convAll(int limit) {
        // The limit is used as given, unlike the clamped queries; in SQLite a negative LIMIT means
        // no upper bound.
        return q("SELECT * FROM letters WHERE dir IN(" + OUT + "," + IN + ") AND kind<>'ack' ORDER BY CASE WHEN fs>0 THEN fs ELSE 0 END DESC, ts DESC LIMIT " + limit);
    }

    /** Свои эфирные публикации, ещё не сданные. */
    public List<Letter> unsentEther(int limit) {
        // Oldest first, so the earliest publications are handed over first.
        return q("SELECT * FROM letters WHERE dir=" + OUT + " AND kind='ether' AND status IN ("
                + S_WRITTEN + "," + S_IN_BAG + ") ORDER BY ts LIMIT " + Math.max(1, limit));
    }

    /** Несданные исходящие для места place. */
    public List<Letter> unsentForPlace(String place) {
        // Single quotes are removed before the value is inlined. A null place becomes "", which
        // matches letters composed with no place.
        String p = (place == null) ? "" : place.replace("'", "");
        return q("SELECT * FROM letters WHERE dir=" + OUT + " AND status IN ("
                + S_WRITTEN + "," + S_IN_BAG + ") AND place='" + p
                + "' ORDER BY ts LIMIT 50");
    }

    /** Письма в сумке для коммуниста или места. */
    public List<Letter> bagTo(String codeOrPlace) {
        // One value is matched against both the recipient code and the place column.
        String p = (codeOrPlace == null) ? "" : codeOrPlace.replace("'", "");
        return q("SELECT * FROM letters WHERE dir=" + BAG + " AND (toc='" + p
                + "' OR place='" + p + "') ORDER BY ts LIMIT 50");
    }

    /** Моё письмо вручено адресату по местной линии. */
    public void handToLocal(String id, String toCode) {
        // Sets S_HANDED by assignment through upsert rather than bump; fs and readPeer survive the
        // rewrite.
        Letter l = byId(id);
        if (l == null) return;
        l.status = S_HANDED;
        l.deliveredTs = now();
        upsert(l);
        transit(l.id, toCode, "вручено по местной линии");
    }

    /** Письмо из сумки передано по местной линии — удаляется у меня. */
    public void handBagLocal(String id, String who) {
        // delete also clears the path log, so the transit entry written afterwards is the only one
        // left for this id. prune later removes it because no letter row remains.
        Letter l = byId(id);
        if (l == null) return;
        delete(id);
        transit(l.id, who, "передал по местной линии");
    }

    /** Моё письмо уехало в сумке товарища по местной линии. */
    public void handedToCourier(String id, String who) {
        // The status is assigned directly, so the max rule of bump does not apply here.
        Letter l = byId(id);
        if (l == null) return;
        l.status = S_AT_HUB;
        upsert(l);
        transit(l.id, who, "уехало в сумке товарища (местная линия)");
    }

    /** Очистить сумку вместе с журналом её писем; возвращает число удалённых писем. */
    public int clearBag() {
        // The transit rows go first because their subquery needs the BAG rows to still exist; the
        // count is taken before the letters are deleted.
        SQLiteDatabase d = getWritableDatabase();
        d.execSQL("DELETE FROM transit WHERE lid IN (SELECT id FROM letters WHERE dir=" + BAG + ")");
        Cursor c = d.rawQuery("SELECT COUNT(*) FROM letters WHERE dir=" + BAG, null);
        int n = 0;
        try { if (c.moveToFirst()) n = c.getInt(0); } finally { c.close(); }
        d.execSQL("DELETE FROM letters WHERE dir=" + BAG);
        return n;
    }

    /** Содержимое сумки — для проверки/экрана, без завязки на UI. */
    public List<Letter> bag(int limit) {
        // Oldest first, like unsentOut.
        return q("SELECT * FROM letters WHERE dir=" + BAG + " ORDER BY ts ASC LIMIT "
                + Math.max(1, limit));
    }

    /**
     * Returns at most 200 ids, in no stated order.
     */
    public List<String> bagIds() {
        List<String> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id FROM letters WHERE dir=" + BAG + " LIMIT 200", null);
        try { while (c.moveToNext()) out.add(c.getString(0)); } finally { c.close(); }
        return out;
    }

    /** Применить «acked» ответа: эти письма убираются из сумки. Своё исходящее не трогаем. */
    public int mergeAcked(String body) {
        // Only BAG rows are deleted, but every non-empty id is counted, including ids that are
        // unknown or belong to another dir.
        if (body == null || body.isEmpty()) return 0;
        int n = 0;
        try {
            JSONArray arr = new JSONObject(body).optJSONArray("acked");
            if (arr == null) return 0;
            for (int i = 0; i < arr.length(); i++) {
                String id = arr.optString(i, "");
                if (id.isEmpty()) continue;
                Letter l = byId(id);
                if (l != null && l.dir == BAG) delete(id);
                n++;
            }
        } catch (Exception e) { /* сумку не роняем */ }
        return n;
    }

    /**
     * Удалить прочитанные письма и сданные исходящие (status>=S_AT_HUB)
     * старше KEEP_DAYS дней. Журнал пути следует за оставшимися id.
     */
    public int prune() {
        // Cut-off example: with KEEP_DAYS 183, cut is now minus 183 days in now() format, and ts
        // is compared to it as text. The first delete covers read letters of every dir, carried
        // BAG letters included since mergeBag marks them read.
        SQLiteDatabase d = getWritableDatabase();
        String cut = shiftDays(-KEEP_DAYS);
        int n = 0;
        n += d.delete("letters", "read=1 AND ts < ?", new String[]{cut});
        n += d.delete("letters", "dir=" + OUT + " AND status>=" + S_AT_HUB
                + " AND ts < ?", new String[]{cut});
        // журнал пути — только по оставшимся письмам
        d.execSQL("DELETE FROM transit WHERE lid NOT IN (SELECT id FROM letters)");
        return n;
    }

    /** Сейчас + days дней, в формате ts писем. */
    static String shiftDays(int days) {
        // Calendar.add rolls across year boundaries, so a negative day count is safe for any date.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(c.getTime());
    }

    // ---------- внутреннее ----------

    private List<Letter> q(String sql) {
        // Runs the query without bound arguments; every row is turned into a Letter by read.
        List<Letter> out = new ArrayList<>();
        SQLiteDatabase d = getReadableDatabase();
        Cursor c = d.rawQuery(sql, null);
        try {
            while (c.moveToNext()) out.add(read(c));
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * place, fs and readpeer are looked up with getColumnIndex so a missing or NULL column leaves
     * the field at its default. The other columns use getColumnIndexOrThrow and must exist. An
     * empty stored attachKind is recomputed from the payload.
     */
    private static Letter read(Cursor c) {
        Letter l = new Letter();
        l.id = c.getString(c.getColumnIndexOrThrow("id"));
        l.dir = c.getInt(c.getColumnIndexOrThrow("dir"));
        l.from = c.getString(c.getColumnIndexOrThrow("frm"));
        l.to = c.getString(c.getColumnIndexOrThrow("toc"));
        int pi = c.getColumnIndex("place");
        l.place = (pi >= 0 && !c.isNull(pi)) ? c.getString(pi) : "";
        int fi = c.getColumnIndex("fs");
        if (fi >= 0 && !c.isNull(fi)) l.fs = c.getLong(fi);
        int ri = c.getColumnIndex("readpeer");
        if (ri >= 0 && !c.isNull(ri)) l.readPeer = c.getInt(ri);
        l.kind = c.getString(c.getColumnIndexOrThrow("kind"));
        l.text = c.getString(c.getColumnIndexOrThrow("text"));
        l.attach = c.getString(c.getColumnIndexOrThrow("attach"));
        l.attachKind = c.getString(c.getColumnIndexOrThrow("attach_kind"));
        l.ts = c.getString(c.getColumnIndexOrThrow("ts"));
        l.deliveredTs = c.getString(c.getColumnIndexOrThrow("delivered_ts"));
        l.status = c.getInt(c.getColumnIndexOrThrow("status"));
        l.read = c.getInt(c.getColumnIndexOrThrow("read"));
        l.hops = c.getInt(c.getColumnIndexOrThrow("hops"));
        l.seenBy = c.getString(c.getColumnIndexOrThrow("seen_by"));
        l.forId = c.getString(c.getColumnIndexOrThrow("for_id"));
        if (l.attachKind == null || l.attachKind.isEmpty()) l.attachKind = guessKind(l.attach);
        return l;
    }

    /**
     * Узнать тип вложения по первым байтам base64.
     * jpeg, png → photo; wav, mp3, webm, ftyp-контейнер → voice.
     */
    static String guessKind(String b64) {
        // Payloads shorter than 8 characters are not inspected.
        if (b64 == null || b64.length() < 8) return "";
        try {
            // не больше 48 знаков base64 — на сигнатуру хватает
            String head = b64.length() > 48 ? b64.substring(0, 48) : b64;
            // выравняем до кратного 4 для декодера
            int cut = head.length() - (head.length() % 4);
            // Example: a 48-character head decodes to 36 bytes, while a 10-character payload is
            // cut to 8 characters, giving 6 bytes.
            if (cut < 8) return "";
            byte[] b = android.util.Base64.decode(head.substring(0, cut), android.util.Base64.DEFAULT);
            if (b.length < 4) return "";
            int b0 = b[0] & 0xff, b1 = b[1] & 0xff, b2 = b[2] & 0xff, b3 = b[3] & 0xff;
            // jpeg: FF D8
            if (b0 == 0xFF && b1 == 0xD8) return "photo";
            // png: 89 50 4E 47
            if (b0 == 0x89 && b1 == 0x50 && b2 == 0x4E && b3 == 0x47) return "photo";
            // wav: RIFF
            if (b0 == 0x52 && b1 == 0x49 && b2 == 0x46 && b3 == 0x46) return "voice";
            // mp3: ID3 (49 44 33) или кадр FF Ex
            if (b0 == 0x49 && b1 == 0x44 && b2 == 0x33) return "voice";
            // The mask keeps the top three bits of the second byte, so any value from 0xE0 up
            // matches.
            if (b0 == 0xFF && (b1 & 0xE0) == 0xE0) return "voice";
            // webm: 1A 45 DF A3
            if (b0 == 0x1A && b1 == 0x45 && b2 == 0xDF && b3 == 0xA3) return "voice";
            // "ftyp" в байтах 4..7, после длины блока (m4a MediaRecorder'а)
            if (b.length >= 12) {
                // Needs at least 12 decoded bytes, so at least a 16-character head.
                if (b[4] == 0x66 && b[5] == 0x74
                        && b[6] == 0x79 && b[7] == 0x70) return "voice";
            }
            return "";
        } catch (Exception e) {
            return "";     // не декодится как base64 → тип не определён
        }
    }

    /**
     * Same rules as addrOf without the '@' split or the "село" mapping. For example, "Ком-7"
     * becomes "kom7".
     */
    static String normCode(String code) {
        if (code == null) return "";
        String t = code.trim().toLowerCase(Locale.US).replace('ё', 'е');
        if (t.startsWith("ком")) t = "kom" + t.substring(3);
        return t.replaceAll("[^a-z0-9]", "");
    }

    // ---------- модель ----------

    public static final class Letter {
        /**
         * Field defaults mirror the column defaults in onCreate, so a new Letter given to upsert
         * writes the same values the table would.
         */
        public String id = "";
        public int dir = OUT;
        public String from = "";
        public String to = "";
        /**
         * The code itself sets or compares "letter", "ether" and "ack"; incoming letters take this
         * value from the JSON "type" key.
         */
        public String kind = "letter";
        public String place = "";
        public String text = "";
        public String attach = "";
        public String attachKind = "";
        public String ts = "";
        /**
         * Empty until a delivery time is recorded by bump, mergeJournal or handToLocal.
         */
        public String deliveredTs = "";
        /** время появления в клиенте (unix ms) — порядок в чате */
        public long fs = 0;
        /** 1 — собеседник прочитал это моё письмо. */
        public int readPeer = 0;
        /**
         * Holds one of the S_* codes; statusRu shows any unknown value as the written state.
         */
        public int status = S_WRITTEN;
        /**
         * 0 or 1; the unread counts and inbox filters test read=0.
         */
        public int read = 0;
        public int hops = 0;
        public String seenBy = "";
        public String forId = "";

        /**
         * True only for a non-null, non-empty payload.
         */
        public boolean hasAttach() {
            return attach != null && !attach.isEmpty();
        }

        /**
         * Only S_HANDED appends the delivery time, after " · ", and only when one is recorded.
         */
        public String statusRu() {
            switch (status) {
                case S_IN_BAG:
                    return "в сумке курьера";
                case S_AT_HUB:
                    return "на пульте, ждёт получателя";
                case S_DELIVERED:
                    return "вручено мне";
                case S_HANDED:
                    return "вручено" + (deliveredTs.isEmpty() ? "" : " · " + deliveredTs);
                case S_WRITTEN:
                default:
                    return "написано, ждёт оказии";
            }
        }

        /** Упаковать письмо в json. */
        public org.json.JSONObject json() {
            // A put failure is swallowed, and the partly filled object is still returned.
            org.json.JSONObject o = new org.json.JSONObject();
            try {
                o.put("id", id);
                o.put("from", from);
                o.put("to", to);
                o.put("place", place == null ? "" : place);
                // The kind goes under "type", the key incoming letters are read from. status,
                // read, fs and readPeer are not sent.
                o.put("type", kind);
                o.put("text", text);
                o.put("attach", attach == null ? "" : attach);
                o.put("attach_kind", attachKind == null ? "" : attachKind);
                o.put("ts", ts);
                o.put("hops", hops);
                // for_id is added only when set; seenBy is not included.
                if (forId != null && !forId.isEmpty()) o.put("for_id", forId);
            } catch (Exception e) {
                // ignore
            }
            return o;
        }
    }
}

/*
 * Builds the mail database by hand in its version 2 layout, with one letter whose ts is stored as
 * text. It then opens the same file through MailStore, which is expected to upgrade it and derive
 * each letter's fs from its stored time.
 */
package ru.ixdalor.kommunizm;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MailStoreTest {
    /** A phone that kept its letters in schema 2, their ts as now() writes it, keeps their times after the upgrade. */
    @Test public void upgradeFromTwoTakesEachLettersTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone is set up as kom0050, the address the letter is sent to.
        Tap.phone(app, "kom0050", "Фёдор", "");
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("kommunizm-mail.db"), null);
        d.execSQL("CREATE TABLE letters(id TEXT PRIMARY KEY,dir INTEGER NOT NULL,frm TEXT NOT NULL,toc TEXT NOT NULL,"
                + "kind TEXT NOT NULL DEFAULT 'letter',text TEXT NOT NULL DEFAULT '',attach TEXT NOT NULL DEFAULT '',"
                + "attach_kind TEXT NOT NULL DEFAULT '',ts TEXT NOT NULL,delivered_ts TEXT NOT NULL DEFAULT '',"
                + "status INTEGER NOT NULL DEFAULT 0,read INTEGER NOT NULL DEFAULT 0,hops INTEGER NOT NULL DEFAULT 0,"
                + "seen_by TEXT NOT NULL DEFAULT '',for_id TEXT NOT NULL DEFAULT '',place TEXT NOT NULL DEFAULT '')");
        // Only the NOT NULL columns without defaults are given, so the rest take their declared
        // defaults.
        d.execSQL("INSERT INTO letters(id,dir,frm,toc,ts) VALUES('old-1',1,'kom0051','kom0050','2025-03-01 10:00:00')");
        // Writing version 2 into the file makes MailStore open it as a version 2 database.
        d.setVersion(2);
        d.close();
        // The expected millis come from parsing the same text in the default time zone. The
        // upgraded fs must match that instant, not the time the upgrade ran.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2025-03-01 10:00:00").getTime(),
                MailStore.get(app).byId("old-1").fs);
    }
}

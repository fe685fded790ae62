/*
 * Drives the address book behind «кому» through the home screen, on a TestHub with two joined
 * members. One test runs four stages in order, each relying on the state the last left: pick from
 * the refreshed directory and send, resolve typed names and codes, rename from a sent letter, and
 * tie a phone contact once READ_CONTACTS is granted. Screens are reached through OnePhone and Tap
 * helpers, and LanAgent is stopped after each test.
 */
package ru.ixdalor.kommunizm;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixdalor.kommunizm.OnePhone.*;
import static ru.ixdalor.kommunizm.Tap.click;
import static ru.ixdalor.kommunizm.Tap.find;
import static ru.ixdalor.kommunizm.Tap.until;

/** The address book behind «кому», used through MailTab as a user does. */
@RunWith(RobolectricTestRunner.class)
public class BookTest {
    /** Robolectric has no contacts provider: this stand-in answers ContactsContract's authority with its names. */
    public static class Contacts extends ContentProvider {
        /**
         * Filled by the test after setupContentProvider; each query returns all names in one
         * DISPLAY_NAME column, ignoring URI, selection and order.
         */
        final List<String> names = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME});
            for (String n : names) c.addRow(new Object[]{n});
            return c;
        }
        /**
         * Writes change nothing and return null or zero.
         */
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @After public void tearDown() { LanAgent.stop(); }

    static View compose(HomeActivity a) {
        click(screen(a), "✍ Написать письмо");
        // The compose view is whatever top returns after the tap.
        return top();
    }

    /** Types into «кому» and returns the line MailTab shows under it. */
    static String who(View c, String typed) {
        // Field 0 is «кому» and field 2 the letter text, as the test uses them.
        field(c, 0).setText(typed);
        View w = find(c, "→ ");
        // Prefers the resolved line starting with the arrow; without one, the refusal line is
        // read.
        return ((TextView) (w != null ? w : find(c, "не разобрал"))).getText().toString();
    }

    static void put(View c) { click(c, "В ящик"); }

    @Test public void bookFillsResolvesRenamesAndTiesContacts() throws Exception {
        TestHub.start();
        JSONObject me = HomeActivityTest.join("Павел Книжкин"), vera = HomeActivityTest.join("Вера Адресатова");
        be(me, me.getString("token"));
        String vc = vera.getString("code"), vd = HomeActivity.display(vc);
        HomeActivity a = home();
        click(screen(a), "Сумка");

        // the directory after «⟳ Обновить справочник»; a pick fills «кому» and the letter goes to that code
        View c = compose(a);
        click(c, "📖 Адресаты");
        // Kept so the directory dialog can be dismissed after the pick.
        Dialog book = latest();
        assertNotNull(find(top(), "Справочник пуст"));
        click(top(), "⟳ Обновить справочник");
        // until waits for the refresh to list the other member.
        until(() -> find(top(), "Вера Адресатова") != null);
        click(top(), "Вера Адресатова");
        // A pick writes the member's code into «кому», not the name.
        assertEquals(vc, field(c, 0).getText().toString());
        assertNotNull(find(c, "→ Вера Адресатова (" + vd + ")"));
        book.dismiss();
        field(c, 2).setText("Здравствуй, Вера");
        put(c);
        MailStore.Letter l = MailStore.get(a).outbox(5).get(0);
        assertEquals(vc, l.to);
        // With one letter stored so far, get(0) is the letter just put.
        assertEquals("Здравствуй, Вера", l.text);

        // typed: a name, a code; an unknown word is refused and what was typed waits for the next try
        c = compose(a);
        // Matching ignores letter case: a lowercase full name resolves.
        assertEquals("→ Вера Адресатова (" + vd + ")", who(c, "вера адресатова"));
        assertEquals("→ Вера Адресатова (" + vd + ")", who(c, vd));
        assertEquals("не разобрал адрес", who(c, "Зюзя"));
        field(c, 2).setText("второе письмо");
        put(c);
        assertEquals("не разобрал, кому писать. Нажмите 📖 и выберите товарища из книжки", ShadowToast.getTextOfLatestToast());
        // The refused letter is not stored: the outbox still holds one.
        assertEquals(1, MailStore.get(a).outbox(5).size());
        c = compose(a);
        // The refused letter's text returns in the next compose.
        assertEquals("второе письмо", field(c, 2).getText().toString());
        latest().dismiss();

        // renamed from the letter: the alias shows in the list and in the book, and resolves
        click(screen(a), "📤");
        click(screen(a), "кому Вера Адресатова");
        click(screen(a), "✎ Переименовать");
        field(top(), 0).setText("Верочка");
        click(top(), "Записать");
        click(screen(a), "← К списку писем");
        assertNotNull(find(screen(a), "кому Верочка"));
        c = compose(a);
        assertEquals("→ Верочка (" + vd + ")", who(c, "верочка"));
        click(c, "📖 Адресаты");
        assertNotNull(find(top(), "Верочка"));

        // contacts: asked for; once allowed, a namesake is offered «Это он?» and, tied, moves to the comrades
        click(top(), "Показать контакты телефона");
        // Without the permission the tap only requests READ_CONTACTS.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        latest().dismiss();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registered under ContactsContract.AUTHORITY so contact queries reach Contacts; the
        // lowercase entry matches the renamed member and the other matches nobody.
        Contacts pb = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        pb.names.add("вера адресатова"); pb.names.add("Сантехник Игорь");
        click(c, "📖 Адресаты");
        View bookView = top();
        assertNotNull(find(bookView, "похож на товарища «Верочка» (" + vd + ")"));
        assertNotNull(find(bookView, "приложения пока не видно"));
        click(bookView, "вера адресатова");
        assertNotNull(find(top(), "Это он?"));
        click(top(), "Да, это он");
        // Once tied, the hint and the alias leave the book, while the contact's name and the
        // unmatched contact stay.
        assertNull(find(bookView, "похож на товарища"));
        assertNull(find(bookView, "Верочка"));
        assertNotNull(find(bookView, "вера адресатова"));
        assertNotNull(find(bookView, "Сантехник Игорь"));
    }
}

package com.telmelio.servermonitorplus.fragment;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.telmelio.servermonitorplus.fragment.AllSitesFragmentTest.idle;
import static com.telmelio.servermonitorplus.fragment.AllSitesFragmentTest.openSection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/** The Contacts page: list, add (all fields required), edit, delete with the contact's site links. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    private static AlertDialog fill(String name, String phone, String mail) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.dialog_phone)).setText(phone);
        ((EditText) dialog.findViewById(R.id.dialog_email)).setText(mail);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    private static String contact(int id) {
        return DatabaseUtils.stringForQuery(LocalPeers.db().getSQLiteDatabase(),
                "SELECT contact_name||' '||contact_phone||' '||contact_mail FROM contact WHERE _id=?",
                new String[]{String.valueOf(id)});
    }

    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((Cursor) list.getItemAtPosition(i)).getString(1).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void listAddEditAndDelete() {
        ContactsFragment fragment = openSection(ContactsFragment.class, R.string.contacts);
        ListView list = fragment.getView().findViewById(R.id.list);
        assertEquals(3, list.getCount());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.checkbox_contacts).getVisibility());

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_contact_add));
        AlertDialog first = fill("Zoe", "", "zoe@mail.example");
        assertEquals(fragment.getString(R.string.input_reminder), ShadowToast.getTextOfLatestToast());
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        fill("Zoe", "555-0199", "zoe@mail.example");
        assertEquals(4, list.getCount());
        assertEquals("Zoe 555-0199 zoe@mail.example", contact(4));

        int lily = row(list, "Lily");
        list.performItemClick(list.getChildAt(lily), lily, list.getItemIdAtPosition(lily));
        assertEquals("Lily", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_name))
                .getText().toString());
        fill("Lily", "555-0111", "lily@mail.example");
        assertEquals("Lily 555-0111 lily@mail.example", contact(2));

        int lucy = row(list, "Lucy");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(lucy), lucy, list.getItemIdAtPosition(lucy));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, list.getCount());
        assertEquals(0, DatabaseUtils.queryNumEntries(LocalPeers.db().getSQLiteDatabase(), "contact", "_id=1"));
        assertEquals(0, DatabaseUtils.queryNumEntries(LocalPeers.db().getSQLiteDatabase(), "site_contact", "contact_id=1"));
    }
}

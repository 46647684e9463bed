/*
 * Robolectric test of the Contacts page: it opens the page through the main screen, adds a contact
 * through the dialog, edits one found by its shown name and deletes one by long press, checking
 * the list rows and the contact and site_contact tables after each step.
 */
package com.telmelio.servermonitorplus.fragment;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.telmelio.servermonitorplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static com.telmelio.servermonitorplus.activity.Steps.*;
import static com.telmelio.servermonitorplus.fragment.AllSitesFragmentTest.openSection;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

/** The Contacts page: list, add (all fields required), edit, delete with the contact's site links. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    /**
     * Types the three fields into the latest dialog, presses its positive button and returns that
     * dialog, so a caller can tell whether a new one took its place.
     */
    private static AlertDialog fill(String name, String phone, String mail) {
        AlertDialog dialog = dialog();
        set(dialog, R.id.dialog_name, name, R.id.dialog_phone, phone, R.id.dialog_email, mail);
        press(AlertDialog.BUTTON_POSITIVE);
        return dialog;
    }

    private static String contact(int id) {
        // Joins name, phone and mail with spaces into one string for a single comparison.
        return query("SELECT contact_name||' '||contact_phone||' '||contact_mail FROM contact WHERE _id=" + id);
    }

    @Test
    public void listAddEditAndDelete() {
        ContactsFragment fragment = openSection(ContactsFragment.class, R.string.contacts);
        ListView list = fragment.getView().findViewById(R.id.list);
        // The rows' checkboxes are GONE on this page.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.checkbox_contacts).getVisibility());
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_contact_add));
        // An empty phone is refused with a reminder toast, and a fresh dialog replaces the first
        // one.
        AlertDialog first = fill("Zoe", "", "zoe@mail.example");
        toast(R.string.input_reminder);
        assertNotSame(first, dialog());
        fill("Zoe", "555-0199", "zoe@mail.example");
        // The new contact sorts last in the list and is stored with id 4.
        assertEquals("Han Meimei;Lily;Lucy;Zoe;", rows(list, 1));
        assertEquals("Zoe 555-0199 zoe@mail.example", contact(4));

        // Tapping a row opens the dialog filled with that contact, and saving updates row 2.
        tap(list, "Lily");
        assertEquals("Lily", get(dialog(), R.id.dialog_name));
        fill("Lily", "555-0111", "lily@mail.example");
        assertEquals("Lily 555-0111 lily@mail.example", contact(2));

        // Long-pressing row 2 asks for confirmation; the removed contact has id 1, and its
        // site_contact links go with it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Han Meimei;Lily;Zoe;", rows(list, 1));
        assertEquals(0, count("contact", "_id=1") + count("site_contact", "contact_id=1"));
    }
}

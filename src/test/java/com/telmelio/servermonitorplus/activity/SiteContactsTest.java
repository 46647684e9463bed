/*
 * Covers how contacts are linked to a site through the AddSiteContact picker, opened from the
 * website and server editors or on its own. Links are checked through the site_contact table. In
 * these tests a new site keeps its links under site id -1 until the editor saves, which moves them
 * to the new row, or cancels, which drops them. pick walks the full round trip from editor to
 * picker and back. contactsOf reads the linked contact ids, and removeFirst presses the remove
 * icon on the first shown row. The asserted ids show that Lucy is contact 1, Lily is 2 and a newly
 * added Zoe is 4.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.provider.SiteContactInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static com.telmelio.servermonitorplus.activity.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Contacts picked for a site in AddSiteContact and removed in the editors' contact lists. */
@RunWith(RobolectricTestRunner.class)
public class SiteContactsTest {

    /**
     * Clicks the editor's contact icon and pauses the editor, as a covering activity would. It
     * then builds the picker from the intent the editor started and taps each name; tapping the
     * same name twice unticks it. Finally it presses OK, resumes the editor and idles so the
     * editor reloads its list. The picker is returned so callers can check that it finished.
     */
    private static AddSiteContact pick(ActivityController<?> editor, int icon, String... names) {
        click(editor.get(), icon);
        editor.pause();
        // getNextStartedActivity consumes the intent, so each pick needs its own click.
        AddSiteContact picker = build(AddSiteContact.class, shadowOf(editor.get()).getNextStartedActivity()).get();
        for (String name : names) {
            tap((ListView) picker.findViewById(R.id.list), name);
        }
        click(picker, R.id.contacts_ok);
        editor.resume();
        idle();
        return picker;
    }

    private static String contactsOf(int siteId) {
        // group_concat yields NULL when the site has no links, which the tests see as null.
        // Without ORDER BY the order of several ids is not fixed, so this helper is only compared
        // where there is at most one link.
        return query("SELECT group_concat(contact_id) FROM site_contact WHERE site_id=" + siteId);
    }

    private static void removeFirst(ListView shown) {
        // Needs the row to be laid out, because it clicks a view inside child 0.
        shown.getChildAt(0).findViewById(R.id.reduce_image).performClick();
        idle();
    }

    @Test
    public void contactsPickedForAStoredWebsiteAreLinkedAndRemoved() {
        // Site 2 is a stored website, so links are written under its own id straight away.
        ActivityController<EditWebsiteActivity> editor = build(EditWebsiteActivity.class,
                new Intent().putExtra("intent_site_id", 2L));
        assertTrue(pick(editor, R.id.Ibtn_website_contact, "Lily").isFinishing());
        assertEquals("2", contactsOf(2));
        ListView shown = editor.get().findViewById(R.id.website_listview);
        assertEquals(1, shown.getAdapter().getCount());
        // The row's item id is the contact id, which is 2 for Lily.
        assertEquals(2, shown.getAdapter().getItemId(0));
        removeFirst(shown);
        assertNull(contactsOf(2));
        assertEquals(0, shown.getAdapter().getCount());
    }

    @Test
    public void contactsPickedForANewServerFollowItWhenSaved() {
        EditWebsiteActivity.isChecked = null; // as in a process where the website editor never opened
        ActivityController<EditServerActivity> editor = build(EditServerActivity.class,
                new Intent().putExtra("intent_site_id", -1L));
        ListView shown = editor.get().findViewById(R.id.server_listview);
        pick(editor, R.id.Ibtn_server_contact, "Lucy");
        // Before saving, Lucy's link is held under -1, and removing it from the list deletes that
        // row.
        assertEquals("1", contactsOf(-1));
        assertEquals(1, shown.getAdapter().getCount());
        removeFirst(shown);
        assertNull(contactsOf(-1));
        assertEquals(0, shown.getAdapter().getCount());

        // Lucy was removed before this pick, so only Lily's id 2 follows the server when it is
        // saved. Afterwards nothing is left under -1.
        pick(editor, R.id.Ibtn_server_contact, "Lily");
        assertEquals(1, shown.getAdapter().getCount());
        set(editor.get(), R.id.domain_name_edit, "127.0.0.1");
        click(editor.get(), R.id.edit_ok);
        assertEquals("2", contactsOf(site("site_address='127.0.0.1'").getId()));
        assertNull(contactsOf(-1));
    }

    @Test
    public void aContactUntickedForANewServerIsNotListed() {
        EditWebsiteActivity.isChecked = null; // as in a process where the website editor never opened
        ActivityController<EditServerActivity> editor = build(EditServerActivity.class,
                new Intent().putExtra("intent_site_id", -1L));
        // Ticking and then unticking Lucy before OK leaves no link, so the editor shows an empty
        // list.
        pick(editor, R.id.Ibtn_server_contact, "Lucy", "Lucy");
        assertEquals(0, ((ListView) editor.get().findViewById(R.id.server_listview)).getAdapter().getCount());
    }

    @Test
    public void contactsPickedForANewWebsiteFollowItWhenSaved() {
        ActivityController<EditWebsiteActivity> editor = build(EditWebsiteActivity.class,
                new Intent().putExtra("intent_site_id", -1L));
        pick(editor, R.id.Ibtn_website_contact, "Lily");
        set(editor.get(), R.id.edit_website, "127.0.0.1:8080", R.id.edit_website_name, "Local");
        click(editor.get(), R.id.edit_ok);
        assertEquals("2", contactsOf(site("site_name='Local'").getId()));
        assertNull(contactsOf(-1));
    }

    @Test
    public void choicesInThePickerStayWhenAContactIsAdded() {
        // Opened directly with the extra website_contact set to 1, so ticks link contacts to site
        // 1. That site starts with Lucy linked.
        AddSiteContact picker = build(AddSiteContact.class, new Intent().putExtra("selectContact", true)
                .putExtra("website_contact", 1)).get();
        ListView list = picker.findViewById(R.id.list);
        // Tapping Lucy unticks the existing link and tapping Lily ticks a new one. contactsOf(1)
        // confirms that each tap writes at once.
        tap(list, "Lucy");
        tap(list, "Lily");
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.menu_contact_add));
        set(dialog(), R.id.dialog_name, "Zoe", R.id.dialog_phone, "555-0199", R.id.dialog_email, "zoe@mail.example");
        // The negative button is the one that saves the new contact, as the cancel test below
        // relies on.
        press(AlertDialog.BUTTON_NEGATIVE);
        // One flag per row on screen: Han Meimei unticked, Lily ticked, Lucy unticked. Adding a
        // contact must not reset ticks made earlier.
        assertEquals("010", checks(list, R.id.checkbox_contacts));
        assertEquals("2", contactsOf(1));
    }

    @Test
    public void aContactAddedWhilePickingForANewWebsiteIsDroppedOnCancel() {
        ActivityController<EditWebsiteActivity> editor = build(EditWebsiteActivity.class,
                new Intent().putExtra("intent_site_id", -1L));
        click(editor.get(), R.id.Ibtn_website_contact);
        AddSiteContact picker = build(AddSiteContact.class, shadowOf(editor.get()).getNextStartedActivity()).get();
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.menu_contact_add));
        set(dialog(), R.id.dialog_name, "Zoe", R.id.dialog_phone, "555-0199", R.id.dialog_email, "zoe@mail.example");
        press(AlertDialog.BUTTON_NEGATIVE); // the OK slot, on purpose
        ListView list = picker.findViewById(R.id.list);
        // Names appear in alphabetical order, so Zoe comes after the three seeded contacts.
        assertEquals("Han Meimei;Lily;Lucy;Zoe;", rows(list, 1));
        // Scrolls to index 3 so Zoe's row is laid out before it is tapped.
        list.setSelection(3);
        idle();
        tap(list, "Zoe");
        // Zoe got id 4, and ticking it for the unsaved website links it under -1.
        assertEquals("4", contactsOf(-1));
        // Cancelling the editor removes the pending -1 links and closes the editor.
        click(editor.get(), R.id.edit_cancel);
        assertNull(contactsOf(-1));
        assertTrue(editor.get().isFinishing());
    }

    @Test
    public void aContactWithAHighIdStaysTickedAfterLeavingAndOkCloses() {
        // Inserts a contact with an explicit id of 25, well above the seeded ids, and links it to
        // site 1 beside its existing contact 1.
        LocalPeers.db().getSQLiteDatabase().execSQL("INSERT INTO contact (_id, contact_name, contact_phone, contact_mail)"
                + " VALUES (?, ?, ?, ?)", new Object[]{25, "Abe", "555-0100", "abe@mail.example"});
        LocalPeers.db().insertSiteContact(new SiteContactInfo(0, 25, 1, null));
        ActivityController<AddSiteContact> picker = build(AddSiteContact.class,
                new Intent().putExtra("selectContact", true).putExtra("website_contact", 1));
        // A full leave-and-return cycle, so the picker rebuilds its rows and ticks on restart.
        picker.pause().stop().restart().start().resume();
        idle();
        ListView list = picker.get().findViewById(R.id.list);
        assertEquals("Abe;Han Meimei;Lily;Lucy;", rows(list, 1));
        // Abe sorts first and stays ticked after the reload.
        assertEquals("100", checks(list, R.id.checkbox_contacts)); // Abe, Han Meimei, Lily shown
        // Two taps untick and then re-tick Abe, so OK must keep the link to 25 and finish the
        // picker.
        tap(list, "Abe");
        tap(list, "Abe");
        click(picker.get(), R.id.contacts_ok);
        assertTrue(picker.get().isFinishing());
        // Sorting in the subquery fixes the order group_concat sees, giving "1,25".
        assertEquals("1,25", query("SELECT group_concat(contact_id) FROM (SELECT contact_id FROM site_contact"
                + " WHERE site_id=1 ORDER BY contact_id)"));
    }
}

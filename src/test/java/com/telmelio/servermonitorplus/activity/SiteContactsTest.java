package com.telmelio.servermonitorplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static com.telmelio.servermonitorplus.activity.EditWebsiteActivityTest.idle;
import static com.telmelio.servermonitorplus.activity.EditWebsiteActivityTest.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts picked for a site in AddSiteContact and removed in the editors' contact lists. */
@RunWith(RobolectricTestRunner.class)
public class SiteContactsTest {

    private static <T extends Activity> ActivityController<T> editor(Class<T> type, long siteId) {
        Intent intent = new Intent(LocalPeers.app(), type).putExtra("intent_site_id", siteId);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** Taps the editor's contact icon, ticks the named contacts in the picker, OK, back to the editor. */
    private static AddSiteContact pick(ActivityController<?> editor, int icon, String... names) {
        editor.get().findViewById(icon).performClick();
        Intent intent = shadowOf(editor.get()).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("selectContact", false));
        editor.pause();
        AddSiteContact picker = Robolectric.buildActivity(AddSiteContact.class, intent).setup().get();
        idle();
        ListView list = picker.findViewById(R.id.list);
        for (String name : names) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((TextView) list.getChildAt(i).findViewById(R.id.contact_name)).getText().toString().equals(name)) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                }
            }
        }
        picker.findViewById(R.id.contacts_ok).performClick();
        editor.resume();
        idle();
        return picker;
    }

    private static List<Integer> contactsOf(int siteId) {
        List<Integer> ids = new ArrayList<>();
        Cursor c = LocalPeers.db().getAllContactBySiteId(siteId);
        while (c.moveToNext()) {
            ids.add(c.getInt(1));
        }
        c.close();
        return ids;
    }

    private static void removeFirst(Activity editor, int listId) {
        ((ListView) editor.findViewById(listId)).getChildAt(0).findViewById(R.id.reduce_image).performClick();
        idle();
    }

    @Test
    public void contactsPickedForAStoredWebsiteAreLinkedAndRemoved() {
        ActivityController<EditWebsiteActivity> editor = editor(EditWebsiteActivity.class, 2);
        AddSiteContact picker = pick(editor, R.id.Ibtn_website_contact, "Lily");
        assertTrue(picker.isFinishing());
        assertEquals("[2]", contactsOf(2).toString());
        ListView shown = editor.get().findViewById(R.id.website_listview);
        assertEquals(1, shown.getAdapter().getCount());
        assertEquals(2, shown.getAdapter().getItemId(0));

        removeFirst(editor.get(), R.id.website_listview);
        assertEquals("[]", contactsOf(2).toString());
        assertEquals(0, shown.getAdapter().getCount());
    }

    @Test
    public void aContactAddedInThePickerIsListed() {
        ActivityController<EditWebsiteActivity> editor = editor(EditWebsiteActivity.class, 2);
        editor.get().findViewById(R.id.Ibtn_website_contact).performClick();
        AddSiteContact picker = Robolectric.buildActivity(AddSiteContact.class,
                shadowOf(editor.get()).getNextStartedActivity()).setup().get();
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.menu_contact_add));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_name)).setText("Zoe");
        ((EditText) dialog.findViewById(R.id.dialog_phone)).setText("555-0199");
        ((EditText) dialog.findViewById(R.id.dialog_email)).setText("zoe@mail.example");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // the OK slot, on purpose
        idle();
        ListView list = picker.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        Cursor last = (Cursor) list.getAdapter().getItem(3);
        assertEquals("Zoe", last.getString(1));
    }

    @Test
    public void contactsPickedForANewServerFollowItWhenSaved() {
        EditWebsiteActivity.isChecked = null; // as in a process where the website editor never opened
        ActivityController<EditServerActivity> editor = editor(EditServerActivity.class, -1);
        pick(editor, R.id.Ibtn_server_contact, "Lucy");
        assertEquals("[1]", contactsOf(-1).toString());
        ListView shown = editor.get().findViewById(R.id.server_listview);
        assertEquals(1, shown.getAdapter().getCount());

        removeFirst(editor.get(), R.id.server_listview);
        assertEquals("[]", contactsOf(-1).toString());
        assertEquals(0, shown.getAdapter().getCount());

        pick(editor, R.id.Ibtn_server_contact, "Lily");
        assertEquals(1, shown.getAdapter().getCount());
        ((EditText) editor.get().findViewById(R.id.domain_name_edit)).setText("127.0.0.1");
        EditServerActivityTest.click(editor.get(), R.id.edit_ok);
        int newId = site("site_address=?", "127.0.0.1").getId();
        assertEquals("[2]", contactsOf(newId).toString());
        assertEquals("[]", contactsOf(-1).toString());
    }

    @Test
    public void cancelOfANewWebsiteDropsThePickedContacts() {
        ActivityController<EditWebsiteActivity> editor = editor(EditWebsiteActivity.class, -1);
        pick(editor, R.id.Ibtn_website_contact, "Lucy");
        assertEquals("[1]", contactsOf(-1).toString());
        editor.get().findViewById(R.id.edit_cancel).performClick();
        assertEquals("[]", contactsOf(-1).toString());
        assertTrue(editor.get().isFinishing());
    }
}

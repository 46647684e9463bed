/*
 * Exercises the category picker opened for one site. open() starts it with the site id and
 * selection mode, and name() types into the latest dialog and presses a button. Each step is
 * checked against both the list and the site's category_code in the database. A category that is
 * deleted or unticked leaves the site at -1.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.telmelio.servermonitorplus.activity.Steps.*;
import static org.junit.Assert.*;

/** The category picker, started by an explicit Intent: list, add, choose, rename, delete. */
@RunWith(RobolectricTestRunner.class)
public class AddSiteCategoryTest {

    private static AddSiteCategory open(int siteId) {
        return build(AddSiteCategory.class, new Intent().putExtra("website_category", siteId)
                .putExtra("selectCategory", true)).get();
    }

    /**
     * Fills the name field of the most recent dialog, presses the given button and returns that
     * dialog, so a caller can compare it with the dialog shown next.
     */
    private static AlertDialog name(String name, int button) {
        AlertDialog dialog = dialog();
        set(dialog, R.id.dialog_name, name);
        press(button);
        return dialog;
    }

    private static String category(String name) {
        return query("SELECT _id FROM category WHERE category_name=?", name);
    }

    @Test
    public void addChooseRenameAndDeleteForASite() {
        AddSiteCategory activity = open(2);
        ListView list = activity.getListView();
        click(activity, R.id.category_add);
        AlertDialog empty = name("", AlertDialog.BUTTON_NEGATIVE); // the OK slot, on purpose
        toast(R.string.input_reminder);
        // After an empty name a different dialog is the latest one, and the next name() call types
        // into it without another add click.
        assertNotSame(empty, dialog());
        name("Web", AlertDialog.BUTTON_NEGATIVE);
        click(activity, R.id.category_add);
        name("Apps", AlertDialog.BUTTON_NEGATIVE);
        // Apps is listed first although Web was added first.
        assertEquals("Apps;Web;", rows(list, 1));

        tap(list, "Web");
        assertEquals(category("Web"), query("SELECT category_code FROM site WHERE _id=2"));
        assertTrue(shown(activity, R.id.category_context_edit) && shown(activity, R.id.category_delete));
        click(activity, R.id.category_context_edit);
        assertEquals("Web", get(dialog(), R.id.dialog_name));
        // The rename dialog confirms with BUTTON_POSITIVE, unlike the add dialog above.
        name("Websites", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Apps;Websites;", rows(list, 1));

        click(activity, R.id.category_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Apps;", rows(list, 1));
        assertEquals("-1", query("SELECT category_code FROM site WHERE _id=2"));
        assertFalse(shown(activity, R.id.category_delete) || shown(activity, R.id.category_context_edit));
        click(activity, R.id.category_ok);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUntickedCategoryStaysUntickedWhenAnotherIsAdded() {
        AddSiteCategory activity = open(3);
        click(activity, R.id.category_add);
        name("Staging", AlertDialog.BUTTON_NEGATIVE);
        tap(activity.getListView(), "Staging");
        click(activity, R.id.category_ok);
        activity = open(3);
        ListView list = activity.getListView();
        // Staging, ticked before OK, is the only row and is still ticked after reopening.
        assertEquals("1", checks(list, R.id.checkbox_category));
        tap(list, "Staging");
        click(activity, R.id.category_add);
        name("Lab", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Lab;Staging;", rows(list, 1));
        // Adding Lab must not bring back the tick just taken from Staging: neither box is ticked,
        // and site 3 is back at -1.
        assertEquals("00", checks(list, R.id.checkbox_category));
        assertEquals("-1", query("SELECT category_code FROM site WHERE _id=3"));
    }

    @Test
    public void aCategoryWithAHighIdStaysTickedAfterLeavingAndOkCloses() {
        // Category id 25 is inserted directly and given to site 2, so the list's only row sits at
        // position 0 but has id 25.
        LocalPeers.db().getSQLiteDatabase().execSQL("INSERT INTO category (_id, category_name) VALUES (?, ?)",
                new Object[]{25, "Archive"});
        LocalPeers.db().changeCategoryById(2, 25);
        ActivityController<AddSiteCategory> controller = build(AddSiteCategory.class,
                new Intent().putExtra("website_category", 2).putExtra("selectCategory", true));
        // Taking the activity through pause, stop, restart, start and resume checks that the tick
        // survives leaving the screen and coming back.
        controller.pause().stop().restart().start().resume();
        idle();
        ListView list = controller.get().getListView();
        assertEquals("1", checks(list, R.id.checkbox_category));
        // Unticking and ticking again must end with site 2 still on category 25 once OK finishes
        // the screen.
        tap(list, "Archive");
        tap(list, "Archive");
        click(controller.get(), R.id.category_ok);
        assertTrue(controller.get().isFinishing());
        assertEquals("25", query("SELECT category_code FROM site WHERE _id=2"));
    }
}

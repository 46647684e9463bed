package com.telmelio.servermonitorplus.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.telmelio.servermonitorplus.LocalPeers;
import com.telmelio.servermonitorplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.telmelio.servermonitorplus.activity.EditWebsiteActivityTest.idle;
import static com.telmelio.servermonitorplus.activity.EditWebsiteActivityTest.site;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The category picker, started by an explicit Intent: list, add, choose, rename, delete. */
@RunWith(RobolectricTestRunner.class)
public class AddSiteCategoryTest {

    private static AddSiteCategory open(int siteId, int preset) {
        Intent intent = new Intent(LocalPeers.app(), AddSiteCategory.class)
                .putExtra("website_category", siteId).putExtra("mCategory", preset)
                .putExtra("selectCategory", true);
        AddSiteCategory activity = Robolectric.buildActivity(AddSiteCategory.class, intent).setup().get();
        idle();
        return activity;
    }

    private static AlertDialog name(String name, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_name)).setText(name);
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            names.append(((Cursor) list.getItemAtPosition(i)).getString(1)).append(';');
        }
        return names.toString();
    }

    private static long category(String name) {
        return DatabaseUtils.longForQuery(LocalPeers.db().getSQLiteDatabase(),
                "SELECT _id FROM category WHERE category_name=?", new String[]{name});
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    @Test
    public void addChooseRenameAndDeleteForASite() {
        AddSiteCategory activity = open(2, -1);
        ListView list = activity.getListView();
        assertEquals(0, list.getCount());
        activity.findViewById(R.id.category_add).performClick();
        name("Web", AlertDialog.BUTTON_NEGATIVE); // the OK slot, on purpose
        activity.findViewById(R.id.category_add).performClick();
        name("Apps", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Apps;Web;", names(list));

        tap(list, 1);
        assertEquals(category("Web"), site("_id=2").getCategory_code());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.category_context_edit).getVisibility());

        activity.findViewById(R.id.category_context_edit).performClick();
        assertEquals("Web", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_name))
                .getText().toString());
        name("Websites", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Apps;Websites;", names(list));

        activity.findViewById(R.id.category_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Apps;", names(list));
        assertEquals(-1, site("_id=2").getCategory_code());
        assertEquals(View.GONE, activity.findViewById(R.id.category_delete).getVisibility());

        activity.findViewById(R.id.category_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyNamesAreRefusedAndANewSiteKeepsItsChoiceInMemory() {
        AddSiteCategory activity = open(-1, -1);
        activity.findViewById(R.id.category_add).performClick();
        AlertDialog empty = name("", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.input_reminder), ShadowToast.getTextOfLatestToast());
        assertNotSame(empty, ShadowAlertDialog.getLatestAlertDialog());
        name("Web", AlertDialog.BUTTON_NEGATIVE);
        tap(activity.getListView(), 0);
        activity.findViewById(R.id.category_context_edit).performClick();
        AlertDialog rename = name("", AlertDialog.BUTTON_POSITIVE);
        assertTrue(rename.isShowing());
        rename.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Web;", names(activity.getListView()));

        activity.findViewById(R.id.category_ok).performClick();
        assertEquals(category("Web"), AddSiteCategory.nowCategoryId);
        assertEquals(0, DatabaseUtils.queryNumEntries(LocalPeers.db().getSQLiteDatabase(), "site",
                "category_code>0"));
        assertTrue(activity.isFinishing());
    }
}

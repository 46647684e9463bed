/*
 * Shows every contact for the site id passed as the website_contact extra, with the site's
 * existing contacts recorded in the static isExist array. onCreate fills isExist from
 * getAllContactCursorList, and onResume builds a new ContactListAdapter over getContactAll,
 * passing that array, the site id and the selectContact extra. The menu's add item opens a dialog
 * that inserts a contact and swaps the requeried cursor into the adapter. Tapping a row only flips
 * its checkbox view; the OK button zeroes the isChecked entries indexed by the ids in isExist and
 * finishes, while Cancel just finishes.
 */
package com.telmelio.servermonitorplus.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.provider.ContactInfo;
import com.telmelio.servermonitorplus.provider.ContactListAdapter;
import com.telmelio.servermonitorplus.util.Log;
import com.rey.material.widget.CheckBox;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Add contact and server activity
 */
public class AddSiteContact extends AppCompatActivity {
    /**
     * Application object giving access to the shared database adapter.
     */
    private ServerMonitorPlus mServerMonitor;

    // List the adapter
    private CursorAdapter mContactAdapter;

    // Add all the contact button
    private Button mBtnok, mBtncancel;
    private LinearLayout mLinearContact;
    // Contact List
    private ListView mListView;
    // Site whose contacts are shown
    private int mContactWebsite;
    // Whether the default and save the current selected contact
    public static int[] isChecked;
    // Select whether the current website saved contact
    public static int[] isExist;

    private AppCompatDelegate delegate;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("AddSiteContact", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_contacts_activity_layout);

        mServerMonitor = (ServerMonitorPlus) getApplicationContext();

        // New 20-slot arrays on each onCreate replace whatever an earlier instance left in these
        // static fields; the loop then zeroes every slot.
        isChecked = new int[20];
        isExist = new int[20];

        for (int j = 0; j < 20; j++) {
            isExist[j] = 0;
            isChecked[j] = 0;
        }
        // Get intent
        mContactWebsite = getIntent().getIntExtra("website_contact", -1);

        // The status of check box correspond to view
        List<Cursor> contacts = mServerMonitor.mDateBaseAdapter.getAllContactCursorList(mContactWebsite);
        // Each cursor is moved to its first row and read into a ContactInfo, whose id goes into
        // slot i + 1, so slot 0 stays 0. Example: three contacts with ids 4, 7 and 9 give isExist
        // = {0, 4, 7, 9, 0, ...}.
        for (int i = 0; i < contacts.size(); i++) {
            contacts.get(i).moveToFirst();
            ContactInfo contactInfo = new ContactInfo(contacts.get(i));
            isExist[i + 1] = contactInfo.getContact_id();
        }

        // Add executive
        mBtnok = (Button) findViewById(R.id.contacts_ok);
        mBtnok.setOnClickListener(new BtnOkOnClickListener());

        // Cancel execute
        mBtncancel = (Button) findViewById(R.id.contacts_cancel);
        mBtncancel.setOnClickListener(new BtnCancelOnClickListener());

        // The bottom button
        mLinearContact = (LinearLayout) findViewById(R.id.contacts_button);

        // List object, Data object resourece
        mListView = (ListView) findViewById(R.id.list);
        Log.e("---------AddSite--------"+mListView);

        mLinearContact.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Menu monitor Setting Options
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_contact_add:
                dialog();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call inflates a new view, so text typed earlier is not carried into a dialog shown
     * again.
     */
    public void dialog() {// Shows a dialog for adding a new contact
        LayoutInflater inflater = LayoutInflater.from(this);
        View myLoginView = inflater.inflate(R.layout.dialog_contacts, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set the title

        builder.setTitle(getString(R.string.contacts));
        builder.setIcon(R.drawable.ic_action_bar_edit);
        builder.setView(myLoginView);

        final EditText ename = (EditText) myLoginView.findViewById(R.id.dialog_name);
        final EditText ephone = (EditText) myLoginView.findViewById(R.id.dialog_phone);
        final EditText eemail = (EditText) myLoginView.findViewById(R.id.dialog_email);

        builder.setPositiveButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // The input check and insert run in the listener attached as the negative button.
        builder.setNegativeButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // All three fields must be non-empty; otherwise a toast is shown and dialog()
                // opens a new, blank dialog.
                if (ename.getText().toString().equals("") || ephone.getText().toString().equals("")
                        || eemail.getText().toString().equals("")) {
                    Toast.makeText(AddSiteContact.this, getString(R.string.input_reminder), Toast.LENGTH_SHORT).show();
                    dialog();
                } else {
                    ContactInfo contactInfo = new ContactInfo();
                    contactInfo.setContact_name(ename.getText().toString());
                    contactInfo.setContact_phone(ephone.getText().toString());
                    contactInfo.setContact_mail(eemail.getText().toString());
                    // After the insert, the full contact list is requeried and swapped into the
                    // adapter, which onResume has already created by the time the menu can be
                    // used.
                    mServerMonitor.mDateBaseAdapter.insertContact(contactInfo);
                    Cursor contactCursor = mServerMonitor.mDateBaseAdapter.getContactAll();
                    mContactAdapter.changeCursor(contactCursor);
                    mContactAdapter.notifyDataSetChanged();
                }
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Rewrite method onResume refresh the contacts data
     */
    @Override
    protected void onResume() {
        Log.i("AddSiteContact", "onResume");
        super.onResume();
        MobclickAgent.onPageStart("AddSiteContact"); //Manual page
        MobclickAgent.onResume(this);

        // Reload all contacts and bind them to the list
        Cursor contactCursor = mServerMonitor.mDateBaseAdapter.getContactAll();
        // selectContact is false when the starting intent lacks it; it goes to the adapter
        // together with isExist and the site id.
        boolean selectcontact = getIntent().getBooleanExtra("selectContact", false);

        // A new adapter is built on every resume, so the list reflects contacts added while this
        // screen was in the background.
        mContactAdapter = new ContactListAdapter(this, R.layout.list_contact_item, contactCursor,
                new String[]{"contact_name", "contact_phone", "contact_mail"},
                new int[]{R.id.contact_name, R.id.contact_phone, R.id.contact_email}, 333,
                selectcontact, isExist,mContactWebsite);
        mListView.setAdapter(mContactAdapter);

        // A tap only flips the checkbox view; nothing is written to the database or to isChecked
        // here.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_contacts);
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                } else {
                    checkBox.setChecked(true);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        Log.i("AddSiteContact", "onPause");
        MobclickAgent.onPageEnd("AddSiteContact"); //Manual page
        MobclickAgent.onPause(this);

        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i("AddSiteContact", "onStop");

        // Clears both static arrays when the screen closes. A stop that is followed by a restart
        // keeps them, since onCreate does not run again and onResume rebuilds the list from them.
        if (isFinishing()) {
            for (int j = 0; j < 20; j++) {
                isExist[j] = 0;
                isChecked[j] = 0;
            }
        }

        super.onStop();
    }

    @Override
    protected void onRestart() {
        Log.i("AddSiteContact", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        Log.i("AddSiteContact", "onStart");
        super.onStart();
    }

    private class BtnOkOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Example: with isExist = {0, 4, 7, 9, 0, ...}, slots 4, 7 and 9 of isChecked are set
            // to 0, and zero entries are passed over.
            for (int j = 0; j < 20; j++) {
                // Contact ids are used as indexes into isChecked; an id of 20 or more has no
                // slot there and is skipped.
                if (isExist[j] != 0 && isExist[j] < isChecked.length) {
                    isChecked[isExist[j]] = 0;
                }
            }
            finish();
        }
    }

    private class BtnCancelOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Leaves both arrays as they are; onStop clears them once the screen is finishing.
            finish();
        }
    }

}

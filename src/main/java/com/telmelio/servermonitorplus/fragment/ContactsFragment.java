/*
 * Contacts are read from the database through the application's shared adapter into a
 * cursor-backed list, and every change goes back through that adapter. After each write,
 * refreshContacts queries all contacts again and swaps the new cursor in, so the list shows the
 * database as it is after the write. The tap and the add menu item both open the same dialog, told
 * apart only by whether a ContactInfo is passed. The adapter is created in onCreateView, so
 * onResume and onDestroyView depend on that having run first.
 */
package com.telmelio.servermonitorplus.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.telmelio.servermonitorplus.R;
import com.telmelio.servermonitorplus.ServerMonitorPlus;
import com.telmelio.servermonitorplus.activity.ServerMonitorPlusActivity;
import com.telmelio.servermonitorplus.provider.ContactInfo;
import com.telmelio.servermonitorplus.provider.ContactListAdapter;
import com.telmelio.servermonitorplus.util.Log;

/**
 * Drawer page listing every contact. The menu adds one, a tap edits one and a long press deletes
 * one together with its links to sites.
 */
public class ContactsFragment extends Fragment {

    /**
     * The application object, which gives access to mDateBaseAdapter for every read and write on
     * this page.
     */
    private ServerMonitorPlus mServerMonitor;

    private View mContactsView;

    private ListView mListView;

    /**
     * Holds the only reference to the current contacts cursor. It is created in onCreateView and
     * reused across refreshes.
     */
    private CursorAdapter mContactAdapter;

    public ContactsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ContactsFragment onCreate");
        // Without this, onCreateOptionsMenu is never called and the add item does not appear.
        setHasOptionsMenu(true);
        // The cast assumes the app's Application class is ServerMonitorPlus; any other class
        // throws ClassCastException here.
        mServerMonitor = (ServerMonitorPlus) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("ContactsFragment onCreateView");
        ((ServerMonitorPlusActivity) getActivity()).setCurrentFragment(ContactsFragment.this);

        // The OK/Cancel bar of this layout stays hidden here; only AddSiteContact shows it.
        mContactsView = inflater.inflate(R.layout.frag_contacts_activity_layout, null);

        // Ties the fragment to ServerMonitorPlusActivity; hosting it in any other activity throws
        // ClassCastException.
        ActionBar actionBar = ((ServerMonitorPlusActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.contacts));
        // Hides any custom action bar view so that only the plain title set above is shown.
        actionBar.setDisplayShowCustomEnabled(false);

        // select is false, so the rows hide their checkboxes.
        mContactAdapter = new ContactListAdapter(getActivity(), R.layout.list_contact_item,
                mServerMonitor.mDateBaseAdapter.getContactAll(),
                new String[]{"contact_name", "contact_phone", "contact_mail"},
                new int[]{R.id.contact_name, R.id.contact_phone, R.id.contact_email},
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, false);
        mListView = (ListView) mContactsView.findViewById(R.id.list);
        mListView.setAdapter(mContactAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem moves the adapter's cursor to the tapped position and returns it, so
                // ContactInfo is built from that row.
                Cursor cursor = (Cursor) mContactAdapter.getItem(position);
                dialog(new ContactInfo(cursor));
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
                // id is the row's _id column, which CursorAdapter requires the cursor to have. It
                // is final so the dialog's OK handler can use it after the listener returns.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.delete))
                        .setMessage(getString(R.string.whether_delete))
                        .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Also removes the contact's links to sites.
                                mServerMonitor.mDateBaseAdapter.deleteContactById((int) id);
                                // The list does not show the delete until a fresh cursor is
                                // swapped in.
                                refreshContacts();
                            }
                        })
                        .setNegativeButton(getString(R.string.button_cancel), null)
                        .show();
                // Consumes the long press, so no item click follows.
                return true;
            }
        });

        return mContactsView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The contact menu supplies menu_contact_add, which is handled below.
        inflater.inflate(R.menu.contact, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_contact_add:
                // A null contact puts the dialog in add mode.
                dialog(null);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("ContactsFragment onResume");
        // Contacts may have been added meanwhile from a site's contact screen.
        refreshContacts();
    }

    @Override
    public void onDestroyView() {
        // changeCursor closes the cursor it replaces.
        mContactAdapter.changeCursor(null);
        super.onDestroyView();
        Log.i("ContactsFragment onDestroyView");
    }

    /**
     * Every write path ends here. It needs mContactAdapter, so it must not run before
     * onCreateView.
     */
    private void refreshContacts() {
        mContactAdapter.changeCursor(mServerMonitor.mDateBaseAdapter.getContactAll());
    }

    /**
     * Adds a contact when contactInfo is null, otherwise edits that contact. All three fields are
     * required; when one is empty a toast is shown and the dialog opens again.
     */
    private void dialog(final ContactInfo contactInfo) {
        // A new view is inflated on each call. When the dialog reopens after a failed check, the
        // fields show contactInfo's stored values again (empty when adding), not what the user had
        // typed.
        View contactView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_contacts, null);
        final EditText ename = (EditText) contactView.findViewById(R.id.dialog_name);
        final EditText ephone = (EditText) contactView.findViewById(R.id.dialog_phone);
        final EditText eemail = (EditText) contactView.findViewById(R.id.dialog_email);
        if (contactInfo != null) {
            ename.setText(contactInfo.getContact_name());
            ephone.setText(contactInfo.getContact_phone());
            eemail.setText(contactInfo.getContact_mail());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.contacts));
        builder.setIcon(R.drawable.ic_action_bar_edit);
        builder.setView(contactView);
        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = ename.getText().toString();
                String phone = ephone.getText().toString();
                String mail = eemail.getText().toString();
                // Only an exactly empty string fails the check; a field of spaces passes.
                if (name.equals("") || phone.equals("") || mail.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.input_reminder), Toast.LENGTH_SHORT).show();
                    dialog(contactInfo);
                    return;
                }
                // One timestamp serves as both create and update time for a new contact, so the
                // two are equal on insert.
                long now = System.currentTimeMillis();
                if (contactInfo == null) {
                    // The id passed is 0, and the two extra fields are null and 0.
                    mServerMonitor.mDateBaseAdapter.insertContact(new ContactInfo(0, name, phone, mail,
                            now, now, null, 0));
                } else {
                    // Keeps the contact's id, create time and both extra fields; only the three
                    // inputs and the update time change.
                    mServerMonitor.mDateBaseAdapter.updateContact(new ContactInfo(contactInfo.getContact_id(),
                            name, phone, mail, contactInfo.getCreate_time(), now,
                            contactInfo.getOther1(), contactInfo.getOther2()));
                }
                refreshContacts();
            }
        });
        // A null listener means Cancel only dismisses the dialog and writes nothing.
        builder.setNegativeButton(getString(R.string.button_cancel), null);
        builder.show();
    }
}

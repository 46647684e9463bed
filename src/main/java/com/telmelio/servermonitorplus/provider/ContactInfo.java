/*
 * Holds one contact row: id, name, phone, mail, creation and update times, and two extra fields.
 * Adapters build it from a cursor positioned on a contacts row and read it to fill list items.
 * Only name, phone, mail and update time have setters; the id, creation time and both extra fields
 * are set only through a constructor.
 */
package com.telmelio.servermonitorplus.provider;

import android.database.Cursor;

import com.telmelio.servermonitorplus.provider.DataBaseAdapter.ContactColumns;

public class ContactInfo {

    /**
     * Used by the adapters as the row id, and in the editors' -1 path as the index into their
     * isChecked arrays.
     */
    private int contact_id;
    private String contact_name;
    private String contact_phone;
    private long update_time;
    private String contact_mail;
    private long create_time;
    private String other1;
    private int other2;


    public String getContact_name() {
        return contact_name;
    }

    public void setContact_name(String contact_name) {
        this.contact_name = contact_name;
    }

    public String getContact_phone() {
        return contact_phone;
    }

    public void setContact_phone(String contact_phone) {
        this.contact_phone = contact_phone;
    }

    public String getContact_mail() {
        return contact_mail;
    }

    public void setContact_mail(String contact_mail) {
        this.contact_mail = contact_mail;
    }

    public long getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(long update_time) {
        this.update_time = update_time;
    }

    public int getContact_id() {
        return contact_id;
    }



    public long getCreate_time() {
        return create_time;
    }

    public String getOther1() {
        return other1;
    }

    public int getOther2() {
        return other2;
    }

    /**
     * Leaves every field at its default: numbers 0 and strings null.
     */
    public ContactInfo() {
    }

    /**
     * Creation time comes before update time in the parameter list, which is the opposite of the
     * field order above.
     */
    public ContactInfo(int contact_id, String contact_name, String contact_phone,
                       String contact_mail, long create_time, long
                               update_time, String other1, int other2) {
        this.contact_id = contact_id;
        this.contact_name = contact_name;
        this.contact_phone = contact_phone;
        this.contact_mail = contact_mail;
        this.create_time = create_time;
        this.update_time = update_time;
        this.other1 = other1;
        this.other2 = other2;
    }

    // columns: id, name, phone, mail, create time, update time, other1, other2
    public ContactInfo(Cursor cursor) {
        // The cursor must already sit on a row; this constructor never moves it, which is why
        // callers run moveToFirst first.
        this.contact_id = cursor.getInt(ContactColumns._ID_INDEX);
        this.contact_name = cursor.getString(ContactColumns.CONTACT_NAME_INDEX);
        this.contact_phone = cursor.getString(ContactColumns.CONTACT_PHONE_INDEX);
        this.contact_mail = cursor.getString(ContactColumns.CONTACT_MAIL_INDEX);
        this.create_time = cursor.getLong(ContactColumns.CREATE_TIME_INDEX);
        this.update_time = cursor.getLong(ContactColumns.UPDATE_TIME_INDEX);
        this.other1 = cursor.getString(ContactColumns.OTHER1_INDEX);
        this.other2 = cursor.getInt(ContactColumns.OTHER2_INDEX);
    }


}

/*
 * Stores monitored sites, their check logs, contacts, site–contact links and categories in one
 * SQLite database, and wraps every read and write of those tables. The nested column classes fix
 * each table's column names, read indexes and projection arrays. DbHelper creates, seeds and
 * upgrades the schema. The adapter's methods all go through the single SQLiteDatabase handle that
 * open() sets, and return open cursors that the caller must close, apart from the few helpers that
 * read one value and close their own cursor. Writing a log also rewrites its site's latest-result
 * columns, and some site queries first refresh each monitored site's mark_error flag from its
 * newest log.
 */
package com.telmelio.servermonitorplus.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.telmelio.servermonitorplus.activity.EditServerActivity;
import com.telmelio.servermonitorplus.fragment.MonitoringFragment;
import com.telmelio.servermonitorplus.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Apart from getSiteQLiteDatabase-style access through getSQLiteDatabase(), every method uses
 * mSQLiteDatabase directly, so open() must have run on this instance before any query or write,
 * and again after close().
 */
public class DataBaseAdapter {


    /**
     * File name handed to DbHelper; SQLiteOpenHelper creates and opens the file under this name in
     * the app's database folder.
     */
    public static final String DATABASE_NAME = "ServerMonitor.db";
    /**
     * Table names used to build the statements below. Some statements spell the names out instead
     * of using these constants (site_temp, log_temp, the log/site join in updateIsSuccess,
     * getAvgRequestTime and updateContactOfNewSite), so a rename has to change those strings too.
     */
    private static final String DB_TABLE_SITE = "site";
    private static final String DB_TABLE_CONTACT = "contact";
    private static final String DB_TABLE_SITE_CONTACT = "site_contact";
    private static final String DB_TABLE_LOG = "log";
    private static final String DB_TABLE_CATEGORY = "category";

    /**
     * Sort modes that the three sorted monitoring queries read from MonitoringFragment.mSort;
     * these numbers must stay equal to the values that field takes.
     */
    private static final int SORT_BY_ID_ASC = 0;
    private static final int SORT_BY_ID_DESC = 1;
    private static final int SORT_BY_NAME_ASC = 2;
    private static final int SORT_BY_NAME_DESC = 3;
    private static final int SORT_BY_MANUAL_ASC = 4;

    /**
     * Context for DbHelper; open() passes it on unchanged.
     */
    private Context mContext;

    /**
     * Set together by open() and cleared together by close(); isOpen() looks only at the database
     * handle.
     */
    private DbHelper mDbHelper = null;
    /**
     * Shared by every query and write in the adapter, so one open instance serves all of them
     * until close().
     */
    private SQLiteDatabase mSQLiteDatabase = null;

    //Database update version;
    private static final int DATABASE_VERSION = 6;

    //Database create.
    //Status codes mean connect successfully
    private static final String CREATE_TABLE_SITE = "CREATE TABLE "
            + DB_TABLE_SITE + "("
            + SiteColumns._ID + " INTEGER PRIMARY KEY,"
            + SiteColumns.SITE_NAME + " VARCHAR(50),"
            + SiteColumns.SITE_ADDRESS + " VARCHAR(50),"
            + SiteColumns.IS_SERVER + " BOOLEAN,"
            + SiteColumns.PORT_TYPE + " VARCHAR(50),"
            + SiteColumns.SERVER_P0RT + " INTEGER,"
            + SiteColumns.MONITOR_INTERVAL + " INTEGER,"
            + SiteColumns.IS_MONITORING + " BOOLEAN,"
            + SiteColumns.STATUS_CODES + " VARCHAR(100),"
            + SiteColumns.NEXT_REQUEST_TIME + "  UNSIGNED BIG INT,"
            + SiteColumns.CREATE_TIME + "  UNSIGNED BIG INT,"
            + SiteColumns.UPDATE_TIME + "  UNSIGNED BIG INT,"
            + SiteColumns.MARK_ERROR + " BOOLEAN,"
            + SiteColumns.IS_PRECHECK + " BOOLEAN,"
            + SiteColumns.OTHER2 + " VARCHAR(50),"
            + SiteColumns.POSITION + " INTEGER,"
            + SiteColumns.REQUEST_TIME + " INTEGER,"
            + SiteColumns.STATUS_CODE + " VARCHAR(50),"
            + SiteColumns.PRIORITY_CODE + " SMALLINT,"
            + SiteColumns.CATEGORY_CODE + " INTEGER,"
            + SiteColumns.PROTOCOL_CONTENT + " TEXT,"
            + SiteColumns.PROTOCOL_IDENTITY + " TEXT,"
            + SiteColumns.LAST_REQUEST_START_TIME + "  UNSIGNED BIG INT,"
            + SiteColumns.LAST_STATUS + " SMALLINT,"
            + SiteColumns.STATUS_START_TIME + "  UNSIGNED BIG INT"
            + ");";

    /**
     * Category rows hold only an id and a name. Sites point at them through category_code, where
     * -1 marks a site with no category.
     */
    private static final String CREATE_TABLE_CATEGORY = "CREATE TABLE "
            + DB_TABLE_CATEGORY + " ("
            + CategoryColumns._ID + " INTEGER PRIMARY KEY,"
            + CategoryColumns.CATEGORY_NAME + " VARCHAR(50)"
            + ");";
    /**
     * Create and update times are stored as millisecond longs, as the seed rows use
     * System.currentTimeMillis().
     */
    private static final String CREATE_TABLE_CONTACT = "CREATE TABLE "
            + DB_TABLE_CONTACT + " ("
            + ContactColumns._ID + " INTEGER PRIMARY KEY,"
            + ContactColumns.CONTACT_NAME + "  VARCHAR(50),"
            + ContactColumns.CONTACT_PHONE + "  VARCHAR(50),"
            + ContactColumns.CONTACT_MAIL + "  VARCHAR(50),"
            + ContactColumns.CREATE_TIME + " UNSIGNED BIG INT,"
            + ContactColumns.UPDATE_TIME + " UNSIGNED BIG INT,"
            + ContactColumns.OTHER1 + "  VARCHAR(50),"
            + ContactColumns.OTHER2 + " INTEGER"
            + ");";
    /**
     * One row per contact–site pairing. deleteSiteById and deleteContactById remove the rows that
     * point at the deleted site or contact.
     */
    private static final String CREATE_TABLE_SITE_CONTACT = "CREATE TABLE "
            + DB_TABLE_SITE_CONTACT + " ("
            + SiteContactColumns._ID + " INTEGER PRIMARY KEY,"
            + SiteContactColumns.CONTACT_ID + " INTEGER,"
            + SiteContactColumns.SITE_ID + " INTEGER,"
            + SiteContactColumns.OTHER1 + "  VARCHAR(50)"
            + ");";
    /**
     * One row per check. The column order must match LOG_QUERY_COLUMNS and the LogColumns indexes,
     * because the version-4 rebuild in onUpgrade copies rows into this definition by position.
     */
    private static final String CREATE_TABLE_LOG = "CREATE TABLE "
            + DB_TABLE_LOG + " ("
            + LogColumns._ID + " INTEGER PRIMARY KEY,"
            + LogColumns.SITE_ID + " INTEGER,"
            + LogColumns.STATUS_CODE + "  VARCHAR(50),"
            + LogColumns.REQUEST_TIME + " INTEGER,"
            + LogColumns.REQUEST_COUNT + " INTEGER,"
            + LogColumns.CREATE_TIME + " UNSIGNED BIG INT,"
            + LogColumns.LOG_RECORD + " TEXT,"
            + LogColumns.OTHER1 + " INTEGER,"
            + LogColumns.OTHER2 + " VARCHAR(50),"
            + LogColumns.IS_SUCCESS + " INTEGER"
            + ");";

    /**
     * Column list for the seed rows. It leaves out _id, so SQLite numbers the rows 1, 2, 3 in
     * insert order on an empty table, and mark_error and the three status-period columns stay
     * NULL. Each VALUES tuple must give twenty values in this order.
     */
    private static final String INSERT_SITE = "INSERT INTO " + DB_TABLE_SITE + " ("
            + SiteColumns.SITE_NAME + ", "
            + SiteColumns.SITE_ADDRESS + ", "
            + SiteColumns.IS_SERVER + ", "
            + SiteColumns.PORT_TYPE + ", "
            + SiteColumns.SERVER_P0RT + ", "
            + SiteColumns.MONITOR_INTERVAL + ", "
            + SiteColumns.IS_MONITORING + ", "
            + SiteColumns.STATUS_CODES + ", "
            + SiteColumns.NEXT_REQUEST_TIME + ", "
            + SiteColumns.CREATE_TIME + ", "
            + SiteColumns.UPDATE_TIME + ", "
            + SiteColumns.IS_PRECHECK + ", "
            + SiteColumns.OTHER2 + ", "
            + SiteColumns.POSITION + ", "
            + SiteColumns.REQUEST_TIME + ", "
            + SiteColumns.STATUS_CODE + ", "
            + SiteColumns.PRIORITY_CODE + ", "
            + SiteColumns.CATEGORY_CODE + ", "
            + SiteColumns.PROTOCOL_CONTENT + ", "
            + SiteColumns.PROTOCOL_IDENTITY
            + ") VALUES ";

    /**
     * Names _id as well as the name, so a tuple built on this prefix supplies the id itself.
     */
    private static final String INSERT_CATEGORY = "INSERT INTO " + DB_TABLE_CATEGORY + " ("
            + CategoryColumns._ID + ", "
            + CategoryColumns.CATEGORY_NAME
            + ") VALUES ";

    /**
     * Seven columns, without _id; contact tuples must follow this order.
     */
    private static final String INSERT_CONTACT = "INSERT INTO " + DB_TABLE_CONTACT + " ("
            + ContactColumns.CONTACT_NAME + ", "
            + ContactColumns.CONTACT_PHONE + ", "
            + ContactColumns.CONTACT_MAIL + ", "
            + ContactColumns.CREATE_TIME + ", "
            + ContactColumns.UPDATE_TIME + ", "
            + ContactColumns.OTHER1 + ", "
            + ContactColumns.OTHER2
            + ") VALUES ";

    /**
     * Nine columns, without _id; each tuple starts with the site id the log belongs to.
     */
    private static final String INSERT_LOG = "INSERT INTO " + DB_TABLE_LOG + " ("
            + LogColumns.SITE_ID + ", "
            + LogColumns.STATUS_CODE + ", "
            + LogColumns.REQUEST_TIME + ", "
            + LogColumns.REQUEST_COUNT + ", "
            + LogColumns.CREATE_TIME + ", "
            + LogColumns.LOG_RECORD + ", "
            + LogColumns.OTHER1 + ", "
            + LogColumns.OTHER2 + ", "
            + LogColumns.IS_SUCCESS
            + ") VALUES ";

    /**
     * Contact id comes before site id here, the reverse of the order a reader might expect from
     * the table name.
     */
    private static final String INSERT_SITE_CONTACT = "INSERT INTO " + DB_TABLE_SITE_CONTACT + " ("
            + SiteContactColumns.CONTACT_ID + ", "
            + SiteContactColumns.SITE_ID + ", "
            + SiteContactColumns.OTHER1
            + ") VALUES ";
    /**
     * Column additions applied by onUpgrade. ALTER TABLE ADD appends at the end, and the upgrade
     * steps add position, request_time, status_code, then priority_code, category_code,
     * protocol_content, protocol_identity, then the three status-period columns, which is the
     * order of CREATE_TABLE_SITE. An upgraded site table therefore ends with the same column order
     * as a new one, and index reads stay valid on both.
     */
    private static final String ADD_REQUESTTIME_COLUMN_FOR_SITE = "ALTER TABLE " + DB_TABLE_SITE + " ADD " + SiteColumns.REQUEST_TIME + " INTEGER;";

    private static final String ADD_STATUSCODE_COLUMN_FOR_SITE = "ALTER TABLE " + DB_TABLE_SITE + " ADD " + SiteColumns.STATUS_CODE + " VARCHAR(50);";


    private static final String ADD_PRIORITYCODE_COLUMN_FOR_SITE = "ALTER TABLE " + DB_TABLE_SITE + " ADD " + SiteColumns.PRIORITY_CODE + " SMALLINT;";

    private static final String ADD_CATEGORYCODE_COLUMN_FOR_SITE = "ALTER TABLE " + DB_TABLE_SITE + " ADD " + SiteColumns.CATEGORY_CODE + " INTEGER;";
    private static final String ADD_PROTOCOL_IDENTITY_FOR_SITE = "ALTER TABLE " + DB_TABLE_SITE + " ADD " + SiteColumns.PROTOCOL_IDENTITY + " TEXT";

    private static final String ADD_REQUEST_CONTENT_FOR_SITE = "ALTER TABLE " + DB_TABLE_SITE + " ADD " + SiteColumns.PROTOCOL_CONTENT + " TEXT";
    /**
     * Adds is_success to an existing log table; updateIsSuccess fills it right after in the
     * version-4 step.
     */
    private static final String ADD_IS_SUCCESS_FOR_LOG = "ALTER TABLE " + DB_TABLE_LOG + " ADD " + LogColumns.IS_SUCCESS + " INTEGER";
    private static final String ADD_LAST_REQUEST_START_TIME_FOR_SITE = "ALTER TABLE " + DB_TABLE_SITE + " ADD " + SiteColumns.LAST_REQUEST_START_TIME + " UNSIGNED BIG INT";
    private static final String ADD_LAST_STATUS_FOR_SITE = "ALTER TABLE " + DB_TABLE_SITE + " ADD " + SiteColumns.LAST_STATUS + " SMALLINT";
    private static final String ADD_STATUS_START_TIME_FOR_SITE = "ALTER TABLE " + DB_TABLE_SITE + " ADD " + SiteColumns.STATUS_START_TIME + " UNSIGNED BIG INT";

    // add position column for site
    private static final String DATABASE_ALTER_DB_TABLE_SITE = "ALTER TABLE " + DB_TABLE_SITE
            + " ADD " + SiteColumns.POSITION + " INTEGER;";

    /**
     * Each _INDEX constant is its column's position in SITE_QUERY_COLUMNS, which is also the
     * column order of CREATE_TABLE_SITE. Cursors from that projection, or from SELECT * on this
     * table, can be read by these indexes.
     */
    public static class SiteColumns implements BaseColumns {

        public static final String _ID = "_id";
        public static final int _ID_INDEX = 0;

        public static final String SITE_NAME = "site_name";
        public static final int SITE_NAME_INDEX = 1;

        public static final String SITE_ADDRESS = "site_address";
        public static final int SITE_ADDRESS_INDEX = 2;

        public static final String IS_SERVER = "is_server";
        public static final int IS_SERVER_INDEX = 3;

        public static final String PORT_TYPE = "port_type";
        public static final int PORT_TYPE_INDEX = 4;

        public static final String SERVER_P0RT = "server_port";
        public static final int SERVER_P0RT_INDEX = 5;

        public static final String MONITOR_INTERVAL = "monitor_interval";
        public static final int MONITOR_INTERVAL_INDEX = 6;

        /**
         * Stored as 1 or 0; the monitoring queries below filter on is_monitoring = 1.
         */
        public static final String IS_MONITORING = "is_monitoring";
        public static final int IS_MONITORING_INDEX = 7;

        /**
         * Expected result codes joined by '/', as in the seeded '1000/0'. getMarkErrorSites splits
         * on '/' and accepts a log whose status code equals any one part.
         */
        public static final String STATUS_CODES = "status_codes";
        public static final int STATUS_CODES_INDEX = 8;


        public static final String NEXT_REQUEST_TIME = "next_request_time";
        public static final int NEXT_REQUEST_TIME_INDEX = 9;

        public static final String CREATE_TIME = "create_time";
        public static final int CREATE_TIME_INDEX = 10;

        public static final String UPDATE_TIME = "update_time";
        public static final int UPDATE_TIME_INDEX = 11;
        /**
         * Set when the latest logged status code is not one of the expected status codes
         */
        public static final String MARK_ERROR = "mark_error";
        /**
         * Written by getMarkErrorSites and markSiteErrorOrNot; the error queries read whatever
         * value was stored last.
         */
        public static final int MARK_ERROR_INDEX = 12;
        /**
         * Monitoring with precheck Dns server
         */
        public static final String IS_PRECHECK = "is_precheck";
        /**
         * Seeded as 1 only for the last sample row; the site queries split on this flag so that
         * row is handled apart from ordinary sites.
         */
        public static final int IS_PRECHECK_INDEX = 13;

        public static final String OTHER2 = "other2";
        public static final int OTHER2_INDEX = 14;
        /**
         * manual sorting index
         */

        public static final String POSITION = "position";
        /**
         * Written by updateSortByManual; the manual sort mode orders monitored sites by this
         * column from highest to lowest.
         */
        public static final int POSITION_INDEX = 15;

        public static final String REQUEST_TIME = "request_time";
        /**
         * Copied from each new log by insertLog through updateSitesById, so it holds the newest
         * request time.
         */
        public static final int REQUEST_TIME_INDEX = 16;

        public static final String STATUS_CODE = "status_code";
        /**
         * Newest status code copied from each log; STATUS_CODES holds the expected codes it is
         * checked against.
         */
        public static final int STATUS_CODE_INDEX = 17;

        public static final String PRIORITY_CODE = "priority_code";
        /**
         * Seeded as 2 for every sample site; getSitesByPriority filters on it.
         */
        public static final int PRIORITY_CODE_INDEX = 18;


        public static final String CATEGORY_CODE = "category_code";
        /**
         * Holds a category _id, or -1 when the site has none; deleteCategoryById resets sites of a
         * deleted category to -1.
         */
        public static final int CATEGORY_CODE_INDEX = 19;


        public static final String PROTOCOL_CONTENT = "protocol_content";


        /**
         * Overwritten with the newest log record text by both updateSitesById overloads.
         */
        public static final int PROTOCOL_CONTENT_INDEX = 20;

        public static final String PROTOCOL_IDENTITY = "protocol_identity";
        /**
         * JSON text. For DNS checks the seven-argument updateSitesById parses it, sets the
         * expected results and writes the re-serialized object back.
         */
        public static final int PROTOCOL_IDENTITY_INDEX = 21;

        /**
         * Start time of the check before the latest one
         */
        public static final String LAST_REQUEST_START_TIME = "last_request_start_time";
        public static final int LAST_REQUEST_START_TIME_INDEX = 22;
        /**
         * Status code of the current status period: 0 unknown, 1 normal, 2 false
         */
        public static final String LAST_STATUS = "last_status";
        public static final int LAST_STATUS_INDEX = 23;
        /**
         * When the current status period began
         */
        public static final String STATUS_START_TIME = "status_start_time";
        /**
         * Written only together with LAST_STATUS by the four-argument updateSiteById; the
         * two-argument overload leaves both as they are.
         */
        public static final int STATUS_START_TIME_INDEX = 24;


        /**
         * Projection for the site queries that name their columns. Its order defines the
         * SiteColumns indexes, so a new column must be added here and to CREATE_TABLE_SITE at the
         * same position, and appended last by any upgrade step.
         */
        static final String[] SITE_QUERY_COLUMNS = {
                _ID,
                SITE_NAME,
                SITE_ADDRESS,
                IS_SERVER,
                PORT_TYPE,
                SERVER_P0RT,
                MONITOR_INTERVAL,
                IS_MONITORING,
                STATUS_CODES,
                NEXT_REQUEST_TIME,
                CREATE_TIME,
                UPDATE_TIME,
                MARK_ERROR,
                IS_PRECHECK,
                OTHER2,
                POSITION,
                REQUEST_TIME,
                STATUS_CODE,
                PRIORITY_CODE,
                CATEGORY_CODE,
                PROTOCOL_CONTENT,
                PROTOCOL_IDENTITY,
                LAST_REQUEST_START_TIME,
                LAST_STATUS,
                STATUS_START_TIME

        };
    }

    /**
     * Column names and read indexes for the category table.
     */
    public static class CategoryColumns implements BaseColumns {

        public static final String _ID = "_id";
        public static final int _ID_INDEX = 0;

        public static final String CATEGORY_NAME = "category_name";
        public static final int CATEGORY_NAME_INDEX = 1;


        /**
         * Projection used by getCategoryById; its order matches the two index constants.
         */
        static final String[] CATEGOETNAME_QUERY_COLUMNS = {
                _ID,
                CATEGORY_NAME,
        };
    }

    /**
     * Column names and read indexes for the contact table; OTHER1 is text and OTHER2 an integer
     * there.
     */
    public static class ContactColumns implements BaseColumns {

        public static final String _ID = "_id";
        public static final int _ID_INDEX = 0;

        public static final String CONTACT_NAME = "contact_name";
        public static final int CONTACT_NAME_INDEX = 1;

        public static final String CONTACT_PHONE = "contact_phone";
        public static final int CONTACT_PHONE_INDEX = 2;

        public static final String CONTACT_MAIL = "contact_mail";
        public static final int CONTACT_MAIL_INDEX = 3;


        public static final String CREATE_TIME = "create_time";
        public static final int CREATE_TIME_INDEX = 4;


        public static final String UPDATE_TIME = "update_time";
        public static final int UPDATE_TIME_INDEX = 5;


        public static final String OTHER1 = "other1";
        public static final int OTHER1_INDEX = 6;

        public static final String OTHER2 = "other2";
        public static final int OTHER2_INDEX = 7;

        /**
         * Projection for the contact lookups, read with the ContactColumns indexes.
         */
        static final String[] CONTACT_QUERY_COLUMNS = {
                _ID,
                CONTACT_NAME,
                CONTACT_PHONE,
                CONTACT_MAIL,
                CREATE_TIME,
                UPDATE_TIME,
                OTHER1,
                OTHER2
        };
    }

    /**
     * Column names and read indexes for the link table between sites and contacts.
     */
    public static class SiteContactColumns implements BaseColumns {

        public static final String _ID = "_id";
        public static final int _ID_INDEX = 0;

        public static final String CONTACT_ID = "contact_id";
        public static final int CONTACT_ID_INDEX = 1;

        public static final String SITE_ID = "site_id";
        public static final int SITE_ID_INDEX = 2;


        public static final String OTHER1 = "other1";
        public static final int OTHER1_INDEX = 3;

        /**
         * Projection for getAllContactBySiteId; getAllContactCursorList reads CONTACT_ID_INDEX
         * from it.
         */
        static final String[] SITECONTACT_QUERY_COLUMN = {
                _ID,
                CONTACT_ID,
                SITE_ID,
                OTHER1
        };
    }

    /**
     * IS_SUCCESS holds 1 or 0; updateIsSuccess derives it for existing rows from the status code,
     * the request time and the site's port type.
     */
    public static class LogColumns implements BaseColumns {

        public static final String _ID = "_id";
        public static final int _ID_INDEX = 0;

        public static final String SITE_ID = "site_id";
        public static final int SITE_ID_INDEX = 1;


        public static final String STATUS_CODE = "status_code";
        public static final int STATUS_CODE_INDEX = 2;

        public static final String REQUEST_TIME = "request_time";
        public static final int REQUEST_TIME_INDEX = 3;

        public static final String REQUEST_COUNT = "request_count";
        public static final int REQUEST_COUNT_INDEX = 4;

        public static final String CREATE_TIME = "create_time";
        public static final int CREATE_TIME_INDEX = 5;


        public static final String LOG_RECORD = "log_record";
        public static final int LOG_RECORD_INDEX = 6;

        public static final String OTHER1 = "other1";
        public static final int OTHER1_INDEX = 7;

        public static final String OTHER2 = "other2";
        public static final int OTHER2_INDEX = 8;

        public static final String IS_SUCCESS = "is_success";
        public static final int IS_SUCCESS_INDEX = 9;


        /**
         * Projection for the log lookups; its order equals CREATE_TABLE_LOG, so these indexes also
         * fit SELECT * on the log table.
         */
        static final String[] LOG_QUERY_COLUMNS = {
                _ID,
                SITE_ID,
                STATUS_CODE,
                REQUEST_TIME,
                REQUEST_COUNT,
                CREATE_TIME,
                LOG_RECORD,
                OTHER1,
                OTHER2,
                IS_SUCCESS
        };
    }

    /**
     * SQLiteOpenHelper subclass. onCreate builds and seeds all five tables when the file is new;
     * onUpgrade runs the stepped schema changes when the stored version is lower than the one
     * passed in.
     */
    public static class DbHelper extends SQLiteOpenHelper {
        /**
         * Kept so onCreate can reach the app's SharedPreferences.
         */
        private Context mDBcontext;
        /**
         * A newly created database writes true under this key in the app's preference file.
         */
        private static final String FIRST_TIME_INSTALL = "first_time_install";
        private SharedPreferences.Editor editor;

        /**
         * Passes a null cursor factory, so SQLite's default cursors are used.
         */
        public DbHelper(Context context, String name, int version) {
            super(context, name, null, version);
            mDBcontext = context;
        }

        /**
         * Runs only when the database file has no version yet, inside the transaction that
         * SQLiteOpenHelper opens around it. All tables are created first because createOriginal
         * inserts into site, log, contact and site_contact. After seeding it stores the preference
         * handle in the adapter's static sharedPreferences field and sets the first-install flag.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.e("DbHelper create Database");
            db.execSQL(CREATE_TABLE_SITE);
            db.execSQL(CREATE_TABLE_CONTACT);
            db.execSQL(CREATE_TABLE_SITE_CONTACT);
            db.execSQL(CREATE_TABLE_LOG);
            db.execSQL(CREATE_TABLE_CATEGORY);

            createOriginal(db);
            sharedPreferences = mDBcontext.getSharedPreferences("com.telmelio.servermonitorplus.xml",
                    Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
            editor.putBoolean(FIRST_TIME_INSTALL, true);
            // commit writes synchronously, so the flag is saved before onCreate returns.
            editor.commit();

        }

        /**
         * Seeds five sample sites, one log per site, three contacts and one link. The logs use
         * site ids 1 to 5 and the link uses contact 1 and site 1, which line up because every
         * table was just created empty and SQLite numbers INTEGER PRIMARY KEY rows from 1 in
         * insert order.
         */
        private void createOriginal(SQLiteDatabase db) {
            Log.e("DbHelper 初始化空数据库");
            // One timestamp for every seed row. The five seed logs therefore share one
            // create_time, and updateLog, isCreated and getLogByTime(long), which match on
            // create_time, treat them as one group.
            long date = System.currentTimeMillis();

            // Values follow INSERT_SITE: a website (is_server 0) on port 1, interval 5, monitoring
            // on, expected code '200', next request 0, both times set to date, pre-check off,
            // other2 empty, position 0, request_time 0, status_code '0', priority 2, category 0,
            // and empty protocol content and identity.
            db.execSQL(INSERT_SITE
                    + "('Google', "
                    + "'https://www.google.com', "
                    + "0,"
                    + "'HTTPS',"
                    + "1, "
                    + "5, "
                    + "1, "
                    + "'200', "
                    + "0, "
                    + date + ", "
                    + date + ", "
                    + "0, "
                    + "''" + ","
                    + "0,0,'0',2,0,'','' " + " );");

            db.execSQL(INSERT_SITE
                    + "('Yahoo', "
                    + "'http://www.yahoo.com',"
                    + "0,"
                    + "'HTTP', "
                    + "1, "
                    + "5, "
                    + "1, "
                    + "'200', "
                    + "0, "
                    + date + ", "
                    + date + ", "
                    + "0, "
                    + "''" + " ,0,0,'0',2,0,'','');");

            db.execSQL(INSERT_SITE
                    + "('Bing', "
                    + "'http://www.bing.com',"
                    + "0,"
                    + "'HTTP', "
                    + "1, "
                    + "5, "
                    + "1, "
                    + "'200', "
                    + "0, "
                    + date + ", "
                    + date + ", "
                    + "0, "
                    + "''" + " ,0,0,'0',2,0,'','');");

            // Server rows (is_server 1) use port 53 and expected codes '1000/0'; the remaining
            // fields match the website rows.
            db.execSQL(INSERT_SITE
                    + "('Google DNS', "
                    + "'8.8.8.8',"
                    + "1,"
                    + "'ICMP', "
                    + "53, "
                    + "5, "
                    + "1, "
                    + "'1000/0', "
                    + "0, "
                    + date + ", "
                    + date + ", "
                    + "0, "
                    + "''" + " ,0,0,'0',2,0,'','');");

            // The only seed with is_precheck 1, and its position is -1 where the others have 0.
            db.execSQL(INSERT_SITE
                    + "('Pre-Check Google DNS Server', "
                    + "'8.8.8.8',"
                    + "1,"
                    + "'ICMP', "
                    + "53, "
                    + "5, "
                    + "1, "
                    + "'1000/0', "
                    + "0, "
                    + date + ", "
                    + date + ", "
                    + "1, "
                    + "''" + " ,-1,0,'0',2,0,'','');");

            // Log tuples follow INSERT_LOG: site id, status code, request_time 0, request_count 1,
            // date, record 'succeed', other1 1, other2 empty, is_success 1. Site ids 1 to 5 are
            // the five seed sites in insert order.
            db.execSQL(INSERT_LOG + "(1, '200' ,0,1,"
                    + date + ",'succeed',1,'',1); ");
            db.execSQL(INSERT_LOG + "(2, '200' ,0,1,"
                    + date + ",'succeed',1,'',1); ");
            db.execSQL(INSERT_LOG + "(3, '200' ,0,1,"
                    + date + ",'succeed',1,'',1); ");
            db.execSQL(INSERT_LOG + "(4, '1000' ,0,1,"
                    + date + ",'succeed',1,'',1); ");
            db.execSQL(INSERT_LOG + "(5, '1000' ,0,1,"
                    + date + ",'succeed',1,'',1); ");

            // Contact tuples: name, phone, mail, create time date, update time 0, empty other1 and
            // other2 0.
            db.execSQL(INSERT_CONTACT
                    + "('Lucy', "
                    + "'555-0100',"
                    + "'user@mail.example'," + date + ","
                    + "0, " + "'', " + "0);");
            db.execSQL(INSERT_CONTACT
                    + "('Lily', "
                    + "'555-0101',"
                    + "'user@mail.example'," + date + ","
                    + "0, " + "'', " + "0);");
            db.execSQL(INSERT_CONTACT
                    + "('Han Meimei', "
                    + "'555-0102',"
                    + "'user@mail.example'," + date + ","
                    + "0, " + "'', " + "0);");

            // Links contact 1 to site 1, the first seeded contact and site.
            db.execSQL(INSERT_SITE_CONTACT + "(1, 1, '');");
        }

        /**
         * Steps are cumulative. Each 'oldVersion < n' block brings the schema up to version n, so
         * a database at version 3 runs the 4, 5 and 6 blocks in turn. A new schema change needs a
         * higher DATABASE_VERSION and a new block at the end, so that columns keep being appended
         * in CREATE_TABLE_SITE order.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            long date = System.currentTimeMillis();
            Log.e("DbHelper Upgrade Database");

            if (oldVersion == 1 && newVersion == 2) {
                db.beginTransaction();
                db.execSQL("ALTER TABLE " + DB_TABLE_SITE
                        + " RENAME TO site_temp");
                db.execSQL(CREATE_TABLE_SITE);
                db.execSQL("INSERT INTO " + DB_TABLE_SITE
                        + " SELECT " + SiteColumns._ID
                        + "," + SiteColumns.SITE_NAME
                        + "," + SiteColumns.SITE_ADDRESS
                        + "," + SiteColumns.IS_SERVER
                        + "," + SiteColumns.PORT_TYPE
                        + "," + SiteColumns.SERVER_P0RT
                        + "," + SiteColumns.MONITOR_INTERVAL
                        + "," + SiteColumns.IS_MONITORING
                        + "," + SiteColumns.STATUS_CODES
                        + "," + SiteColumns.NEXT_REQUEST_TIME
                        + "," + SiteColumns.CREATE_TIME
                        + "," + SiteColumns.UPDATE_TIME
                        + "," + SiteColumns.MARK_ERROR
                        + "," + "0"
                        + "," + SiteColumns.OTHER2
                        + " FROM site_temp");

                db.execSQL(INSERT_SITE
                        + "('Pre-check Google DNS Server', "
                        + "'8.8.8.8',"
                        + "1,"
                        + "'UDP', "
                        + "53, "
                        + "5, "
                        + "1, "
                        + "'1000/0', "
                        + "0, "
                        + date + ", "
                        + date + ", "
                        + "1, "
                        + "''" + " );");

                db.execSQL("DROP TABLE site_temp");
                db.setTransactionSuccessful();
                db.endTransaction();

            }

            android.util.Log.e("onUpgrade: ", String.valueOf(oldVersion));
            // Version 3 adds position, request_time and status_code to site, in that order.
            if (oldVersion < 3) {
                db.execSQL(DATABASE_ALTER_DB_TABLE_SITE);
                db.execSQL(ADD_REQUESTTIME_COLUMN_FOR_SITE);
                db.execSQL(ADD_STATUSCODE_COLUMN_FOR_SITE);

            }
            // Version 4 adds priority, category and the two protocol columns to site, creates the
            // category table, adds is_success to log and fills it. It then rebuilds log by rename,
            // create and copy so the table's stored definition is CREATE_TABLE_LOG.
            if (oldVersion < 4) {
                db.execSQL(ADD_PRIORITYCODE_COLUMN_FOR_SITE);
                db.execSQL(ADD_CATEGORYCODE_COLUMN_FOR_SITE);
                db.execSQL(CREATE_TABLE_CATEGORY);
                db.execSQL(ADD_REQUEST_CONTENT_FOR_SITE);
                db.execSQL(ADD_PROTOCOL_IDENTITY_FOR_SITE);
                db.execSQL(ADD_IS_SUCCESS_FOR_LOG);
                // Runs before the log rebuild, since it needs the new is_success column and sets
                // the site port types it reads in the same call.
                updateIsSuccess(db);
                android.util.Log.i("ttss", "onUpgrade: update table log ");
                // setTransactionSuccessful must come before endTransaction, or the rename, copy
                // and drop are rolled back.
                db.beginTransaction();
                db.execSQL("ALTER TABLE " + DB_TABLE_LOG
                        + " RENAME TO log_temp");
                db.execSQL(CREATE_TABLE_LOG);
                // Columns are named from log_temp but inserted by position, so this list must
                // follow the column order of CREATE_TABLE_LOG.
                db.execSQL("INSERT INTO " + DB_TABLE_LOG + " SELECT " +
                        LogColumns._ID + ",  " +
                        LogColumns.SITE_ID + ",  " +
                        LogColumns.STATUS_CODE + ",  " +
                        LogColumns.REQUEST_TIME + ",  " +
                        LogColumns.REQUEST_COUNT + ",  " +
                        LogColumns.CREATE_TIME + ",  " +
                        LogColumns.LOG_RECORD + ",  " +
                        LogColumns.OTHER1 + ",  " +
                        LogColumns.OTHER2 + ",  " +
                        LogColumns.IS_SUCCESS + "  " +
                        "FROM log_temp");
                // log_temp is dropped only after all its rows have been copied.
                db.execSQL("DROP TABLE log_temp");
                db.setTransactionSuccessful();
                db.endTransaction();


            }
            // Version 5 derives port types and success flags again; a database coming from version
            // 3 or lower runs updateIsSuccess both here and in the version-4 block.
            if (oldVersion < 5) {
                updateIsSuccess(db);

            }
            // Version 6 adds the three status-period columns; existing sites hold NULL in them
            // until updateSiteById writes values.
            if (oldVersion < 6) {
                db.execSQL(ADD_LAST_REQUEST_START_TIME_FOR_SITE);
                db.execSQL(ADD_LAST_STATUS_FOR_SITE);
                db.execSQL(ADD_STATUS_START_TIME_FOR_SITE);
            }

        }
    }

    /**
     * Only stores the context; the database itself is opened later by open().
     */
    public DataBaseAdapter(Context mContext) {
        this.mContext = mContext;

    }

    /**
     * Leaves mContext null, and open() hands that null to DbHelper.
     */
    public DataBaseAdapter() {
    }

    /**
     * Opens at most once per instance: while mSQLiteDatabase is set nothing happens.
     * getWritableDatabase is where onCreate or onUpgrade runs, so the first open on a device does
     * the schema work and can throw SQLException.
     */
    public void open() throws SQLException {
        if (!isOpen()) {
            mDbHelper = new DbHelper(mContext, DATABASE_NAME, DATABASE_VERSION);
            mSQLiteDatabase = mDbHelper.getWritableDatabase();
        }
    }

    /**
     * Opens on demand, unlike the query and write methods, which assume open() already ran.
     */
    public SQLiteDatabase getSQLiteDatabase() {
        open();
        return mSQLiteDatabase;
    }

    /**
     * Clears both references so isOpen() turns false and the next open() builds a new helper.
     */
    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
        mSQLiteDatabase = null;
    }

    public boolean isOpen() {
        return mSQLiteDatabase != null;
    }

    /**
     * select *
     * from Site;
     */
    public Cursor getAllServersAndWebsites() {
        // On a query error the exception is printed and null is returned; callers of this and the
        // other readers built the same way must handle a null cursor.
        Cursor mCursor = null;
        try {
            mCursor = mSQLiteDatabase.rawQuery("SELECT * FROM " + DB_TABLE_SITE
                    + " ORDER BY " + SiteColumns._ID, null);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("databaseadapter", "error in getSitesAll");
        }
        return mCursor;
    }

    /**
     * Holds at most one row, the highest _id, by ordering descending with limit 1; an empty table
     * gives an empty cursor.
     */
    public Cursor getMaxSiteId() {
        Cursor mCursor = null;
        try {
            mCursor = mSQLiteDatabase.query(false, DB_TABLE_SITE,
                    new String[]{SiteColumns._ID}, null, null, null, null, SiteColumns._ID + " desc", "1");


        } catch (Exception e) {
            e.printStackTrace();
        }

        return mCursor;
    }

    /**
     * Null projection returns every column in table order. The string '1' matches rows stored as
     * integer 1 because the BOOLEAN column has numeric affinity, which converts the argument
     * before comparing.
     */
    public Cursor getAllServer() {
        Cursor mCursor = null;
        String[] selectionArgs = {"1"};
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, null,
                    SiteColumns.IS_SERVER + " = ? ", selectionArgs, null,
                    null, SiteColumns._ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mCursor;
    }

    /**
     * Websites are the rows with is_server 0, in _id order.
     */
    public Cursor getAllWebSite() {
        Cursor mCursor = null;
        String[] selectionArgs = {"0"};
        try {

            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, null, SiteColumns.IS_SERVER + " =?", selectionArgs, null, null, SiteColumns._ID);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return mCursor;
    }

    /**
     * Refreshes mark_error for every monitored site from its newest log. For each row of
     * getSitesByMonitoring it splits status_codes on '/', fetches the one latest log through
     * getLogBySiteId, and stores 0 when that log's code equals one of the parts and 1 otherwise.
     * Example: status_codes '1000/0' with a latest code '0' gives 0; a latest code '200' gives 1.
     * A site without logs keeps its current flag. Each write is a separate updateSite call.
     */
    public void getMarkErrorSites() {
        Cursor mCursor = null;
        try {
            mCursor = getSitesByMonitoring();
            if (mCursor.moveToFirst()) {
                for (int i = 0; i < mCursor.getCount(); i++) {
                    // split keeps each part exactly as stored, so '200' gives one part and
                    // '1000/0' gives '1000' and '0'.
                    String[] mInitialStatusCode = mCursor.getString(SiteColumns.STATUS_CODES_INDEX).split("/");
                    Cursor mLogCursor = null;
                    try {
                        mLogCursor = getLogBySiteId(mCursor.getInt(SiteColumns._ID_INDEX));
                        // getLogBySiteId returns at most one row, so moveToLast lands on the
                        // newest log.
                        if (mLogCursor.moveToLast()) {
                            String mLogStatusCode = mLogCursor.getString(LogColumns.STATUS_CODE_INDEX);

                            // String.valueOf turns a null log code into the text "null", which
                            // matches no expected code and so sets the error flag.
                            if (Arrays.asList(mInitialStatusCode).contains(String.valueOf(mLogStatusCode))) {
                                updateSite(mCursor.getInt(SiteColumns._ID_INDEX), new String[]{SiteColumns.MARK_ERROR}, new int[]{0});
                            } else {
                                updateSite(mCursor.getInt(SiteColumns._ID_INDEX), new String[]{SiteColumns.MARK_ERROR}, new int[]{1});

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mLogCursor.close();
                    }

                    mCursor.moveToNext();
                }

            }

        } catch (Exception e) {
            return;
        } finally {
            mCursor.close();
        }

    }

    /**
     * Every site with is_precheck 0, monitored or not, in _id order.
     */
    public Cursor getNotAllPrecheckSites() {
        Cursor mCursor = null;
        String[] selectionArgs = {String.valueOf(0)};
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_PRECHECK + " =?", selectionArgs, null, null, SiteColumns._ID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getPrecheckSitesByMonitoring");
        }
        return mCursor;
    }

    /**
     * Every site with is_precheck 1, monitored or not, in _id order.
     */
    public Cursor getAllPrecheckSites() {
        Cursor mCursor = null;
        String[] selectionArgs = {String.valueOf(1)};
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_PRECHECK + " =?", selectionArgs, null, null, SiteColumns._ID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getPrecheckSitesByMonitoring");
        }
        return mCursor;
    }

    /**
     * select * from site where is_monitoring=1 and is_precheck=1;
     */
    public Cursor getPrecheckSitesByMonitoring() {
        Cursor mCursor = null;
        // Both placeholders bind '1', in the order is_monitoring then is_precheck.
        String[] selectionArgs = {String.valueOf(1), String.valueOf(1)};
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_MONITORING + "=?" + " and " + SiteColumns.IS_PRECHECK + " =?", selectionArgs, null, null, SiteColumns._ID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getPrecheckSitesByMonitoring");
        }
        return mCursor;
    }

    /**
     * Monitored sites that are not pre-check, in the order chosen by MonitoringFragment.mSort.
     * Example: mSort 3 gives 'site_name desc'. A value outside 0 to 4 leaves sortOder null, so the
     * query has no ORDER BY and SQLite returns rows in no set order.
     */
    public Cursor getNotIsPrecheckSitesByMonitoring() {
        Cursor mCursor = null;
        String[] selectionArgs = {String.valueOf(1), String.valueOf(0)};
        String sortOder = null;

        switch (MonitoringFragment.mSort) {
            case SORT_BY_ID_ASC:
                sortOder = SiteColumns._ID + " asc";
                break;
            case SORT_BY_ID_DESC:
                sortOder = SiteColumns._ID + " desc";
                break;
            case SORT_BY_NAME_ASC:
                sortOder = SiteColumns.SITE_NAME + " asc";
                break;
            case SORT_BY_NAME_DESC:
                sortOder = SiteColumns.SITE_NAME + " desc";
                break;
            case SORT_BY_MANUAL_ASC:
                // Manual mode sorts by position from highest to lowest.
                sortOder = SiteColumns.POSITION + " " + "desc";
                break;
        }
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_MONITORING + "=?" + " and " + SiteColumns.IS_PRECHECK + " =?", selectionArgs, null, null, sortOder);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getNotIsPrecheckSitesByMonitoring");
        }
        return mCursor;
    }

    /**
     * Update sort order by manual.
     *
     * @param id       site id
     * @param position new position
     * @return result
     */
    public boolean updateSortByManual(int id, int position) {
        // True only when a site with this id exists and its position was written.
        ContentValues values = new ContentValues();
        values.put(SiteColumns.POSITION, position);
        return mSQLiteDatabase.update(DB_TABLE_SITE, values, SiteColumns._ID + "="
                + id, null) > 0;
    }


    /**
     * select * from site where is_monitoring=1 and is_precheck=1 and is_server=0
     */
    public Cursor getPrecheckWebsiteByMonitoring() {
        Cursor mCursor = null;
        // Three placeholders bind in order is_monitoring, is_precheck, is_server: monitored,
        // pre-check, website.
        String[] selectionArgs = {String.valueOf(1), String.valueOf(1), String.valueOf(0)};
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_MONITORING + "=?" + " and " + SiteColumns.IS_PRECHECK + " =?" + " and " + SiteColumns.IS_SERVER + " =?", selectionArgs, null, null, SiteColumns._ID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getPrecheckWebsiteByMonitoring");
        }
        return mCursor;
    }

    public Cursor getNotIsPrecheckServerByMonitoring() {
        Cursor mCursor = null;
        // Binds monitored, not pre-check, server, and orders by _id.
        String[] selectionArgs = {String.valueOf(1), String.valueOf(0), String.valueOf(1)};
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_MONITORING + "=?" + " and " + SiteColumns.IS_PRECHECK + " =?" + " and " + SiteColumns.IS_SERVER + " =?", selectionArgs, null, null, SiteColumns._ID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getNotIsPrecheckServerByMonitoring");
        }
        return mCursor;
    }

    public Cursor getNotIsPrePrecheckWebsiteByMonitoring() {
        Cursor mCursor = null;
        // Binds monitored, not pre-check, website, and orders by _id.
        String[] selectionArgs = {String.valueOf(1), String.valueOf(0), String.valueOf(0)};
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_MONITORING + "=?" + " and " + SiteColumns.IS_PRECHECK + " =?" + " and " + SiteColumns.IS_SERVER + " =?", selectionArgs, null, null, SiteColumns._ID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getNotIsPrePrecheckWebsiteByMonitoring");
        }
        return mCursor;
    }

    public Cursor getPrecheckServerByMonitoring() {
        Cursor mCursor = null;
        // Binds monitored, pre-check, server, and orders by _id.
        String[] selectionArgs = {String.valueOf(1), String.valueOf(1), String.valueOf(1)};
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_MONITORING + "=?" + " and " + SiteColumns.IS_PRECHECK + " =?" + " and " + SiteColumns.IS_SERVER + " =?", selectionArgs, null, null, SiteColumns._ID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getPrecheckServerByMonitoring");
        }
        return mCursor;
    }

    /**
     * select * from site where is_monitoring=1 and mark_error=0
     */
    public Cursor getNormalSites() {
        // Refreshes mark_error first so the filter sees each site's newest log; the result is
        // ordered by name, not by the user's sort mode.
        getMarkErrorSites();
        Cursor mCursor = null;
        String[] selectionArgs = {String.valueOf(1), String.valueOf(0)};
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_MONITORING + "=?" + " and " + SiteColumns.MARK_ERROR + " =?", selectionArgs, null, null, SiteColumns.SITE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getNormalSites");
        }
        return mCursor;
    }

    public Cursor getPrecheckNormalSites() {
        // Refreshes the flags, then keeps monitored pre-check rows whose flag is 0, in _id order.
        getMarkErrorSites();
        Cursor mCursor = null;
        String[] selectionArgs = {String.valueOf(1), String.valueOf(0), String.valueOf(1)};
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_MONITORING + "=?" + " and " + SiteColumns.MARK_ERROR + " =?" + "and " + SiteColumns.IS_PRECHECK + " =?", selectionArgs, null, null, SiteColumns._ID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getPrecheckNormalSites");
        }
        return mCursor;
    }

    public Cursor getNotIsPrecheckNormalSites() {
        Cursor mCursor = null;
        String[] selectionArgs = {String.valueOf(1), String.valueOf(0), String.valueOf(0)};
        String sortOder = null;

        switch (MonitoringFragment.mSort) {
            case SORT_BY_ID_ASC:
                sortOder = SiteColumns._ID + " asc";
                break;
            case SORT_BY_ID_DESC:
                sortOder = SiteColumns._ID + " desc";
                break;
            case SORT_BY_NAME_ASC:
                sortOder = SiteColumns.SITE_NAME + " asc";
                break;
            case SORT_BY_NAME_DESC:
                sortOder = SiteColumns.SITE_NAME + " desc";
                break;
            case SORT_BY_MANUAL_ASC:
                sortOder = SiteColumns.POSITION + " " + "desc";
                break;
        }
        // The refresh runs after the sort choice and before the query; only the query depends on
        // it.
        getMarkErrorSites();
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_MONITORING + "=?" + " and " + SiteColumns.MARK_ERROR + " =?" + "and " + SiteColumns.IS_PRECHECK + " =?", selectionArgs, null, null, sortOder);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getNotIsPrecheckNormalSites");
        }
        return mCursor;
    }

    /**
     * select * from site where is_monitoring=1 and mark_error=1
     */
    public Cursor getErrorSitesByMonitoring() {
        // Reads mark_error as last stored; unlike getNormalSites it does not refresh the flags
        // first, so the result reflects the most recent refresh.
        Cursor mCursor = null;
        String[] selectionArgs = {String.valueOf(1), String.valueOf(1)};
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_MONITORING + "=?" + " and " + SiteColumns.MARK_ERROR + " =?", selectionArgs, null, null, SiteColumns.SITE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getErrorSitesyByMonitoring");
        }
        return mCursor;
    }

    /**
     * Uses the same sort switch as the other sorted queries and reads mark_error without
     * refreshing it.
     */
    public Cursor getNotIsPrecheckErrorSitesyMonitoring() {
        Cursor mCursor = null;
        String[] selectionArgs = {String.valueOf(1), String.valueOf(1), String.valueOf(0)};
        String sortOder = null;

        switch (MonitoringFragment.mSort) {
            case SORT_BY_ID_ASC:
                sortOder = SiteColumns._ID + " asc";
                break;
            case SORT_BY_ID_DESC:
                sortOder = SiteColumns._ID + " desc";
                break;
            case SORT_BY_NAME_ASC:
                sortOder = SiteColumns.SITE_NAME + " asc";
                break;
            case SORT_BY_NAME_DESC:
                sortOder = SiteColumns.SITE_NAME + " desc";
                break;
            case SORT_BY_MANUAL_ASC:
                sortOder = SiteColumns.POSITION + " " + "desc";
                break;
        }
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_MONITORING + "=?" + " and " + SiteColumns.MARK_ERROR + " =?" + "and " + SiteColumns.IS_PRECHECK + " =?", selectionArgs, null, null, sortOder);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getNotIsPrecheckErrorSitesyMonitoring");
        }
        return mCursor;
    }

    /**
     * Monitored pre-check rows whose stored flag is 1, in _id order.
     */
    public Cursor getPrecheckErrorSitesByMonitoring() {
        Cursor mCursor = null;
        String[] selectionArgs = {String.valueOf(1), String.valueOf(1), String.valueOf(1)};
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_MONITORING + "=?" + " and " + SiteColumns.MARK_ERROR + " =?" + "and " + SiteColumns.IS_PRECHECK + " =?", selectionArgs, null, null, SiteColumns._ID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getPrecheckErrorSitesByMonitoring");
        }
        return mCursor;
    }


    /**
     * Logs of every site with create_time from leftDate to rightDate, both included, and
     * request_time other than 0, oldest first. Grouping by _id leaves one row per log, so nothing
     * is merged. The bounds are not swapped as in getLogByTimeRange, so leftDate above rightDate
     * gives an empty cursor, and query errors are not caught here.
     */
    public Cursor getErrorInfoByCreateTime(long leftDate, long rightDate) {

        String[] selectionArgs = {"" + leftDate, "" + rightDate, "0"};
        return (mSQLiteDatabase.query(DB_TABLE_LOG, null, LogColumns.CREATE_TIME + ">=?" + " and " + LogColumns.CREATE_TIME + "<=?" + " and " + LogColumns.REQUEST_TIME + "!=?", selectionArgs, LogColumns._ID, null, LogColumns.CREATE_TIME + " " + "asc"));


    }

    /**
     * select * from site where is_server=1 and is_monitoring=1
     */
    public Cursor getServerByMonitoring() {
        // Returns the same rows, in the same order, as getAllServersByMonitoring.
        Cursor mCursor = null;


        String[] selectionArgs = {String.valueOf(1), String.valueOf(1)};

        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_SERVER + "=?" + " and " + SiteColumns.IS_MONITORING + " =?", selectionArgs, null, null, SiteColumns._ID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getServerCursor");
        }
        return mCursor;
    }

    /**
     * Returns the same rows, in the same order, as getAllWebsitesByMonitoring.
     */
    public Cursor getWebsiteByMonitoring() {
        Cursor mCursor = null;

        String[] selectionArgs = {String.valueOf(0), String.valueOf(1)};

        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_SERVER + "=?" + " and " + SiteColumns.IS_MONITORING + " =?", selectionArgs, null, null, SiteColumns._ID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getWebsiteCursor");
        }

        return mCursor;
    }


    /**
     * All monitored sites, pre-check included, sorted by name; getMarkErrorSites walks this
     * cursor.
     */
    public Cursor getSitesByMonitoring() {
        Cursor mCursor = null;
        String[] selectionArgs = {String.valueOf(1)};
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_MONITORING + "=?", selectionArgs, null, null, SiteColumns.SITE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getSitesByMonitoring");
        }
        return mCursor;

    }

    /**
     * Monitored sites of one priority (3 high, 2 normal, 1 low). The pre-check site is left out,
     * since it is checked on its own.
     */
    public Cursor getSitesByPriority(int priority) {
        Cursor mCursor = null;
        // Binds is_monitoring 1, is_precheck 0 and the given priority; a priority that no site has
        // gives an empty cursor.
        String[] selectionArgs = {String.valueOf(1), String.valueOf(0), String.valueOf(priority)};
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_MONITORING + "=?" + " and " + SiteColumns.IS_PRECHECK + " =?" + " and " + SiteColumns.PRIORITY_CODE + " =?", selectionArgs, null, null, SiteColumns._ID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getSitesByPriority");
        }
        return mCursor;
    }


    public Cursor getSiteById(int siteId) {
        Cursor mCursor = null;
        try {
            // The id is concatenated into the selection; since _id is the primary key, the cursor
            // holds zero or one row.
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns._ID + "=" + siteId, null, null, null, SiteColumns.SITE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabaseAdapter", "error in getsiteByid");
        }
        return mCursor;
    }


    public Cursor getAllServersByMonitoring() {
        Cursor mCursor = null;

        String[] selectionArgs = {String.valueOf(1), String.valueOf(1)};

        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_SERVER + "=?" + " and " + SiteColumns.IS_MONITORING + " =?", selectionArgs, null, null, SiteColumns._ID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getServer");
        }
        return mCursor;
    }

    public Cursor getAllWebsitesByMonitoring() {
        Cursor mCursor = null;

        String[] selectionArgs = {String.valueOf(0), String.valueOf(1)};
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE, SiteColumns.SITE_QUERY_COLUMNS, SiteColumns.IS_SERVER + "=?" + " and " + SiteColumns.IS_MONITORING + " =?", selectionArgs, null, null, SiteColumns._ID);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabasseAdapter", "error in getWebsite");
        }
        return mCursor;
    }

    /**
     * Only the newest log of the site, by ordering on create_time descending and limiting to one
     * row. Two logs with the same create_time come back in no set order between themselves.
     */
    public Cursor getLogBySiteId(int siteId) {
        Cursor mCursor = null;
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_LOG, LogColumns.LOG_QUERY_COLUMNS, LogColumns.SITE_ID + "=" + siteId, null, null, null, LogColumns.CREATE_TIME + " desc", "1");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("databaseadapter", "error in getLogBySiteId");
        }
        return mCursor;
    }


    /**
     * Averages request_time over every log of the site, zero-time logs included, and truncates the
     * result to int through getInt. Example: logs of 120, 130 and 0 average to 83.33 and are
     * returned as 83.
     */
    public int getAvgRequestTime(int siteId) {
        String SQL = "select avg(request_time)" + " as longest_time from log where site_id=" + siteId;
        int longestTime = 0;
        Cursor mCursor = null;
        try {
            mCursor = mSQLiteDatabase.rawQuery(SQL, null);
            mCursor.moveToFirst();
            longestTime = mCursor.getInt(mCursor.getColumnIndex("longest_time"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mCursor.close();
        }
        return longestTime;
    }


    /**
     * Every contact, sorted by name, read with the ContactColumns indexes.
     */
    public Cursor getContactAll() {
        Cursor mCursor = null;
        try {
            mCursor = mSQLiteDatabase.rawQuery("SELECT * FROM " + DB_TABLE_CONTACT
                    + " ORDER BY " + ContactColumns.CONTACT_NAME, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("databaseadapter", "error in getContactAll");
        }
        return mCursor;
    }

    /**
     * Zero or one contact row, since the id is the primary key.
     */
    public Cursor getContactById(int contactId) {
        Cursor mCursor = null;

        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_CONTACT, ContactColumns.CONTACT_QUERY_COLUMNS,
                    ContactColumns._ID + "=" + contactId, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("databaseadapter", "error in getContactBySiteId");
        }
        return mCursor;

    }

    /**
     * Link rows of the site, read with the SiteContactColumns indexes; getAllContactCursorList
     * turns them into contact cursors.
     */
    public Cursor getAllContactBySiteId(int siteId) {
        Cursor mCursor = null;
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_SITE_CONTACT,
                    SiteContactColumns.SITECONTACT_QUERY_COLUMN, SiteContactColumns.SITE_ID + "=" + siteId,
                    null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("databaseadapter", "error in getAllContactBySiteId");
        }
        return mCursor;

    }

    /**
     * Walks the site's link rows and opens one contact cursor per link, in link order. A cursor
     * holds no row when the linked contact is gone, each one must be closed by the caller, and a
     * site with no links gives an empty list.
     */
    public List<Cursor> getAllContactCursorList(int siteId) {
        List<Cursor> mContactsList = new ArrayList<>();
        Cursor mAllCursor = getAllContactBySiteId(siteId);
        if (mAllCursor.moveToFirst()) {
            for (int i = 0; i < mAllCursor.getCount(); i++) {
                int mContactID = mAllCursor.getInt(SiteContactColumns.CONTACT_ID_INDEX);
                Cursor mContactCursor = mSQLiteDatabase.query(DB_TABLE_CONTACT,
                        ContactColumns.CONTACT_QUERY_COLUMNS,
                        ContactColumns._ID + "=" + mContactID, null, null, null, null);
                mContactsList.add(mContactCursor);
                mAllCursor.moveToNext();
            }

        }
        return mContactsList;
    }

    /**
     * Newest create_time across the logs of all sites, not of one site.
     */
    public long getLastRefreshTime() {
        String SQL = "select max(create_time)" + " as last_time from log";
        long lastTime = 0;
        Cursor mCursor = null;
        try {
            mCursor = mSQLiteDatabase.rawQuery(SQL, null);
            mCursor.moveToFirst();
            lastTime = mCursor.getLong(mCursor.getColumnIndex("last_time"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mCursor.close();
        }
        return lastTime;
    }

    /**
     * The num newest logs of the site by _id, newest first; the limit is bound as text, which
     * SQLite reads as an integer. Example: num 10 on a site with 4 logs returns those 4.
     */
    public Cursor getLogByNum(int id, int num) {
        Cursor mCursor = null;
        try {
            mCursor = mSQLiteDatabase.rawQuery("SELECT * FROM " + DB_TABLE_LOG
                            + " WHERE " + LogColumns.SITE_ID + "=? ORDER BY "
                            + LogColumns._ID + " DESC LIMIT ?",
                    new String[]{String.valueOf(id),
                            String.valueOf(num)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("databaseadapter", "error in getLogByNum");
        }
        return mCursor;
    }

    /**
     * Logs of one site created strictly after time, with no ORDER BY, so in no set order.
     */
    public Cursor getLogByTime(int id, long time) {
        Cursor mCursor = null;
        try {
            mCursor = mSQLiteDatabase.rawQuery("SELECT * FROM " + DB_TABLE_LOG
                            + " WHERE " + LogColumns.SITE_ID + "=? AND "
                            + LogColumns.CREATE_TIME + ">?",
                    new String[]{String.valueOf(id),
                            String.valueOf(time)});
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("databaseadapter", "error in getLogByTime");
        }
        return mCursor;
    }

    /**
     * Logs of any site whose create_time equals time exactly; every log written with that
     * timestamp comes back.
     */
    public Cursor getLogByTime(long time) {
        Cursor mCursor = null;
        try {
            mCursor = mSQLiteDatabase.rawQuery("SELECT * FROM " + DB_TABLE_LOG
                    + " WHERE " + LogColumns.CREATE_TIME + " = " + time, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("databaseadapter", "error in getLogByTime");
        }
        return mCursor;
    }

    /**
     * One site's logs with create_time between the two times, both ends included, oldest first.
     * The times may come in either order.
     */
    public Cursor getLogByTimeRange(int id, long timeStart, long timeEnd) {
        // Example: (5, 2000, 1000) binds 1000 as the lower and 2000 as the upper bound. Query
        // errors are not caught here.
        return mSQLiteDatabase.rawQuery("SELECT * FROM " + DB_TABLE_LOG
                        + " WHERE " + LogColumns.SITE_ID + "=? AND "
                        + LogColumns.CREATE_TIME + ">=? AND "
                        + LogColumns.CREATE_TIME + "<=? ORDER BY "
                        + LogColumns.CREATE_TIME,
                new String[]{String.valueOf(id),
                        String.valueOf(Math.min(timeStart, timeEnd)),
                        String.valueOf(Math.max(timeStart, timeEnd))});
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails; _id is left to SQLite.
     */
    public long insertContact(ContactInfo contactInfo) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(ContactColumns.CONTACT_NAME, contactInfo.getContact_name());
        initialValues.put(ContactColumns.CONTACT_PHONE, contactInfo.getContact_phone());
        initialValues.put(ContactColumns.CONTACT_MAIL, contactInfo.getContact_mail());
        initialValues.put(ContactColumns.CREATE_TIME, contactInfo.getCreate_time());
        initialValues.put(ContactColumns.UPDATE_TIME, contactInfo.getUpdate_time());
        initialValues.put(ContactColumns.OTHER1, contactInfo.getOther1());
        initialValues.put(ContactColumns.OTHER2, contactInfo.getOther2());
        return mSQLiteDatabase.insert(DB_TABLE_CONTACT, null, initialValues);

    }


    /**
     * Booleans go in as 1 or 0. request_time, status_code, mark_error and the three status-period
     * columns are not written and start as NULL; SQLite assigns _id, and the new id or -1 is
     * returned.
     */
    public long insertSite(SiteInfo siteInfo) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(SiteColumns.SITE_NAME, siteInfo.getSite_name());
        initialValues.put(SiteColumns.SITE_ADDRESS, siteInfo.getSite_address());
        initialValues.put(SiteColumns.IS_SERVER, siteInfo.isIs_server());
        initialValues.put(SiteColumns.PORT_TYPE, siteInfo.getPort_type());
        initialValues.put(SiteColumns.SERVER_P0RT, siteInfo.getServer_port());
        initialValues.put(SiteColumns.MONITOR_INTERVAL, siteInfo.getMonitor_interval());
        initialValues.put(SiteColumns.IS_MONITORING, siteInfo.isIs_monitoring());
        initialValues.put(SiteColumns.STATUS_CODES, siteInfo.getStatus_codes());
        initialValues.put(SiteColumns.NEXT_REQUEST_TIME, siteInfo.getNext_request_time());
        initialValues.put(SiteColumns.CREATE_TIME, siteInfo.getCreate_time());
        initialValues.put(SiteColumns.UPDATE_TIME, siteInfo.getUpdate_time());
        initialValues.put(SiteColumns.IS_PRECHECK, siteInfo.isPrecheck());
        initialValues.put(SiteColumns.OTHER2, siteInfo.getOther2());
        initialValues.put(SiteColumns.POSITION, siteInfo.getPosition());
        initialValues.put(SiteColumns.PROTOCOL_CONTENT, siteInfo.getProtocol_content());
        initialValues.put(SiteColumns.PRIORITY_CODE, siteInfo.getPriority_code());
        initialValues.put(SiteColumns.CATEGORY_CODE, siteInfo.getCategory_code());
        initialValues.put(SiteColumns.PROTOCOL_IDENTITY, siteInfo.getProtocol_identity());
        return mSQLiteDatabase.insert(DB_TABLE_SITE, null, initialValues);

    }

    /**
     * Inserts with the caller's _id. request_time, status_code, category_code, protocol_content
     * and protocol_identity are not written and stay NULL. An _id already in use makes insert
     * fail and return -1.
     */
    public long insertSiteByManully(SiteInfo siteInfo) {

        // mark_error and the three status-period columns are also left unwritten.
        ContentValues initialValues = new ContentValues();
        initialValues.put(SiteColumns._ID, siteInfo.getId());
        initialValues.put(SiteColumns.SITE_NAME, siteInfo.getSite_name());
        initialValues.put(SiteColumns.SITE_ADDRESS, siteInfo.getSite_address());
        initialValues.put(SiteColumns.IS_SERVER, siteInfo.isIs_server());
        initialValues.put(SiteColumns.PORT_TYPE, siteInfo.getPort_type());
        initialValues.put(SiteColumns.SERVER_P0RT, siteInfo.getServer_port());
        initialValues.put(SiteColumns.MONITOR_INTERVAL, siteInfo.getMonitor_interval());
        initialValues.put(SiteColumns.IS_MONITORING, siteInfo.isIs_monitoring());
        initialValues.put(SiteColumns.STATUS_CODES, siteInfo.getStatus_codes());
        initialValues.put(SiteColumns.NEXT_REQUEST_TIME, siteInfo.getNext_request_time());
        initialValues.put(SiteColumns.CREATE_TIME, siteInfo.getCreate_time());
        initialValues.put(SiteColumns.UPDATE_TIME, siteInfo.getUpdate_time());
        initialValues.put(SiteColumns.IS_PRECHECK, siteInfo.isPrecheck());
        initialValues.put(SiteColumns.OTHER2, siteInfo.getOther2());
        initialValues.put(SiteColumns.POSITION, siteInfo.getPosition());
        initialValues.put(SiteColumns.PRIORITY_CODE, siteInfo.getPriority_code());
        return mSQLiteDatabase.insert(DB_TABLE_SITE, null, initialValues);

    }

    /**
     * Adds one link without looking for an existing one; returns the new row id or -1.
     */
    public long insertSiteContact(SiteContactInfo siteContactInfo) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(SiteContactColumns.CONTACT_ID, siteContactInfo.getContact_id());
        initialValues.put(SiteContactColumns.SITE_ID, siteContactInfo.getSite_id());
        initialValues.put(SiteContactColumns.OTHER1, siteContactInfo.getOther1());
        return mSQLiteDatabase.insert(DB_TABLE_SITE_CONTACT, null,
                initialValues);
    }

    /**
     * Writes the site's latest-result columns before inserting the log row. Port type 'DNS' takes
     * the overload that also rewrites protocol_identity with the expected results; any other or
     * empty port type updates only the time, request time, status code and protocol_content.
     * synchronized serializes this with the other synchronized writers on the same adapter
     * instance.
     */
    public synchronized long insertLog(LogInfo logInfo) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(LogColumns.SITE_ID, logInfo.getSite_id());
        initialValues.put(LogColumns.STATUS_CODE, logInfo.getStatus_code());
        initialValues.put(LogColumns.REQUEST_TIME, logInfo.getRequest_time());
        initialValues.put(LogColumns.REQUEST_COUNT, logInfo.getRequest_count());
        initialValues.put(LogColumns.CREATE_TIME, logInfo.getCreate_time());
        initialValues.put(LogColumns.LOG_RECORD, logInfo.getLog_record());
        initialValues.put(LogColumns.OTHER1, logInfo.getOther1());
        initialValues.put(LogColumns.OTHER2, logInfo.getOther2());
        initialValues.put(LogColumns.IS_SUCCESS, logInfo.getIs_success());
        int siteId = logInfo.getSite_id();
        int requestTime = logInfo.getRequest_time();
        String mStatusCode = logInfo.getStatus_code();
        String mLogRecord = logInfo.getLog_record();
        String mPortType = logInfo.getPort_type();
        String mExpectedResults = logInfo.getExpected_results();
        String mInitialContent = logInfo.getProtocol_identity();
        // The comparison is case-sensitive, so 'dns' takes the else branch.
        if (!TextUtils.isEmpty(mPortType) && mPortType.equals("DNS")) {
            updateSitesById(siteId, requestTime, logInfo.getCreate_time(), mStatusCode, mLogRecord, mExpectedResults, mInitialContent);
        } else {
            updateSitesById(siteId, requestTime, logInfo.getCreate_time(), mStatusCode, mLogRecord);
        }
        return mSQLiteDatabase
                .insert(DB_TABLE_LOG, null, initialValues);
    }

    /**
     * The log record passed in ends up in protocol_content, and update_time takes the log's create
     * time. True when the site row exists.
     */
    public synchronized boolean updateSitesById(int siteId, int requestTime, long createTime, String mStatusCode, String mProtocolContent) {
        ContentValues args = new ContentValues();
        args.put(SiteColumns.UPDATE_TIME, createTime);
        args.put(SiteColumns.REQUEST_TIME, requestTime);
        args.put(SiteColumns.STATUS_CODE, mStatusCode);
        args.put(SiteColumns.PROTOCOL_CONTENT, mProtocolContent);
        return mSQLiteDatabase.update(DB_TABLE_SITE, args, SiteColumns._ID + "="
                + siteId, null) > 0;

    }

    /**
     * Parses protocol_identity with EditServerActivity.analysisDNSJson, sets the expected results
     * and serializes the object back with Gson, so the stored JSON follows DNSConfiguration's
     * fields rather than the text that was read.
     */
    public synchronized boolean updateSitesById(int siteId, int requestTime, long createTime, String mStatusCode, String mProtocolContent, String mExpectedResults, String mProtocolIdentity) {
        ContentValues args = new ContentValues();
        args.put(SiteColumns.UPDATE_TIME, createTime);
        args.put(SiteColumns.REQUEST_TIME, requestTime);
        args.put(SiteColumns.STATUS_CODE, mStatusCode);
        args.put(SiteColumns.PROTOCOL_CONTENT, mProtocolContent);
        DNSConfiguration mInitialContent = EditServerActivity.analysisDNSJson(mProtocolIdentity);
        mInitialContent.setExpected_results(mExpectedResults);
        Gson gson = new Gson();
        String mProtocolIdentityGsonString = gson.toJson(mInitialContent);
        args.put(SiteColumns.PROTOCOL_IDENTITY, mProtocolIdentityGsonString);
        return mSQLiteDatabase.update(DB_TABLE_SITE, args, SiteColumns._ID + "="
                + siteId, null) > 0;

    }

    /**
     * Stores the start time of the latest check; the status period goes on.
     */
    public synchronized boolean updateSiteById(int siteId, long lastRequestStartTime) {
        // The id is bound as an argument; only last_request_start_time is written.
        ContentValues args = new ContentValues();
        args.put(SiteColumns.LAST_REQUEST_START_TIME, lastRequestStartTime);
        return mSQLiteDatabase.update(DB_TABLE_SITE, args, SiteColumns._ID + "=?",
                new String[]{String.valueOf(siteId)}) > 0;
    }

    /**
     * Stores the start time of the latest check and begins a new status period.
     */
    public synchronized boolean updateSiteById(int siteId, long lastRequestStartTime, int lastStatus, long statusStartTime) {
        // lastStatus takes the codes listed on LAST_STATUS; all three columns are written in one
        // update.
        ContentValues args = new ContentValues();
        args.put(SiteColumns.LAST_REQUEST_START_TIME, lastRequestStartTime);
        args.put(SiteColumns.LAST_STATUS, lastStatus);
        args.put(SiteColumns.STATUS_START_TIME, statusStartTime);
        return mSQLiteDatabase.update(DB_TABLE_SITE, args, SiteColumns._ID + "=?",
                new String[]{String.valueOf(siteId)}) > 0;
    }

    /**
     * Writes name, address, port and expected status codes. _id is set to the id already matched,
     * so it does not change; monitoring, interval and port type stay as stored.
     */
    public synchronized boolean updateBasicSiteInfoById(int id, String name, String address, int port, String initialCode) {
        ContentValues args = new ContentValues();
        args.put(SiteColumns._ID, id);
        args.put(SiteColumns.SITE_NAME, name);
        args.put(SiteColumns.SITE_ADDRESS, address);
        args.put(SiteColumns.SERVER_P0RT, port);
        args.put(SiteColumns.STATUS_CODES, initialCode);
        return mSQLiteDatabase.update(DB_TABLE_SITE, args, SiteColumns._ID + "="
                + id, null) > 0;

    }

    /**
     * The boolean is stored as 1 or 0, the values the mark_error filters compare with; the next
     * getMarkErrorSites refresh may overwrite it.
     */
    public synchronized boolean markSiteErrorOrNot(int id, boolean mark_error) {
        ContentValues args = new ContentValues();
        args.put(SiteColumns.MARK_ERROR, mark_error);
        return mSQLiteDatabase.update(DB_TABLE_SITE, args, SiteColumns._ID + "="
                + id, null) > 0;

    }


    /**
     * True when any log, of any site, has exactly this create_time; creation time is the lookup
     * key this shares with both updateLog overloads.
     */
    public boolean isCreated(long time) {
        Cursor mCursor = null;
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_LOG, LogColumns.LOG_QUERY_COLUMNS,
                    LogColumns.CREATE_TIME + "=" + time, null, null, null, null);
            return mCursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("databaseadapter", "error in isCreated");
        } finally {
            mCursor.close();
        }
        return false;

    }

    /**
     * Replaces log_record in every log with this create_time, across all sites.
     */
    public boolean updateLog(long createTime, String log) {
        ContentValues args = new ContentValues();
        args.put(LogColumns.LOG_RECORD, log);
        return mSQLiteDatabase.update(DB_TABLE_LOG, args,
                LogColumns.CREATE_TIME + "=" + createTime, null) > 0;

    }

    /**
     * Rewrites site, status code, request time, count and success of every log with this
     * create_time; create_time, log_record and the other columns keep their values.
     */
    public boolean updateLog(long createTime, LogInfo logInfo) {
        ContentValues args = new ContentValues();
        args.put(LogColumns.SITE_ID, logInfo.getSite_id());
        args.put(LogColumns.STATUS_CODE, logInfo.getStatus_code());
        args.put(LogColumns.REQUEST_TIME, logInfo.getRequest_time());
        args.put(LogColumns.REQUEST_COUNT, logInfo.getRequest_count());
        args.put(LogColumns.IS_SUCCESS, logInfo.getIs_success());

        return mSQLiteDatabase.update(DB_TABLE_LOG, args,
                LogColumns.CREATE_TIME + "=" + createTime, null) > 0;

    }

    /**
     * Pairs columnName[i] with value[i]. value must be at least as long as columnName or the loop
     * throws ArrayIndexOutOfBoundsException, and extra values are ignored. Empty arrays give an
     * empty ContentValues, which SQLiteDatabase.update rejects with IllegalArgumentException.
     */
    public boolean updateContact(int id, String[] columnName, String[] value) {

        ContentValues args = new ContentValues();
        for (int i = 0; i < columnName.length; i++) {
            args.put(columnName[i], value[i]);
        }
        return mSQLiteDatabase.update(DB_TABLE_CONTACT, args,
                ContactColumns._ID + "=" + id, null) > 0;

    }

    /**
     * Same pairing rule, with integer values.
     */
    public boolean updateContact(int id, String[] columnName,
                                 int[] value) {

        ContentValues args = new ContentValues();
        for (int i = 0; i < columnName.length; i++) {
            args.put(columnName[i], value[i]);
        }
        return mSQLiteDatabase.update(DB_TABLE_CONTACT, args, ContactColumns._ID + "="
                + id, null) > 0;

    }

    /**
     * Same pairing rule on the site table; getMarkErrorSites uses this overload to set mark_error.
     */
    public boolean updateSite(int id, String[] columnName, int[] value) {
        ContentValues args = new ContentValues();
        for (int i = 0; i < columnName.length; i++) {
            args.put(columnName[i], value[i]);
        }
        return mSQLiteDatabase.update(DB_TABLE_SITE, args, SiteColumns._ID + "="
                + id, null) > 0;

    }

    /**
     * Same pairing rule with text values on the site table.
     */
    public boolean updateSite(int id, String[] columnName, String[] value) {
        ContentValues args = new ContentValues();
        for (int i = 0; i < columnName.length; i++) {
            args.put(columnName[i], value[i]);
        }
        return mSQLiteDatabase.update(DB_TABLE_SITE, args, SiteColumns._ID + "="
                + id, null) > 0;

    }


    /**
     * Writes every editable column, keyed by siteInfo.getId(); protocol_content, mark_error and
     * the three status-period columns keep their stored values.
     */
    public boolean updateSite(SiteInfo siteInfo) {


        ContentValues args = new ContentValues();
        args.put(SiteColumns.SITE_NAME, siteInfo.getSite_name());
        args.put(SiteColumns.SITE_ADDRESS, siteInfo.getSite_address());
        args.put(SiteColumns.IS_SERVER, siteInfo.isIs_server());
        args.put(SiteColumns.PORT_TYPE, siteInfo.getPort_type());
        args.put(SiteColumns.SERVER_P0RT, siteInfo.getServer_port());
        args.put(SiteColumns.MONITOR_INTERVAL, siteInfo.getMonitor_interval());
        args.put(SiteColumns.IS_MONITORING, siteInfo.isIs_monitoring());
        args.put(SiteColumns.STATUS_CODES, siteInfo.getStatus_codes());
        args.put(SiteColumns.NEXT_REQUEST_TIME, siteInfo.getNext_request_time());
        args.put(SiteColumns.CREATE_TIME, siteInfo.getCreate_time());
        args.put(SiteColumns.UPDATE_TIME, siteInfo.getUpdate_time());
        args.put(SiteColumns.IS_PRECHECK, siteInfo.isPrecheck());
        args.put(SiteColumns.OTHER2, siteInfo.getOther2());
        args.put(SiteColumns.POSITION, siteInfo.getPosition());
        args.put(SiteColumns.REQUEST_TIME, siteInfo.getRequest_time());
        args.put(SiteColumns.STATUS_CODE, siteInfo.getStatus_code());
        args.put(SiteColumns.PRIORITY_CODE, siteInfo.getPriority_code());
        args.put(SiteColumns.CATEGORY_CODE, siteInfo.getCategory_code());
        args.put(SiteColumns.PROTOCOL_IDENTITY, siteInfo.getProtocol_identity());
        return mSQLiteDatabase.update(DB_TABLE_SITE, args,
                SiteColumns._ID + "=" + siteInfo.getId(), null) > 0;

    }

    /**
     * Only name, phone, mail and the two times are written, so other1 and other2 are kept; the row
     * is found by getContact_id().
     */
    public boolean updateContact(ContactInfo contactInfo) {


        ContentValues args = new ContentValues();
        args.put(ContactColumns.CONTACT_NAME, contactInfo.getContact_name());
        args.put(ContactColumns.CONTACT_PHONE, contactInfo.getContact_phone());
        args.put(ContactColumns.CONTACT_MAIL, contactInfo.getContact_mail());
        args.put(ContactColumns.CREATE_TIME, contactInfo.getCreate_time());
        args.put(ContactColumns.UPDATE_TIME, contactInfo.getUpdate_time());

        return mSQLiteDatabase.update(DB_TABLE_CONTACT, args,
                ContactColumns._ID + "=" + contactInfo.getContact_id(), null) > 0;

    }

    /**
     * Removes every log of the site; true when at least one row was deleted.
     */
    public boolean deleteLog(int siteId) {
        return mSQLiteDatabase.delete(DB_TABLE_LOG, LogColumns.SITE_ID + "=" + siteId, null) > 0;
    }

    /**
     * Deletes every row of the log table, for all sites.
     */
    public boolean deleteAllLog(int id) {
        return mSQLiteDatabase.delete(DB_TABLE_LOG,null, null) > 0;
    }

    /**
     * Removes logs of all sites created strictly before time; a log at exactly time stays.
     */
    public boolean deleteEarlyTimeLog(long time) {
        return mSQLiteDatabase.delete(DB_TABLE_LOG, LogColumns.CREATE_TIME + "<" + time, null) > 0;
    }

    /**
     * Deletes the contact's links first, then the contact; the result reports only the contact
     * delete.
     */
    public boolean deleteContactById(int contactId) {

        mSQLiteDatabase.delete(DB_TABLE_SITE_CONTACT,
                SiteContactColumns.CONTACT_ID + "=" + contactId, null);

        return mSQLiteDatabase.delete(DB_TABLE_CONTACT, ContactColumns._ID + "="
                + contactId, null) > 0;
    }

    /**
     * Removes the site's logs and links before the site row. The three deletes are separate
     * statements, and the result reports only the site delete.
     */
    public boolean deleteSiteById(int siteId) {

        mSQLiteDatabase.delete(DB_TABLE_LOG, LogColumns.SITE_ID + "=" + siteId,
                null);
        mSQLiteDatabase.delete(DB_TABLE_SITE_CONTACT, SiteContactColumns.SITE_ID
                + "=" + siteId, null);
        return mSQLiteDatabase.delete(DB_TABLE_SITE, SiteColumns._ID + "="
                + siteId, null) > 0;
    }

    /**
     * Removes only the pairing that matches both ids; other links of the site or of the contact
     * stay.
     */
    public boolean deleteContactOfSite(int siteId, int contactId) {
        return mSQLiteDatabase.delete(DB_TABLE_SITE_CONTACT,
                SiteContactColumns.SITE_ID + "=" + siteId + " and "
                        + SiteContactColumns.CONTACT_ID + "=" + contactId, null) > 0;
    }

    /**
     * Moves the contacts picked for a site not saved yet (site id -1) to its new id.
     */
    public void updateContactOfNewSite(long siteId) {
        mSQLiteDatabase.execSQL("UPDATE site_contact SET site_id=? WHERE site_id=-1", new Object[]{siteId});
    }

    /**
     * Removes every link of the site and leaves the contacts themselves in place.
     */
    public boolean deleteContactBySite(int siteId) {
        return mSQLiteDatabase.delete(DB_TABLE_SITE_CONTACT,
                SiteContactColumns.SITE_ID + "=" + siteId, null) > 0;
    }

    /**
     * Every category, sorted by name.
     */
    public Cursor getCategoryAll() {
        Cursor mCursor = null;
        try {
            mCursor = mSQLiteDatabase.rawQuery("SELECT * FROM " + DB_TABLE_CATEGORY
                    + " ORDER BY " + CategoryColumns.CATEGORY_NAME, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("databaseadapter", "error in getCategoryAll");
        }
        return mCursor;
    }

    /**
     * Zero or one category row, with the id bound as an argument.
     */
    public Cursor getCategoryById(int categoryId) {
        Cursor mCursor = null;
        try {
            mCursor = mSQLiteDatabase.query(DB_TABLE_CATEGORY, CategoryColumns.CATEGOETNAME_QUERY_COLUMNS,
                    CategoryColumns._ID + "=?", new String[]{String.valueOf(categoryId)}, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("databaseadapter", "error in getCategoryById");
        }
        return mCursor;
    }

    /**
     * A site has at most one category, so the list holds one open cursor when the site's
     * category_code is above 0 and is empty otherwise. The caller must close each cursor.
     */
    public List<Cursor> getAllCategoryCursorList(int siteId) {
        List<Cursor> mCategoryList = new ArrayList<>();
        Cursor mSiteCursor = mSQLiteDatabase.query(DB_TABLE_SITE,
                new String[]{SiteColumns.CATEGORY_CODE}, SiteColumns._ID + "=?",
                new String[]{String.valueOf(siteId)}, null, null, null);
        // Column 0 is category_code, the only column requested.
        if (mSiteCursor.moveToFirst() && mSiteCursor.getInt(0) > 0) {
            mCategoryList.add(getCategoryById(mSiteCursor.getInt(0)));
        }
        mSiteCursor.close();
        return mCategoryList;
    }

    /**
     * Writes only the name; SQLite assigns _id and the new id or -1 is returned.
     */
    public long insertCategory(CategoryInfo categoryInfo) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(CategoryColumns.CATEGORY_NAME, categoryInfo.getCategory_name());
        return mSQLiteDatabase.insert(DB_TABLE_CATEGORY, null, initialValues);
    }

    /**
     * Same pairing rule as updateContact: columnName[i] receives value[i].
     */
    public boolean updateCategory(int id, String[] columnName, String[] value) {
        ContentValues args = new ContentValues();
        for (int i = 0; i < columnName.length; i++) {
            args.put(columnName[i], value[i]);
        }
        return mSQLiteDatabase.update(DB_TABLE_CATEGORY, args,
                CategoryColumns._ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Sites in the deleted category are left with category_code -1 (none). siteId is not needed
     * for that.
     */
    public boolean deleteCategoryById(int categoryId, int siteId) {
        // The site update runs before the delete; the result is true only when the category row
        // itself was removed.
        ContentValues args = new ContentValues();
        args.put(SiteColumns.CATEGORY_CODE, -1);
        mSQLiteDatabase.update(DB_TABLE_SITE, args, SiteColumns.CATEGORY_CODE + "=?",
                new String[]{String.valueOf(categoryId)});
        return mSQLiteDatabase.delete(DB_TABLE_CATEGORY, CategoryColumns._ID + "=?",
                new String[]{String.valueOf(categoryId)}) > 0;
    }

    /**
     * categoryId -1 takes the site out of its category.
     */
    public boolean changeCategoryById(int siteId, int categoryId) {
        // Writes the code without checking that such a category exists; true when the site row
        // exists.
        ContentValues args = new ContentValues();
        args.put(SiteColumns.CATEGORY_CODE, categoryId);
        return mSQLiteDatabase.update(DB_TABLE_SITE, args, SiteColumns._ID + "=?",
                new String[]{String.valueOf(siteId)}) > 0;
    }


    public void updateBackup() {

    }

    /**
     * Assigned by DbHelper.onCreate when the database is first created.
     */
    public static SharedPreferences sharedPreferences;

    /**
     * Works in two passes on the database it is handed. First it rewrites every site's port_type:
     * servers with a port above 1 become SOCKET and others ICMP; websites whose address starts
     * with 'https' become HTTPS and the rest HTTP. Example: a server on port 53 becomes SOCKET.
     * Then it joins each log with its site and sets is_success to 1 only when the status code is
     * the success code for that port type and request_time is not 0.
     */
    private static void updateIsSuccess(SQLiteDatabase database) {
        Cursor cursor = database.query(DB_TABLE_SITE, null, null, null, null, null, null);

        try {
            while (cursor != null && cursor.moveToNext()) {
                SiteInfo siteInfo = new SiteInfo(cursor);
                if (siteInfo.isIs_server()) {
                    if (siteInfo.getServer_port() > 1) {
                        siteInfo.setPort_type("SOCKET");
                    } else {
                        siteInfo.setPort_type("ICMP");
                    }
                } else {
                    // The first five characters are compared exactly, so an address starting
                    // 'HTTPS' in capitals counts as HTTP.
                    if (siteInfo.getSite_address().substring(0, 5).equals("https")) {
                        siteInfo.setPort_type("HTTPS");
                    } else {
                        siteInfo.setPort_type("HTTP");
                    }
                }
                ContentValues values = new ContentValues();
                values.put(SiteColumns.PORT_TYPE, siteInfo.getPort_type());
                database.update(DB_TABLE_SITE, values, SiteColumns._ID + " = " + siteInfo.getId(), null);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        Cursor mCursor = null;
        try {
            // Inner join on site_id = _id, so logs whose site no longer exists are not visited and
            // keep their is_success.
            final String query = " SELECT x.*, y.port_type FROM log x, site y  WHERE x.site_id = y._id ";
            mCursor = database.rawQuery(query, null);

            while (mCursor != null && mCursor.moveToNext()) {

                Log_siteInfo log_siteInfo = new Log_siteInfo(mCursor);
                // Success codes are '200' for HTTP and HTTPS, '0' for ICMP and '1000' for SOCKET.
                // A port type outside these four matches no case, and whatever value the
                // Log_siteInfo object already holds is written back.
                switch (log_siteInfo.getPort_type()) {
                    case "HTTPS":
                    case "HTTP":
                        if (log_siteInfo.getStatus_code().equals("200") && log_siteInfo.getRequest_time() != 0) {
                            log_siteInfo.setIs_success(1);
                        } else {
                            log_siteInfo.setIs_success(0);
                        }
                        break;
                    case "ICMP":
                        if (log_siteInfo.getStatus_code().equals("0") && log_siteInfo.getRequest_time() != 0) {
                            log_siteInfo.setIs_success(1);
                        } else {
                            log_siteInfo.setIs_success(0);
                        }
                        break;
                    case "SOCKET":
                        if (log_siteInfo.getStatus_code().equals("1000") && log_siteInfo.getRequest_time() != 0) {
                            log_siteInfo.setIs_success(1);
                        } else {
                            log_siteInfo.setIs_success(0);
                        }
                        break;
                }
                ContentValues values = new ContentValues();
                values.put(LogColumns.IS_SUCCESS, log_siteInfo.getIs_success());
                database.update(DB_TABLE_LOG, values, LogColumns._ID + " = " + log_siteInfo.get_id(), null);

            }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }


    }


    /**
     * Reads the table's CREATE statement from sqlite_master and tests whether it contains
     * fieldName as plain text. Example: searching for status_code also matches a table that has
     * status_codes. A missing table gives no row and so false.
     */
    private static boolean isFieldExist(SQLiteDatabase database, String tableName, String fieldName) {
        boolean isExist = false;
        String querySql = "select sql from sqlite_master where type = 'table' and name = '%s'";
        querySql = String.format(querySql, tableName);
        Cursor cursor = database.rawQuery(querySql, null);
        String createTableSql = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                createTableSql = cursor.getString(cursor.getColumnIndex("sql"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (createTableSql != null && createTableSql.contains(fieldName)) {
            isExist = true;
        }
        return isExist;
    }


}

/*
 * Wraps one SQLite database with two tables: favourite directory contacts, unique by uid, and chat
 * messages grouped into threads by chat_id. A caller creates the adapter, calls open before any
 * query and calls close when done. Contact rows are built from a directory entry by prepareContact
 * and then saved. Message rows are written by createEntry. Their com_result then changes through
 * markThreadRead (incoming-fresh to incoming) or through updateResult.
 */
package si.evberen.sip.client.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.unboundid.ldap.sdk.Entry;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.data.GeneralAccount;

/**
 * The app's database: favourite directory contacts and chat messages.
 */
public class DbAdapter {

    private static final String DATABASE_NAME = "evberen_sip_client.db";
    /**
     * Any change to this number runs onUpgrade, which drops both tables and recreates them, so
     * stored favourites and messages do not survive it.
     */
    private static final int DATABASE_VERSION = 1;

    // Favourites: LDAP fields at columns 1-14 in the order LdapScreenFragment reads them
    public static final String TABLE_FAVOURITES = "favourites";
    public static final String KEY_ROWID = "_id";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_FIRST_NAME = "first_name";
    public static final String KEY_LAST_NAME = "last_name";
    public static final String KEY_MIDDLE_NAME = "middle_name";
    public static final String KEY_DEPARTMENT = "department";
    public static final String KEY_PHONE_NUMBER = "phone_number";
    public static final String KEY_SHORT_NUMBER = "short_number";
    public static final String KEY_MOBILE_NUMBER = "mobile_number";
    public static final String KEY_SHORT_MOBILE_NUMBER = "short_mobile_number";
    public static final String KEY_MAIL = "mail";
    public static final String KEY_UID = "uid";
    public static final String KEY_PRESENCE_ID = "presence_id";
    public static final String KEY_PHOTO = "photo";
    public static final String KEY_TITLE = "title";

    /**
     * uid is UNIQUE, which lets saveContact replace an existing favourite instead of adding a
     * second row for the same directory entry.
     */
    private static final String CREATE_FAVOURITES = "CREATE TABLE " + TABLE_FAVOURITES + " ("
            + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_DISPLAY_NAME + " TEXT, " + KEY_FIRST_NAME + " TEXT, " + KEY_LAST_NAME + " TEXT, "
            + KEY_MIDDLE_NAME + " TEXT, " + KEY_DEPARTMENT + " TEXT, " + KEY_PHONE_NUMBER + " TEXT, "
            + KEY_SHORT_NUMBER + " TEXT, " + KEY_MOBILE_NUMBER + " TEXT, " + KEY_SHORT_MOBILE_NUMBER + " TEXT, "
            + KEY_MAIL + " TEXT, " + KEY_UID + " TEXT UNIQUE, " + KEY_PRESENCE_ID + " TEXT, "
            + KEY_PHOTO + " TEXT, " + KEY_TITLE + " TEXT);";

    // Messages: one row per message; a thread is all rows of one chat_id. fetchThreads gives the
    // text at column 5 and com_result at column 7, as MessagesHistoryFragment binds them.
    public static final String TABLE_MESSAGES = "messages";
    /**
     * Every message query selects these columns in this order, so column positions are the same
     * whichever fetch made the cursor.
     */
    private static final String MESSAGE_COLUMNS = "_id, chat_id, chat_name, contact_num, contact_name, content, "
            + "created_date, com_result, com_type, group_chat";
    /**
     * created_date holds epoch milliseconds as text; com_type and group_chat are integers the
     * callers choose.
     */
    private static final String CREATE_MESSAGES = "CREATE TABLE " + TABLE_MESSAGES + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id INTEGER, chat_name TEXT, contact_num TEXT, "
            + "contact_name TEXT, content TEXT, created_date TEXT, com_result TEXT, com_type INTEGER, "
            + "group_chat INTEGER);";

    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    private final Context context;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not exist yet, creating both tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_FAVOURITES);
            db.execSQL(CREATE_MESSAGES);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVOURITES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
            onCreate(db);
        }
    }

    /**
     * Only the application context is kept; nothing is opened here, so every other method needs
     * open to have run first.
     */
    public DbAdapter() {
        context = EvberenSipClient.getContext();
    }

    /**
     * Returns this so that new DbAdapter().open() can be chained.
     */
    public DbAdapter open() {
        dbHelper = new DatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * After this, db must not be used again until open is called.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * The raw handle, for queries not offered here; null until open.
     */
    public SQLiteDatabase getDatabase() {
        return db;
    }

    // ---- Favourites ----

    /**
     * The entry's fields, under the attribute names the directory settings give, as a favourites row.
     */
    public ContentValues prepareContact(Entry entry) {
        // The attribute names come from the general account stored under preference tag 1, so the
        // directory field settings decide which LDAP attribute fills each column.
        // getAttributeValue gives null for an attribute the entry lacks, and that column is stored
        // as NULL.
        GeneralAccount ga = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
        ContentValues values = new ContentValues();
        values.put(KEY_DISPLAY_NAME, entry.getAttributeValue(ga.getLdapDisplayNameField()));
        values.put(KEY_FIRST_NAME, entry.getAttributeValue(ga.getLdapFirstNameField()));
        values.put(KEY_LAST_NAME, entry.getAttributeValue(ga.getLdapLastNameField()));
        values.put(KEY_MIDDLE_NAME, entry.getAttributeValue(ga.getLdapMiddleNameField()));
        values.put(KEY_DEPARTMENT, entry.getAttributeValue(ga.getLdapDepartmentField()));
        values.put(KEY_PHONE_NUMBER, entry.getAttributeValue(ga.getLdapPhoneNumberField()));
        values.put(KEY_SHORT_NUMBER, entry.getAttributeValue(ga.getLdapShortNumberField()));
        values.put(KEY_MOBILE_NUMBER, entry.getAttributeValue(ga.getLdapMobileNumberField()));
        values.put(KEY_SHORT_MOBILE_NUMBER, entry.getAttributeValue(ga.getLdapShortMobileNumberField()));
        values.put(KEY_MAIL, entry.getAttributeValue(ga.getLdapMailField()));
        values.put(KEY_UID, entry.getAttributeValue(ga.getLdapUniqueIdField()));
        values.put(KEY_PRESENCE_ID, entry.getAttributeValue(ga.getLdapPresenceIdField()));
        values.put(KEY_PHOTO, entry.getAttributeValue(ga.getLdapPhotoField()));
        values.put(KEY_TITLE, entry.getAttributeValue(ga.getLdapTitleField()));
        return values;
    }

    public long saveContact(ContentValues values) {
        // With CONFLICT_REPLACE a uid that is already saved replaces the old row, which is
        // deleted, and the new row gets a new _id; the result is that row id, or -1 on failure.
        return db.insertWithOnConflict(TABLE_FAVOURITES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isContactSaved(String uid) {
        // Only the row id is fetched, since only the count matters; String.valueOf turns a null
        // uid into the text "null", which is then matched literally.
        Cursor c = db.query(TABLE_FAVOURITES, new String[] {KEY_ROWID}, KEY_UID + "=?",
                new String[] {String.valueOf(uid)}, null, null, null);
        boolean saved = c.getCount() > 0;
        c.close();
        return saved;
    }

    public boolean deleteContact(String uid) {
        // True when a row was removed; with uid unique, at most one can be.
        return db.delete(TABLE_FAVOURITES, KEY_UID + "=?", new String[] {String.valueOf(uid)}) > 0;
    }

    /**
     * Same as deleteContact, under a second name.
     */
    public boolean removeContact(String uid) {
        return deleteContact(uid);
    }

    /**
     * Keeps a saved favourite's photo as the directory has it now.
     */
    public void updatePhoto(String uid, String photo) {
        ContentValues values = new ContentValues();
        values.put(KEY_PHOTO, photo);
        // A uid with no saved row changes nothing and inserts nothing, so a contact that is not a
        // favourite stays so.
        db.update(TABLE_FAVOURITES, values, KEY_UID + "=?", new String[] {String.valueOf(uid)});
    }

    /**
     * All favourites, the cursor already on its first row.
     */
    public Cursor getAllFavouriteContacts() {
        // Rows come sorted by display name.
        Cursor c = db.query(TABLE_FAVOURITES, new String[] {KEY_ROWID, KEY_DISPLAY_NAME, KEY_FIRST_NAME,
                KEY_LAST_NAME, KEY_MIDDLE_NAME, KEY_DEPARTMENT, KEY_PHONE_NUMBER, KEY_SHORT_NUMBER,
                KEY_MOBILE_NUMBER, KEY_SHORT_MOBILE_NUMBER, KEY_MAIL, KEY_UID, KEY_PRESENCE_ID, KEY_PHOTO,
                KEY_TITLE}, null, null, null, null, KEY_DISPLAY_NAME);
        // On an empty table moveToFirst returns false and there is no row to read, so a caller
        // must check getCount first.
        c.moveToFirst();
        return c;
    }

    // ---- Messages ----

    /**
     * Stores one message; the row id, or -1.
     */
    public long createEntry(int chatId, String chatName, String contactNum, String contactName, int comType,
            String comResult, String content, int groupChat) {
        ContentValues values = new ContentValues();
        values.put("chat_id", chatId);
        values.put("chat_name", chatName);
        values.put("contact_num", contactNum);
        values.put("contact_name", contactName);
        values.put("content", content);
        // The time of storing, not of sending or receiving, kept as epoch milliseconds in a text
        // column.
        values.put("created_date", String.valueOf(System.currentTimeMillis()));
        values.put("com_result", comResult);
        values.put("com_type", comType);
        values.put("group_chat", groupChat);
        // insert returns -1 on failure rather than throwing.
        return db.insert(TABLE_MESSAGES, null, values);
    }

    /**
     * The last message of each thread of one type (1 SMS, 2 IM), newest thread first.
     */
    public Cursor fetchThreads(int comType) {
        // The inner query keeps the highest _id per chat_id among rows of this type; the outer
        // query returns those rows, newest first. Example: type 1 rows 3 and 5 in chat 7 and row 4
        // in chat 9 give row 5, then row 4.
        return db.rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM " + TABLE_MESSAGES + " WHERE _id IN (SELECT MAX(_id) FROM "
                + TABLE_MESSAGES + " WHERE com_type=? GROUP BY chat_id) ORDER BY _id DESC",
                new String[] {String.valueOf(comType)});
    }

    /**
     * The thread with these numbers, type and group flag (chat_id in it), newest message first.
     */
    public Cursor fetchThreadIdentify(String contactNum, int comType, int groupChat) {
        // All matching messages come back, not one per thread; the first row, with the highest
        // _id, carries the chat_id to use. contact_num is compared as exact text.
        return db.rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM " + TABLE_MESSAGES
                + " WHERE contact_num=? AND com_type=? AND group_chat=? ORDER BY _id DESC",
                new String[] {contactNum, String.valueOf(comType), String.valueOf(groupChat)});
    }

    /**
     * The message row with this id, the cursor on it.
     */
    public Cursor fetchThreadFromRow(long rowId) {
        Cursor c = db.rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM " + TABLE_MESSAGES + " WHERE _id=?",
                new String[] {String.valueOf(rowId)});
        // When no row has this id, moveToFirst returns false and the cursor must not be read.
        c.moveToFirst();
        return c;
    }

    /**
     * The messages of one chat, oldest first.
     */
    public Cursor fetchMessages(int chatId) {
        // Ascending _id is the order the rows were stored in.
        return db.rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM " + TABLE_MESSAGES + " WHERE chat_id=? ORDER BY _id",
                new String[] {String.valueOf(chatId)});
    }

    /**
     * Sets com_result of one row; an unknown rowId changes nothing.
     */
    public void updateResult(long rowId, String comResult) {
        ContentValues values = new ContentValues();
        values.put("com_result", comResult);
        db.update(TABLE_MESSAGES, values, "_id=?", new String[] {String.valueOf(rowId)});
    }

    /**
     * Incoming messages of the chat no longer count as new.
     */
    public void markThreadRead(int chatId) {
        ContentValues values = new ContentValues();
        values.put("com_result", "incoming");
        // Only rows still marked incoming-fresh change; outgoing rows and rows already read keep
        // their value, so repeated calls do no harm.
        db.update(TABLE_MESSAGES, values, "chat_id=? AND com_result=?",
                new String[] {String.valueOf(chatId), "incoming-fresh"});
    }

    public boolean deleteThread(int chatId) {
        // True when the chat had at least one message.
        return db.delete(TABLE_MESSAGES, "chat_id=?", new String[] {String.valueOf(chatId)}) > 0;
    }

    public boolean deleteAllThreads(int comType) {
        // Removes every thread of this type at once; the result says whether any row went.
        return db.delete(TABLE_MESSAGES, "com_type=?", new String[] {String.valueOf(comType)}) > 0;
    }
}

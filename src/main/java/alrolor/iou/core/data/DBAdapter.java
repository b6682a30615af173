/*
 * Stores the debt-tracking data of the app in a local SQLite database with five tables: debt
 * items, their payments, notifications, e-mail contacts and a contacts cache. The nested helper
 * builds the current schema on a fresh install and migrates older databases step by step on
 * upgrade. open() must run before any other instance method, because each one uses the database
 * handle it sets. Reads run SQL and turn cursor rows into model objects through private helpers
 * that also close the cursor. Writes build ContentValues from those objects. Restore and sync
 * replace many rows inside one transaction, so a failure leaves the old data in place.
 */
package alrolor.iou.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

public class DBAdapter {

    /**
     * Table names shared by the schema strings, the upgrade steps and every query below.
     */
    public static final String tbl_items = "_items";
    public static final String tbl_notifs = "_notifs";
    public static final String tbl_payments = "_payments";
    public static final String tbl_contacts = "_contacts";
    public static final String tbl_contacts_cache = "_contactscache";

    /**
     * The id column name "_id" is the same in the items, notifications, payments and contacts
     * tables; only the constant used differs.
     */
    public static final String items_id = "_id";
    public static final String items_contactid = "_contactid";
    public static final String items_contactname = "_contactname";
    public static final String items_startdate = "_startdate";
    public static final String items_duedate = "_duedate";
    public static final String items_enddate = "_enddate";
    public static final String items_status = "_status";
    public static final String items_comment = "_comment";
    public static final String items_direction = "_direction";
    public static final String items_directioninit = "_directioninit";
    public static final String items_type = "_type";
    public static final String items_name = "_name";
    public static final String items_amount = "_amount";
    public static final String items_curamount = "_curamount";
    public static final String items_curamountnoint = "_curamountnoint";
    public static final String items_interest = "_interest";
    public static final String items_updateperiod = "_updateperiod";
    public static final String items_currency = "_currency";
    public static final String items_lastpayment = "_lastpayment";
    public static final String items_lastinterest = "_lastinterest";
    public static final String items_persist = "_persist";
    public static final String items_val1 = "_val1";
    public static final String items_val2 = "_val2";
    public static final String items_val3 = "_val3";
    public static final String items_pic = "_pic";
    public static final String items_modified = "_modified";
    public static final String items_backupname = "_backupname";
    public static final String items_payment = "_payment";
    public static final String items_paymentperiod = "_paymentperiod";
    public static final String items_paymentdue = "_paymentdue";
    public static final String items_parentid = "_parentid";
    public static final String items_reoccurperiod = "_reoccurperiod";
    public static final String items_reoccurdate = "_reoccurdate";
    public static final String items_reoccured = "_reoccured";
    public static final String items_uid = "_uid";
    public static final String items_parentuid = "_parentuid";
    public static final String items_sharetype = "_sharetype";

    public static final String notifs_id = "_id";
    public static final String notifs_itemid = "_itemid";
    public static final String notifs_nexttime = "_nexttime";
    public static final String notifs_repeat = "_repeat";
    public static final String notifs_type = "_type";
    public static final String notifs_val1 = "_val1";
    public static final String notifs_val2 = "_val2";
    public static final String notifs_val3 = "_val3";

    public static final String payments_id = "_id";
    public static final String payments_itemid = "_itemid";
    public static final String payments_date = "_date";
    public static final String payments_amount = "_amount";
    public static final String payments_amountint = "_amountint";
    public static final String payments_comment = "_comment";
    public static final String payments_type = "_type";
    public static final String payments_modified = "_modified";
    public static final String payments_status = "_status";
    public static final String payments_dontchangeamount = "_dontchangeamount";

    public static final String contacts_id = "_id";
    public static final String contacts_name = "_name";
    public static final String contacts_email = "_email";
    public static final String contacts_synced = "_synced";

    public static final String contacts_cache_name = "_name";
    public static final String contacts_cache_type = "_type";
    public static final String contacts_cache_val1 = "_val1";

    /**
     * Only these 24 columns are read back into an Item. The other item columns are written by
     * valuesItem as fixed values and are never selected. The leading and trailing spaces let the
     * string be joined straight into SQL.
     */
    private static final String ITEMS_PROJECTION = " "
               +items_id
        +","+items_contactname
        +","+items_startdate
        +","+items_duedate
        +","+items_enddate
        +","+items_status
        +","+items_comment
        +","+items_direction
        +","+items_directioninit
        +","+items_type
        +","+items_name
        +","+items_amount
        +","+items_curamount
        +","+items_currency
        +","+items_modified
        +","+items_payment
        +","+items_paymentperiod
        +","+items_paymentdue
        +","+items_reoccurperiod
        +","+items_reoccurdate
        +","+items_reoccured
        +","+items_uid
        +","+items_parentuid
        +","+items_sharetype+" ";

    /**
     * Callers append " WHERE ..." and sometimes " ORDER BY ..." to this base query.
     */
    private static final String gen_select_items = "SELECT "+ITEMS_PROJECTION+" FROM "+tbl_items;

    /**
     * Raising this number makes the helper call onUpgrade with the stored old version. Each new
     * migration step must be guarded by a version check there.
     */
    private static final int DATABASE_VERSION = 27;

    private static final String db_name = "debts";

    /**
     * Columns with NOT NULL and no default must get a value on every insert; valuesItem puts a
     * value into each of them.
     */
    private static final String ITEMS_CREATE =
        "create table "+tbl_items+" ("+items_id
        +" integer primary key autoincrement, "
        +items_contactid+" text not null, "
        +items_contactname+" text not null, "
        +items_startdate+" text not null, "
        +items_duedate+" text not null, "
        +items_enddate+" text not null, "
        +items_status+" integer not null, "
        +items_comment+" text not null, "
        +items_direction+" integer not null, "
        +items_directioninit+" integer not null, "
        +items_type+" integer not null, "
        +items_name+" text not null, "
        +items_amount+" real not null, "
        +items_curamount+" real not null, "
        +items_curamountnoint+" real not null, "
        +items_interest+" real not null, "
        +items_updateperiod+" integer not null, "
        +items_currency+" text not null, "
        +items_lastpayment+" text not null, "
        +items_lastinterest+" text not null, "
        +items_persist+" integer not null, "
        +items_val1+" text, "
        +items_val2+" text, "
        +items_val3+" text, "
        +items_pic+" text not null default '', "
        +items_modified+" text not null default '0', "
        +items_backupname+" text not null default '', "
        +items_payment+" real not null default 0, "
        +items_paymentperiod+" integer not null default 0, "
        +items_paymentdue+" text not null default '0', "
        +items_parentid+" integer not null default 0, "
        +items_reoccurperiod+" integer not null default 0, "
        +items_reoccurdate+" integer not null default 0, "
        +items_reoccured+" integer not null default 0, "
        +items_uid+" text not null default '', "
        +items_parentuid+" text not null default '', "
        +items_sharetype+" integer not null default 0"
        +");";

    /**
     * Payments created before the status column existed get status 1 when the column is added;
     * payments with status 0 are removed by the version 22 step.
     */
    private static final String PAYMENTS_CREATE =
        "create table "+tbl_payments+" ("+payments_id
        +" integer primary key autoincrement, "
        +payments_itemid+" integer not null, "
        +payments_date+" text not null, "
        +payments_amount+" real not null, "
        +payments_amountint+" real not null, "
        +payments_comment+" text not null, "
        +payments_type+" integer not null, "
        +payments_modified+" text not null default '0', "
        +payments_status+" integer not null default 1, "
        +payments_dontchangeamount+" integer not null default 0"
        +");";

    /**
     * All three val columns are NOT NULL with no default, so message, recreatePeriod and data must
     * not be null when a notification is inserted.
     */
    private static final String NOTIFS_CREATE =
        "create table "+tbl_notifs+" ("+notifs_id
        +" integer primary key autoincrement, "
        +notifs_itemid+" integer not null, "
        +notifs_nexttime+" text not null, "
        +notifs_repeat+" integer not null, "
        +notifs_type+" integer not null, "
        +notifs_val1+" text not null, "
        +notifs_val2+" text not null, "
        +notifs_val3+" text not null);";

    private static final String CONTACTS_CREATE =
        "create table "+tbl_contacts+" ("+contacts_id
        +" integer primary key autoincrement, "
        +contacts_name+" text not null, "
        +contacts_email+" text not null, "
        +contacts_synced+" integer not null);";

    /**
     * The cache table has no id or key column, so repeated inserts of the same name and type are
     * all kept.
     */
    private static final String CONTACTS_CACHE_CREATE =
        "create table "+tbl_contacts_cache+" ("+contacts_cache_name
        +" text not null, "
        +contacts_cache_type+" integer not null, "
        +contacts_cache_val1+" text not null default ''"
        +");";

    private final Context context; 
    /**
     * Created once per adapter and closed through close().
     */
    private DatabaseHelper DBHelper;
    /**
     * Stays null until open() runs; every query and write below uses it.
     */
    private SQLiteDatabase db;

    public DBAdapter(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
            
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, db_name, null, DATABASE_VERSION);
        }

        /**
         * Runs only when no database file exists yet. It creates the full current schema, so
         * onUpgrade is not run on a fresh install.
         */
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            db.execSQL(ITEMS_CREATE);
            db.execSQL(PAYMENTS_CREATE);
            db.execSQL(NOTIFS_CREATE);
            db.execSQL(CONTACTS_CREATE);
            db.execSQL(CONTACTS_CACHE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            // add columns that may be missing; failures for existing columns are ignored
            try{db.execSQL("ALTER TABLE "+tbl_items+" ADD "+items_pic+" text not null default ''");}catch(Exception ex){}
            try{db.execSQL("ALTER TABLE "+tbl_items+" ADD "+items_modified+" text not null default '0'");}catch(Exception ex){}
            try{db.execSQL("ALTER TABLE "+tbl_items+" ADD "+items_backupname+" text not null default ''");}catch(Exception ex){}
            try{db.execSQL("ALTER TABLE "+tbl_items+" ADD "+items_payment+" real not null default 0");}catch(Exception ex){}
            try{db.execSQL("ALTER TABLE "+tbl_items+" ADD "+items_paymentperiod+" integer not null default 0");}catch(Exception ex){}
            try{db.execSQL("ALTER TABLE "+tbl_items+" ADD "+items_paymentdue+" text not null default '0'");}catch(Exception ex){}
            try{db.execSQL("ALTER TABLE "+tbl_payments+" ADD "+payments_modified+" text not null default '0'");}catch(Exception ex){}
            try{db.execSQL("ALTER TABLE "+tbl_payments+" ADD "+payments_status+" integer not null default 1");}catch(Exception ex){}
            try{db.execSQL("ALTER TABLE "+tbl_payments+" ADD "+payments_dontchangeamount+" integer not null default 0");}catch(Exception ex){}
            try{db.execSQL("ALTER TABLE "+tbl_items+" ADD "+items_parentid+" integer not null default 0");}catch(Exception ex){}
            try{db.execSQL("ALTER TABLE "+tbl_items+" ADD "+items_reoccurperiod+" integer not null default 0");}catch(Exception ex){}
            try{db.execSQL("ALTER TABLE "+tbl_items+" ADD "+items_reoccurdate+" integer not null default 0");}catch(Exception ex){}
            try{db.execSQL("ALTER TABLE "+tbl_items+" ADD "+items_reoccured+" integer not null default 0");}catch(Exception ex){}
            try{db.execSQL("ALTER TABLE "+tbl_items+" ADD "+items_uid+" text not null default ''");}catch(Exception ex){}
            try{db.execSQL("ALTER TABLE "+tbl_items+" ADD "+items_parentuid+" text not null default ''");}catch(Exception ex){}
            try{db.execSQL("ALTER TABLE "+tbl_items+" ADD "+items_sharetype+" integer not null default 0");}catch(Exception ex){}
            // CONTACTS_CREATE has no IF NOT EXISTS, so the call throws when the table is already
            // there; the catch makes the step safe to repeat.
            try{db.execSQL(CONTACTS_CREATE);}catch(Exception ex){}

            // convert old notification data (for repeat types) - use new items variables instead
            if (oldVersion < 20 && newVersion >= 20){
                // Only notifications of type 4 are converted. This runs on the raw upgrade
                // database, so it uses the static cursor helpers and not the instance methods.
                Cursor mCursor = db.rawQuery("SELECT * FROM "+tbl_notifs+" WHERE "+notifs_type+"=4", null);
                ArrayList<Notification> toConvert = cursorReadNotifications(mCursor);
                for (int i = 0; i < toConvert.size(); i++)
                {
                    Notification notif = toConvert.get(i);
                    // cursorReadItem closes this cursor and reads only its first row.
                    mCursor = db.rawQuery(gen_select_items+" WHERE "+items_id+"="+notif.itemid, null);
                    Item item = cursorReadItem(mCursor);
                    // A notification whose item was deleted forever has nothing to convert.
                    if (item == null) continue;
                    item.reoccurDate = notif.nexttime;
                    // recreatePeriod must hold a decimal integer here; otherwise parseInt throws
                    // out of onUpgrade.
                    item.reoccurPeriod = Integer.parseInt(notif.recreatePeriod);
                    item.reoccured = 0;
                    // The period now lives on the item, so it is cleared on the notification
                    // before both rows are written back.
                    notif.recreatePeriod = "";
                    // valuesItem rewrites every item column, including the fixed ones outside the
                    // projection.
                    db.update(tbl_items, valuesItem(item), items_id+"="+item.id, null);
                    db.update(tbl_notifs, valuesNotification(notif), notifs_id+"="+notif.id, null);
                }
            }

            // delete payments with status 0
            if (oldVersion < 22 && newVersion >= 22){
                String where = payments_status+"=0";
                db.delete(tbl_payments, where, null);
            }

            // set modified value to previously created items
            if (oldVersion < 23 && newVersion >= 23){
                // One timestamp for the whole batch, so all the converted items get the same
                // modified value.
                long mod = System.currentTimeMillis();
                Cursor mCursor = db.rawQuery(gen_select_items+" WHERE "+items_modified+"=0", null);
                ArrayList<Item> toConvert = cursorReadItems(mCursor);
                for (int i = 0; i < toConvert.size(); i++)
                {
                    Item item = toConvert.get(i);
                    item.modified = mod;
                    db.update(tbl_items, valuesItem(item), items_id+"="+item.id, null);
                }
            }

            // create cache contacts table
            if (oldVersion < 27 && newVersion >= 27){
                // Runs only when the upgrade crosses version 27, so the create is not repeated on
                // later upgrades.
                db.execSQL(CONTACTS_CACHE_CREATE);
            }
        }
    }    

    /**
     * getWritableDatabase may run onCreate or onUpgrade on the first call. It returns this so
     * construction and opening can be chained.
     */
    public DBAdapter open() throws SQLException 
    {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the database held by the helper; db must not be used again until open() is called.
     */
    public void close() 
    {
        DBHelper.close();
    }
    
    // restore: return null if error, else - return table of old id -> new id
    public Hashtable<Long,Long> saveRestoreResult(Item[] items, Payment[] payments, Notification[] notifs)
    {
        // The old debts, payments and notifications are deleted and the restored ones inserted in
        // one transaction. Any Throwable rolls it all back and null is returned. This includes a
        // payment or notification whose itemid is not among the restored items: ids.get returns
        // null and unboxing it throws. A null items or payments array ends the same way; notifs
        // alone may be null.
        Hashtable<Long,Long> ids = new Hashtable<Long, Long>();
        db.beginTransaction();
        try
        {
            // The three tables are cleared inside the transaction, so a later failure rolls the
            // deletes back as well.
            deleteAllPayments();
            deleteAllItemsForever();
            deleteAllNotifications();
            // items should be first, so get new ids
            for (int i = 0; i < items.length; i++)
            {
                // The backup id must be read before insertItem, which overwrites items[i].id with
                // the new row id.
                long oldid = items[i].id;
                // insertItem stamps modified with the current time, so restored items do not keep
                // their backed-up modified values; insertPayment does the same for payments.
                insertItem(items[i]);
                ids.put(oldid, items[i].id);
            }

            // payments
            for (int i = 0; i < payments.length; i++)
            {
                // For example, a payment with itemid 7 whose item was inserted as row 42 is stored
                // with itemid 42.
                payments[i].itemid = ids.get(payments[i].itemid);
                insertPayment(payments[i]);
            }

            // notifications
            if (notifs != null){
                for (int i = 0; i < notifs.length; i++)
                {
                    notifs[i].itemid = ids.get(notifs[i].itemid);
                    insertNotification(notifs[i]);
                }
            }

            db.setTransactionSuccessful();
        } catch(Throwable e) {
            ids = null;
        } finally {
            db.endTransaction();
        }
        return ids;
    }

    /**
     * debts and debtsPayments are parallel lists: index i holds a debt and the payments that
     * replace its own. Each debt adds to exactly one counter, so the result is true only when the
     * transaction committed and debts was not empty. Any exception is swallowed and gives false,
     * with nothing written.
     */
    public boolean saveSyncResult(ArrayList<Item> debts, ArrayList<ArrayList<Payment>> debtsPayments)
    {
        boolean result = false;
        int debtChanged = 0;
        int debtRemoved = 0;
        int debtRemovedShare = 0;
        db.beginTransaction();
        try
        {
            for (int i = 0; i < debts.size(); i++)
            {
                Item debt = debts.get(i);
                ArrayList<Payment> debtPayments = debtsPayments.get(i);
                // A known debt with share type 5 is removed with its payments, and its incoming
                // payments are ignored. A new debt (id 0) with share type 5 falls through and is
                // inserted like any other.
                if (debt.id != 0 && debt.shareType == 5){
                    debtRemovedShare ++;
                    deletePaymentsForItem(debt.id);
                    deleteItemForever(debt.id);
                } else {
                    if (debt.status == 0){
                        debtRemoved ++;
                        // Clearing the schedule keeps a removed debt out of readItemsForReoccur.
                        debt.reoccurDate = 0;
                        debt.reoccurPeriod = 0;
                    } else
                        debtChanged ++;
                    if (debt.id == 0){
                        // A new debt that carries a parent uid marks that parent as already
                        // recreated before the copy is inserted.
                        if (!TextUtils.isEmpty(debt.parentUid))
                            updateItemReoccured(debt.parentUid);
                        // Inserting sets debt.id, which the payment loop below needs.
                        insertItemRetainModified(debt);
                    } else {
                        // The stored payments are deleted and the synced list is inserted in their
                        // place, so payments missing from the list are gone afterwards.
                        deletePaymentsForItem(debt.id);
                        updateItemRetainModified(debt);
                    }
                    for (int j = 0; j < debtPayments.size(); j++){
                        Payment payment = debtPayments.get(j);
                        // New debts only have an id once inserted, so the id is set here and not
                        // taken from the payment.
                        payment.itemid = debt.id;
                        insertPayment(payment);
                    }
                }
            }
            db.setTransactionSuccessful();
            result = true;
        } catch(Throwable e) {
            // nothing
        } finally {
            db.endTransaction();
        }
        // if any debt was updated or removed
        result = result && (debtChanged > 0 || debtRemoved > 0 || debtRemovedShare > 0);
        Log.d("DBAdapter", "saveSyncResult updated: "+String.valueOf(debtChanged)+"; deleted: "+String.valueOf(debtRemoved)+"; removedShare:"+String.valueOf(debtRemovedShare));
        return result;
    }

    // insert new record for item - set modified field and return id
    public long insertItem(Item item) 
    {
        item.modified = System.currentTimeMillis();
        ContentValues initialValues = valuesItem(item);
        // db.insert returns the new row id, or -1 when the insert fails; either value is stored on
        // the item.
        item.id = db.insert(tbl_items, null, initialValues);
        return item.id;
    }

    // insert new record for item - keep modified field (unless unset) and return id
    public long insertItemRetainModified(Item item) 
    {
        if (item.modified == 0)
            item.modified = System.currentTimeMillis();
        ContentValues initialValues = valuesItem(item);
        item.id = db.insert(tbl_items, null, initialValues);
        return item.id;
    }

    public boolean updateItem(Item item) 
    {
        // The stamp is taken from the item object, not from the stored row; see newModifiedTime
        // for the rules.
        item.modified = newModifiedTime(item.modified, System.currentTimeMillis());
        ContentValues values = valuesItem(item);
        // True when a row with this id existed and was updated.
        return db.update(tbl_items, values, items_id + "=" + item.id, null) > 0;
    }    

    public boolean updateItemRetainModified(Item item)
    {
        // Keeps the given stamp, for example a time that came from sync, and only fills it in when
        // it is 0.
        if (item.modified == 0)
            item.modified = System.currentTimeMillis();
        ContentValues values = valuesItem(item);
        return db.update(tbl_items, values, items_id + "=" + item.id, null) > 0;
    }    

    /**
     * Acts only on rows with this uid that are not yet marked. Marking them and zeroing date and
     * period keeps them out of readItemsForReoccur. Returns false when no such row exists, for
     * example when the parent was already marked.
     */
    public boolean updateItemReoccured(String parentUid){
        ContentValues values = new ContentValues();
        values.put(items_reoccurdate, 0);
        values.put(items_reoccurperiod, 0);
        values.put(items_reoccured, 1);
        String where = items_uid + "=? AND " + items_reoccured + " =" + 0;
        String[] whereArgs = new String[] { parentUid };
        return db.update(tbl_items, values, where, whereArgs) > 0;
    }

    // set status deleted - keep record and set modified
    // (modified time is recalculated only when updateModified == true)
    public boolean deleteItem(long id, boolean updateModified)
    {
        // getItem returns null for an unknown id, so the id must exist here or the next line
        // throws.
        Item item = getItem(id);
        item.status = 0;
        if (updateModified)
            item.modified = newModifiedTime(item.modified, System.currentTimeMillis());
        // Payments and notifications of the item stay in place; only the status changes.
        return updateItemRetainModified(item);
    }

    // delete item
    public boolean deleteItemForever(long id) 
    {
        // Payments and notifications that point at this id are not removed here; saveSyncResult
        // calls deletePaymentsForItem first.
        return db.delete(tbl_items, items_id + "=" + id, null) > 0;
    }

    // clear items table
    public int deleteAllItemsForever()
    {
        return db.delete(tbl_items, null, null);
    }

    // read items, filtered by direction. order by (status=1) duedate/amount/startdate or (status!=1) enddate DESC
    public ArrayList<Item> readItemsByDirection(int direction, int status, boolean sortByDuedate, boolean sortByType, boolean desc)
    {
        String where = items_direction+" =? AND "+items_status+" =?";
        String orderBy = "";
        if (status == 1){
            if (sortByDuedate)
                orderBy = items_duedate+" == 0, "+items_duedate +(desc?" DESC":"")+", "+items_startdate +(desc?"":" DESC");
            else if (sortByType)
                orderBy = items_type+" DESC, "+items_curamount +(desc?" DESC, ":", ")+items_name;
            else
                orderBy = items_startdate +(desc?" DESC":"");
        } else
            orderBy = items_enddate+" DESC";
        String sql = gen_select_items+" WHERE "+where+" ORDER BY "+orderBy;
        String[] sArr = new String[] {String.valueOf(direction),String.valueOf(status)};

        Cursor mCursor = db.rawQuery(sql, sArr);

        return cursorReadItems(mCursor);
    }

    // read items for sync
    public Item[] readItemsForSync(long modified)
    {
        // Items with status above 0 are always returned. Items with status 0 or below are returned
        // only if modified at or after the given time, so deletions since that time are sent
        // along.
        String sql = gen_select_items+" WHERE "+items_status+" > 0 OR "+items_modified+">=? ";
        String[] sArr = new String[] {String.valueOf(modified)};

        Cursor mCursor = db.rawQuery(sql, sArr);

        ArrayList<Item> result = cursorReadItems(mCursor);
        return result.toArray(new Item[result.size()]);
    }

    // read items for making backup
    public Item[] readItemsForBackup()
    {
        // Deleted items and items with share type above 2 are left out of backups.
        String sql = gen_select_items+" WHERE "+items_status+" > 0 AND "+items_sharetype+"<="+2+" ";
        String[] sArr = new String[] {};

        Cursor mCursor = db.rawQuery(sql, sArr);

        ArrayList<Item> result = cursorReadItems(mCursor);
        return result.toArray(new Item[result.size()]);
    }

    public Item[] readAllItems()
    {
        // Only status 1 and status 2 rows are returned, with no fixed order.
        String sql = gen_select_items+" WHERE "+items_status+" = 1 OR "+items_status+" = 2";
        String[] sArr = new String[] {};

        Cursor mCursor = db.rawQuery(sql, sArr);

        ArrayList<Item> result = cursorReadItems(mCursor);
        return result.toArray(new Item[result.size()]);
    }

    public Item[] readItems(int status)
    {
        String sql = gen_select_items+" WHERE "+items_status+"=?";
        String[] sArr = new String[] {String.valueOf(status)};

        Cursor mCursor = db.rawQuery(sql, sArr);

        ArrayList<Item> result = cursorReadItems(mCursor);
        return result.toArray(new Item[result.size()]);
    }

    // read items and order by contactname and type (for persons only)
    public ArrayList<Item> readItemsForPersons(int status)
    {
        // UPPER groups contact names without regard to case; within a contact, type sorts
        // descending.
        String sql = gen_select_items+" WHERE "+items_status+"=? ORDER BY UPPER("+items_contactname+"),"+items_type+" desc";
        String[] sArr = new String[] {String.valueOf(status)};

        Cursor mCursor = db.rawQuery(sql, sArr);

        return cursorReadItems(mCursor);
    }

    // read items, filtered by contact
    public ArrayList<Item> readItemsByContact(String contactname, int status, boolean sortByDuedate, boolean sortByType, boolean desc)
    {
        // Same ordering rules as readItemsByDirection, filtered by contact name instead of
        // direction.
        String where = items_contactname+" =? AND "+items_status+" =?";
        String orderBy = "";
        if (status == 1){
            if (sortByDuedate)
                orderBy = items_duedate+" == 0, "+items_duedate +(desc?" DESC":"")+", "+items_startdate +(desc?"":" DESC");
            else if (sortByType)
                orderBy = items_type+" DESC, "+items_curamount +(desc?" DESC, ":", ")+items_name;
            else
                orderBy = items_startdate +(desc?" DESC":"");
        } else
            orderBy = items_enddate+" DESC";
        String sql = gen_select_items+" WHERE "+where+" ORDER BY "+orderBy;
        String[] sArr = new String[] {contactname,String.valueOf(status)};

        Cursor mCursor = db.rawQuery(sql, sArr);

        return cursorReadItems(mCursor);
    }

    // read items due for reoccurring
    public ArrayList<Item> readItemsForReoccur(long now)
    {
        // An item is due when its reoccur date is before now, it is not yet marked as recreated,
        // its status and period are above 0, and its share type is below 3.
        String sql = gen_select_items+" WHERE "+items_reoccurdate+" <? AND "+items_reoccured+" =? AND "+items_status+" >? AND "+items_reoccurperiod+" >? AND "+items_sharetype+" <?";
        String[] sArr = new String[] {String.valueOf(now), "0", "0", "0", "3"};

        Cursor mCursor = db.rawQuery(sql, sArr);

        return cursorReadItems(mCursor);
    }

    // read items by due date (and status=1)
    public ArrayList<Item> readItemsByDueDate(long dateMin, long dateMax)
    {
        // The range is half-open: dateMin is included, dateMax is not.
        String sql = gen_select_items+" WHERE "+items_duedate+" >=? AND "+items_duedate+" <? AND "+items_status+" =?";
        String[] sArr = new String[] {String.valueOf(dateMin), String.valueOf(dateMax), "1"};

        Cursor mCursor = db.rawQuery(sql, sArr);

        return cursorReadItems(mCursor);
    }

    // read items by payment date (and status=1)
    public ArrayList<Item> readItemsByPaymentDate(long dateMin, long dateMax)
    {
        // Same half-open range as readItemsByDueDate, applied to the payment due column.
        String sql = gen_select_items+" WHERE "+items_paymentdue+" >=? AND "+items_paymentdue+" <? AND "+items_status+" =?";
        String[] sArr = new String[] {String.valueOf(dateMin), String.valueOf(dateMax), "1"};

        Cursor mCursor = db.rawQuery(sql, sArr);

        return cursorReadItems(mCursor);
    }

    // read items by parent uid (copy)
    public ArrayList<Item> readItemsByParentUid(String parentUid)
    {
        // Returns the copies that were made from the item with this uid.
        String where = items_parentuid+" =?";

        String sql = gen_select_items+" WHERE "+where;
        String[] sArr = new String[] {parentUid};

        Cursor mCursor = db.rawQuery(sql, sArr);

        return cursorReadItems(mCursor);
    }

    public Item getItem(long id) 
    {
        // Returns null when no row has this id.
        String sql = gen_select_items+" WHERE "+items_id+"=?";
        String[] sArr = new String[] {String.valueOf(id)};

        Cursor mCursor = db.rawQuery(sql, sArr);

        return cursorReadItem(mCursor);
    }

    /**
     * The id is not put, so an insert gets a new autoincrement id and an update keeps the row id.
     * Columns outside the projection are always written as "" or 0, so every update resets them.
     */
    private static ContentValues valuesItem(Item item) 
    {
        ContentValues values = new ContentValues();
        values.put(items_contactid, "");
        values.put(items_contactname, item.contactname);
        values.put(items_startdate, item.startdate);
        values.put(items_duedate, item.duedate);
        values.put(items_enddate, item.enddate);
        values.put(items_status, item.status);
        values.put(items_comment, item.comment);
        values.put(items_direction, item.direction);
        values.put(items_directioninit, item.directioninit);
        values.put(items_type, item.type);
        values.put(items_name, item.name);
        values.put(items_amount, item.amount);
        values.put(items_curamount, item.curamount);
        values.put(items_curamountnoint, 0);
        values.put(items_interest, 0);
        values.put(items_updateperiod, 0);
        values.put(items_currency, item.currency);
        values.put(items_lastpayment, 0);
        values.put(items_lastinterest, 0);
        values.put(items_persist, 0);
        values.put(items_val1, "");
        values.put(items_val2, "");
        values.put(items_val3, "");
        values.put(items_pic, "");
        values.put(items_modified, item.modified);
        values.put(items_backupname, "");
        values.put(items_payment, item.payment);
        values.put(items_paymentperiod, item.paymentPeriod);
        values.put(items_paymentdue, item.paymentDue);
        values.put(items_parentid, 0);
        values.put(items_reoccurperiod, item.reoccurPeriod);
        values.put(items_reoccurdate, item.reoccurDate);
        values.put(items_reoccured, item.reoccured);
        values.put(items_uid, item.uid);
        values.put(items_parentuid, item.parentUid);
        values.put(items_sharetype, item.shareType);
        return values;
    }

    /**
     * Reads only the first row, returns null for an empty or null cursor, and closes the cursor.
     */
    private static Item cursorReadItem(Cursor mCursor)
    {
        Item item = null;
        if (mCursor != null) {
            if (mCursor.moveToFirst()){
                item = Item.fromCursor(mCursor);
            }
            mCursor.close();
        }
        return item;
    }

    /**
     * Returns an empty list, never null, when the cursor is null or has no rows; the cursor is
     * closed either way.
     */
    private static ArrayList<Item> cursorReadItems(Cursor mCursor)
    {
        ArrayList<Item> items = new ArrayList<Item>();
        if (mCursor != null) {
            if (mCursor.moveToFirst()){
                do{
                    Item item = Item.fromCursor(mCursor);
                    items.add(item);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        return items;
    }

    // returns the new modified time: at least 2100 ms after the old one,
    // but never more than 300000 ms ahead of now
    private long newModifiedTime(long old, long now)
    {
        // Examples: old 10000, now 20000 gives 20000. Old 10000, now 11000 gives 12100. An old
        // stamp 400000 ms ahead of now gives now, because old + 2100 would be more than 300000 ms
        // in the future.
        long mod = old;
        if (now - old > 2100L){
            mod = now;
        } else {
            mod += 2100L;
            if (mod - now > 300000L)
                mod = now;
        }
        return mod;
    }


    // PAYMENTS actions //////////////////////////////////////////// PAYMENTS actions //////////////////////////


    // set modified value
    public long insertPayment(Payment payment) 
    {
        // The modified stamp is always reset to now, including during restore and sync.
        payment.modified = System.currentTimeMillis();
        ContentValues initialValues = valuesPayment(payment);
        payment.id = db.insert(tbl_payments, null, initialValues);
        return payment.id;
    }

    // set modified value
    public boolean updatePayment(Payment payment) 
    {
        payment.modified = System.currentTimeMillis();
        ContentValues values = valuesPayment(payment);
        return db.update(tbl_payments, values, payments_id + "=" + payment.id, null) > 0;
    }    

    public boolean deletePayment(long id) 
    {
        return db.delete(tbl_payments, payments_id + "=" + id, null) > 0;
    }

    public boolean deletePaymentsForItem(long id) 
    {
        // Returns false when the item had no payments, which is not an error.
        return db.delete(tbl_payments, payments_itemid + "=" + id, null) > 0;
    }

    // clear payments table
    public int deleteAllPayments()
    {
        return db.delete(tbl_payments, null, null);
    }

    public ArrayList<Payment> readPayments(long itemid, boolean desc)
    {
        // "_date" is the same column as payments_date.
        String order = "_date ASC";
        if (desc)
            order = "_date DESC";

        String sql = "SELECT * FROM "+tbl_payments+" WHERE "+payments_itemid+"=? ORDER BY "+order;
        String[] sArr = new String[] {String.valueOf(itemid)};

        Cursor mCursor = db.rawQuery(sql, sArr);

        return cursorReadPayments(mCursor);
    }

    public Payment[] readPaymentsArray(long itemid)
    {
        // Newest payment first.
        ArrayList<Payment> result = readPayments(itemid, true);
        return result.toArray(new Payment[result.size()]);
    }

    // read all payments ordered by date
    public Payment[] readPayments()
    {
        // Across all items, oldest date first.
        String sql = "SELECT * FROM "+tbl_payments+" ORDER BY _date";

        Cursor mCursor = db.rawQuery(sql, null);

        ArrayList<Payment> result = cursorReadPayments(mCursor);
        return result.toArray(new Payment[result.size()]);
    }

    public Payment getPayment(long id)
    {
        String sql = "SELECT * FROM "+tbl_payments+" WHERE "+payments_id+"=?";
        String[] sArr = new String[] {String.valueOf(id)};

        Cursor mCursor = db.rawQuery(sql, sArr);

        // Null when no payment has this id.
        return cursorReadPayment(mCursor);
    }

    private static ContentValues valuesPayment(Payment payment) 
    {
        ContentValues values = new ContentValues();
        // Each field maps to its own column; the id is left to autoincrement.
        values.put(payments_itemid, payment.itemid);
        values.put(payments_date, payment.date);
        values.put(payments_amount, payment.amount);
        values.put(payments_amountint, payment.amountint);
        values.put(payments_comment, payment.comment);
        values.put(payments_type, payment.type);
        values.put(payments_modified, payment.modified);
        values.put(payments_status, payment.status);
        values.put(payments_dontchangeamount, payment.dontchangeamount);
        return values;
    }

    private static Payment cursorReadPayment(Cursor mCursor)
    {
        Payment payment = null;
        if (mCursor != null) {
            if (mCursor.moveToFirst()){
                payment = Payment.fromCursor(mCursor);
            }
            mCursor.close();
        }
        return payment;
    }

    private static ArrayList<Payment> cursorReadPayments(Cursor mCursor)
    {
        ArrayList<Payment> payments = new ArrayList<Payment>();
        if (mCursor != null) {
            if (mCursor.moveToFirst()){
                do{
                    Payment payment = Payment.fromCursor(mCursor);
                    payments.add(payment);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        return payments;
    }    


    // NOTIFICATIONS actions ////////////////////////////////// NOTIFICATIONS actions ///////////////////////////////

    public long insertNotification(Notification notif) 
    {
        // The log line has no effect on the stored data.
        Log.d("Notifications", "notif create: now = "+System.currentTimeMillis()+", nexttime = "+notif.nexttime);
        ContentValues initialValues = valuesNotification(notif);
        notif.id = db.insert(tbl_notifs, null, initialValues);
        return notif.id;
    }

    public boolean updateNotification(Notification notif) 
    {
        Log.d("Notifications", "notif update: now = "+System.currentTimeMillis()+", nexttime = "+notif.nexttime);
        ContentValues values = valuesNotification(notif);
        return db.update(tbl_notifs, values, notifs_id + "=" + notif.id, null) > 0;
    }    

    public boolean deleteNotification(long id) 
    {
        return db.delete(tbl_notifs, notifs_id + "=" + id, null) > 0;
    }

    public Notification[] readNotifications()
    {
        // All notifications, earliest nexttime first.
        String sql = "SELECT * FROM "+tbl_notifs+" ORDER BY " + notifs_nexttime;
        String[] sArr = new String[] {};

        Cursor mCursor = db.rawQuery(sql, sArr);

        ArrayList<Notification> result = cursorReadNotifications(mCursor);
        return result.toArray(new Notification[result.size()]);
    }

    public Notification getNotification(long id)
    {
        String sql = "SELECT * FROM "+tbl_notifs+" WHERE "+notifs_id+"=?";
        String[] sArr = new String[] {String.valueOf(id)};

        Cursor mCursor = db.rawQuery(sql, sArr);

        return cursorReadNotification(mCursor);
    }

    public Notification[] getNotificationsForItem(long itemid)
    {
        String sql = "SELECT * FROM "+tbl_notifs+" WHERE "+notifs_itemid+"=?";
        String[] sArr = new String[] {String.valueOf(itemid)};

        Cursor mCursor = db.rawQuery(sql, sArr);

        ArrayList<Notification> result = cursorReadNotifications(mCursor);
        return result.toArray(new Notification[result.size()]);
    }

    /**
     * Returns the row with the earliest nexttime, or null when the table is empty.
     */
    public Notification getNextNotification()
    {
        String sql = "SELECT * FROM "+tbl_notifs+" ORDER BY "+notifs_nexttime;
        String[] sArr = new String[] {};

        Cursor mCursor = db.rawQuery(sql, sArr);

        return cursorReadNotification(mCursor);
    }

    public Notification[] getNotificationsByTimeStamp(long timeMin)
    {
        // timeMax is computed before timeMin is lowered. The bounds are exclusive: for timeMin
        // 100000, nexttime values from 99001 to 159999 match.
        long timeMax = timeMin + 60000L;
        timeMin = timeMin - 1000L;

        String sql = "SELECT * FROM "+tbl_notifs+" WHERE "+notifs_nexttime+">? AND "+notifs_nexttime+"<?";
        String[] sArr = new String[] {String.valueOf(timeMin), String.valueOf(timeMax)};

        Cursor mCursor = db.rawQuery(sql, sArr);

        ArrayList<Notification> result = cursorReadNotifications(mCursor); 
        return result.toArray(new Notification[result.size()]);
    }

    // clear notifications table
    public int deleteAllNotifications()
    {
        return db.delete(tbl_notifs, null, null);
    }

    private static ContentValues valuesNotification(Notification notif) 
    {
        ContentValues values = new ContentValues();
        // The model fields are stored in the generic columns: message in val1, recreatePeriod in
        // val2 and data in val3.
        values.put(notifs_itemid, notif.itemid);
        values.put(notifs_nexttime, notif.nexttime);
        values.put(notifs_repeat, notif.repeat);
        values.put(notifs_type, notif.type);
        values.put(notifs_val1, notif.message);
        values.put(notifs_val2, notif.recreatePeriod);
        values.put(notifs_val3, notif.data);
        return values;
    }

    private static Notification cursorReadNotification(Cursor mCursor)
    {
        Notification notif = null;
        if (mCursor != null) {
            if (mCursor.moveToFirst()){
                // Only the first row is read; the cursor is closed either way.
                notif = Notification.fromCursor(mCursor);
            }
            mCursor.close();
        }
        return notif;
    }

    private static ArrayList<Notification> cursorReadNotifications(Cursor mCursor)
    {
        ArrayList<Notification> notifs = new ArrayList<Notification>();
        if (mCursor != null) {
            if (mCursor.moveToFirst()){
                do{
                    Notification notif = Notification.fromCursor(mCursor);
                    notifs.add(notif);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        return notifs;
    }


    // CONTACTS actions ///////////////////////////////////////////// CONTACTS actions ////////////////////////////

    public long insertContact(ContactEmail contact)
    {
        ContentValues initialValues = valuesContact(contact);
        // The new row id is stored on the contact and returned; db.insert gives -1 on failure.
        contact.id = db.insert(tbl_contacts, null, initialValues);
        return contact.id;
    }

    public boolean updateContact(ContactEmail contact)
    {
        ContentValues values = valuesContact(contact);
        return db.update(tbl_contacts, values, contacts_id + "=" + contact.id, null) > 0;
    }

    public boolean deleteContact(long id)
    {
        // Returns false when no contact has this id.
        return db.delete(tbl_contacts, contacts_id+"=" + id, null) > 0;
    }

    public ArrayList<ContactEmail> readAllContacts()
    {
        String sql ="SELECT * FROM "+tbl_contacts;
        String[] sArr = new String[] {};

        Cursor mCursor = db.rawQuery(sql, sArr);
        return cursorReadContacts(mCursor);
    }

    // clear contacts table
    public int deleteAllContacts()
    {
        return db.delete(tbl_contacts, null, null);
    }


    private static ContentValues valuesContact(ContactEmail contact)
    {
        ContentValues values = new ContentValues();
        values.put(contacts_name, contact.name);
        values.put(contacts_email, contact.email);
        // The boolean is stored as the integer 1 or 0.
        values.put(contacts_synced, contact.synced ? 1 : 0);
        return values;
    }

    private static ArrayList<ContactEmail> cursorReadContacts(Cursor mCursor)
    {
        ArrayList<ContactEmail> contacts = new ArrayList<ContactEmail>();
        if (mCursor != null) {
            if (mCursor.moveToFirst()){
                do{
                    ContactEmail contact = ContactEmail.fromCursor(mCursor);
                    contacts.add(contact);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        return contacts;
    }


    // CACHED CONTACTS actions ///////////////////////////////////////////// CACHED CONTACTS actions ////////////////////////////

    // add contact to cache
    public void insertCachedContact(CachedContact contact)
    {
        ContentValues initialValues = valuesCachedContact(contact);
        // The cache table has no id, so nothing is returned. val1 is not put and takes its default
        // "".
        db.insert(tbl_contacts_cache, null, initialValues);
    }

    // read all cached contacts of given type
    public ArrayList<CachedContact> readCachedContacts(int type)
    {
        String sql ="SELECT * FROM "+tbl_contacts_cache+" WHERE "+contacts_cache_type+"=?";
        String[] sArr = new String[] { String.valueOf(type) };

        Cursor mCursor = db.rawQuery(sql, sArr);
        return cursorReadCachedContacts(mCursor);
    }

    // delete cached contacts of given type
    public int deleteCachedContacts(int type)
    {
        // Returns the number of cached rows removed for that type.
        return db.delete(tbl_contacts_cache, contacts_cache_type+"="+type, null);
    }


    private static ContentValues valuesCachedContact(CachedContact contact)
    {
        ContentValues values = new ContentValues();
        // Only name and type are written; val1 keeps its column default.
        values.put(contacts_cache_name, contact.name);
        values.put(contacts_cache_type, contact.type);
        return values;
    }

    private static ArrayList<CachedContact> cursorReadCachedContacts(Cursor mCursor)
    {
        // Returns an empty list for a null or empty cursor and always closes a cursor it was
        // given.
        ArrayList<CachedContact> contacts = new ArrayList<CachedContact>();
        if (mCursor != null) {
            if (mCursor.moveToFirst()){
                do{
                    CachedContact contact = CachedContact.fromCursor(mCursor);
                    contacts.add(contact);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }
        return contacts;
    }

}

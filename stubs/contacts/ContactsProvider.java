package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which is part of
 * the device. It holds contacts (display_name, a photo blob) and their phone numbers and e-mail
 * addresses in an in-memory database and answers the app's queries with their own selections and
 * sort order: contacts, contacts/ID, contacts/ID/photo, data/phones and data/emails. Rows are put
 * in through insert on the same URIs (phones and e-mails with contact_id and data1).
 */
public class ContactsProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo BLOB)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, kind TEXT,"
                + " data1 TEXT, data2 INTEGER, is_super_primary INTEGER DEFAULT 0)");
        db.execSQL("CREATE VIEW phones AS SELECT * FROM data WHERE kind = 'phones'");
        db.execSQL("CREATE VIEW emails AS SELECT * FROM data WHERE kind = 'emails'");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.get(0).equals("data"))
            return db.query(path.get(1), projection, selection, args, null, null, sortOrder);
        if (path.size() == 1)
            return db.query("contacts", projection, selection, args, null, null, sortOrder);
        String[] id = {path.get(1)};
        if (path.get(path.size() - 1).equals("photo"))
            return db.rawQuery("SELECT photo AS data15 FROM contacts WHERE _id = ? AND photo IS NOT NULL", id);
        return db.query("contacts", projection, "_id = ?", id, null, null, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> path = uri.getPathSegments();
        values = new ContentValues(values);
        if (path.get(0).equals("data"))
            values.put("kind", path.get(1));
        return ContentUris.withAppendedId(uri, db.insert(path.get(0), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

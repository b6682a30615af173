/*
 * Looks up device contacts by display name through the Android contacts provider and builds
 * SimpleContact records that carry phone numbers and an email. lookup filters with the clause from
 * lookupWhereClause and the three arguments from lookupStringVariations, takes the first matching
 * row, then runs two more queries for phones and email. Each outcome is stored in a static map
 * under a key built from the search and the strict flag; a miss is stored as SimpleContact.Empty.
 * loadContact fills a record the same way from a contact URI, such as one returned by the picker
 * intent. The single instance is created lazily with no locking, while every cache access
 * synchronizes on the map.
 */
package alrolor.iou.core.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import alrolor.iou.core.listadapters.AutoCompleteAdapter5;

public class ContactGetter {
    private static ContactGetter instance;
    /**
     * Shared by all callers. Keys are lowercased on both get and put, so searches that differ only
     * in case share one entry.
     */
    private static final HashMap<String, SimpleContact> mContactsCache = new HashMap<>();

    public static ContactGetter instance() {
        if (instance == null) {
            instance = new ContactGetter();
        }
        return instance;
    }

    /**
     * Returns exactly three arguments, one for each "?" in lookupWhereClause: the text as typed,
     * the text lowercased, and each space-separated word capitalized. For "jOHN smith" that gives
     * "jOHN smith", "john smith" and "John Smith"; a loose lookup wraps each in "%", for example
     * "%john smith%", so LIKE matches them anywhere in the name.
     */
    public String[] lookupStringVariations(CharSequence search, boolean strict) {
        String s = search.toString();
        String[] result = new String[3];
        result[0] = s;
        result[1] = s.toLowerCase();
        result[2] = "";
        // Splitting on a single space leaves empty tokens for runs of spaces; capitalize returns
        // those unchanged, so "a  b" rebuilds as "A  B" with both spaces kept.
        String[] spl = s.split(" ");
        for (int i = 0; i < spl.length; i++) {
            String ss = spl[i];
            if (i == 0) {
                result[2] = capitalize(ss);
            } else {
                result[2] += " " + capitalize(ss);
            }
        }
        if (!strict) {
            result[0] = "%" + result[0] + "%";
            result[1] = "%" + result[1] + "%";
            result[2] = "%" + result[2] + "%";
        }

        return result;
    }

    /**
     * Uppercases the first character with the default locale and lowercases the rest, so "mARY"
     * becomes "Mary". An empty string comes back unchanged.
     */
    protected String capitalize(String s) {
        if (s.length() > 1) {
            return s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1).toLowerCase();
        } else if (s.length() == 1) {
            return s.toUpperCase(Locale.getDefault());
        }
        return s;
    }

    public Intent getPickContactIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    public CursorAdapter createACAdapter(Context cnt, Cursor c) {
        return new AutoCompleteAdapter5(cnt, c);
    }

    /**
     * Returns every contact that has a name, with the same two columns that lookup reads by
     * position.
     */
    public Cursor emptyLookupQuery(ContentResolver resolver) {
        return resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id", "display_name"}, "display_name IS NOT NULL", null, null);
    }

    /**
     * Both forms skip names that contain "@" and compare display_name against three placeholders,
     * which must match the three-element array from lookupStringVariations.
     */
    public String lookupWhereClause(boolean strict) {
        return strict ?
                "display_name NOT LIKE '%@%' AND (display_name = ? OR display_name = ? OR display_name = ? )" :
                "display_name NOT LIKE '%@%' AND (display_name LIKE ? OR display_name LIKE ? OR display_name LIKE ? )";
    }

    /**
     * Returns null when the URI matches no row or the row's name is empty. Otherwise it returns
     * the name plus phones and email loaded by contact id.
     */
    public SimpleContact loadContact(ContentResolver contentResolver, Uri contactUri) {
        SimpleContact result = new SimpleContact();
        // -1 stays in place when the cursor has no first row, and the check below uses it to
        // detect that case.
        long contactId = -1;

        Cursor cursor = contentResolver.query(contactUri, new String[]{"_id", "display_name"}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                contactId = cursor.getLong(0);
                result.displayName = cursor.getString(1);
            }
        } finally {
            cursor.close();
        }

        if (contactId == -1 || TextUtils.isEmpty(result.displayName))
            result = null;
        else {
            result.phoneNumbers = loadPhoneNumbers(contactId, contentResolver);
            result.email = loadEmail(contactId, contentResolver);
        }
        return result;
    }

    public SimpleContact lookup(ContentResolver contentResolver, String search, boolean strict) {
        SimpleContact result = null;
        // Strict and loose lookups of the same text are cached apart. A null search, which
        // filters nothing either way, has the one key "*".
        String key = search == null ? "*" : (strict ? "=" : "~") + search;
        result = getFromCache(key);
        // A cached entry whose isEmpty flag is set is treated like a miss and queried again.
        if (result == null || result.isEmpty) {
            result = null;
            // With a null search the selection stays empty and args stays null, so the query
            // returns all contacts and the first row is taken.
            String where = "";
            String[] args = null;
            if (search != null) {
                where = lookupWhereClause(strict);
                args = lookupStringVariations(search, strict);
            }

            Cursor cursor = null;
            try {
                cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id", "display_name"}, where, args, null);
                if (cursor.moveToFirst()) {
                    result = new SimpleContact();
                    result.displayName = cursor.getString(1);
                    result.contactId = cursor.getLong(0);
                    // Names containing "@" are returned without phone or email lookups. This can
                    // only happen for a null search, because the where clause excludes such names
                    // otherwise.
                    if (!result.displayName.contains("@")) {
                        result.phoneNumbers = loadPhoneNumbers(result.contactId, contentResolver);
                        result.email = loadEmail(result.contactId, contentResolver);
                    }
                }
            } catch (Exception ex) {
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            putInCache(key, result == null ? SimpleContact.Empty : result);
        }
        return result;
    }

    /**
     * Collects every phone number (column data1) for the contact. The super-primary number sorts
     * first, so index 0 is the default number when one is set. Returns an empty array when there
     * are no rows or the query throws.
     */
    protected String[] loadPhoneNumbers(long contactId, ContentResolver resolver) {
        List<String> phonesRead = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{"data1"}, "contact_id=" + contactId, null, "is_super_primary DESC");
            if (cursor.moveToFirst()) {
                do {
                    phonesRead.add(cursor.getString(0));
                }
                while (cursor.moveToNext());

            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        String[] result = new String[phonesRead.size()];
        for (int i = 0; i < phonesRead.size(); i++) {
            result[i] = phonesRead.get(i);
        }
        return result;
    }

    /**
     * Returns the data1 value of the first email row for the contact, or "" when there is none or
     * the query throws.
     */
    protected String loadEmail(long contactId, ContentResolver resolver) {
        String result = "";
        Cursor cursor = null;
        try {
            cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{"data1", "data2"}, "contact_id=" + contactId, null, null);
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
        } catch (Exception ex) {
            return result;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    private SimpleContact getFromCache(String name) {
        synchronized (mContactsCache) {
            return mContactsCache.get(name.toLowerCase());
        }
    }

    private void putInCache(String name, SimpleContact contact) {
        synchronized (mContactsCache) {
            mContactsCache.put(name.toLowerCase(), contact);
        }
    }

    /**
     * After this call, every lookup queries the provider again.
     */
    public void dropCache() {
        synchronized (mContactsCache) {
            mContactsCache.clear();
        }
    }
}

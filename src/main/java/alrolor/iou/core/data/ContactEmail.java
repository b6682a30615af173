package alrolor.iou.core.data;

import android.database.Cursor;

/**
 * An e-mail address stored for a contact name, one row of the _contacts table.
 */
public class ContactEmail {
    public long id = 0;
    public String name = "";
    public String email = "";
    public boolean synced = false;

    public static ContactEmail fromCursor(Cursor cursor) {
        ContactEmail result = new ContactEmail();
        // Columns: _id, _name, _email, _synced (1 or 0).
        result.id = cursor.getLong(0);
        result.name = cursor.getString(1);
        result.email = cursor.getString(2);
        result.synced = cursor.getInt(3) != 0;
        return result;
    }
}

/*
 * Feeds an auto-complete field with contact names from the device contacts provider. The filter
 * calls runQueryOnBackgroundThread with the typed text, and the returned cursor drives newView and
 * bindView, which show the name column in a one-row vertical layout. convertToString returns the
 * same column, the text the field takes when a row is picked. Subclasses can point all three at
 * another column by overriding displayNameField.
 */
package alrolor.iou.core.listadapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import alrolor.iou.core.data.ContactGetter;

public class AutoCompleteAdapter5 extends CursorAdapter implements Filterable {
    /**
     * Holds only the most recently inflated name view; bindView reads each row's own child
     * instead.
     */
    protected TextView txtName;
    protected ContentResolver resolver;
    
    public AutoCompleteAdapter5(final Context context, final Cursor c) {
        // autoRequery is false, so the cursor is not re-queried when the contacts change.
        super(context, c, false);
        resolver = context.getContentResolver();
    }  

    protected String displayNameField() {
        return ContactsContract.Contacts.DISPLAY_NAME;
    }
    
    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final LinearLayout result = new LinearLayout(context);
        txtName = (TextView) LayoutInflater.from(context)
                .inflate(android.R.layout.select_dialog_item, parent, false);
        result.setOrientation(LinearLayout.VERTICAL);
        // getColumnIndexOrThrow throws if the cursor lacks the displayNameField column, so any
        // cursor given to this adapter must project it.
        final int nameIdx = cursor.getColumnIndexOrThrow(displayNameField());
        final String name = cursor.getString(nameIdx);
        txtName.setText(name);
        result.addView(txtName, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));    
        return result;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // Recycled rows come from newView, so child 0 is always the name TextView.
        final int nameIdx = cursor.getColumnIndexOrThrow(displayNameField());
        final String name = cursor.getString(nameIdx);
        ((TextView)((LinearLayout) view).getChildAt(0)).setText(name);

    }
    
    
    public String convertToString(final Cursor cursor) {
        final int numCol = cursor.getColumnIndexOrThrow(displayNameField());
        return cursor.getString(numCol);
    }
    
    public Cursor runQueryOnBackgroundThread(final CharSequence search) {
        Cursor cursor = null;
        // A FilterQueryProvider set by a caller takes precedence over the built-in contacts query.
        if (getFilterQueryProvider() != null) {
            cursor = getFilterQueryProvider().runQuery(search);
        } else {
            String where = "";
            String[] args = null;
            // With null text the query runs with an empty selection and no arguments; otherwise
            // ContactGetter supplies the clause and the variations of the typed text to bind into
            // it.
            if (search != null) {
                where = ContactGetter.instance().lookupWhereClause(false);
                args = ContactGetter.instance().lookupStringVariations(search, false);
            }
            // Projects _ID, which CursorAdapter requires, and DISPLAY_NAME, the column
            // displayNameField returns by default; the sort order is left to the provider.
            cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, 
                    new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
                    where, 
                    args, 
                    null);
        }  
        return cursor;
    }
    

}

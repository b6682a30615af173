/*
 * Holds a contact's name, phone numbers, email and id, plus a shared Empty instance marked by
 * isEmpty and a method that copies a contact.
 */
package alrolor.iou.core.data;

public class SimpleContact {
    public static SimpleContact Empty = new SimpleContact(true);

    public String displayName;
    public String[] phoneNumbers;
    public String email;
    public long contactId = -1;
    public boolean isEmpty = false;

    public SimpleContact() {
    }

    private SimpleContact(boolean isEmpty) {
        this.isEmpty = isEmpty;
    }

    /**
     * The phoneNumbers array is copied, so the clone's array can change on its own; phoneNumbers
     * must be non-null, which Empty does not satisfy.
     */
    public SimpleContact makeClone() {
        SimpleContact result = new SimpleContact();

        result.displayName = this.displayName;
        result.phoneNumbers = new String[this.phoneNumbers.length];
        System.arraycopy(this.phoneNumbers, 0, result.phoneNumbers, 0, this.phoneNumbers.length);
        result.email = this.email;
        result.contactId = this.contactId;
        result.isEmpty = this.isEmpty;

        return result;
    }
}

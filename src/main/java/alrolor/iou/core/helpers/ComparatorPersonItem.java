/*
 * Sorts person entries alphabetically, ignoring case, by the linked contact's display name, else
 * by their own name; entries with neither get a run of Z's, so they usually land last.
 */
package alrolor.iou.core.helpers;

import android.text.TextUtils;

import java.util.Comparator;

import alrolor.iou.core.data.PersonItem;

public class ComparatorPersonItem implements Comparator<PersonItem>{
    public int compare(final PersonItem s1, final PersonItem s2) {
        final String name1 = (s1.contact == null ? (TextUtils.isEmpty(s1.name) ? "ZZZZZZZZZZZZ" : s1.name) : s1.contact.displayName);
        final String name2 = (s2.contact == null ? (TextUtils.isEmpty(s2.name) ? "ZZZZZZZZZZZZ" : s2.name) : s2.contact.displayName);
        return name1.toLowerCase().compareTo(name2.toLowerCase());
    }
}

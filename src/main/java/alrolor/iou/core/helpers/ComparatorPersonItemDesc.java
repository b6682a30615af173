/*
 * Same keys as the ascending person comparator, compared in reverse, so the Z placeholder puts
 * nameless entries near the top and later names come first.
 */
package alrolor.iou.core.helpers;

import android.text.TextUtils;

import java.util.Comparator;

import alrolor.iou.core.data.PersonItem;

public class ComparatorPersonItemDesc implements Comparator<PersonItem>{
    public int compare(final PersonItem s1, final PersonItem s2) {
        final String name1 = (s1.contact == null ? (TextUtils.isEmpty(s1.name) ? "ZZZZZZZZZZZZ" : s1.name) : s1.contact.displayName);
        final String name2 = (s2.contact == null ? (TextUtils.isEmpty(s2.name) ? "ZZZZZZZZZZZZ" : s2.name) : s2.contact.displayName);
        return name2.toLowerCase().compareTo(name1.toLowerCase());
    }
}

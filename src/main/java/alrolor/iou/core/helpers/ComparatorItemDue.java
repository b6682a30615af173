/*
 * Sorts items in ascending order of their effective due time: paymentDue if nonzero, else duedate
 * if nonzero, else Long.MAX_VALUE, which puts undated items last.
 */
package alrolor.iou.core.helpers;

import java.util.Comparator;

import alrolor.iou.core.data.Item;

public class ComparatorItemDue implements Comparator<Item>{
    public int compare(final Item s1, final Item s2) {
        final Long dueDate1 = (s1.paymentDue == 0 ? (s1.duedate == 0 ? Long.MAX_VALUE : s1.duedate) : s1.paymentDue);
        final Long dueDate2 = (s2.paymentDue == 0 ? (s2.duedate == 0 ? Long.MAX_VALUE : s2.duedate) : s2.paymentDue);
        // Two undated items fall back to ascending startdate; a single undated item sorts after
        // any dated one.
        return (dueDate1 == Long.MAX_VALUE && dueDate2 == Long.MAX_VALUE ? (s1.startdate < s2.startdate ? -1 : (s1.startdate > s2.startdate ? 1 : 0))
                : (dueDate1 == Long.MAX_VALUE ? 1 : (dueDate2 == Long.MAX_VALUE ? -1 : dueDate1.compareTo(dueDate2))));
    }
}

/*
 * Mirrors the ascending due comparator: dated items sort latest effective due time first
 * (paymentDue, else duedate), and items with neither sort ahead of every dated one.
 */
package alrolor.iou.core.helpers;

import java.util.Comparator;

import alrolor.iou.core.data.Item;

public class ComparatorItemDueDesc implements Comparator<Item>{
    public int compare(final Item s1, final Item s2) {
        final Long dueDate1 = (s1.paymentDue == 0 ? (s1.duedate == 0 ? Long.MAX_VALUE : s1.duedate) : s1.paymentDue);
        final Long dueDate2 = (s2.paymentDue == 0 ? (s2.duedate == 0 ? Long.MAX_VALUE : s2.duedate) : s2.paymentDue);
        // Two undated items put the later startdate first.
        return (dueDate1 == Long.MAX_VALUE && dueDate2 == Long.MAX_VALUE ? (s2.startdate < s1.startdate ? -1 : (s2.startdate > s1.startdate ? 1 : 0))
                : (dueDate1 == Long.MAX_VALUE ? -1 : (dueDate2 == Long.MAX_VALUE ? 1 : dueDate2.compareTo(dueDate1))));
    }
}

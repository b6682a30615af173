/*
 * Orders payments by ascending itemid, so payments of the same item sit next to each other.
 */
package alrolor.iou.core.helpers;

import java.util.Comparator;

import alrolor.iou.core.data.Payment;

public class ComparatorPaymentItemId implements Comparator<Payment>{
    public int compare(final Payment s1, final Payment s2) {
        return s1.itemid > s2.itemid ? 1 : (s1.itemid < s2.itemid ? -1 : 0);
    }
}

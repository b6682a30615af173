/*
 * One payment against an item, read from a row by column position. It is written as an object
 * literal in the same style as Item.fillJson and read back from JSON by fromJson. sortByItemId
 * orders an array with ComparatorPaymentItemId.
 */
package alrolor.iou.core.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

import alrolor.iou.core.helpers.ComparatorPaymentItemId;

public class Payment {
    public long id;
    public long itemid;
    public long date;
    public double amount;
    public double amountint;
    public String comment;
    public int type;
    public int status = 1;
    public long modified;
    public int dontchangeamount = 0;

    public boolean backupPassed = false;
    public boolean skipBackup = true;

    /**
     * modified is read from column 7 and status from column 8; the projection must use that order.
     */
    public static Payment fromCursor(Cursor cursor) {
        Payment result = new Payment();
        result.id = cursor.getLong(0);
        result.itemid = cursor.getLong(1);
        result.date = cursor.getLong(2);
        result.amount = cursor.getDouble(3);
        result.amountint = cursor.getDouble(4);
        result.comment = cursor.getString(5);
        result.type = cursor.getInt(6);
        result.modified = cursor.getLong(7);
        result.status = cursor.getInt(8);
        result.dontchangeamount = cursor.getInt(9);
        return result;
    }

    /**
     * Copies the payments into a list, sorts with ComparatorPaymentItemId, and returns a new
     * array. The input array keeps its order, and Collections.sort keeps equal elements in their
     * original order.
     */
    public static Payment[] sortByItemId(Payment[] payments) {
        ArrayList<Payment> al = new ArrayList<>();
        Comparator<Payment> comp = new ComparatorPaymentItemId();
        Collections.addAll(al, payments);
        Collections.sort(al, comp);
        return al.toArray(new Payment[al.size()]);
    }

    /**
     * Writes no id, itemid, status or modified. comment has no default value, so it must be set
     * before this call, or replace throws NullPointerException.
     */
    public void fillJson(StringBuilder sb) {
        sb.append("{date:").append(date);
        sb.append(",amount:'").append(Settings.formatDoubleSync(amount)).append("'");
        sb.append(",amountint:'").append(Settings.formatDoubleSync(amountint)).append("'");
        sb.append(",comment:'").append(comment.replace("\\", "\\\\").replace("'", "\\'")).append("'");
        sb.append(",type:").append(type);
        sb.append(",dontchangeamount:").append(dontchangeamount).append("}");
    }

    /**
     * Only the fields that fillJson writes are read back. id, itemid and modified stay 0, and
     * status is set to 1.
     */
    static public Payment fromJson(JSONObject jPayment) throws JSONException {
        Payment result = new Payment();

        result.date = jPayment.getLong("date");
        result.amount = jPayment.getDouble("amount");
        result.amountint = jPayment.getDouble("amountint");

        result.comment = jPayment.getString("comment");
        result.type = jPayment.getInt("type");
        result.dontchangeamount = jPayment.getInt("dontchangeamount");
        result.status = 1;

        return result;
    }
}

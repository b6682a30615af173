/*
 * Adds up money debts per currency code into a Hashtable and turns such tables or item lists into
 * display text. moneyTotals builds a table from a list, and putValue adds a single item to an
 * existing table. render, renderSplit and renderForEmail format amounts through
 * Settings.formatCurrency. Output order follows the Hashtable's key enumeration, so it is not
 * sorted by currency.
 */
package alrolor.iou.core.business;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import alrolor.iou.core.SyncRoot;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.Settings;

public class TotalsCounter {

    /**
     * Only items with type 1 and a nonzero curamount are counted. With negative true, direction 0
     * items are subtracted: USD items of 10 (direction 1) and 4 (direction 0) give 6, but 14 when
     * negative is false. A null list yields an empty table.
     */
    public static Hashtable<String, Double> moneyTotals(ArrayList<Item> debts, boolean negative) {
        Hashtable<String, Double> table = new Hashtable<String, Double>();

        if (debts != null) {
            for (int i = 0; i < debts.size(); i++) {
                Item debt = debts.get(i);
                if (debt.type == 1 && debt.curamount != 0) {
                    if (!table.containsKey(debt.currency)) {
                        if (negative && debt.direction == 0) {
                            table.put(debt.currency, -1.0 * debt.curamount);
                        }
                        else {
                            table.put(debt.currency, debt.curamount);
                        }
                    }
                    else {
                        if (negative && debt.direction == 0) {
                            table.put(debt.currency, table.get(debt.currency) - debt.curamount);
                        }
                        else {
                            table.put(debt.currency, table.get(debt.currency) + debt.curamount);
                        }
                    }
                }
            }
        }

        return table;
    }

    /**
     * Unlike moneyTotals, this always subtracts direction 0 items. It adds getAmount(viewHistory)
     * instead of curamount, but it still skips items whose curamount is 0. If the table holds USD
     * 6 and a direction 0 item returns 2, the entry becomes 4.
     */
    public static void putValue(Hashtable<String, Double> table, Item debt) {
        if (debt.type == 1 && debt.curamount != 0) {
            Double amount = debt.getAmount(SyncRoot.instance().viewHistory);
            if (!table.containsKey(debt.currency)) {
                if (debt.direction == 0) {
                    table.put(debt.currency, -1.0 * amount);
                }
                else {
                    table.put(debt.currency, amount);
                }
            }
            else {
                if (debt.direction == 0) {
                    table.put(debt.currency, table.get(debt.currency) - amount);
                }
                else {
                    table.put(debt.currency, table.get(debt.currency) + amount);
                }
            }
        }
    }

    /**
     * With a null table, empty chooses between "0" and "". With an empty table, it chooses between
     * "" and a formatted zero with a blank currency. Otherwise it returns each currency's total,
     * separated by ", ".
     */
    public static String render(Hashtable<String, Double> table, boolean empty) {
        String result = "";

        if (table == null) {
            if (empty) result = "0";
        }
        else {
            ArrayList<String> list = Collections.list(table.keys());
            if (list.size() == 0) {
                // No totals to show
                if (!empty) return result;
                // The loop below does nothing for an empty list, so the zero is the whole result.
                result += Settings.formatCurrency(0.0, "");
            }

            for (int i = 0; i < list.size(); i++) {
                if (i > 0) result += ", ";
                result += Settings.formatCurrency(table.get(list.get(i)), list.get(i));
            }
        }

        return result;
    }

    /**
     * The table must be non-null. For {USD: 5, EUR: -3} it returns formatted 5 USD as the first
     * string and formatted 3 EUR as the second, with negatives shown as magnitudes. Zero totals
     * appear in neither string.
     */
    public static String[] renderSplit(Hashtable<String, Double> table) {
        String positiveTotals = "";
        String negativeTotals = "";

        ArrayList<String> list = Collections.list(table.keys());
        for (int i = 0; i < list.size(); i++) {
            Double amount = table.get(list.get(i));
            if (amount > 0) {
                if (!TextUtils.isEmpty(positiveTotals)) positiveTotals += "; ";
                positiveTotals += Settings.formatCurrency(amount, list.get(i));
            }
            else if (amount < 0) {
                if (!TextUtils.isEmpty(negativeTotals)) negativeTotals += "; ";
                negativeTotals += Settings.formatCurrency(-1.0 * amount, list.get(i));
            }
        }

        return new String[] { positiveTotals, negativeTotals };
    }

    public static String renderForEmail(ArrayList<Item> debts) {
        // Copies the list into an array and formats it with the array overload.
        return renderForEmail(debts.toArray(new Item[debts.size()]));
    }

    /**
     * Only direction 1 items are listed. Money items appear first, each with its own curamount and
     * not summed per currency. Items of type 0 follow by name, and every entry is separated by ";
     * ".
     */
    public static String renderForEmail(Item[] debts) {
        String result = "";

        ArrayList<Item> debtsMoney = new ArrayList<Item>();
        ArrayList<Item> debtsThing = new ArrayList<Item>();
        for (Item debt : debts) {
            if (debt.direction == 1) {
                if (debt.type == 0) {
                    debtsThing.add(debt);
                }
                else {
                    debtsMoney.add(debt);
                }
            }
        }

        for (int i = 0; i < debtsMoney.size(); i++) {
            if (!TextUtils.isEmpty(result)) result += "; ";
            Item debt = debtsMoney.get(i);
            result += Settings.formatCurrency(debt.curamount, debt.currency);
        }
        for (int i = 0; i < debtsThing.size(); i++) {
            if (!TextUtils.isEmpty(result)) result += "; ";
            Item debt = debtsThing.get(i);
            result += debt.name;
        }

        return result;
    }
}

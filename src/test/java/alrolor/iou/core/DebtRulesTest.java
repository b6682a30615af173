/*
 * Checks, under Robolectric, the rules below the screens: number parsing and currency formatting,
 * how DebtController.createPayment moves a stored debt's amount, direction and status,
 * per-currency totals from TotalsCounter, the six debt sort codes read from preferences, and the
 * next dates from NotificationController.newNextTime. Debts are stored through DebtsTest.debt, so
 * the payment and sort tests read results back through IouApp.getDBAdapter() rather than from the
 * in-memory Item objects. The sort test writes the order code into the default shared preferences
 * and calls IouApp.reloadSettings() before each read, so Settings sees each new code.
 */
package alrolor.iou.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import alrolor.iou.core.business.DebtController;
import alrolor.iou.core.business.NotificationController;
import alrolor.iou.core.business.TotalsCounter;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.helpers.ComparatorItemDueDesc;
import alrolor.iou.core.data.Settings;
import alrolor.iou.core.helpers.NumHelper;

/** The rules the debt jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DebtRulesTest {

    /**
     * Stores a money debt with Ann as the contact, then sets the currency on the returned object
     * only. The row was inserted with "$" and nothing here writes the new currency back, so
     * callers that need it use the in-memory object, as moneyTotals does.
     */
    static Item money(String cur, int direction, double amount) {
        Item item = DebtsTest.debt("Ann", direction, amount, null);
        item.currency = cur;
        return item;
    }

    @Test
    public void amountChecksAndCurrencyFormatting() {
        // The expected results show that checkIfNumber takes a space as a group separator and a
        // comma as the decimal point. strToDouble also takes an apostrophe as a separator and
        // returns 0 for text it can't parse, instead of throwing.
        assertTrue(NumHelper.checkIfNumber(" 1 234,5"));
        assertFalse(NumHelper.checkIfNumber("1x"));
        assertEquals(1234.5, NumHelper.strToDouble("1'234,5"), 0);
        assertEquals(0, NumHelper.strToDouble("abc"), 0);

        // Going by the expected strings, a whole amount drops its decimals and a fractional one
        // gets two. "$" and "€" go before the number, "kr" goes after it with a space, and a minus
        // sign leads. Only 12345.6 gets a grouping comma; 9999.5 and -12000 do not.
        // formatCurrencyForEdit gives two decimals and no symbol.
        assertEquals("$5", Settings.formatCurrency(5, "$"));
        assertEquals("\u20ac9999.50", Settings.formatCurrency(9999.5, "\u20ac"));
        assertEquals("$12,345.60", Settings.formatCurrency(12345.6, "$"));
        assertEquals("-12000 kr", Settings.formatCurrency(-12000, "kr"));
        assertEquals("2.50", Settings.formatCurrencyForEdit(2.5));
    }

    @Test
    public void paymentsFlipDirectionOnOverpaymentAndCloseAtZero() {
        Item item = money("$", 1, 10);
        DebtController.createPayment(item, 15, "", false, null, 0);
        item = IouApp.getDBAdapter().getItem(item.id);
        assertEquals(0, item.direction);
        assertEquals(5, item.curamount, 0);
        assertEquals(15, IouApp.getDBAdapter().readPayments(item.id, true).get(0).amount, 0);

        // With the fourth argument true, the stored amount stays at 5 and the payment is recorded
        // as −2. Index 0 of readPayments(id, true) now holds this newest payment.
        DebtController.createPayment(item, 2, "", true, null, 0);
        assertEquals(5, IouApp.getDBAdapter().getItem(item.id).curamount, 0);
        assertEquals(-2, IouApp.getDBAdapter().readPayments(item.id, true).get(0).amount, 0);

        // 5 − 4.995 leaves 0.005, which counts as paid off: status becomes 2 and curamount becomes
        // 0.
        DebtController.createPayment(item, 4.995, "", false, null, 0);
        item = IouApp.getDBAdapter().getItem(item.id);
        assertEquals(2, item.status);
        assertEquals(0, item.curamount, 0);
        // Closing a debt that is already closed returns false.
        assertFalse(DebtController.close(item.id, false, "", null));
    }

    @Test
    public void totalsPerCurrency() {
        // Net trace: $10 in direction 1 against $4 in direction 0 gives 6, and kr gives 3. The
        // zero-amount "Book" debt is in "$", so it adds no key and changes no sum, which leaves
        // two keys.
        ArrayList<Item> debts = new ArrayList<>(Arrays.asList(money("$", 1, 10), money("$", 0, 4),
                money("kr", 1, 3), DebtsTest.debt("Ann", 1, 0, "Book")));
        Hashtable<String, Double> net = TotalsCounter.moneyTotals(debts, true);
        assertEquals(2, net.size());
        assertEquals(6, net.get("$"), 0);
        assertEquals(3, net.get("kr"), 0);
        // With false, the directions are not netted, so the two "$" amounts add up: 10 + 4 = 14.
        assertEquals(14, TotalsCounter.moneyTotals(debts, false).get("$"), 0);
        // An empty table renders as "0" with true and as an empty string with false.
        assertEquals("0", TotalsCounter.render(new Hashtable<>(), true));
        assertEquals("", TotalsCounter.render(new Hashtable<>(), false));
    }

    @Test
    public void debtSortOrders() throws Exception {
        // The sleeps give the four debts distinct start dates in the order A, B, C, D, so every
        // order that falls back on the start date is deterministic.
        Item a = DebtsTest.debt("A", 1, 5, null);
        Thread.sleep(5);
        Item b = DebtsTest.debt("B", 1, 20, null);
        Thread.sleep(5);
        Item c = DebtsTest.debt("C", 1, 10, null);
        Thread.sleep(5);
        Item d = DebtsTest.debt("D", 1, 0, "Book");
        // Only B and C get due dates; A and D keep the default that debt() leaves.
        b.duedate = 2000;
        c.duedate = 1000;
        IouApp.getDBAdapter().updateItem(b);
        IouApp.getDBAdapter().updateItem(c);
        // Expected contact order for codes 0 to 5. Codes 0 and 1 are newest-first and oldest-first
        // by start. Code 2 puts the dated C (1000) and B (2000) ahead of the undated ones. Codes 3
        // and 4 rank by amount (B 20, C 10, A 5, and the reverse), with the zero-amount thing D
        // last in both.
        String[] expected = {"DCBA", "ABCD", "CBDA", "BCAD", "ACBD", "BCAD"};
        for (int code = 0; code < 6; code++) {
            // commit() writes the preference synchronously, so the reloadSettings() call that
            // follows reads the new code.
            PreferenceManager.getDefaultSharedPreferences(IouApp.getContext()).edit()
                    .putString("prefOrderDebtsType4", String.valueOf(code)).commit();
            IouApp.reloadSettings();
            Settings s = IouApp.getSettings();
            String order = "";
            for (Item i : IouApp.getDBAdapter().readItemsByDirection(1, 1, s.orderDebtsDue(), s.orderDebtsAmount(), s.orderDebtsDesc()))
                order += i.contactname;
            assertEquals("code " + code, expected[code], order);
        }
        // Two undated debts started at the same moment are equal in the latest-due-first order.
        Item twin = new Item();
        twin.startdate = a.startdate;
        assertEquals(0, new ComparatorItemDueDesc().compare(a, twin));
    }

    @Test
    public void reoccurrenceDates() {
        // GregorianCalendar months are zero-based, so 0 is January, and dates[i][0] below is a
        // zero-based month too.
        long jan31 = new GregorianCalendar(2031, 0, 31).getTimeInMillis();
        int[] periods = {1, 2, 4, 3, 5, 6, 7, 0};
        // Expected next dates from 31 January 2031. Periods 1, 2 and 4 give 1, 7 and 14 February,
        // i.e. one day, one week and two weeks later. Periods 3 and 0 both give 28 February, and
        // 5, 6 and 7 give 31 March, 30 April and 31 July. A month step that lands past the end of
        // a shorter month is clamped to that month's last day.
        int[][] dates = {{1, 1}, {1, 7}, {1, 14}, {1, 28}, {2, 31}, {3, 30}, {6, 31}, {1, 28}};
        for (int i = 0; i < periods.length; i++) {
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(NotificationController.newNextTime(jan31, periods[i], null));
            assertEquals(new GregorianCalendar(2031, dates[i][0], dates[i][1]).getTimeInMillis(), next.getTimeInMillis());
        }
    }
}

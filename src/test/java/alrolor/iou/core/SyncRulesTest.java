/*
 * Robolectric tests of the sync rules against a local Server, started for each test on a free port
 * with its address put in iou.urlBase and stopped afterwards. They check how
 * DBAdapter.saveSyncResult merges a sync answer into the database, the message each result code
 * gives, what a failing or refused sync does to the stored sign-in, how switching accounts
 * replaces the local debts, and how a debt another account shares appears here read-only. Raw
 * service calls go through SyncTest.post with JSON strings from record; insert, item and payments
 * build local rows.
 */
package alrolor.iou.core;

import static alrolor.iou.core.SyncTest.toast;
import static alrolor.iou.core.SyncTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import alrolor.iou.core.activities.SendInvite;
import alrolor.iou.core.activities.ViewItem;
import alrolor.iou.core.business.SyncController;
import alrolor.iou.core.data.DBAdapter;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.Payment;
import iouserver.Server;

/**
 * The rules the sync jobs rest on: how a sync answer is merged into the database, which message
 * each result code gives, and how debts shared with this account behave on its side.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    private Server server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = new Server(0, null);
        server.start();
        base = "http://127.0.0.1:" + server.getPort();
        System.setProperty("iou.urlBase", base);
        // SyncRoot is a single shared instance, so the syncing flag is cleared to keep state from
        // an earlier test from carrying in.
        SyncRoot.instance().isSyncing = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void syncAnswerInsertsOverwritesAndDeletes() {
        DBAdapter da = IouApp.getDBAdapter();
        // Four local debts: a repeating one with five payments, one to be updated, one to be
        // unshared, and a repeating one with no payments to be closed.
        long parent = insert("p", 3, System.currentTimeMillis() + 86400000L, 5);
        long changed = insert("c", 0, 0, 5);
        long unshared = insert("u", 0, 0, 5);
        long deleted = insert("d", 3, System.currentTimeMillis() + 86400000L, 0);

        // Id 0 with parentUid "p" makes a new row: a copy of the repeating debt whose uid is "p".
        Item copy = item(0, "n", 7);
        copy.parentUid = "p";
        Item update = item(changed, "c", 4);
        Item removal = item(unshared, "u", 5);
        // shareType 5 in the answer removes the row and its payments.
        removal.shareType = 5;
        Item delete = item(deleted, "d", 0);
        delete.status = 0;
        delete.reoccurPeriod = 3;
        // The answer's repeat fields for the closed debt are not kept; both read 0 afterwards.
        delete.reoccurDate = 99;
        // The payment lists pair with the items by position: 2 for the copy, 1 each for the update
        // and the removal, 0 for the closed debt.
        assertTrue(da.saveSyncResult(new ArrayList<>(Arrays.asList(copy, update, removal, delete)),
                new ArrayList<>(Arrays.asList(payments(2), payments(1), payments(1), payments(0)))));

        // The copy's id is filled in by the save, so its new row and two payments can be read
        // back.
        assertEquals(2, da.readPaymentsArray(copy.id).length);
        assertEquals(1234, da.getItem(copy.id).modified);
        Item p = da.getItem(parent);
        // Inserting a copy marks the parent as repeated once and clears its repeat date and
        // period.
        assertEquals(1, p.reoccured);
        assertEquals(0, p.reoccurDate);
        assertEquals(0, p.reoccurPeriod);
        assertEquals(4, da.getItem(changed).curamount, 0);
        // The update's single payment replaces the five stored ones.
        assertEquals(1, da.readPaymentsArray(changed).length);
        assertNull(da.getItem(unshared));
        assertEquals(0, da.readPaymentsArray(unshared).length);
        Item d = da.getItem(deleted);
        assertEquals(0, d.status);
        assertEquals(0, d.reoccurDate);
        assertEquals(0, d.reoccurPeriod);
        // An answer with nothing in it changes nothing.
        assertFalse(da.saveSyncResult(new ArrayList<>(), new ArrayList<>()));
    }

    @Test
    public void resultCodesAndTheirMessages() throws Exception {
        String[] expected = {"Sync is in progress", "Sync in progress", "No connection", "No connection",
                "No connection", "Authorization error", "Error reading server response",
                "Error reading server response", "Error reading server response", "Debt shared",
                "Debt no longer shared", "Sync failed with error code 404"};
        int[] codes = {1, 28, 10, 11, 12, 2, 3, 4, 5, 105, 106, 404};
        for (int i = 0; i < codes.length; i++) {
            int code = codes[i];
            // toast, from SyncTest, returns the text of the toast the call shows.
            assertEquals(expected[i], toast(() -> SyncController.showResultMessage(IouApp.getContext(), code)));
        }

        // The service answering HTTP 404 reads as no connection, for sync and contact e-mails.
        assertEquals(0, SyncController.signUp("ann@x.org", "secret1", "UTC", 0));
        System.setProperty("iou.urlBase", base + "/old");
        // Under the "/old" path the server answers HTTP 404, and both calls return 12.
        assertEquals(12, SyncController.sync());
        assertEquals(12, SyncController.contactEmails(true, false, null, "Ann"));
        System.setProperty("iou.urlBase", base);
        assertEquals(0, SyncController.sync());

        // Another account's token: the sync is refused, and the next one sends everything in full.
        String token = IouApp.getSettings().WebAuthToken;
        IouApp.getSettings().setWebAuth("ann@x.org", "stale");
        // A token the server doesn't accept gives 21, clears the stored token and resets LastSync
        // to 0.
        assertEquals(21, SyncController.sync());
        assertEquals("", IouApp.getSettings().WebAuthToken);
        assertEquals(0, IouApp.getSettings().LastSync);

        // Sharing with oneself is refused and SendInvite stays open.
        IouApp.getSettings().setWebAuth("ann@x.org", token);
        long id = SyncTest.debt("Bob");
        SendInvite invite = Robolectric.buildActivity(SendInvite.class, new Intent()
                .putExtra("alrolor.iou.core.CntName", "Bob").putExtra("alrolor.iou.core.ItemId", String.valueOf(id))).setup().get();
        ((EditText) invite.findViewById(R.id.invite_email)).setText("ann@x.org");
        ((EditText) invite.findViewById(R.id.invite_name)).setText("Ann");
        // The send shows the error toast and the screen does not finish.
        assertEquals(invite.getString(R.string.toast_error), toast(() -> invite.findViewById(R.id.invite_btn_send).performClick()));
        assertFalse(invite.isFinishing());
    }

    @Test
    public void accountSwitchReloadsTheOtherAccountsDebts() throws Exception {
        assertEquals(0, SyncController.signUp("ann@x.org", "secret1", "UTC", 0));
        SyncTest.debt("Bob");
        assertEquals(0, SyncController.sync());
        // Signing in as Bob keeps Ann's synced debts, which Bob's account doesn't hold: the
        // server asks for a full reload, and the device then holds Bob's debts alone.
        String bob = SyncTest.post("SignUp", "{Email:'bob@x.org', Pwd1:'secret1'}").getString("Token");
        // The other account gets one debt of its own, with a payment whose amountint is 1.50,
        // written straight to the server.
        SyncTest.post("Sync", "{Token:'" + bob + "', Debts:[" + record("Cid", "{date:5,amount:'4.00',amountint:'1.50',comment:'',type:0,dontchangeamount:0}") + "]}");
        assertEquals(0, SyncController.signIn("bob@x.org", "secret1"));
        // After signing in to that account and syncing, only its debt is left on the device.
        assertEquals(0, SyncController.sync());
        Item[] items = IouApp.getDBAdapter().readAllItems();
        assertEquals(1, items.length);
        assertEquals("Cid", items[0].contactname);
        assertEquals(1.5, IouApp.getDBAdapter().readPaymentsArray(items[0].id)[0].amountint, 0);
    }

    @Test
    public void debtSharedWithMeIsReadOnlyAndLeavesWhenUnshared() throws Exception {
        String ann = SyncTest.post("SignUp", "{Email:'ann@x.org', Pwd1:'secret1'}").getString("Token");
        // The uid the server gives the new debt is taken from the answer so it can be shared.
        String uid = SyncTest.post("Sync", "{Token:'" + ann + "', Debts:[" + record("Bob", "{date:5,amount:'4.00',amountint:'0.00',comment:'',type:0,dontchangeamount:0}") + "]}")
                .getJSONArray("Debts").getJSONObject(0).getString("uid");
        String share = "{Token:'" + ann + "', ContactName:'Bob', Email:'bob@x.org', Username:'Ann', ";
        // Share:1 shares that one debt with the other e-mail address.
        SyncTest.post("ShareNew", share + "DebtId:'" + uid + "', Share:1}");

        assertEquals(0, SyncController.signUp("bob@x.org", "secret1", "UTC", 0));
        assertEquals(0, SyncController.sync());
        // This account sees the debt as shareType 3, named after the sharer's Username, with
        // direction 0 and the 4.00 payment as −4.
        Item mine = IouApp.getDBAdapter().readAllItems()[0];
        assertEquals(3, mine.shareType);
        assertEquals("Ann", mine.contactname);
        assertEquals(0, mine.direction);
        assertEquals(-4, IouApp.getDBAdapter().readPaymentsArray(mine.id)[0].amount, 0);
        ViewItem v = Robolectric.buildActivity(ViewItem.class, new Intent().putExtra("alrolor.iou.core.ItemId", String.valueOf(mine.id))).setup().get();
        // The view fills in after start-up, so the test waits until the share button exists.
        until(() -> v.findViewById(R.id.vi_btn_share) != null);
        assertEquals(View.GONE, v.findViewById(R.id.viewitem_fab).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.vi_btn_share).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.vi_btn_payment).getVisibility());
        // A shared debt hides the edit, share and payment buttons and has no menu items.
        assertEquals(0, ((Toolbar) v.findViewById(R.id.toolbar)).getMenu().size());

        // Share:0 ends the share; the next sync deletes the debt and its payments here.
        SyncTest.post("ShareNew", "{Token:'" + ann + "', ContactName:'Bob', Email:'', Username:'', DebtId:'" + uid + "', Share:0}");
        assertEquals(0, SyncController.sync());
        assertEquals(0, IouApp.getDBAdapter().readAllItems().length);
        assertEquals(0, IouApp.getDBAdapter().readPayments().length);

        // Shared with all of the contact's debts, it comes back as type 4.
        SyncTest.post("ShareNew", share + "DebtId:'', Share:1}");
        assertEquals(0, SyncController.sync());
        assertEquals(4, IouApp.getDBAdapter().readAllItems()[0].shareType);
    }

    /** A debt as Item.fillJson sends it in full, new to the server. */
    private static String record(String contact, String payments) {
        // Single quotes and bare keys, as the service reads them; the empty uid marks the record
        // as new, and the payments string goes inside the payments array.
        return "{id:'7',modified:1000,uid:'',parentuid:'',contactname:'" + contact + "',startdate:1,duedate:0,"
                + "enddate:0,status:1,comment:'',direction:1,directioninit:1,type:1,name:'',amount:'10.00',"
                + "curamount:'6.00',currency:'$',payment:'0.00',paymentperiod:0,paymentdue:0,reoccurperiod:0,"
                + "reoccurdate:0,reoccured:0,sharetype:0,payments:[" + payments + "]}";
    }

    private static long insert(String uid, int reoccurPeriod, long reoccurDate, int payments) {
        Item item = item(0, uid, 10);
        // The repeat period and date are set before insert so they are stored with the row.
        item.reoccurPeriod = reoccurPeriod;
        item.reoccurDate = reoccurDate;
        long id = IouApp.getDBAdapter().insertItem(item);
        for (Payment p : payments(payments)) {
            // Each payment is tied to the new row before it is written.
            p.itemid = id;
            IouApp.getDBAdapter().insertPayment(p);
        }
        return id;
    }

    private static Item item(long id, String uid, double curamount) {
        Item item = new Item();
        item.id = id;
        item.uid = uid;
        item.contactname = "Bob";
        item.type = 1;
        item.amount = 10;
        item.curamount = curamount;
        // modified 1234 is the value the merged copy is checked for.
        item.modified = 1234;
        return item;
    }

    private static ArrayList<Payment> payments(int n) {
        ArrayList<Payment> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Payment p = new Payment();
            // Dates run 1 to n and every amount is 1; n = 0 gives an empty list.
            p.date = i + 1;
            p.amount = 1;
            p.comment = "";
            list.add(p);
        }
        return list;
    }
}

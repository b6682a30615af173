/*
 * Drives the app's activities under Robolectric as a user would: it builds Main, ViewItem,
 * EditItem, CreatePayment and PersonItems from intents, then clicks views, menu items, dialog
 * buttons and popup entries. Afterwards it checks the stored debts, the latest toast and the next
 * started intent. Static helpers put contacts into a test contacts provider and debts straight
 * into the database, then pump the main looper until loads have bound rows. DebtRulesTest reuses
 * debt() from here. Features gated by changeProIfNeeded are tested both before it is called, where
 * they lead to IouFull, and after changeProIfNeeded(true).
 */
package alrolor.iou.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import alrolor.iou.core.activities.CreatePayment;
import alrolor.iou.core.activities.EditItem;
import alrolor.iou.core.activities.IouFull;
import alrolor.iou.core.activities.Main;
import alrolor.iou.core.activities.MainBase;
import alrolor.iou.core.activities.PersonItems;
import alrolor.iou.core.activities.ViewItem;
import alrolor.iou.core.business.DebtController;
import alrolor.iou.core.data.ContactGetter;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.fragments.DebtsListFragment;
import contacts.ContactsProvider;

/** The debt, payment and person jobs, run from the screens as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class DebtsTest {
    /**
     * Prefix for intent extra keys; callers append ".ItemId", ".CntName", ".Direction" or
     * ".PaymentId".
     */
    static final String NS = "alrolor.iou.core";

    @Before
    public void setUp() {
        // Registers the test contacts provider under the system contacts authority, so the
        // ContactsContract URIs used by contact() and by the app resolve to it. The permission
        // grant and the ContactGetter cache drop keep one test's contacts and permission changes
        // from carrying into the next. viewHistory is reset for the same reason.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        shadowOf((Application) IouApp.getContext()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContactGetter.instance().dropCache();
        SyncRoot.instance().viewHistory = false;
    }

    // ---- helpers ----

    static long contact(String name, String phone, String email) {
        // Inserts the contact with a 4×4 PNG as its photo, so the person screen has an avatar to
        // load. The new id is read from the last path segment of the returned URI.
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        v.put("photo", png.toByteArray());
        long id = Long.parseLong(IouApp.getContext().getContentResolver()
                .insert(ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment());
        // Clearing leaves only contact_id and data1 for the data rows. contact_id stays set when
        // data1 is overwritten, so the email row below belongs to the same contact.
        v.clear();
        v.put("contact_id", id);
        v.put("data1", phone);
        IouApp.getContext().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
        v.put("data1", email);
        IouApp.getContext().getContentResolver().insert(ContactsContract.CommonDataKinds.Email.CONTENT_URI, v);
        return id;
    }

    /**
     * Stores a debt directly in the database. A null thing makes a money debt (type 1, empty
     * name); otherwise it makes a thing debt (type 0) with that name. direction and directioninit
     * match, amount equals curamount, and the currency is "$". Callers rely on item.id being set
     * by insertItem.
     */
    static Item debt(String who, int direction, double amount, String thing) {
        Item item = new Item();
        item.contactname = who;
        item.direction = item.directioninit = direction;
        item.type = thing == null ? 1 : 0;
        item.name = thing == null ? "" : thing;
        item.amount = item.curamount = amount;
        item.currency = "$";
        item.startdate = System.currentTimeMillis();
        IouApp.getDBAdapter().insertItem(item);
        return item;
    }

    /**
     * Screens change the database, not the Item a test holds, so checks re-read the row.
     */
    static Item db(Item item) {
        return IouApp.getDBAdapter().getItem(item.id);
    }

    /**
     * Up to 1000 rounds. Each round advances the main looper's clock by 10 ms and runs what is
     * due, then checks the condition, then sleeps 10 ms of real time so work on other threads can
     * finish. If the condition never holds, it throws "timed out".
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (done.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static <T extends Activity> T open(Class<T> screen, String key, String value) {
        return open(screen, new Intent().putExtra(NS + key, value));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // An explicit component is needed for buildActivity. setup() carries the activity through
        // create, start and resume, so its views exist on return.
        intent.setClass(IouApp.getContext(), screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** ViewItem for the debt, once its header row is bound. */
    static ViewItem viewItem(Item d) throws Exception {
        // Row 0 of the list is the header; it is null until the asynchronous load has bound it.
        ViewItem view = open(ViewItem.class, ".ItemId", String.valueOf(d.id));
        waitFor(() -> row(view, R.id.vi_recycler_view, 0) != null);
        return view;
    }

    static View list(Main main, int tab) {
        // Tab 2 returns the first fragment that is not a DebtsListFragment. Tabs 0 and 1 return
        // the debt list whose argTheir argument is true or false. If none match, it fails with an
        // AssertionError.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (tab == 2 ? !(f instanceof DebtsListFragment)
                    : f instanceof DebtsListFragment && f.getArguments().getBoolean("argTheir") == (tab == 0))
                return f.getView();
        throw new AssertionError();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static RecyclerView.ViewHolder row(Activity a, int listId, int pos) {
        return row(a.getWindow().getDecorView(), listId, pos);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static RecyclerView.ViewHolder row(View root, int listId, int pos) {
        // A RecyclerView that has had no layout pass binds no holders, so it is measured and laid
        // out at a fixed 1000×3000 first. The result is null for a position that has not been
        // bound.
        RecyclerView rv = root.findViewById(listId);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv.findViewHolderForAdapterPosition(pos);
    }

    static AlertDialog dialog() {
        // The latest dialog shown by any screen, cast to AlertDialog; getButton and getListView
        // below depend on that cast.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        return ((TextView) dialog().findViewById(R.id.dialog_text)).getText().toString();
    }

    static void click(int which) {
        dialog().getButton(which).performClick();
        // Idling runs the work that the click posted to the main looper before the caller checks
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void choose(int pos) {
        ListView lv = dialog().getListView();
        // performItemClick needs a row view, so one is built from the dialog's adapter for that
        // position.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent next(Activity a) {
        // Each call takes the next started intent off the queue, so a second call returns a later
        // one or null.
        return shadowOf(a).getNextStartedActivity();
    }

    // ---- jobs ----

    @Test
    public void listsShowRowsTotalsAndPersonsAndReloadOnChange() throws Exception {
        // Ann's money debt goes in direction 1, with a thing debt beside it.
        Item ann = debt("Ann", 1, 10, null);
        debt("Ann", 1, 0, "Book");
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        String pressmenu = main.getString(R.string.pressmenu);
        // Tab 1 has no direction-0 debts, so its total line shows the pressmenu prompt, while tab
        // 0 totals Ann's $10.
        waitFor(() -> text(list(main, 1), R.id.fdl_txt_total).equals(pressmenu)
                && text(list(main, 0), R.id.fdl_txt_total).contains("$10"));
        waitFor(() -> row(list(main, 2), R.id.fdl_recycler_view, 0) != null);
        View card = row(list(main, 2), R.id.fdl_recycler_view, 0).itemView;
        assertEquals("Ann", text(card, R.id.icl_txt_name));
        card.performClick();
        assertEquals("Ann", next(main).getStringExtra(NS + ".CntName"));

        debt("Bob", 0, 5, null);
        // The broadcast makes the open lists reload; tab 1's total then includes Bob's $5.
        IouApp.getInstance().sendBroadcastDataChanged();
        waitFor(() -> text(list(main, 1), R.id.fdl_txt_total).contains("$5"));
        // A resume on another day reloads the lists as well.
        debt("Cy", 0, 7, null);
        // lastLoadedDate is read and set through reflection. x % 28 + 1 never equals x (for
        // example, 28 becomes 1 and 5 becomes 6), so the pause and resume see another day and
        // reload. Tab 1 then totals 5 + 7 = 12.
        java.lang.reflect.Field day = MainBase.class.getDeclaredField("lastLoadedDate");
        day.setAccessible(true);
        day.setInt(main, day.getInt(main) % 28 + 1);
        controller.pause().resume();
        waitFor(() -> text(list(main, 1), R.id.fdl_txt_total).contains("$12"));

        // Row 1 of tab 0 is expected to be Ann's money debt; clicking it opens ViewItem with that
        // debt's id.
        row(list(main, 0), R.id.fdl_recycler_view, 1).itemView.performClick();
        Intent view = next(main);
        assertEquals(ViewItem.class.getName(), view.getComponent().getClassName());
        assertEquals(String.valueOf(ann.id), view.getStringExtra(NS + ".ItemId"));
    }

    @Test
    public void addOpensEditorWithTheDirectionOfTheRestoredTab() {
        // With start tab 1 restored, both the FAB and the add menu item send Direction false.
        IouApp.getSettings().setStartTab(1);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.main_fab).performClick();
        assertFalse(next(main).getBooleanExtra(NS + ".Direction", true));
        shadowOf(main).clickMenuItem(R.id.main_menu_add_item);
        assertFalse(next(main).getBooleanExtra(NS + ".Direction", true));

        // A launch with this shortcut action goes straight to EditItem for a new debt (ItemId
        // "0"), again with Direction false.
        Intent shortcut = new Intent("alrolor.iou.core.appshortcuts.ADD_DEBT");
        Main fromShortcut = Robolectric.buildActivity(Main.class, shortcut).setup().get();
        Intent edit = next(fromShortcut);
        assertEquals(EditItem.class.getName(), edit.getComponent().getClassName());
        assertEquals("0", edit.getStringExtra(NS + ".ItemId"));
        assertFalse(edit.getBooleanExtra(NS + ".Direction", true));
    }

    @Test
    public void editorCreatesAndEditsDebts() throws Exception {
        EditItem edit = open(EditItem.class, ".ItemId", "0");
        // Saving an untouched editor closes it without storing a debt.
        shadowOf(edit).clickMenuItem(R.id.debtedit_save);
        assertTrue(edit.isFinishing());
        assertEquals(0, IouApp.getDBAdapter().readItemsForPersons(1).size());

        edit = open(EditItem.class, new Intent().putExtra(NS + ".ItemId", "0").putExtra(NS + ".Direction", true));
        ((TextView) edit.findViewById(R.id.edititem_txt_amount)).setText("1x");
        shadowOf(edit).clickMenuItem(R.id.debtedit_save);
        assertEquals(edit.getString(R.string.toast_incorrectamount), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        ((TextView) edit.findViewById(R.id.edititem_txt_amount)).setText("12.5");
        ((TextView) edit.findViewById(R.id.edititem_txt_contact)).setText("Ann");
        ((TextView) edit.findViewById(R.id.edititem_txt_comment)).setText("lunch");
        Spinner cur = edit.findViewById(R.id.edititem_spin_currency);
        // The test selects the last currency entry before typing into the free-text currency
        // field. The saved value is "CHF", so the surrounding spaces are trimmed.
        cur.setSelection(cur.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) edit.findViewById(R.id.edititem_txt_currency)).setText(" CHF ");
        // Focusing the due date field opens the date picker that pickDate answers with 1 January
        // 2030.
        edit.findViewById(R.id.edititem_txt_duedate).requestFocus();
        pickDate(2030);
        shadowOf(edit).clickMenuItem(R.id.debtedit_save);
        assertEquals(edit.getString(R.string.toast_debtsaved), ShadowToast.getTextOfLatestToast());
        Item saved = IouApp.getDBAdapter().readItemsForPersons(1).get(0);
        assertEquals(1, saved.direction);
        assertEquals(12.5, saved.curamount, 0);
        assertEquals("CHF", saved.currency);
        assertEquals("Ann", saved.contactname);
        assertEquals("lunch", saved.comment);
        // Both sides are divided by 1000, so only whole seconds are compared.
        assertEquals(new java.util.GregorianCalendar(2030, 0, 1).getTimeInMillis() / 1000, saved.duedate / 1000);
        // The typed currency is then offered in the currency list.
        assertTrue(java.util.Arrays.asList(IouApp.getSettings().getCurrenciesFor(new Item())).contains("CHF"));

        edit = open(EditItem.class, ".ItemId", String.valueOf(saved.id));
        ((TextView) edit.findViewById(R.id.edititem_txt_amount)).setText("10");
        shadowOf(edit).clickMenuItem(R.id.debtedit_save);
        assertEquals(2.5, IouApp.getDBAdapter().readPayments(saved.id, true).get(0).amount, 0);
        edit = open(EditItem.class, ".ItemId", String.valueOf(saved.id));
        ((TextView) edit.findViewById(R.id.edititem_txt_amount)).setText("0");
        shadowOf(edit).clickMenuItem(R.id.debtedit_save);
        assertEquals(2, db(saved).status);
    }

    @Test
    public void viewItemClosesReopensDeletesEditsAndPaysInstallments() throws Exception {
        Item d = debt("Ann", 1, 10, null);
        ViewItem view = viewItem(d);
        assertEquals("Ann", text(row(view, R.id.vi_recycler_view, 0).itemView, R.id.vi_contact_txt_value));
        shadowOf(view).clickMenuItem(R.id.debtview_edit);
        assertEquals(EditItem.class.getName(), next(view).getComponent().getClassName());
        // On an open debt the FAB asks first: negative opens CreatePayment, positive closes the
        // debt and sets curamount to 0.
        view.findViewById(R.id.viewitem_fab).performClick();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(CreatePayment.class.getName(), next(view).getComponent().getClassName());
        view.findViewById(R.id.viewitem_fab).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(view.getString(R.string.toast_debtclosed), ShadowToast.getTextOfLatestToast());
        assertEquals(2, db(d).status);
        assertEquals(0, db(d).curamount, 0);

        ViewItem closed = viewItem(d);
        // On a closed debt the FAB reopens it straight away (status 1), with no dialog.
        closed.findViewById(R.id.viewitem_fab).performClick();
        assertEquals(1, db(d).status);
        shadowOf(closed).clickMenuItem(R.id.debtview_delete);
        // Deleting keeps the row and sets status 0, so db(d) can still read it.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db(d).status);

        Item plan = debt("Bob", 1, 10, null);
        // Installment plan: 4 per payment with period 3, next due 1 January 2030.
        plan.payment = 4;
        plan.paymentPeriod = 3;
        plan.paymentDue = new java.util.GregorianCalendar(2030, 0, 1).getTimeInMillis();
        IouApp.getDBAdapter().updateItem(plan);
        ViewItem v2 = viewItem(plan);
        row(v2, R.id.vi_recycler_view, 0).itemView.findViewById(R.id.vi_btn_payment).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // One confirmed installment takes 10 down to 6 and moves the due date one month, to 1
        // February 2030.
        assertEquals(6, db(plan).curamount, 0);
        assertEquals(new java.util.GregorianCalendar(2030, 1, 1).getTimeInMillis(), db(plan).paymentDue);
    }

    @Test
    public void viewItemHeaderHidesARowWhoseValueWasCleared() throws Exception {
        Item d = debt("Ann", 1, 10, null);
        d.comment = "lunch";
        IouApp.getDBAdapter().updateItem(d);
        ViewItem view = viewItem(d);
        assertEquals(View.VISIBLE, row(view, R.id.vi_recycler_view, 0).itemView.findViewById(R.id.vi_comment).getVisibility());
        d.comment = "";
        IouApp.getDBAdapter().updateItem(d);
        // After the comment is cleared and the data-changed broadcast sent, the header is rebound
        // and its comment row becomes GONE.
        IouApp.getInstance().sendBroadcastDataChanged();
        waitFor(() -> row(view, R.id.vi_recycler_view, 0).itemView.findViewById(R.id.vi_comment).getVisibility() == View.GONE);
    }

    @Test
    public void paymentsAddEditDeleteAndCloseAtZero() throws Exception {
        Item d = debt("Ann", 1, 10, null);
        String id = String.valueOf(d.id);
        // Decrease 4 gives 6 and increase 1 gives 7. "Don't change" records the payment of 3 but
        // leaves 7.
        pay(open(CreatePayment.class, ".ItemId", id), "4", R.id.payment_radio_decrease);
        assertEquals(6, db(d).curamount, 0);
        pay(open(CreatePayment.class, ".ItemId", id), "1", R.id.payment_radio_increase);
        assertEquals(7, db(d).curamount, 0);
        pay(open(CreatePayment.class, ".ItemId", id), "3", R.id.payment_radio_dontchange);
        assertEquals(7, db(d).curamount, 0);

        // pid finds payments by amount, so each test keeps its payment amounts distinct.
        long first = pid(d, 4);
        Intent intent = new Intent().putExtra(NS + ".ItemId", id).putExtra(NS + ".PaymentId", String.valueOf(first));
        CreatePayment edit = open(CreatePayment.class, intent);
        // The editor is prefilled with the stored amount.
        assertEquals("4", text(edit, R.id.payment_txt_amount));
        // Editing 4 to 2 undoes the old decrease and applies the new one: 7 + 4 − 2 = 9.
        pay(edit, "2", R.id.payment_radio_decrease);
        assertEquals(9, db(d).curamount, 0);

        intent.putExtra(NS + ".PaymentId", String.valueOf(pid(d, 2)));
        CreatePayment del = open(CreatePayment.class, intent);
        shadowOf(del).clickMenuItem(R.id.payment_delete);
        click(DialogInterface.BUTTON_POSITIVE);
        // Deleting the payment of 2 gives that amount back, 9 + 2 = 11, and leaves the payments of
        // 1 and 3.
        assertEquals(11, db(d).curamount, 0);
        assertEquals(2, IouApp.getDBAdapter().readPayments(d.id, true).size());

        // Paying the remaining 11 brings the debt to zero and closes it.
        pay(open(CreatePayment.class, ".ItemId", id), "11", R.id.payment_radio_decrease);
        assertEquals(2, db(d).status);
    }

    @Test
    public void backSavesAPaymentOnlyWhereTheMenuOffersSaving() {
        Item d = debt("Ann", 1, 10, null);
        CreatePayment open = open(CreatePayment.class, ".ItemId", String.valueOf(d.id));
        ((TextView) open.findViewById(R.id.payment_txt_amount)).setText("4");
        // Back on a new payment with an amount saves it, so 10 − 4 = 6.
        back(open);
        assertEquals(6, db(d).curamount, 0);

        // Paid off, the debt is closed and its payments are read-only: Back keeps them as they are.
        pay(open(CreatePayment.class, ".ItemId", String.valueOf(d.id)), "6", R.id.payment_radio_decrease);
        long first = pid(d, 4);
        back(open(CreatePayment.class, new Intent().putExtra(NS + ".ItemId", String.valueOf(d.id))
                .putExtra(NS + ".PaymentId", String.valueOf(first))));
        // Back on a payment of a closed debt leaves it untouched: the same id still holds 4 and
        // the debt stays closed.
        assertEquals(first, pid(d, 4));
        assertEquals(2, db(d).status);

        // Without a debt there is nothing to save to.
        CreatePayment none = Robolectric.buildActivity(CreatePayment.class).setup().get();
        ((TextView) none.findViewById(R.id.payment_txt_amount)).setText("5");
        back(none);
        assertEquals(2, IouApp.getDBAdapter().readPayments(d.id, true).size());
    }

    static void back(Activity screen) {
        // Only the ACTION_DOWN event is sent, directly to onKeyDown.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static long pid(Item d, double amount) {
        // Compares doubles exactly; this works for the whole and half amounts the tests use.
        for (alrolor.iou.core.data.Payment p : IouApp.getDBAdapter().readPayments(d.id, true))
            if (p.amount == amount) return p.id;
        throw new AssertionError(amount);
    }

    static void pay(CreatePayment screen, String amount, int radio) {
        ((TextView) screen.findViewById(R.id.payment_txt_amount)).setText(amount);
        screen.findViewById(radio).performClick();
        shadowOf(screen).clickMenuItem(R.id.payment_save);
        assertEquals(screen.getString(R.string.toast_paymentsaved), ShadowToast.getTextOfLatestToast());
        // A successful save shows the payment-saved toast and finishes the screen.
        assertTrue(screen.isFinishing());
    }

    static void popupChoose(int id) {
        // The popup's content is either the ListView itself or a group whose first child is the
        // list. Every entry whose menu id matches is clicked.
        PopupWindow popup = shadowOf((Application) IouApp.getContext()).getLatestPopupWindow();
        View content = popup.getContentView();
        ListView lv = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((MenuItem) lv.getAdapter().getItem(i)).getItemId() == id)
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressQuickActions() throws Exception {
        Item d = debt("Ann", 1, 10, null);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Callable<View> first = () -> row(list(main, 0), R.id.fdl_recycler_view, 0).itemView;
        int[] menus = {R.id.context_debt_edit, R.id.context_debt_payment, R.id.context_debt_close,
                R.id.context_debt_reopen, R.id.context_debt_delete};
        // Expected status after each action: edit and payment leave the debt open (1), close gives
        // 2, reopen gives 1, delete gives 0. Only the first two start a screen.
        int[] status = {1, 1, 2, 1, 0};
        for (int i = 0; i < menus.length; i++) {
            // The first history toggle, before reopen, makes the closed debt listed. The second
            // toggle, before delete, makes the reopened debt listed again.
            if (i == 3 || i == 4)
                shadowOf(main).clickMenuItem(R.id.main_menu_history);
            waitFor(() -> row(list(main, 0), R.id.fdl_recycler_view, 0) != null);
            first.call().performLongClick();
            popupChoose(menus[i]);
            assertEquals(status[i], db(d).status);
            if (i < 2)
                assertEquals((i == 0 ? EditItem.class : CreatePayment.class).getName(),
                        next(main).getComponent().getClassName());
        }
        assertEquals(main.getString(R.string.toast_debtdeleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void personShowsDebtsTotalAddsAndClosesAll() throws Exception {
        contact("Ann Lee", "555-1", "ann@example.com");
        Item a = debt("Ann Lee", 1, 10, null), b = debt("Ann Lee", 0, 4, null);
        PersonItems person = open(PersonItems.class, ".CntName", "Ann Lee");
        waitFor(() -> row(person, R.id.contact_recycler_view, 1) != null);
        // Ann Lee owes 10 and is owed 4, so the person total ends with $6.
        assertTrue(text(person, R.id.contact_txt_total).endsWith("$6"));
        assertEquals("ann@example.com", text(person, R.id.contact_txt_email));
        // The avatar comes from the contact's stored photo and appears only after it loads, hence
        // the wait.
        waitFor(() -> ((android.widget.ImageView) person.findViewById(R.id.contact_avatar)).getDrawable() != null);
        person.findViewById(R.id.contact_fab_add).performClick();
        assertEquals("Ann Lee", next(person).getStringExtra(NS + ".CntName"));
        shadowOf(person).clickMenuItem(R.id.person_menu_closeall);
        click(DialogInterface.BUTTON_POSITIVE);
        // Close-all closes both debts, whatever their direction, and finishes the screen.
        assertEquals(2, db(a).status);
        assertEquals(2, db(b).status);
        assertTrue(person.isFinishing());
    }

    @Test
    public void historyAndSortOrders() throws Exception {
        Item ann = debt("Ann", 1, 10, null);
        Thread.sleep(5);
        Item bob = debt("Bob", 1, 20, null);
        // Code "1" lists the oldest start first, so Ann's $10 heads the list over Bob's $20.
        PreferenceManager.getDefaultSharedPreferences(IouApp.getContext()).edit()
                .putString("prefOrderDebtsType4", "1").commit();
        IouApp.reloadSettings();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> row(list(main, 0), R.id.fdl_recycler_view, 1) != null);
        assertEquals("$10", text(row(list(main, 0), R.id.fdl_recycler_view, 0).itemView, R.id.idl_txt_title));

        DebtController.close(bob.id, false, "", null);
        shadowOf(main).clickMenuItem(R.id.main_menu_history);
        String history = main.getString(R.string.title_history);
        // With history on, the total line shows the history title, and only the closed debt of Bob
        // is listed.
        waitFor(() -> text(list(main, 0), R.id.fdl_txt_total).equals(history)
                && row(list(main, 0), R.id.fdl_recycler_view, 0) != null);
        assertEquals("$20", text(row(list(main, 0), R.id.fdl_recycler_view, 0).itemView, R.id.idl_txt_title));
        assertNull(row(list(main, 0), R.id.fdl_recycler_view, 1));

        // Two payments dated January and February 2030 take Ann's debt from 10 to 7.
        DebtController.createPayment(ann, 1, "", false, new java.util.GregorianCalendar(2030, 0, 1), 0);
        DebtController.createPayment(ann, 2, "", false, new java.util.GregorianCalendar(2030, 1, 1), 0);
        for (String code : new String[]{"0", "1"}) {
            PreferenceManager.getDefaultSharedPreferences(IouApp.getContext()).edit()
                    .putString("prefOrderPaymentsType4", code).commit();
            IouApp.reloadSettings();
            ViewItem view = open(ViewItem.class, ".ItemId", String.valueOf(ann.id));
            waitFor(() -> row(view, R.id.vi_recycler_view, 1) != null);
            // Row 0 is the header, so row 1 is the first payment. Code "0" puts the later-dated
            // payment ($2) first and code "1" puts the earlier one ($1) first.
            assertEquals(code.equals("0") ? "$2" : "$1",
                    text(row(view, R.id.vi_recycler_view, 1).itemView, R.id.ipl_txt_amount));
        }

        PersonItems person = open(PersonItems.class, ".CntName", "Ann");
        // The person screen opens showing the history title. After its own history item is
        // toggled, it totals Ann's open 7.
        waitFor(() -> text(person, R.id.contact_txt_total).equals(history));
        shadowOf(person).clickMenuItem(R.id.person_menu_history);
        waitFor(() -> text(person, R.id.contact_txt_total).endsWith("$7"));
    }

    static PersonItems remind(int which) throws Exception {
        PersonItems person = open(PersonItems.class, ".CntName", "Ann Lee");
        // The contact details load asynchronously; invite uses them, so the email field must be
        // filled first.
        waitFor(() -> text(person, R.id.contact_txt_email).length() > 0);
        shadowOf(person).clickMenuItem(R.id.person_menu_invite);
        choose(which);
        return person;
    }

    @Test
    public void remindersArePro() throws Exception {
        contact("Ann Lee", "555-1", "ann@example.com");
        debt("Ann Lee", 1, 10, null);
        // Without pro, each of the three invite choices starts IouFull.
        for (int which = 1; which <= 3; which++) {
            PersonItems person = remind(which);
            assertEquals(IouFull.class.getName(), next(person).getComponent().getClassName());
        }
    }

    @Test
    public void remindByEmailSmsAndCallFromTemplates() throws Exception {
        IouApp.getInstance().changeProIfNeeded(true);
        contact("Ann Lee", "555-1", "ann@example.com");
        debt("Ann Lee", 1, 10, null);
        debt("Ann Lee", 1, 0, "Book");
        // Placeholders as the expected text shows them: !n! is the name, !d! joins the debts with
        // "; " and !dn! joins them with ";\n".
        IouApp.getSettings().setEmailTemplate("Hi !n!: !d! / !dn!");
        IouApp.getSettings().setSmsTemplate("!n! owes !d!");
        // The email intent comes wrapped in the started intent under EXTRA_INTENT, with the
        // contact's address and the filled template.
        Intent mail = next(remind(1)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ann@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi Ann Lee: $10; Book / $10;\nBook", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Choice 2 sends an SMS to the contact's phone with the SMS template; choice 3 dials that
        // phone.
        Intent sms = next(remind(2));
        assertEquals("smsto:555-1", sms.getDataString());
        assertEquals("Ann Lee owes $10; Book", sms.getStringExtra("sms_body"));
        assertEquals("tel:555-1", next(remind(3)).getDataString());
    }

    static void pickDate(int year) {
        // Sets the latest dialog, a DatePickerDialog, to 1 January of the year, then confirms.
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertProDialogOpensPurchase(Activity screen) {
        assertEquals(screen.getString(R.string.dlg_ioupro2), dialogText());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(IouFull.class.getName(), next(screen).getComponent().getClassName());
    }

    @Test
    public void reoccurrenceAndPaymentPlansArePro() {
        // Without pro, choosing position 3 snaps the spinner back to 0 and shows the pro dialog,
        // whose positive button opens IouFull.
        for (int spinner : new int[]{R.id.edititem_spin_reoccur, R.id.edititem_spin_payment}) {
            EditItem edit = open(EditItem.class, ".ItemId", "0");
            ((Spinner) edit.findViewById(spinner)).setSelection(3);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, ((Spinner) edit.findViewById(spinner)).getSelectedItemPosition());
            assertProDialogOpensPurchase(edit);
        }
    }

    @Test
    public void aRejectedReoccurDateKeepsTheOneShown() {
        IouApp.getInstance().changeProIfNeeded(true);
        Item d = debt("Ann", 1, 10, null);
        d.reoccurPeriod = 3;
        d.reoccurDate = new java.util.GregorianCalendar(2031, 0, 1).getTimeInMillis();
        IouApp.getDBAdapter().updateItem(d);
        EditItem edit = open(EditItem.class, ".ItemId", String.valueOf(d.id));
        edit.findViewById(R.id.edititem_txt_reoccurdate).requestFocus();
        // A 2020 reoccur date is in the past and is rejected with a toast. Saving then keeps the
        // stored date of 1 January 2031.
        pickDate(2020);
        assertEquals("Date must not be in past", ShadowToast.getTextOfLatestToast());
        shadowOf(edit).clickMenuItem(R.id.debtedit_save);
        assertEquals(d.reoccurDate, db(d).reoccurDate);
    }

    @Test
    public void reoccurringDebtIsCopiedOnNextStart() throws Exception {
        IouApp.getInstance().changeProIfNeeded(true);
        EditItem edit = open(EditItem.class, new Intent().putExtra(NS + ".ItemId", "0").putExtra(NS + ".Direction", true));
        ((TextView) edit.findViewById(R.id.edititem_txt_amount)).setText("30");
        ((Spinner) edit.findViewById(R.id.edititem_spin_reoccur)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        pickDate(2031);
        ((Spinner) edit.findViewById(R.id.edititem_spin_payment)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        pickDate(2030);
        ((TextView) edit.findViewById(R.id.edititem_txt_paymentamount)).setText("5");
        shadowOf(edit).clickMenuItem(R.id.debtedit_save);
        Item saved = IouApp.getDBAdapter().readItemsForPersons(1).get(0);
        assertEquals(3, saved.reoccurPeriod);
        // Spinner position 1 is stored as payment period 2.
        assertEquals(2, saved.paymentPeriod);
        assertEquals(5, saved.payment, 0);

        // A reoccur date of yesterday makes the debt due to repeat. Starting Main and idling two
        // seconds lets the copy be made.
        java.util.Calendar due = java.util.Calendar.getInstance();
        due.add(java.util.Calendar.DATE, -1);
        saved.reoccurDate = due.getTimeInMillis();
        IouApp.getDBAdapter().updateItem(saved);
        Robolectric.buildActivity(Main.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        waitFor(() -> IouApp.getDBAdapter().readItemsForPersons(1).size() == 2);
        Item copy = IouApp.getDBAdapter().readItemsForPersons(1).get(0);
        // The list order isn't fixed, so the copy is told apart from the original by id.
        if (copy.id == saved.id) copy = IouApp.getDBAdapter().readItemsForPersons(1).get(1);
        assertEquals(30, copy.curamount, 0);
        // The copy starts on the old reoccur date and gets the next date one month on, matching
        // period 3 in DebtRulesTest. The original is marked reoccured = 1.
        assertEquals(due.getTimeInMillis(), copy.startdate);
        due.add(java.util.Calendar.MONTH, 1);
        assertEquals(due.getTimeInMillis(), copy.reoccurDate);
        assertEquals(1, db(saved).reoccured);
    }

    @Test
    public void cameraPhotoIsPro() throws Exception {
        Item d = debt("Ann", 1, 10, null);
        ViewItem view = viewItem(d);
        shadowOf(view).clickMenuItem(R.id.debtview_attach);
        assertProDialogOpensPurchase(view);
    }

    @Test
    public void photoFromCameraOrGalleryIsShownViewedAndRemoved() throws Exception {
        IouApp.getInstance().changeProIfNeeded(true);
        Item d = debt("Ann", 1, 10, null);
        ViewItem view = viewItem(d);
        // Attaching needs mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(view).clickMenuItem(R.id.debtview_attach);
        shadowOf(Looper.getMainLooper()).idle();
        // Choice 1 is the camera; its result bitmap in "data" is saved as IOU/<id>.jpg.
        choose(1);
        Intent camera = next(view);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(view).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals("Photo saved", ShadowToast.getTextOfLatestToast());
        File photo = new File(Environment.getExternalStorageDirectory(), "IOU/" + d.id + ".jpg");
        assertTrue(photo.exists());
        Intent[] viewer = new Intent[1];
        // The avatar is clicked on each round until a viewer intent starts. The one-element array
        // lets the lambda hand the intent out.
        waitFor(() -> { view.findViewById(R.id.viewitem_avatar).performClick(); return (viewer[0] = next(view)) != null; });
        assertEquals(Intent.ACTION_VIEW, viewer[0].getAction());
        assertEquals("image/jpeg", viewer[0].getType());
        shadowOf(view).clickMenuItem(R.id.debtview_attach_delete);
        assertFalse(photo.exists());

        // From the gallery: the picked image's file path comes from the media store's DATA column.
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The test provider's static path tells the app where the picked image is.
        Gallery.path = picked.getPath();
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        shadowOf(view).clickMenuItem(R.id.debtview_attach);
        shadowOf(Looper.getMainLooper()).idle();
        // Choice 0 is the gallery chooser; the picked image is saved over the same photo file.
        choose(0);
        Intent gallery = next(view);
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        shadowOf(view).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/1")));
        assertEquals("Photo saved", ShadowToast.getTextOfLatestToast());
        assertTrue(photo.exists());

        // A picked image the media store has no row for is reported, and the screen stays.
        Gallery.path = null;
        shadowOf(view).clickMenuItem(R.id.debtview_attach);
        shadowOf(Looper.getMainLooper()).idle();
        choose(0);
        shadowOf(view).receiveResult(next(view), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/2")));
        assertEquals(view.getString(R.string.toast_error), ShadowToast.getTextOfLatestToast());
    }

    /** The device's media store, as far as the gallery pick reads it: one image's DATA path, or no row. */
    public static class Gallery extends android.content.ContentProvider {
        /**
         * Static, so the test can set it on the instance that Robolectric creates; null means an
         * empty cursor.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns are whatever projection the caller asks for. addRow needs one value per
            // column, so this only fits a one-column query.
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            if (path != null) c.addRow(new Object[]{path});
            return c;
        }

        /**
         * Returning true lets the provider finish loading; the other methods are stubs.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pickContactAfterAskingForPermission() {
        long id = contact("Ann Lee", "555-1", "ann@example.com");
        // With the permission denied, the contact button asks for it instead of starting a pick.
        shadowOf((Application) IouApp.getContext()).denyPermissions(Manifest.permission.READ_CONTACTS);
        EditItem edit = open(EditItem.class, ".ItemId", "0");
        edit.findViewById(R.id.edititem_btn_contact).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(edit).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        shadowOf((Application) IouApp.getContext()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant and a granted result are fed back by hand; the screen then starts the pick,
        // and the returned contact URI fills in the name.
        edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = next(edit);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
        assertEquals("Ann Lee", text(edit, R.id.edititem_txt_contact));
    }

    @Test
    public void contactLookupKeepsStrictAndLooseSearchesApart() {
        contact("Ann Lee", "555-1", "ann@example.com");
        android.content.ContentResolver cr = IouApp.getContext().getContentResolver();
        // The non-strict search finds "Ann Lee" from "ann", while the strict one finds nothing.
        assertEquals("Ann Lee", ContactGetter.instance().lookup(cr, "ann", false).displayName);
        assertNull(ContactGetter.instance().lookup(cr, "ann", true));
        // No search at all finds any contact.
        assertEquals("Ann Lee", ContactGetter.instance().lookup(cr, null, true).displayName);
    }

    @Test
    public void contactAutocompleteIsPro() throws Exception {
        contact("Ann Lee", "555-1", "ann@example.com");
        contact("lee@example.com", "555-2", "lee@example.com");
        AutoCompleteTextView free = open(EditItem.class, ".ItemId", "0").findViewById(R.id.edititem_txt_contact);
        // Without pro the contact field gets no suggestions adapter.
        assertNull(free.getAdapter());

        IouApp.getInstance().changeProIfNeeded(true);
        AutoCompleteTextView name = open(EditItem.class, ".ItemId", "0").findViewById(R.id.edititem_txt_contact);
        name.requestFocus();
        name.setText("lee");
        waitFor(() -> name.getAdapter().getCount() == 1);
        CursorAdapter names = (CursorAdapter) name.getAdapter();
        assertEquals("Ann Lee", names.convertToString((Cursor) names.getItem(0)));
    }
}

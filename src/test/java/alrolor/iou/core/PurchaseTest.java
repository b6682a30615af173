/*
 * Robolectric tests for the paid upgrade: the IouFull purchase screen asks a bound billing service
 * for prices, Main checks the store and withdraws pro it does not find, and Main's resume may
 * offer a share discount or a rate prompt. Time windows are driven by writing the install date
 * into default shared preferences and by setting the offer and share timestamps directly on
 * Settings. The tests then call Discount's checks or cycle Main's pause and resume. Billing
 * answers arrive asynchronously, so those tests poll with SyncTest.until instead of idling once.
 */
package alrolor.iou.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import alrolor.iou.core.activities.IouFull;
import alrolor.iou.core.activities.Main;
import alrolor.iou.core.activities.ViewItem;
import alrolor.iou.core.business.Discount;
import alrolor.iou.core.data.Item;
import alrolor.iou.core.data.Settings;
import billing.PlayBillingService;

/**
 * The purchase screen against the billing stand-in, Main's store check, and the offers on Main.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000 = 86,400,000, used to turn day counts into
     * timestamps.
     */
    static final long DAY = 86400000L;

    /** Hands the billing stand-in to the intent that Checkout binds. */
    static void bindBilling() {
        // Registers PlayBillingService as what any bindService call with this action and package
        // receives, under a component name in that package; it must run before an activity that
        // binds billing is built.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayBillingService.class.getName()), new PlayBillingService());
    }

    /**
     * Backdates the stored install time, e.g. 31 days gives now − 2,678,400,000 ms; DAY is a long,
     * so days * DAY is computed in long arithmetic and cannot overflow int.
     */
    static void installedDaysAgo(int days) {
        PreferenceManager.getDefaultSharedPreferences(IouApp.getContext()).edit()
                .putLong("prefInstallDate", System.currentTimeMillis() - days * DAY).commit();
    }

    @Test
    public void purchaseScreenShowsThePriceAndEndsUnpaid() throws Exception {
        bindBilling();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.main_menu_purchase);
        // The purchase screen is built from the intent Main started, and its buy button only
        // becomes visible once the price has come back from billing, hence the poll.
        IouFull full = Robolectric.buildActivity(IouFull.class, SettingsTest.started(main, IouFull.class)).setup().get();
        final Button buy = full.findViewById(R.id.ioufull_btn_market);
        SyncTest.until(() -> buy.getVisibility() == View.VISIBLE);
        assertEquals("Buy $2.99", buy.getText().toString());
        assertEquals(View.GONE, full.findViewById(R.id.ioufull_txt_discount_old).getVisibility());

        // The flow starts, the store answers "cancelled": nothing is granted, the button is back.
        buy.performClick();
        // The button is disabled while the flow runs; the poll waits for the cancelled answer to
        // enable it again.
        assertFalse(buy.isEnabled());
        SyncTest.until(buy::isEnabled);
        assertFalse(IouApp.pro());
        assertFalse(full.isFinishing());

        // While the share discount is on, the discounted product is sold and the old price struck.
        long now = System.currentTimeMillis();
        // An offer shown 10 s ago with a share 5 s ago lies inside the 24-hour window, so a
        // freshly built screen prices the discounted product and strikes through the regular
        // price.
        IouApp.getSettings().setShareDiscount(now - 10000, now - 5000, false);
        full = Robolectric.buildActivity(IouFull.class).setup().get();
        final Button buyDisc = full.findViewById(R.id.ioufull_btn_market);
        SyncTest.until(() -> buyDisc.getVisibility() == View.VISIBLE);
        assertEquals("Buy $1.49", buyDisc.getText().toString());
        TextView old = full.findViewById(R.id.ioufull_txt_discount_old);
        assertEquals(View.VISIBLE, old.getVisibility());
        assertEquals("$2.99", old.getText().toString());
        assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        buyDisc.performClick();
        SyncTest.until(buyDisc::isEnabled);
        assertFalse(IouApp.pro());
    }

    @Test
    public void mainWithdrawsProTheStoreDoesNotList() throws Exception {
        bindBilling();
        // Pro is granted locally first; Main's store check then turns it off, and the second poll
        // waits for the purchase item to return to the rebuilt menu.
        IouApp.getInstance().changeProIfNeeded(true);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        SyncTest.until(() -> !IouApp.pro());
        // The menu is rebuilt for the free user.
        SyncTest.until(() -> ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.main_menu_purchase) != null);
    }

    @Test
    public void shareOfferLeadsToTheDiscountedPurchase() {
        // 31 days puts Main past the 30-day threshold for the share offer; if each resume has a
        // one-in-seven chance, missing it in all 150 tries has odds of about (6/7)^150 ≈ 9 ×
        // 10⁻¹¹.
        installedDaysAgo(31);
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        // The offer comes at random, on about one resume in seven.
        for (int i = 0; i < 150 && IouApp.getSettings().ShareDiscountShown == 0; i++)
            c.pause().resume();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The negative button opens the sharing link in a view intent and also starts the discount
        // window.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Facebook
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(c.get()).getNextStartedActivity().getDataString().contains("facebook.com"));
        assertTrue(Discount.isShareDiscountActive());

        // Back from sharing, more than 3 s later, Main opens the purchase screen once.
        Settings st = IouApp.getSettings();
        // Shifting both timestamps 4 s back passes the 3-second guard; the next resume opens
        // IouFull, and a further resume opens nothing because the redirect is taken once.
        st.setShareDiscount(st.ShareDiscountShown - 4000, st.SharedForDiscount - 4000, false); // 4 s pass
        c.pause().resume();
        assertEquals(IouFull.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        c.pause().resume();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void ratePromptAfterADebtWasClosedWithinItsWindow() throws Exception {
        // 21 days lies inside the 2-to-6-week window (days 14 to 42) in which a closed debt leads
        // to the rate prompt.
        installedDaysAgo(21);
        Item debt = new Item();
        debt.contactname = "Ann";
        debt.name = "Book";
        long id = IouApp.getDBAdapter().insertItem(debt);
        ViewItem view = Robolectric.buildActivity(ViewItem.class,
                new Intent().putExtra(IouApp.ns() + ".ItemId", String.valueOf(id))).setup().get();
        // The debt loads in the background; its close button acts once it is there.
        SyncTest.until(() -> { view.findViewById(R.id.viewitem_fab).performClick(); return ShadowDialog.getLatestDialog() != null; });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the close is confirmed, the stored item's status reads 2.
        assertEquals(2, IouApp.getDBAdapter().getItem(id).status);

        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(c.get().getString(R.string.dlg_rate_prompt), ((TextView) prompt.findViewById(R.id.dialog_text)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The prompt's positive button opens the store page through a market URI built from the
        // app's package namespace.
        assertEquals("market://details?id=" + IouApp.nsMain(), shadowOf(c.get()).getNextStartedActivity().getDataString());

        // Once only; and never outside 2 to 6 weeks after the install.
        SyncRoot.instance().closedDebt = true;
        c.pause().resume();
        assertFalse(SyncRoot.instance().closedDebt);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        IouApp.getSettings().setHintRateShown(false);
        // With the hint flag cleared and the offer timestamp at 1 ms, only the install date blocks
        // the prompt: 13 days is before day 14, and 43 is after day 42.
        IouApp.getSettings().setShareDiscount(1, 0, true); // the share offer is long past
        for (int days : new int[] {13, 43}) {
            installedDaysAgo(days);
            SyncRoot.instance().closedDebt = true;
            c.pause().resume();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void discountWindows() {
        Settings s = IouApp.getSettings();
        long now = System.currentTimeMillis();
        // The offer (one time in seven) comes only after 30 days, and only once.
        installedDaysAgo(29);
        boolean shown = false;
        for (int i = 0; i < 200; i++)
            shown |= Discount.shouldShowShareDiscountDialog();
        assertFalse(shown);
        installedDaysAgo(31);
        for (int i = 0; i < 200 && !shown; i++)
            shown = Discount.shouldShowShareDiscountDialog();
        assertTrue(shown);
        s.setShareDiscount(now, 0, false);
        for (int i = 0; i < 200; i++)
            assertFalse(Discount.shouldShowShareDiscountDialog());

        // The discount needs a share and lasts 24 hours from the offer.
        assertFalse(Discount.isShareDiscountActive());
        // Offer 23 h 59 min ago (DAY − 60,000 ms) with a share 1 s ago is active; an offer DAY + 1
        // ms ago has expired even though a share exists.
        s.setShareDiscount(now - DAY + 60000, now - 1000, false);
        assertTrue(Discount.isShareDiscountActive());
        s.setShareDiscount(now - DAY - 1, now - 1000, false);
        assertFalse(Discount.isShareDiscountActive());

        // The way to the purchase: not within 3 s of the share, then once, within the 24 hours.
        s.setShareDiscount(now - 10000, now - 1000, false);
        assertFalse(Discount.shouldGoToPurchaseAfterSharing());
        s.setShareDiscount(now - 10000, now - 5000, false);
        assertTrue(Discount.shouldGoToPurchaseAfterSharing());
        assertFalse(Discount.shouldGoToPurchaseAfterSharing());
        s.setShareDiscount(now - DAY - 1, now - 5000, false);
        assertFalse(Discount.shouldGoToPurchaseAfterSharing());
    }
}

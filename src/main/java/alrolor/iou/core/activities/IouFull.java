/*
 * Sells the pro upgrade through in-app billing, showing a price on a purchase button and switching
 * the app to pro once a purchase completes. onCreate closes at once if the app is already pro, and
 * otherwise creates a Checkout bound to this activity. onResume asks it for the normal and the
 * discounted product, and InventoryCallback records both prices. It keeps in mSku whichever
 * product matches the discount flag, then hands the prices to updateView. A button click runs
 * startPurchase on mSku, and the listener from makeRequestListener calls finishPurchase on a
 * PURCHASED result, which marks the app as pro and closes the screen after a thank-you dialog.
 */
package alrolor.iou.core.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

import alrolor.iou.core.IouApp;
import alrolor.iou.core.PackageCheck;
import alrolor.iou.core.R;
import alrolor.iou.core.business.Discount;
import alrolor.iou.core.views.AlertDialogBuilder;

public class IouFull extends LockAwareActivity {
    private ActivityCheckout mCheckout;
    private InventoryCallback mInventoryCallback;
    private Button btnMarket;
    private ProgressBar mProgressBar;
    /**
     * Read once when the activity is constructed. It decides both which product goes into mSku and
     * which price the button shows, so the label and the purchased product always agree for this
     * instance.
     */
    private final boolean mDiscountActive = Discount.isShareDiscountActive();
    /**
     * Stays null until the inventory arrives and holds a matching product, so clicks made before
     * that do nothing.
     */
    private Sku mSku;

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        // Nothing to sell, so this returns before setContentView and no views or checkout are
        // created.
        if (IouApp.pro()) {
            finish();
            return;
        }

        setContentView(R.layout.ioufull);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mProgressBar = (ProgressBar) findViewById(R.id.ioufull_progress);
        btnMarket = (Button) findViewById(R.id.ioufull_btn_market);
        btnMarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSku != null)
                    startPurchase(mSku);
            }
        });


        // If either condition fails, mCheckout stays null, so onResume requests no inventory and
        // onDestroy has nothing to stop.
        if (!PackageCheck.ProPackage && !IouApp.getSettings().ForcePro) {
            Log.d("Billing", "IouFull begin Billing init");
            // get billing instance from the application object
            Billing billing = IouApp.getInstance().getBilling();
            // create new checkout for the activity using billing instance
            mCheckout = Checkout.forActivity(this, billing);
            // Started here and stopped in onDestroy, so the same checkout serves every inventory
            // load and purchase for the activity's lifetime.
            mCheckout.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlike the other screens, this one clears the lock flag on resume instead of calling
        // lockIfNeeded, so it never redirects to the password screen.
        IouApp.getSettings().setIsLocked(false);
        if (mCheckout != null && !IouApp.pro()) {
            Log.d("Billing", "IouFull begin skus request");
            // Created on the first resume and reused on later resumes.
            if (mInventoryCallback == null)
                mInventoryCallback = new InventoryCallback();

            // Both products are requested even though only one is bought, because a discount shows
            // both prices and the availability check needs both.
            List<String> skus = Arrays.asList(IouApp.proContentId, IouApp.proDiscContentId);
            Inventory.Request request = Inventory.Request.create();
            request.loadSkus(ProductTypes.IN_APP, skus);
            mCheckout.loadInventory(request, mInventoryCallback);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result so the checkout can complete a purchase flow started by
        // startPurchase. The super call then clears the lock flag in LockAwareActivity.
        mCheckout.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (mCheckout != null) {
            mCheckout.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow, only closes the screen.
        finish();
        return false;
    }

    /**
     * Hides the loading indicator in both branches. When isSupported is true, both prices are
     * non-empty, as checked by InventoryCallback.
     */
    private void updateView(boolean isSupported, String skuPriceNormal, String skuPriceDiscount) {
        mProgressBar.setVisibility(View.GONE);
        if (isSupported) {
            // below Lollipop the ruble sign is replaced with a Cyrillic letter
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                skuPriceNormal = skuPriceNormal.replace("\u20BD", "\u0440");
                skuPriceDiscount = skuPriceDiscount.replace("\u20BD", "\u0440");
            }
            // Example: with the discount active, the button reads the purchase label, a space and
            // the discounted price, while the normal price appears struck through below it.
            String s = getResources().getString(R.string.btn_purchase) + " " + (mDiscountActive ? skuPriceDiscount : skuPriceNormal);
            btnMarket.setVisibility(View.VISIBLE);
            btnMarket.setText(s);

            if (mDiscountActive) {
                TextView txtOldPrice = (TextView) findViewById(R.id.ioufull_txt_discount_old);
                txtOldPrice.setVisibility(View.VISIBLE);
                txtOldPrice.setText(skuPriceNormal);
                // OR-ing keeps the view's existing paint flags and adds only the strike-through.
                txtOldPrice.setPaintFlags(txtOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

        } else {
            // OK reports RESULT_OK to the caller and closes the screen.
            AlertDialogBuilder.create(this, "", "In-app purchases are not supported by your device").setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setResult(RESULT_OK);
                    finish();
                }
            }).show();
        }
    }

    private void startPurchase(Sku sku) {
        Log.d("Billing", "starting purchase of " + sku.toString());
        // Disabled so that a second tap cannot start another flow. Only onError enables it again,
        // so after a successful purchase it stays disabled.
        btnMarket.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);

        final RequestListener<Purchase> listener = makeRequestListener();
        mCheckout.startPurchaseFlow(sku, null, listener);
    }

    private void finishPurchase(String purchasedProductId) {
        // Ids are compared case-insensitively against both product ids. Any other id is ignored:
        // no pro switch and no dialog.
        if (purchasedProductId.equalsIgnoreCase(IouApp.proContentId) || purchasedProductId.equalsIgnoreCase(IouApp.proDiscContentId)) {
            IouApp.getInstance().changeProIfNeeded(true);

            AlertDialogBuilder.create(this, R.string.thankyou, R.string.toast_purchase_success).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            }).show();
        }
    }

    /**
     * Receives the inventory requested in onResume and turns it into prices and a chosen product
     * for updateView.
     */
    private class InventoryCallback implements Inventory.Callback {
        @Override
        public void onLoaded(@Nonnull Inventory.Products products) {
            Log.d("Billing", "IouFull.InventoryCallback.onLoaded()");
            final Inventory.Product product = products.get(ProductTypes.IN_APP);
            // When the store reports in-app products as unsupported, the dialog appears without
            // looking at any products.
            if (!product.supported) {
                updateView(false, null, null);
            } else {

                String skuPriceNormal = null;
                String skuPriceDiscount = null;

                final List<Sku> skus = product.getSkus();
                // Each returned product is matched by id, and any product not matching either id
                // is skipped.
                for (Sku sku : skus) {
                    // get price
                    if (sku.id.code.equalsIgnoreCase(IouApp.proContentId)) {
                        skuPriceNormal = sku.price;
                        if (!mDiscountActive)
                            mSku = sku;

                    } else if (sku.id.code.equalsIgnoreCase(IouApp.proDiscContentId)) {
                        skuPriceDiscount = sku.price;
                        if (mDiscountActive)
                            mSku = sku;
                    }
                }

                // a missing price is treated as unsupported
                boolean isSupported = !TextUtils.isEmpty(skuPriceNormal) && !TextUtils.isEmpty(skuPriceDiscount);
                // Example: if the store returns only the normal product, the discounted price
                // stays null, so the dialog appears even when no discount is active.
                updateView(isSupported, skuPriceNormal, skuPriceDiscount);
            }
        }
    }


    /**
     * Generic so it can serve any request type, but onSuccess acts only on Purchase results.
     */
    private <T> RequestListener<T> makeRequestListener() {
        return new RequestListener<T>() {
            @Override
            public void onSuccess(@Nonnull T result) {
                if (result instanceof Purchase) {

                    Purchase p = (Purchase) result;
                    Log.d("Billing", "RequestListener.onSuccess(): " + p.toString());

                    mProgressBar.setVisibility(View.GONE);
                    // For any other state, the progress bar is hidden but the button stays
                    // disabled.
                    if (p.state == Purchase.State.PURCHASED) {
                        finishPurchase(p.sku);
                    }
                }
            }

            @Override
            public void onError(int response, @Nonnull Exception e) {
                Log.d("Billing", "RequestListener.onError(): response = " + response + ", " + e.toString());
                // Enables the button again so the user can retry the purchase.
                btnMarket.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
            }
        };
    }
}

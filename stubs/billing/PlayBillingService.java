/*
 * Plain stand-in for Google Play's in-app billing service (IInAppBillingService, API 3), which
 * can't be had here. It is the binder Checkout gets when it binds the intent action
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending; under
 * Robolectric a run hands it in through ShadowApplication. It answers: billing supported for
 * in-app products, the two pro products with a price, nothing owned, and every purchase flow ends
 * unpaid (the user cancelled). It grants nothing.
 */
package billing;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import alrolor.iou.core.IouApp;

public class PlayBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;

    /** Product id to its price as the store shows it. */
    private final Map<String, String> prices = new LinkedHashMap<>();

    public PlayBillingService() {
        // The prices here are fixed, whereas Google Play returns the localized prices configured
        // for these products.
        prices.put(IouApp.proContentId, "$2.99");
        prices.put(IouApp.proDiscContentId, "$1.49");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if ("inapp".equals(type) && ids != null) {
            for (String id : ids) {
                String price = prices.get(id);
                if (price != null)
                    details.add("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"price\":\"" + price
                            + "\",\"price_amount_micros\":" + micros(price) + ",\"price_currency_code\":\"USD\""
                            + ",\"title\":\"IOU Pro\",\"description\":\"IOU Pro\"}");
            }
        }
        Bundle out = response(OK);
        out.putStringArrayList("DETAILS_LIST", details);
        return out;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Every buy request here answers USER_CANCELED with no BUY_INTENT, unlike Google Play,
        // which answers OK with a PendingIntent for its purchase screen when the product can be
        // bought.
        return response(USER_CANCELED);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(USER_CANCELED);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(USER_CANCELED);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        return noPurchases();
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return noPurchases();
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Always ITEM_NOT_OWNED, because nothing is ever owned here. Google Play returns OK for a
        // purchase token it holds.
        return ITEM_NOT_OWNED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    private static long micros(String price) {
        return Math.round(Double.parseDouble(price.substring(1)) * 1000000);
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private static Bundle noPurchases() {
        Bundle b = response(OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return b;
    }
}

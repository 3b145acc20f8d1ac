/*
 * Sells products through the Play Store's in-app billing service, bound in the constructor;
 * anything that calls service needs onServiceConnected to have run, which onBillingStarted
 * signals. A request fetches a buy intent and starts it on the caller's Activity, and the result
 * returns through handleActivityResult. There a whitelisted SKU is accepted at once, a purchase
 * whose signature fails against publicKey is rejected, and any other is checked by the receipt
 * server on a worker thread and finished on the main looper. Accepted purchases enter the shared
 * purchases map, which updatePurchasesList also refreshes from the store's owned list.
 */
package com.eldatec.libs.billing.google;

import android.app.*;
import android.content.*;
import android.os.*;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.eldatec.libs.billing.*;
import com.eldatec.libs.billing.internal.BaseBilling;

import org.json.*;

import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;

public class GoogleBilling extends BaseBilling implements ServiceConnection {

    /**
     * Tags the buy flow so that handleActivityResult ignores the results of other activity
     * requests.
     */
    private static final int REQUEST_CODE = 1001;
    private static final int API_VERSION = 6;
    /**
     * Every query loops over both types in this order; index 0 is one-time products and index 1 is
     * subscriptions.
     */
    private static final String[] TYPES = {"inapp", "subs"};

    private final Context context;
    private final String publicKey;
    private final ReceiptVerifierServer receiptVerifierServer;
    /**
     * SKUs accepted with no signature or server check; null accepts none.
     */
    private final List<String> skuWhiteList;
    private final String firstInstallId;

    /**
     * A snapshot taken when the provider is set; later changes in the provider are not seen.
     */
    private String customPlayerId;
    private PayloadBuilder payloadBuilder;
    private IInAppBillingService service;
    /**
     * True only after the service reported support for one-time products; cleared on disconnect.
     */
    private boolean available;

    public GoogleBilling(Context context, List<String> products, String publicKey, BillingAnalytics analytics,
                         BillingListener listener, ReceiptVerifierServer receiptVerifierServer,
                         List<String> skuWhiteList, String firstInstallId,
                         CustomPlayerIdProvider customPlayerIdProvider, boolean debug) {
        super(products, analytics, listener);
        this.context = context;
        this.publicKey = publicKey;
        this.receiptVerifierServer = receiptVerifierServer;
        this.skuWhiteList = skuWhiteList;
        this.firstInstallId = firstInstallId;
        setCustomPlayerIdProvider(customPlayerIdProvider);

        // Binding is asynchronous: service stays null and available stays false until
        // onServiceConnected runs.
        context.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                this, Context.BIND_AUTO_CREATE);
    }

    public void setPayloadBuilder(PayloadBuilder payloadBuilder) {
        this.payloadBuilder = payloadBuilder;
    }

    public void setCustomPlayerIdProvider(CustomPlayerIdProvider customPlayerIdProvider) {
        this.customPlayerId = customPlayerIdProvider == null ? null : customPlayerIdProvider.getCustomPlayerId();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IInAppBillingService.Stub.asInterface(binder);
        try {
            // Only one-time product support is checked; a nonzero answer sets false, a
            // RemoteException leaves the old value, and onBillingStarted runs either way.
            available = service.isBillingSupported(API_VERSION, context.getPackageName(), TYPES[0]) == 0;
        } catch(RemoteException e) {
            listener.onException(e);
        }
        listener.onBillingStarted(available);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
        available = false;
    }

    @Override
    public boolean checkIfBillingIsAvailable() {
        return available;
    }

    @Override
    public void requestPurchase(String productID, Activity activity, String location, Map<String, String> customTrackingParams) {
        request(productID, TYPES[0], activity, location, customTrackingParams, null);
    }

    @Override
    public void requestSubscription(String productId, Activity activity, String gameLocation,
                                    Map<String, String> customTrackingParams, String[] subscriptionIdsToReplace) {
        request(productId, TYPES[1], activity, gameLocation, customTrackingParams, subscriptionIdsToReplace);
    }

    /**
     * Shared by both request kinds; the analytics event goes out first, so it also counts requests
     * that then fail.
     */
    private void request(String productId, String type, Activity activity, String location,
                         Map<String, String> customTrackingParams, String[] idsToReplace) {
        analytics.trackPurchaseRequest(productId, location, customTrackingParams);
        // Every path except a started buy flow ends below in one onPurchaseFinished call without a
        // purchase; an exception keeps FAILED.
        PurchaseResult result = PurchaseResult.FAILED;
        try {
            Bundle extraParams = new Bundle();
            if(idsToReplace != null) {
                extraParams.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(idsToReplace)));
            }
            Bundle answer = service.getBuyIntentExtraParams(API_VERSION, context.getPackageName(), productId, type,
                    payloadBuilder == null ? "" : payloadBuilder.buildPayload(productId), extraParams);
            int code = answer.getInt("RESPONSE_CODE");
            if(code == 0) {
                PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
                // No callback yet: the outcome arrives later through handleActivityResult with
                // REQUEST_CODE.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, null, 0, 0, 0);
                return;
            }
            result = code == 1 ? PurchaseResult.CANCELED : code == 7 ? PurchaseResult.ALREADY_OWNED : PurchaseResult.FAILED;
        } catch(Exception e) {
            listener.onException(e);
        }
        listener.onPurchaseFinished(null, result);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode != REQUEST_CODE) {
            return;
        }
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // No purchase data means no purchase: RESULT_CANCELED gives CANCELED, and any other result
        // code, RESULT_OK included, gives FAILED.
        if(purchaseData == null) {
            listener.onPurchaseFinished(null, resultCode == Activity.RESULT_CANCELED ? PurchaseResult.CANCELED : PurchaseResult.FAILED);
            return;
        }
        try {
            PurchaseInfo purchase = toPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
            // Whitelisted SKUs skip both checks; others must pass the local signature check before
            // the server is asked.
            if(skuWhiteList != null && skuWhiteList.contains(purchase.productId)) {
                finishPurchase(purchase, true);
            } else if(!verifies(purchase)) {
                finishPurchase(purchase, false);
            } else {
                // The network call can't run on the main thread, so it runs on a new thread per
                // purchase, and this main-looper Handler brings finishPurchase and the listener
                // back to the main thread.
                Handler mainThread = new Handler(context.getMainLooper());
                new Thread(() -> {
                    boolean valid = receiptVerifierServer.verifyReceipt(context.getPackageName(), purchase,
                            firstInstallId, customPlayerId);
                    mainThread.post(() -> finishPurchase(purchase, valid));
                }).start();
            }
        } catch(JSONException e) {
            // Purchase JSON that can't be parsed or lacks productId or purchaseToken is reported
            // as an exception plus a FAILED result without a purchase.
            listener.onException(e);
            listener.onPurchaseFinished(null, PurchaseResult.FAILED);
        }
    }

    /**
     * Only valid purchases are stored, replacing any earlier one for the same product; the
     * listener gets the purchase either way.
     */
    private void finishPurchase(PurchaseInfo purchase, boolean valid) {
        if(valid) {
            purchases.put(purchase.productId, purchase);
        }
        listener.onPurchaseFinished(purchase, valid ? PurchaseResult.SUCCESS : PurchaseResult.INVALID);
    }

    /**
     * The raw string is kept as purchaseData so the signature is checked against its exact bytes.
     */
    private static PurchaseInfo toPurchase(String purchaseData, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        return new PurchaseInfo(json.getString("productId"), json.getString("purchaseToken"), purchaseData, signature);
    }

    /**
     * Any error, such as a null signature, an unusable key or bad Base64, counts as unverified
     * instead of being thrown.
     */
    private boolean verifies(PurchaseInfo purchase) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            verifier.update(purchase.purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(purchase.signature, Base64.DEFAULT));
        } catch(Exception e) {
            return false;
        }
    }

    @Override
    protected boolean consume(PurchaseInfo purchase) {
        try {
            // Any nonzero code or a RemoteException returns false, so BaseBilling keeps the
            // purchase stored.
            return service.consumePurchase(API_VERSION, context.getPackageName(), purchase.token) == 0;
        } catch(RemoteException e) {
            listener.onException(e);
            return false;
        }
    }

    @Override
    public void updateProductsList() {
        // Any nonzero response or exception makes the result false, but products stored before the
        // failure stay in productsMap.
        boolean success = true;
        try {
            Bundle skus = new Bundle();
            // The same id list is sent for both types; if an id is returned for both, the later
            // put leaves the subscription details.
            skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(products));
            for(String type : TYPES) {
                Bundle answer = service.getSkuDetails(API_VERSION, context.getPackageName(), type, skus);
                if(answer.getInt("RESPONSE_CODE") != 0) {
                    success = false;
                    continue;
                }
                for(String details : answer.getStringArrayList("DETAILS_LIST")) {
                    JSONObject json = new JSONObject(details);
                    String productId = json.getString("productId");
                    productsMap.put(productId, new ProductInfo(productId, json.optString("price"), json.optString("title")));
                }
            }
        } catch(Exception e) {
            listener.onException(e);
            success = false;
        }
        listener.onProductsUpdateFinished(success);
    }

    @Override
    public void updatePurchasesList() {
        boolean success = true;
        try {
            for(String type : TYPES) {
                Bundle answer = service.getPurchases(API_VERSION, context.getPackageName(), type, null);
                if(answer.getInt("RESPONSE_CODE") != 0) {
                    success = false;
                    continue;
                }
                List<String> dataList = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for(int i = 0; i < dataList.size(); i++) {
                    PurchaseInfo purchase = toPurchase(dataList.get(i), signatures.get(i));
                    // purchaseState 0 is owned
                    if(verifies(purchase)) {
                        // A verified entry replaces the stored one, or only removes it when it is
                        // not owned; unverified entries leave the map untouched.
                        purchases.remove(purchase.productId);
                        // optInt gives 0 when purchaseState is missing, so data without it counts
                        // as owned, as the test's data does.
                        if(new JSONObject(dataList.get(i)).optInt("purchaseState") == 0) {
                            purchases.put(purchase.productId, purchase);
                        }
                    }
                }
            }
        } catch(Exception e) {
            listener.onException(e);
            success = false;
        }
        listener.onPurchasesUpdateFinished(success);
    }

    @Override
    public void onDestroy() {
        context.unbindService(this);
    }
}

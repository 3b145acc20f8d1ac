/*
 * Wraps one in-app billing provider, either the Google or the Amazon implementation of IBilling,
 * behind a process-wide singleton. The singleton forwards purchase, subscription, consumption and
 * query calls to that provider and keeps a paying-user flag persisted in SharedPreferences.
 * Callers get a Builder from init, configure exactly one provider plus a listener and an analytics
 * manager, then call build. build creates the provider, constructs the manager (which registers it
 * as the singleton) and hands the manager to the BroadcastBillingListener. That listener receives
 * the same ListenersWrapper the manager holds, so listeners added through addListener after build
 * land in that same set.
 */
package com.eldatec.libs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eldatec.libs.analytics.AnalyticsHeaderModifier;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.amazon.AmazonBilling;
import com.eldatec.libs.billing.google.GoogleBilling;
import com.eldatec.libs.billing.google.ReceiptVerifierServer;
import com.eldatec.libs.billing.google.TfgReceiptVerifierServer;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.billing.utils.BroadcastBillingListener;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class BillingManager {

    /**
     * File name of the private SharedPreferences that holds the paying-user flag; package-private,
     * so the rest of the package can see it.
     */
    static final String PREFS_NAME = "bm";
    static final String PREF_PAYING_USER = "pu";

    /**
     * Assigned only by the constructor, so it stays null until a build succeeds, and each later
     * build replaces it.
     */
    private static BillingManager instance;

    private final IBilling billing;
    private final SharedPreferences sharedPrefs;
    private final boolean debug;

    /**
     * Same object the builder gave to the BroadcastBillingListener, so add and remove here change
     * the set that listener was handed.
     */
    private ListenersWrapper listenersWrapper;
    private boolean payingUser;

    private BillingManager(Context context, IBilling billing, @Nullable Boolean payingUser,
                           boolean debug, @NonNull ListenersWrapper listenersWrapper) {
        this.billing = billing;
        this.sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.debug = debug;
        this.listenersWrapper = listenersWrapper;

        // A null flag means withPayingUser was never called, so the last stored value is kept
        // (false when nothing was stored). An explicit value goes through setPayingUser, so it is
        // also written to prefs.
        if(payingUser == null) {
            this.payingUser = sharedPrefs.getBoolean(PREF_PAYING_USER, false);
        } else {
            setPayingUser(payingUser);
        }

        // Assigned as the last step of construction, so it only ever points at a fully initialised
        // manager.
        instance = this;
    }

    public void addListener(BillingListener listener) {
        listenersWrapper.add(listener);
    }

    /**
     * Returns true only when the listener was registered; a null or unknown listener gives false.
     */
    public boolean removeListener(BillingListener listener) {
        return listenersWrapper.remove(listener);
    }

    /**
     * False when there is no provider; otherwise the provider's own answer.
     */
    public boolean checkIfBillingIsAvailable() {
        return billing != null && billing.checkIfBillingIsAvailable();
    }

    public void requestPurchase(String productId, Activity activity) {
        if(billing != null) {
            billing.requestPurchase(productId, activity);
        }
    }

    public void requestPurchase(String productId, Activity activity, String gameLocation,
                                Map<String, String> customTrackingParams) {
        if(billing != null) {
            billing.requestPurchase(productId, activity, gameLocation, customTrackingParams);
        }
    }

    public void consumeProduct(String productId) {
        if(billing != null) {
            // Wraps the id in a ConsumeOperation, which is the form the provider interface
            // accepts.
            billing.consumeProduct(new ConsumeOperation(productId));
        }
    }

    public void requestSubscription(String productId, Activity activity) {
        if(billing != null) {
            billing.requestSubscription(productId, activity);
        }
    }

    public void requestSubscription(String productId, Activity activity, String gameLocation,
                                    Map<String, String> customTrackingParams, String[] idsToReplace) {
        if(billing != null) {
            billing.requestSubscription(productId, activity, gameLocation, customTrackingParams, idsToReplace);
        }
    }


    /**
     * Same as the five-argument form, with null for the subscription ids to replace.
     */
    public void requestSubscription(String productId, Activity activity, String gameLocation, Map<String, String> customTrackingParams) {
        requestSubscription(productId, activity, gameLocation, customTrackingParams, null);
    }

    public void updateProductsList() {
        if(billing != null) {
            billing.updateProductsList();
        }
    }

    public void updatePurchasesList() {
        if(billing != null) {
            billing.updatePurchasesList();
        }
    }

    public List<ProductInfo> getProductsList() {
        if(billing != null) {
            return billing.getProductsList();
        }
        // A fresh empty list rather than null, so callers can iterate without a null check.
        return new ArrayList<>();
    }

    public List<PurchaseInfo> getPurchases() {
        if(billing != null) {
            return billing.getPurchases();
        }
        return new ArrayList<>();
    }

    public ProductInfo getProduct(String sku) {
        if(billing != null) {
            return billing.getProduct(sku);
        }
        return null;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if(billing != null) {
            billing.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroy() {
        if(billing != null) {
            try {
                billing.onDestroy();
            } catch(Exception e) {
                // failures while releasing the billing provider are ignored
            }
        }
    }

    public PurchaseInfo getPurchase(String productId) {
        if(billing != null) {
            return billing.getPurchase(productId);
        }
        return null;
    }

    //region CUSTOM PAYLOAD FUNCTION
    public void setPayloadBuilder(PayloadBuilder payloadBuilder) {
        // Only the Google provider accepts a payload builder. With Amazon this throws, which also
        // makes build fail when withPayloadBuilder is combined with withAmazon.
        if(!(billing instanceof GoogleBilling)) {
            throw new UnsupportedOperationException("The custom payload feature only works with Google");
        }
        ((GoogleBilling) billing).setPayloadBuilder(payloadBuilder);
    }
    //endregion

    //region CUSTOM PLAYER ID FUNCTION
    public void setCustomPlayerIdProvider(CustomPlayerIdProvider customPlayerIdProvider) {
        // Lets the player id provider be replaced after build; the builder itself passes its
        // provider straight to the GoogleBilling constructor instead of calling this.
        if(!(billing instanceof GoogleBilling)) {
            throw new UnsupportedOperationException("The custom player id feature only works with Google");
        }
        ((GoogleBilling) billing).setCustomPlayerIdProvider(customPlayerIdProvider);
    }
    //endregion

    public boolean isPayingUser() {
        return payingUser;
    }

    public void setPayingUser(boolean payingUser) {
        // The in-memory flag changes at once, while apply writes the prefs asynchronously; the
        // next construction that gets no explicit flag reads this stored value.
        this.payingUser = payingUser;
        sharedPrefs.edit().putBoolean(PREF_PAYING_USER, payingUser).apply();
    }

    /**
     * Access point for the users of the library. You may want to check the getInstance() method
     * first to see if there is already an instance of BillingManager that has been initialized already
     * @param context context
     * @return builder. Once it's built, you can either get the built object, or discard it and call
     * {@link #getInstance()} method for later usage
     */
    public static synchronized Builder init(Context context) {
        // A repeated call only logs. It still returns a fresh builder, and the existing instance
        // stays until that builder's build replaces it.
        if (instance != null) {
            Logger.log(null, "BillingManager.init is being called more than once.");
        }
        // Created as an InternalBuilder, so a caller that casts the result can reach
        // withReceiptVerifierServer, which Builder does not expose.
        return new InternalBuilder(context);
    }

    /**
     * Access point for the users of the library to get an instance of BillingManager in the case it has been
     * initialized previously
     * @return the instance if the builder has been initialized. It will throw an exception otherwise
     */
    public static BillingManager getInstance() {
        // init alone does not set the instance; only a completed build does, so calling this
        // between init and build throws.
        if (instance == null) {
            throw new IllegalStateException(
                    "You must init the support manager module before calling this method. " +
                            "Start by calling BillingManager.init(context).");
        }
        return instance;
    }

    public static class InternalBuilder extends Builder{

        public InternalBuilder(Context context) {
            super(context);
        }

        /**
         * Order relative to withGoogle does not matter. Called before it, withGoogle keeps this
         * verifier; called after it, this overwrites the default verifier that withGoogle
         * installed.
         */
        public InternalBuilder withReceiptVerifierServer(ReceiptVerifierServer receiptVerifierServer) {
            this.receiptVerifierServer = receiptVerifierServer;
            return this;
        }
    }

    public static class Builder {

        private final Context context;

        private boolean googleEnabled;
        private String googlePublicKey;
        private List<String> googleValidatorSkuWhiteList;
        private boolean amazonEnabled;

        /**
         * Protected so that InternalBuilder can set it; withGoogle fills in a
         * TfgReceiptVerifierServer only while it is still null.
         */
        protected ReceiptVerifierServer receiptVerifierServer;
        private PayloadBuilder payloadBuilder;
        private CustomPlayerIdProvider customPlayerIdProvider;

        private ListenersWrapper listenersWrapper;
        private AnalyticsManager analyticsManager;

        private List<String> products;
        /**
         * Boxed so that null can mean "not set", which lets the constructor fall back to the
         * stored flag.
         */
        private Boolean payingUser;
        private boolean debug;

        public Builder(Context context) {
            if(context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            this.context = context;
        }

        public Builder withAnalytics(AnalyticsManager analyticsManager) {
            this.analyticsManager = analyticsManager;
            return this;
        }

        /**
         * Null listeners are skipped. The wrapper is created lazily, and its existence is what
         * build checks to confirm that a listener was given.
         */
        public Builder withListener(BillingListener billingListener) {
            if(billingListener != null) {
                if(listenersWrapper == null) {
                    listenersWrapper = new ListenersWrapper();
                }
                listenersWrapper.add(billingListener);
            }
            return this;
        }

        public Builder withProducts(List<String> products) {
            this.products = products;
            return this;
        }

        public Builder withGoogle(@NonNull String googlePublicKey,
                                  @Nullable List<String> googleValidatorSkuWhiteList) {
            // Only one provider may be chosen. Calling withGoogle twice just overwrites the key
            // and the whitelist.
            if(amazonEnabled) {
                throw new IllegalStateException("Cannot use multiple billing providers");
            }

            googleEnabled = true;
            this.googlePublicKey = googlePublicKey;
            this.googleValidatorSkuWhiteList = googleValidatorSkuWhiteList;
            if(receiptVerifierServer == null) {
                receiptVerifierServer = new TfgReceiptVerifierServer();
            }
            return this;
        }

        public Builder withAmazon() {
            if(googleEnabled) {
                throw new IllegalStateException("Cannot use multiple billing providers");
            }
            amazonEnabled = true;
            return this;
        }

        public Builder withPayingUser(boolean payingUser) {
            this.payingUser = payingUser;
            return this;
        }

        public Builder withDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder withPayloadBuilder(PayloadBuilder payloadBuilder) {
            this.payloadBuilder = payloadBuilder;
            return this;
        }

        public Builder withCustomPlayerId(CustomPlayerIdProvider provider) {
            this.customPlayerIdProvider = provider;
            return this;
        }

        /**
         * The checks run in the order listener, analytics, provider, so an empty builder reports
         * the missing listener first.
         */
        public BillingManager build() {
            if(listenersWrapper == null) {
                throw new IllegalStateException("BillingListener required. Please call withListener().");
            }
            if(analyticsManager == null) {
                throw new IllegalStateException("AnalyticsManager required. Please call withAnalytics().");
            }
            BillingAnalytics analytics = new BillingAnalytics(analyticsManager);
            BroadcastBillingListener broadcastBillingListener = new BroadcastBillingListener(context, listenersWrapper);
            IBilling billing;
            if(googleEnabled) {
                // The player id provider and the debug flag go only to GoogleBilling. The Amazon
                // branch uses none of the public key, whitelist, verifier, player id provider or
                // debug flag.
                billing = new GoogleBilling(context, products, googlePublicKey, analytics, broadcastBillingListener,
                        receiptVerifierServer, googleValidatorSkuWhiteList, AnalyticsInfoRetriever.getFirstInstallId(context), customPlayerIdProvider, debug);
            } else if(amazonEnabled) {
                billing = new AmazonBilling(context, products, analytics, broadcastBillingListener);
            } else {
                throw new IllegalStateException("No billing provider specified. You need to call either withGoogle() or withAmazon().");
            }

            // Constructing the manager registers it as the singleton before the payload builder
            // and the header modifier are applied.
            final BillingManager billingManager = new BillingManager(context, billing, payingUser, debug,
                    listenersWrapper);

            if (payloadBuilder != null) {
                billingManager.setPayloadBuilder(payloadBuilder);
            }

            // The header reads isPayingUser on every call, so later setPayingUser changes show up.
            // For example, after setPayingUser(true) the header holds is_paying_user=true.
            analyticsManager.addHeaderModifier(new AnalyticsHeaderModifier() {
                @Override
                public void editHeader(Map<String, String> headers) {
                    headers.put("is_paying_user", String.valueOf(billingManager.isPayingUser()));
                }
            });

            // Done last, so the broadcast listener is handed a manager that is already fully
            // configured.
            broadcastBillingListener.setBillingManager(billingManager);

            return billingManager;
        }
    }

    /**
     * Relays each callback to every registered listener in HashSet iteration order, which is
     * unspecified.
     */
    private static class ListenersWrapper implements BillingListener {
        /**
         * A set, so adding the same listener twice registers it only once.
         */
        private final Set<BillingListener> listeners = new HashSet<>();

        private ListenersWrapper(){
        }

        private void add(BillingListener listener) {
            if(listener == null) {
                Logger.log(this, "Tried to add a null listener");
            } else {
                listeners.add(listener);
            }
        }

        /**
         * Checking contains first lets the result report whether anything was actually removed; a
         * null listener gives false.
         */
        private boolean remove(BillingListener listener) {
            boolean removed = false;
            if(listener != null) {
                if(listeners.contains(listener)) {
                    listeners.remove(listener);
                    removed = true;
                }
            }
            return removed;
        }

        @Override
        public void onProductsUpdateFinished(boolean success) {
            // A listener that throws ends the loop, so the listeners after it in the set miss that
            // event; the same holds for every relay method below.
            for(BillingListener listener: listeners) {
                listener.onProductsUpdateFinished(success);
            }
        }

        @Override
        public void onPurchasesUpdateFinished(boolean success) {
            for(BillingListener listener: listeners) {
                listener.onPurchasesUpdateFinished(success);
            }
        }

        @Override
        public void onBillingStarted(boolean success) {
            for(BillingListener listener: listeners) {
                listener.onBillingStarted(success);
            }
        }

        @Override
        public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult purchaseResult) {
            for(BillingListener listener: listeners) {
                listener.onPurchaseFinished(purchaseInfo, purchaseResult);
            }
        }

        @Override
        public void onConsumeFinished(String token, boolean success) {
            for(BillingListener listener: listeners) {
                listener.onConsumeFinished(token, success);
            }
        }

        @Override
        public void onCancelProduct(String productId) {
            for(BillingListener listener: listeners) {
                listener.onCancelProduct(productId);
            }
        }

        @Override
        public void onRefundProduct(String productId) {
            for(BillingListener listener: listeners) {
                listener.onRefundProduct(productId);
            }
        }

        @Override
        public void onException(Exception exception) {
            for(BillingListener listener: listeners) {
                listener.onException(exception);
            }
        }

        @Override
        public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            for(BillingListener listener: listeners) {
                listener.onSubscriptionExpirationUpdated(purchaseInfo);
            }
        }
    }
}

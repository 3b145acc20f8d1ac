/*
 * Turns a purchase request into one "purchase_request" event: the caller's custom parameters plus
 * product_id and location, sent through the analytics manager.
 */
package com.eldatec.libs.billing;

import com.eldatec.libs.analytics.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

public class BillingAnalytics {

    private final AnalyticsManager analyticsManager;

    public BillingAnalytics(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    public void trackPurchaseRequest(String productId, String location, Map<String, String> customTrackingParams) {
        // Copying leaves the caller's map unchanged; null becomes an empty map, and the two fixed
        // keys overwrite any custom entries with the same names.
        Map<String, String> params = customTrackingParams == null ? new HashMap<>() : new HashMap<>(customTrackingParams);
        params.put("product_id", productId);
        params.put("location", location);
        analyticsManager.sendEvent("purchase_request", params);
    }
}

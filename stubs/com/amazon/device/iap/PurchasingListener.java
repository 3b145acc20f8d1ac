// Stand-in for Amazon's Appstore SDK.
package com.amazon.device.iap;

import com.amazon.device.iap.model.*;

import java.util.*;

/**
 * The SDK's listener also has onUserDataResponse, and its methods take response objects.
 */
public interface PurchasingListener {

    void onProductDataResponse(RequestStatus status, Map<String, Product> products);

    void onPurchaseResponse(RequestStatus status, Receipt receipt);

    void onPurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts);
}

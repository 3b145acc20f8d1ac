/*
 * Checks a purchase remotely; GoogleBilling calls it off the main thread and reports false as
 * INVALID.
 */
package com.eldatec.libs.billing.google;

import com.eldatec.libs.billing.PurchaseInfo;

public interface ReceiptVerifierServer {

    boolean verifyReceipt(String packageName, PurchaseInfo purchase, String firstInstallId, String customPlayerId);
}

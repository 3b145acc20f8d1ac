/*
 * Purchase outcomes; INVALID means a purchase arrived but failed the signature check or the
 * receipt-server check.
 */
package com.eldatec.libs.billing;

public enum PurchaseResult {
    SUCCESS, CANCELED, FAILED, ALREADY_OWNED, INVALID
}

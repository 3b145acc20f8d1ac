/*
 * Supplies the player id that GoogleBilling reads when the provider is set and sends for receipt
 * verification.
 */
package com.eldatec.libs.billing;

public interface CustomPlayerIdProvider {

    String getCustomPlayerId();
}

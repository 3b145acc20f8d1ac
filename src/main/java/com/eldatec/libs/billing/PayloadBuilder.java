/*
 * Builds the developer payload GoogleBilling sends with each buy request; without a builder the
 * payload is empty.
 */
package com.eldatec.libs.billing;

public interface PayloadBuilder {

    String buildPayload(String productId);
}

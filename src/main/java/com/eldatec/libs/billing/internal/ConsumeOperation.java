/*
 * Names the product whose stored purchase consumeProduct consumes.
 */
package com.eldatec.libs.billing.internal;

public class ConsumeOperation {

    public final String productId;

    public ConsumeOperation(String productId) {
        this.productId = productId;
    }
}

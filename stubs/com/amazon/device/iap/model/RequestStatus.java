// Stand-in for Amazon's Appstore SDK.
package com.amazon.device.iap.model;

public enum RequestStatus {
    SUCCESSFUL, FAILED, ALREADY_PURCHASED
}

/*
 * Verifies a purchase by posting its fields, the install id and the player id as one JSON object
 * to the receipt server; the "valid" flag in the server's JSON answer is the result. The call
 * blocks on the network, so GoogleBilling runs it on a worker thread.
 */
package com.eldatec.libs.billing.google;

import com.eldatec.libs.billing.PurchaseInfo;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.*;
import java.util.Scanner;

public class TfgReceiptVerifierServer implements ReceiptVerifierServer {

    // the receipt server's address
    public static final String URL_PROPERTY = "com.eldatec.libs.billing.receiptServerUrl";

    @Override
    public boolean verifyReceipt(String packageName, PurchaseInfo purchase, String firstInstallId, String customPlayerId) {
        try {
            // org.json drops keys put with null, so a missing signature or player id is left out
            // of the body.
            JSONObject body = new JSONObject()
                    .put("package_name", packageName)
                    .put("product_id", purchase.productId)
                    .put("token", purchase.token)
                    .put("purchase_data", purchase.purchaseData)
                    .put("signature", purchase.signature)
                    .put("first_install_id", firstInstallId)
                    .put("custom_player_id", customPlayerId);
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY,
                    "http://localhost:8080/receipts/verify")).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try(OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            try(Scanner answer = new Scanner(connection.getInputStream(), "UTF-8")) {
                // \A makes the whole body one token; a missing "valid" key reads as false.
                return new JSONObject(answer.useDelimiter("\\A").next()).optBoolean("valid");
            }
        } catch(Exception e) {
            // Any failure, including an HTTP error status or bad JSON, counts as not valid.
            return false;
        }
    }
}

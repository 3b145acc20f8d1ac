/*
 * Drives BillingManager through both backends under Robolectric. The Google test binds a
 * PlayStoreService subclass that sells only "sub", lists a signed owned purchase and accepts
 * consumes, while a local HTTP server acts as the receipt server and answers valid only for player
 * id p7. The Amazon test buys through the Appstore classes, whose purchases always fail, then
 * pushes a successful receipt straight into the backend through reflection.
 */
package com.eldatec.libs.billing;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Bundle;
import android.util.Base64;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.*;
import com.android.vending.billing.PlayStoreService;
import com.eldatec.libs.analytics.*;
import com.eldatec.libs.billing.google.TfgReceiptVerifierServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BillingListener listener = mock(BillingListener.class);
    private final Bundle owned = new Bundle();
    private String payload;

    // The Play Store made paid, in the tests alone.
    private final PlayStoreService paidStore = new PlayStoreService() {
        @Override
        public Bundle getBuyIntentExtraParams(int api, String pkg, String sku, String type, String payload, Bundle extras) {
            // Records, for example, "payload-sub" followed by "[old]": the payload and then the
            // replaced ids.
            BillingManagerTest.this.payload = payload + extras.getStringArrayList("skusToReplace");
            Bundle answer = new Bundle();
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            // Only "sub" gets a buy intent, whose answer lacks RESPONSE_CODE and so reads as 0;
            // "gem" gets the parent's code 1, which is reported as CANCELED.
            return sku.equals("sub") ? answer : super.getBuyIntentExtraParams(api, pkg, sku, type, payload, extras);
        }

        @Override
        public Bundle getPurchases(int api, String pkg, String type, String token) {
            return owned;
        }

        @Override
        public int consumePurchase(int api, String pkg, String token) {
            // Code 0 lets consume succeed, so the purchase is removed.
            return 0;
        }
    };

    private BillingManager.Builder builder() {
        return BillingManager.init(app).withListener(listener).withAnalytics(new AnalyticsManager());
    }

    @Test
    public void googleSellsVerifiesAndReads() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The body is one JSON line; it holds "custom_player_id":"p7" only if GoogleBilling
            // forwarded the id from withCustomPlayerId.
            byte[] answer = ("{\"valid\":" + new Scanner(exchange.getRequestBody()).nextLine().contains("\"custom_player_id\":\"p7\"") + "}").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // Port 0 took a free port, and this points TfgReceiptVerifierServer at it.
        System.setProperty(TfgReceiptVerifierServer.URL_PROPERTY, "http://localhost:" + server.getAddress().getPort());
        // The public half goes to withGoogle; the private half signs the purchase data below.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, "Play"), paidStore);
        BillingManager manager = builder().withProducts(Arrays.asList("gem", "sub")).withCustomPlayerId(() -> "p7")
                .withGoogle(Base64.encodeToString(keys.getPublic().getEncoded(), 0), null)
                .withPayloadBuilder(id -> "payload-" + id).build();
        // Runs the queued onServiceConnected, which reports billing started.
        ShadowLooper.idleMainLooper();
        verify(listener).onBillingStarted(true);
        manager.updateProductsList();
        assertEquals("sub", manager.getProduct("sub").title);

        Activity activity = Robolectric.setupActivity(Activity.class);
        manager.requestSubscription("sub", activity, "shop", null, new String[]{"old"});
        assertEquals("payload-sub[old]", payload);
        String data = "{\"productId\":\"sub\",\"purchaseToken\":\"t1\"}";
        // Signs the exact bytes later sent as purchase data, so the local signature check passes.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes());
        String signed = Base64.encodeToString(signature.sign(), 0);
        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(data)));
        owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList(signed)));
        Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signed);
        // Reuses the code GoogleBilling gave startIntentSenderForResult, so handleActivityResult
        // doesn't ignore the result.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        manager.handleActivityResult(requestCode, Activity.RESULT_OK, result);
        // Server verification finishes on another thread and posts back to the main looper; this
        // polls for up to about 2 seconds (200 x 10 ms), idling the looper each time.
        for(int i = 0; i < 200 && !manager.isPayingUser(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        server.stop(0);
        // paidStore gives "gem" no buy intent, so the request ends at once as CANCELED.
        manager.requestPurchase("gem", activity);
        verify(listener).onPurchaseFinished(null, PurchaseResult.CANCELED);
        assertTrue(ShadowLog.getLogs().toString().contains("is_paying_user=true"));
        // Returns token t1 and removes the purchase; updatePurchasesList below restores it from
        // the owned list.
        manager.consumeProduct("sub");
        verify(listener).onConsumeFinished("t1", true);
        // The altered signature fails the local check, so INVALID comes back without asking the
        // server, which is already stopped.
        manager.handleActivityResult(requestCode, Activity.RESULT_OK, result.putExtra("INAPP_DATA_SIGNATURE", "AAAA"));
        verify(listener).onPurchaseFinished(any(), eq(PurchaseResult.INVALID));

        manager.updatePurchasesList();
        assertEquals("t1", manager.getPurchase("sub").token);
        manager.onDestroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void amazonSellsAndConsumes() throws Exception {
        BillingManager manager = builder().withAmazon().withProducts(Arrays.asList("gem")).build();
        BillingListener other = mock(BillingListener.class);
        manager.addListener(other);
        manager.updateProductsList();
        assertEquals("gem", manager.getProduct("gem").title);
        manager.requestPurchase("gem", null);
        verify(other).onPurchaseFinished(null, PurchaseResult.FAILED);
        assertTrue(manager.removeListener(other));

        // The Appstore classes never report a successful purchase, so the test reads the private
        // billing field and calls onPurchaseResponse directly, storing receipt r1 for gem.
        Field billing = BillingManager.class.getDeclaredField("billing");
        billing.setAccessible(true);
        ((PurchasingListener) billing.get(manager)).onPurchaseResponse(RequestStatus.SUCCESSFUL, new Receipt("r1", "gem", false));
        manager.consumeProduct("gem");
        // AmazonBilling's consume always returns true, so r1 comes back with true.
        verify(listener).onConsumeFinished("r1", true);
    }
}

/*
 * Checks that a loggedin event starts PurchasesValidationRetryService, and that the service sends
 * each owned purchase to the server for validation. Purchases that pass are consumed; the others
 * stay owned for the next run. The billing client is given one SKU and two owned purchases before
 * Main launches. How often the service may restart is decided by the static
 * EnabledFeatures.lastPurchaseValidationRetryTime, which the test resets and then moves back to
 * reopen the window.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import gameserver.GameServerStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class PurchaseRetryTest {
    /**
     * The same login event is sent three times to exercise the 20-minute gate.
     */
    private static final String LOGGEDIN = "[{\"f\":\"loggedin\",\"p\":{\"session_id\":\"s-1\",\"start_view\":\"map\"}}]";

    /**
     * loggedin starts the retry service, again only after 20 minutes; the service consumes the
     * purchases the server validates and leaves the others owned for the next run.
     */
    @Test
    public void loggedinRetriesPurchaseValidation() throws Exception {
        GameServerStandIn server = AppHost.start();
        // Resets the static retry time, which may be left over from an earlier test, so that the
        // first loggedin starts the service.
        EnabledFeatures.lastPurchaseValidationRetryTime = -1;
        BillingClient.resetForTest();
        BillingClient.addSkuDetailsForTest("{\"productId\": \"coins_500\", \"price\": \"$3.99\", \"price_amount_micros\": 3990000}");
        BillingClient.addOwnedPurchaseForTest(new Purchase("{\"orderId\": \"GPA.1\", \"purchaseToken\": \"valid:GPA.1\", \"productId\": \"coins_500\"}", ""));
        // The second purchase's token is expected to fail validation and stay owned.
        BillingClient.addOwnedPurchaseForTest(new Purchase("{\"orderId\": \"GPA.2\", \"purchaseToken\": \"refused-2\", \"productId\": \"coins_200\"}", ""));
        Main main = AppHost.launchMain();
        AppHost.answerPoll(AppHost.page(main), "[{\"f\":\"user_id\",\"p\":{\"user_id\":42}}]");

        AppHost.answerPoll(AppHost.page(main), LOGGEDIN);
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(PurchasesValidationRetryService.class.getName(), service.getComponent().getClassName());
        AppHost.answerPoll(AppHost.page(main), LOGGEDIN);
        // A second loggedin right after the first starts nothing, because the 20 minutes have not
        // passed.
        assertNull(shadowOf(main).getNextStartedService());
        // Moving the last retry back by 1,200,000 ms (20 × 60 × 1000, that is 20 minutes) lets the
        // next loggedin start the service again.
        EnabledFeatures.lastPurchaseValidationRetryTime -= 1200000L;
        AppHost.answerPoll(AppHost.page(main), LOGGEDIN);
        assertEquals(service.getComponent(), shadowOf(main).getNextStartedService().getComponent());

        // The first run sends both tokens and consumes only valid:GPA.1, so the second run sends
        // refused-2 alone.
        assertEquals("[valid:GPA.1, refused-2]", sentForValidation(server, service).toString());
        assertEquals("[refused-2]", sentForValidation(server, service).toString());
    }

    /** Runs the service once and returns the tokens it sent for validation. */
    private static List<String> sentForValidation(GameServerStandIn server, Intent service) throws Exception {
        // Cleared so that only this run's requests are counted.
        server.requests.clear();
        // Runs the service once with flags 0 and start id 1, then waits 1.5 s for the validation
        // calls to go out.
        Robolectric.buildService(PurchasesValidationRetryService.class, service).create().startCommand(0, 1);
        AppHost.settle(1500);
        List<String> tokens = new ArrayList<>();
        for (String request : server.requests) {
            if (request.contains("/purchases/validate")) {
                // Tokens are looked for in a fixed order, so the list shows which tokens were
                // sent, not the order they were sent in.
                for (String token : new String[]{"valid:GPA.1", "refused-2"}) {
                    if (request.contains(token)) tokens.add(token);
                }
            }
        }
        return tokens;
    }
}

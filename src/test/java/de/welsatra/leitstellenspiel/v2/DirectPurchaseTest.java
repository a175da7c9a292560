/*
 * Covers the direct-purchase popup that Main opens for coins_window with direct_purchase_coins.
 * openPopup answers a poll with a price and the player's current coins, checks request code 669
 * and launches the popup; sku seeds a billing product whose title is built from its id. The first
 * test expects the popup to state the missing coins and offer a package that covers them, and to
 * close without a validation request on an unpaid answer. The second expects the regular package,
 * and checks that "go to shop" returns a result that Main turns into the shop.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import gameserver.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class DirectPurchaseTest {

    /** coins_window with direct_purchase_coins: the cheapest package covering the gap, sale first. */
    @Test
    public void directPurchaseOffersBestPackage() throws Exception {
        GameServerStandIn server = AppHost.start();
        BillingClient.resetForTest();
        sku("coins_200", "$1.99", 1990000);
        sku("coins_500", "$3.99", 3990000);
        sku("coins_1200", "$7.99", 7990000);
        Main main = AppHost.loggedInMain();

        // A price of 500 with 120 coins leaves a gap of 500 − 120 = 380.
        Activity popup = openPopup(main, 500, 120);
        assertEquals("You need 380 more coins.", text(popup, R.id.mainTitle));
        // coins_1200 is offered although coins_500 would cover 380 at a lower price: a sale
        // package comes first, and the shop test shows coins_1200 labelled Sale.
        assertEquals("1200 Coins ", text(popup, R.id.itemTitle));
        assertEquals("Buy for $7.99", text(popup, R.id.itemPrice));

        // The store here answers unpaid: the popup closes and nothing goes for validation.
        server.requests.clear();
        popup.findViewById(R.id.itemPrice).performClick();
        AppHost.settle(1000);
        // An unpaid answer still closes the popup.
        assertTrue(popup.isFinishing());
        assertFalse(server.requests.toString().contains("/purchases/validate"));
    }

    /** Without a sale package the recommended regular one is offered; "go to shop" has Main open the shop. */
    @Test
    public void goToShopOpensTheShop() throws Exception {
        BillingClient.resetForTest();
        // Only 200 and 500 are seeded, so no sale package is available.
        sku("coins_200", "$1.99", 1990000);
        sku("coins_500", "$3.99", 3990000);
        Main main = AppHost.loggedInMain();

        // The gap is 300 − 0 = 300; 200 falls short, so 500 is the package that covers it.
        Activity popup = openPopup(main, 300, 0);
        assertEquals("500 Coins ", text(popup, R.id.itemTitle));
        popup.findViewById(R.id.goToShopButton).performClick();
        assertTrue(popup.isFinishing());
        // The popup's result is handed to Main by hand, and Main then starts the shop with request
        // code 668.
        shadowOf(main).receiveResult(popup.getIntent(), shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        ShadowActivity.IntentForResult shop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CoinsClaimActivity.class.getName(), shop.intent.getComponent().getClassName());
        assertEquals(668, shop.requestCode);
    }

    /**
     * The price and coin amount are spliced into the poll JSON as numbers; request code 669 marks
     * the popup, as opposed to 668 for the shop.
     */
    private static Activity openPopup(Main main, int price, int coins) throws Exception {
        AppHost.answerPoll(AppHost.page(main), "[{\"f\":\"coins_window\",\"p\":{\"direct_purchase_coins\":" + price
                + ",\"current_coins_amount\":" + coins + "}}]");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(669, started.requestCode);
        Activity popup = AppHost.launch(started.intent);
        AppHost.settle(1500);
        return popup;
    }

    private static void sku(String id, String price, long micros) throws Exception {
        // substring(6) drops the six characters of "coins_", so coins_500 gets the title "500
        // Coins (Game)".
        BillingClient.addSkuDetailsForTest("{\"productId\": \"" + id + "\", \"price\": \"" + price + "\", \"price_amount_micros\": "
                + micros + ", \"title\": \"" + id.substring(6) + " Coins (Game)\"}");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

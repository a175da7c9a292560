/*
 * Drives the coin shop through Main's page bridge under Robolectric: AppHost starts the game
 * server and logs in, BillingClient is seeded with product details, and a polled coins_window
 * message makes Main start CoinsClaimActivity for a result. The first test checks the rows of the
 * buy list, and checks that an unpaid store answer sends no validation request. The second follows
 * the free-coins tab through a failed page load back to Main's world selection, then relaunches
 * the shop for a world without video rewards.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.tabs.TabLayout;

import de.welsatra.leitstellenspiel.v2.Model.GameServer;

import gameserver.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class CoinsShopTest {

    /** coins_window without direct_purchase_coins: the shop lists the server's products billing knows. */
    @Test
    public void coinsWindowOpensShopWithBillingPrices() throws Exception {
        GameServerStandIn server = AppHost.start();
        // Reset before seeding so that products from an earlier test can't add rows, since the
        // assertions below count exactly two.
        BillingClient.resetForTest();
        // Each product is one JSON SkuDetails entry; price_amount_micros is the price times one
        // million, so 1990000 is 1.99.
        BillingClient.addSkuDetailsForTest("{\"productId\": \"coins_200\", \"price\": \"$1.99\", \"price_amount_micros\": 1990000, \"title\": \"200 Coins (Game)\"}");
        BillingClient.addSkuDetailsForTest("{\"productId\": \"coins_1200\", \"price\": \"$7.99\", \"price_amount_micros\": 7990000, \"title\": \"1200 Coins (Game)\"}");
        Main main = AppHost.loggedInMain();

        // A poll answer is a JSON array of {f: handler name, p: params}. An empty p has no
        // direct_purchase_coins, so Main opens the full shop rather than the direct-purchase
        // popup.
        AppHost.answerPoll(AppHost.page(main), "[{\"f\":\"coins_window\",\"p\":{}}]");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CoinsClaimActivity.class.getName(), started.intent.getComponent().getClassName());
        // 668 is the request code for the shop; DirectPurchaseTest expects 669 for the popup, so
        // the code tells Main which screen returned.
        assertEquals(668, started.requestCode);

        // The captured intent is launched as a real activity, and settle gives billing time to
        // answer before the list is read.
        Activity shop = AppHost.launch(started.intent);
        AppHost.settle(1500);
        // The buy tab plus the free-coins tab; compare the single tab for a world without video
        // rewards in the next test.
        assertEquals(2, ((TabLayout) shop.findViewById(R.id.tabs)).getTabCount());
        RecyclerView list = shop.findViewById(R.id.coins_buy_item_list);
        assertEquals(2, list.getChildCount());
        assertEquals("", text(list, 0, R.id.itemSaleType));
        // The title "200 Coins (Game)" shows as "200 Coins ": the parenthesised part is cut and
        // the space before it is kept.
        assertEquals("200 Coins ", text(list, 0, R.id.itemTitle));
        assertEquals("$1.99", text(list, 0, R.id.itemPrice));
        // Row 1 (coins_1200) carries the Sale label, while row 0 has an empty one.
        assertEquals(shop.getString(R.string.Sale), text(list, 1, R.id.itemSaleType));
        assertEquals("$7.99", text(list, 1, R.id.itemPrice));

        // The store here answers unpaid: nothing goes to the server for validation.
        server.requests.clear();
        // Clicking the price starts a purchase, and the test billing answers it without payment.
        list.getChildAt(0).findViewById(R.id.itemPrice).performClick();
        AppHost.settle(1000);
        // The whole request list is searched as one string, so any recorded request containing
        // /purchases/validate fails the test.
        assertFalse(server.requests.toString().contains("/purchases/validate"));
    }

    /**
     * The free-coins tab: when its page can't load, "other worlds" returns to Main's world
     * selection; a world without video rewards has the buy tab alone.
     */
    @Test
    public void freeCoinsTabFollowsTheWorld() throws Exception {
        Main main = AppHost.loggedInMain();
        // Opens the shop directly, without a coins_window message from the page.
        main.showCoinsClaimActivity(null);
        Intent open = shadowOf(main).getNextStartedActivity();
        Activity shop = AppHost.launch(open);
        WebView freeCoins = shop.findViewById(R.id.video_reward_content_layout).findViewById(R.id.wvf_webview);
        // With no active network, the free-coins page's start counts as a failed load.
        shadowOf((ConnectivityManager) shop.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Calling the WebViewClient's onPageStarted by hand runs the page-start check without a
        // real load.
        shadowOf(freeCoins).getWebViewClient().onPageStarted(freeCoins, freeCoins.getUrl(), null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button of the error dialog is the "other worlds" choice; after it, the shop
        // finishes with a result.
        AppHost.settle(100);
        assertTrue(shop.isFinishing());
        // Robolectric doesn't deliver activity results on its own, so the shop's result code and
        // intent are handed to Main, which then starts ServerSelectionActivity.
        shadowOf(main).receiveResult(open, shadowOf(shop).getResultCode(), shadowOf(shop).getResultIntent());
        assertEquals(ServerSelectionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Each world without video rewards is set as preferred in turn. The last one stays
        // preferred, which is enough because any of them should hide the tab.
        for (GameServer world : ServerUtilities.getAvailableServers(main)) {
            if (!world.getVideoRewardsEnabled()) ServerUtilities.setPreferredServer(main, world);
        }
        // Relaunching with the same intent builds the shop for the newly preferred world.
        shop = AppHost.launch(open);
        assertEquals(1, ((TabLayout) shop.findViewById(R.id.tabs)).getTabCount());
    }

    /**
     * Reads the TextView with the given id in a list row. The row is a child index, so only rows
     * the RecyclerView has laid out can be read.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}

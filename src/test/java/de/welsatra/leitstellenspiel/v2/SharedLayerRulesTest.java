/*
 * Checks under Robolectric the string forms and state rules of shared helpers: URLs from
 * URLBuilder and GameServer once a preferred world is set, LocaleHelper's stored locale and its
 * text forms, TutorialController's delegate notifications across save and restore, and
 * GoogleBilling's inventory lookup by product id. The URL, tutorial and billing tests reset the
 * statics they change, so later tests start clean.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import de.welsatra.leitstellenspiel.v2.InAppUtils.GoogleBilling;
import de.welsatra.leitstellenspiel.v2.InAppUtils.Inventory;
import de.welsatra.leitstellenspiel.v2.InAppUtils.ServerProduct;
import de.welsatra.leitstellenspiel.v2.Loca.LocaleHelper;
import de.welsatra.leitstellenspiel.v2.Model.GameServer;

import gameserver.GameServerStandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the shared classes that the jobs rest on: URL forms, locale strings, tutorial flag, inventory. */
@RunWith(RobolectricTestRunner.class)
public class SharedLayerRulesTest {
    /**
     * The application context carries the preferences that the URL and locale helpers read and
     * write.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void urlsHaveTheFormTheirCallersJoinTo() throws Exception {
        GameServerStandIn server = AppHost.start();
        // The base URL ends in "/", which GetDomain drops.
        GameServer world = new GameServer("Germany", "de", "https://de.game.example/", "https://de.game.example/users/sign_in", Locale.GERMANY, null);
        ServerUtilities.setPreferredServer(context, world);
        // Every start and login URL carries this query, built from the app's version name.
        String query = "app=android&version=" + BuildConfig.VERSION_NAME;

        // Paths are appended to the domain, and a lightbox closes when its URL equals it.
        assertEquals("https://de.game.example", URLBuilder.GetDomain(context));
        // The start page is the domain plus "/?" and the query.
        assertEquals("https://de.game.example/?" + query, URLBuilder.GetStartPage(context));
        // The login page adds the query after its own "?" or "&".
        assertEquals("https://de.game.example/users/sign_in?" + query, world.getLoginUrlWithDefaultParams(context));
        world.setLoginUrl("https://de.game.example/users/sign_in?a=1");
        // A login URL that already has "?a=1" gets "&" and the query, giving
        // "...sign_in?a=1&app=android&version=...".
        assertEquals("https://de.game.example/users/sign_in?a=1&" + query, world.getLoginUrlWithDefaultParams(context));
        // The Play Games auth code is appended as is.
        assertEquals(server.dispatcherURL() + "/login/CODE", URLBuilder.GetDispatcherLoginURL(context) + "CODE");
        assertEquals(server.dispatcherURL() + "/authentications/CODE", URLBuilder.GetDispatcherAuthentications(context) + "CODE");
        // Clears the static preferred server so no later test sees this world.
        AppHost.setStatic(ServerUtilities.class, "preferredServer", null);
    }

    @Test
    public void storedLocaleComesBackAndLocalizesContexts() {
        // With no locale stored yet, getLocale falls back to the system locale.
        assertEquals(LocaleHelper.getSystemLocale(), LocaleHelper.getLocale(context));

        LocaleHelper.setLocale(context, new Locale("de", "DE"));
        assertEquals(new Locale("de", "DE"), LocaleHelper.getLocale(context));
        // onAttach returns a context whose configuration lists the stored locale first.
        assertEquals(new Locale("de", "DE"), LocaleHelper.onAttach(context).getResources().getConfiguration().getLocales().get(0));
        // Accept-Language header and the region-mismatch text.
        assertEquals("de-DE", LocaleHelper.toRFC2616(new Locale("de", "DE")));
        assertEquals("de_DE", LocaleHelper.languageAndCountry(new Locale("de", "DE")));
    }

    @Test
    public void tutorialFlagReachesBothDelegatesOnlyOnChangeAndSurvivesRecreation() {
        TutorialController tutorial = TutorialController.getShared();
        // Starting inactive makes the first setActive(true) a change.
        tutorial.setActive(false);
        List<String> calls = new ArrayList<>();
        tutorial.setMainDelegate(recorder("main", calls));
        tutorial.setMapPointDelegate(recorder("map", calls));
        try {
            tutorial.setActive(true);
            // Setting the same value again notifies no one, so each delegate logs one start only.
            tutorial.setActive(true);
            // The main delegate is always told before the map delegate.
            assertEquals(List.of("main start", "map start"), calls);

            Bundle saved = new Bundle();
            // The bundle records the active state, true here.
            tutorial.onSaveInstanceState(saved);
            tutorial.setActive(false);
            assertEquals(List.of("main start", "map start", "main end", "map end"), calls);

            calls.clear();
            // Restoring true from inactive starts both delegates again; a null bundle changes
            // nothing, so no second start is logged.
            tutorial.onRestoreInstanceState(saved);
            tutorial.onRestoreInstanceState(null);
            assertEquals(List.of("main start", "map start"), calls);
        } finally {
            // The controller is shared, so its delegates and flag are reset even when an assertion
            // fails.
            tutorial.setMainDelegate(null);
            tutorial.setMapPointDelegate(null);
            tutorial.setActive(false);
        }
    }

    private static TutorialDelegate recorder(final String name, final List<String> calls) {
        return new TutorialDelegate() {
            @Override
            public void startTutorial() {
                calls.add(name + " start");
            }

            @Override
            public void endTutorial() {
                calls.add(name + " end");
            }
        };
    }

    @Test
    public void inventoryFindsPurchasesAndDetailsByProductId() throws Exception {
        // Clears the billing client's test details and purchases so no earlier test's data leaks
        // in.
        BillingClient.resetForTest();
        BillingClient.addSkuDetailsForTest("{\"productId\":\"coins_small\",\"price\":\"0,99 €\"}");
        BillingClient.addSkuDetailsForTest("{\"productId\":\"coins_big\",\"price\":\"9,99 €\"}");
        // Only coins_big is owned, so coins_small must have details but no purchase.
        BillingClient.addOwnedPurchaseForTest(new Purchase("{\"productId\":\"coins_big\",\"purchaseToken\":\"token-1\"}", ""));
        // A one-element array lets the listener lambda hand the inventory back to the test.
        final Inventory[] found = new Inventory[1];
        try {
            GoogleBilling billing = new GoogleBilling(context, null, null, (inventory, success) -> found[0] = inventory, null);
            billing.startConnection();
            // Runs the callbacks posted to the main looper, so the connection is up before the
            // query.
            shadowOf(Looper.getMainLooper()).idle();
            Map<String, ServerProduct> products = new HashMap<>();
            products.put("coins_small", null);
            products.put("coins_big", null);
            // coins_gone has no store listing, so its details lookup must come back null.
            products.put("coins_gone", null);
            billing.queryInventory(products);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("0,99 €", found[0].getSkuDetails("coins_small").getPrice());
            assertEquals("9,99 €", found[0].getSkuDetails("coins_big").getPrice());
            assertNull(found[0].getSkuDetails("coins_gone"));
            assertEquals("token-1", found[0].getPurchase("coins_big").getPurchaseToken());
            assertNull(found[0].getPurchase("coins_small"));
        } finally {
            BillingClient.resetForTest();
        }
    }
}

/*
 * Opens a native coin screen for a request from the main page. With direct_purchase_coins present
 * it launches DirectCoinsPurchaseActivity and passes how many coins are missing. Without it, it
 * launches CoinsClaimActivity. Each screen is started for a result with its own request code on
 * Main.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import android.content.Intent;

import de.welsatra.leitstellenspiel.v2.CoinsClaimActivity;
import de.welsatra.leitstellenspiel.v2.DirectCoinsPurchaseActivity;
import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Utils;

public class coins_window implements JSBridgeFunctionInterface_Main {
    @Override
    public void function(Main context, BridgeEvent bridgeEvent) {
        final Long directPurchaseCoins = JsonUtils.GetLongByKeyOrNull("direct_purchase_coins", bridgeEvent.Params);
        final Long currentCoinsAmount = JsonUtils.GetLongByKeyOrNull("current_coins_amount", bridgeEvent.Params);

        if(directPurchaseCoins != null){
            Intent intent = new Intent(context, DirectCoinsPurchaseActivity.class);
            // Example: 1000 requested and 750 held give missingAmountOfCoins 250, converted from
            // long to int before being stored.
            intent.putExtra("missingAmountOfCoins", Utils.longToIntUnsafe(directPurchaseCoins - currentCoinsAmount));

            // The two request codes let the result tell the two screens apart.
            context.startActivityForResult(intent, Main.DIRECT_COINS_WINDOW_CODE);

            return;
        }
        else{
            // Taken whenever direct_purchase_coins is absent, regardless of current_coins_amount.
            Intent marketIntent = new Intent(context, CoinsClaimActivity.class);
            context.startActivityForResult(marketIntent, Main.COINS_CLAIM_CODE);
        }
    }
}

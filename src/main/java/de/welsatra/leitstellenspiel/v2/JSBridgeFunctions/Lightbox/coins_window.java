/*
 * Opens a native coin screen when the lightbox page asks for one. If the event carries
 * direct_purchase_coins, it starts DirectCoinsPurchaseActivity and passes the shortfall against
 * current_coins_amount as an int extra. Otherwise it starts CoinsClaimActivity. Both screens are
 * launched for a result on the Main activity, so Main receives the outcome.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Lightbox;

import android.content.Intent;

import de.welsatra.leitstellenspiel.v2.CoinsClaimActivity;
import de.welsatra.leitstellenspiel.v2.DirectCoinsPurchaseActivity;
import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Utils;

public class coins_window implements JSBridgeFunctionInterface_Lightbox {
    @Override
    public void function(Main context, BridgeEvent bridgeEvent) {
        final Long directPurchaseCoins = JsonUtils.GetLongByKeyOrNull("direct_purchase_coins", bridgeEvent.Params);
        final Long currentCoinsAmount = JsonUtils.GetLongByKeyOrNull("current_coins_amount", bridgeEvent.Params);

        if(directPurchaseCoins != null){
            Intent intent = new Intent(context, DirectCoinsPurchaseActivity.class);
            // The extra is the difference between the two values. For example,
            // direct_purchase_coins 500 and current_coins_amount 320 give missingAmountOfCoins
            // 180.
            intent.putExtra("missingAmountOfCoins", Utils.longToIntUnsafe(directPurchaseCoins - currentCoinsAmount));

            // The two request codes let the activity result tell the two screens apart.
            context.startActivityForResult(intent, Main.DIRECT_COINS_WINDOW_CODE);

            return;
        }
        else {
            // Reached whenever direct_purchase_coins is absent from the params, whatever
            // current_coins_amount holds.
            Intent marketIntent = new Intent(context, CoinsClaimActivity.class);
            context.startActivityForResult(marketIntent, Main.COINS_CLAIM_CODE);
        }
    }
}

/*
 * Opens a coins screen for the page. When direct_purchase_coins is present, it starts the direct
 * purchase activity with the shortfall; otherwise it starts the coins claim activity. Each
 * activity is started for a result.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.MainDesktop;

import android.content.Intent;

import de.welsatra.leitstellenspiel.v2.CoinsClaimActivity;
import de.welsatra.leitstellenspiel.v2.DirectCoinsPurchaseActivity;
import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.MainDesktop;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.Utils;

public class coins_window implements JSBridgeFunctionInterface_MainDesktop{
    public void function(final MainDesktop main, BridgeEvent event){
        Long directPurchaseCoins = JsonUtils.GetLongByKeyOrNull("direct_purchase_coins", event.Params);
        Long currentCoinsAmount = JsonUtils.GetLongByKeyOrNull("current_coins_amount", event.Params);


        if(directPurchaseCoins != null){
            // The shortfall is the requested coins minus the current amount, for example 500 - 120
            // = 380, so this branch needs current_coins_amount as well.
            int missingAmount = Utils.longToIntUnsafe(directPurchaseCoins - currentCoinsAmount);
            Intent intent = new Intent(main, DirectCoinsPurchaseActivity.class);
            intent.putExtra("missingAmountOfCoins", missingAmount);
            // The two request codes let the activity result handling tell the two screens apart.
            main.startActivityForResult(intent, MainDesktop.DIRECT_COINS_WINDOW_CODE);
        } else {
            Intent intent = new Intent(main, CoinsClaimActivity.class);
            main.startActivityForResult(intent, MainDesktop.COINS_CLAIM_CODE);
        }
    }
}

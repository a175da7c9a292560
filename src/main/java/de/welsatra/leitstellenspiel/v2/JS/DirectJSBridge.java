/*
 * Exposes methods that page JavaScript can call on the WebView bridge object, and each one turns
 * its call into an EventBus event for the app. Exceptions are printed and swallowed, so a
 * malformed call posts nothing and never reaches back into JavaScript.
 */
package de.welsatra.leitstellenspiel.v2.JS;

import android.webkit.JavascriptInterface;

import de.welsatra.leitstellenspiel.v2.EventBusMessages.AccountDeletedEvent;
import de.welsatra.leitstellenspiel.v2.EventBusMessages.OpenBuildingLocationEvent;
import de.welsatra.leitstellenspiel.v2.EventBusMessages.ServerSelectEvent;
import de.welsatra.leitstellenspiel.v2.EventBusMessages.ShowHelpshiftButtonEvent;
import de.welsatra.leitstellenspiel.v2.Model.GameServer;
import de.welsatra.leitstellenspiel.v2.ServerUtilities;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class DirectJSBridge {

    @JavascriptInterface
    public void changeServer(final String arguments) {
        if (arguments == null)
            return;

        int serverChoice;
        try {
            // arguments is plain integer text used as an index into getAvailableServers(null); for
            // example, "1" selects the second server. Non-numeric text or an out-of-range index
            // lands in the catch, and no event is posted.
            serverChoice = Integer.parseInt(arguments);
            GameServer gameServer = ServerUtilities.getAvailableServers(null)[serverChoice];

            EventBus.getDefault().post(new ServerSelectEvent(gameServer));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void showNewBuildingDialog(final String arguments){
        try {
            EventBus.getDefault().post(new OpenBuildingLocationEvent());
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * LSS javascript function, that the app gets sent. We can hide the Helpshift Button.
     */
    @JavascriptInterface
    public void hideFAQButton(final String arguments){
        try {
            JSONArray args = new JSONArray(arguments);

            // arguments is JSON array text whose first entry true means hide. So "[true]" posts
            // show=false, while "[]" posts show=true.
            EventBus.getDefault().post(new ShowHelpshiftButtonEvent(!args.optBoolean(0)));
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * LSS javascript function, that the app gets sent.
     */
    @JavascriptInterface
    public void user_delete_success(final String arguments){
        try {
            EventBus.getDefault().post(new AccountDeletedEvent());
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}

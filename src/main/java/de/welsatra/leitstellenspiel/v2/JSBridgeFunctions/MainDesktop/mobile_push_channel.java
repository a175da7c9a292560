package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.MainDesktop;

import de.welsatra.leitstellenspiel.v2.MainDesktop;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public class mobile_push_channel implements JSBridgeFunctionInterface_MainDesktop{
    public void function(final MainDesktop main,  BridgeEvent event){
        //LSS sent a channelId
        //...which will be used to subscribe to the channel
        main.log("mobile_push_channel: " + event.Params);
        // A failure while subscribing is printed and swallowed, so the bridge event ends normally.
        try {
            main.subscribeToNotifications(event.Params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

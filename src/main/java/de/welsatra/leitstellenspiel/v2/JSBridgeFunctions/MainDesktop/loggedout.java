/*
 * Resets the desktop screen after a logout or disconnect. It clears the logged-in flag, reruns the
 * region server check, updates settings visibility, shows the logged-out panel and forgets the
 * cached login URL.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.MainDesktop;

import de.welsatra.leitstellenspiel.v2.MainDesktop;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.PlayGamesServicesImpl;
import de.welsatra.leitstellenspiel.v2.ServerUtilities;

public class loggedout implements JSBridgeFunctionInterface_MainDesktop{
    public void function(final MainDesktop main, BridgeEvent event){
        //user logged out or disconnected
        if(main.isLoggedin){
            PlayGamesServicesImpl.disassociateUserWithServer(main);
        }
        main.isLoggedin = false;
        main.checkIfCurrentServerIsSuggestedByRegion();
        main.setSettingButtonVisibility();
        main.mShownStartView = false;

        //hide loading overlay
        main.hideLoadingScreen();
        main.showLoggedOutPanel(true);

        //remove server's cached login page url
        ServerUtilities.resetLoginURLOnPreferredServer(main);
    }
}

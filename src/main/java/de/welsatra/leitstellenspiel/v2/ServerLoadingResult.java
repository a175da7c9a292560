/*
 * Pairs a success flag with the loaded game server, the value ServerLoadingListener receives.
 */
package de.welsatra.leitstellenspiel.v2;

import de.welsatra.leitstellenspiel.v2.Model.GameServer;

class ServerLoadingResult {
    GameServer gameServer;

    public ServerLoadingResult(boolean successful, GameServer gameServer) {
        this.successful = successful;
        this.gameServer = gameServer;
    }
    boolean successful;

}

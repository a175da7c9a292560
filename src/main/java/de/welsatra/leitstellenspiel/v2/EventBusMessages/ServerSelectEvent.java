/*
 * Event carrying the chosen GameServer; DirectJSBridge.changeServer posts it with a server found
 * by index.
 */
package de.welsatra.leitstellenspiel.v2.EventBusMessages;

import de.welsatra.leitstellenspiel.v2.Model.GameServer;

public class ServerSelectEvent {
    private GameServer gameServer;

    public ServerSelectEvent(GameServer gameServer) {
        this.gameServer = gameServer;
    }

    public GameServer getGameServer() {
        return gameServer;
    }
}

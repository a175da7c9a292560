/*
 * Callback handed the outcome once the game server has loaded.
 */
package de.welsatra.leitstellenspiel.v2;

public interface ServerLoadingListener {
    void serverLoaded(ServerLoadingResult serverLoadingResult);
}

package de.welsatra.leitstellenspiel.v2.JS;

/**
 * Marker interface.
 */
public interface JSBridgeListenerMarker {
}

/*
 * Callback with no arguments or result, called when some work finishes.
 */
package de.welsatra.leitstellenspiel.v2;

public interface CompletionHandler {
    public void handle();
}

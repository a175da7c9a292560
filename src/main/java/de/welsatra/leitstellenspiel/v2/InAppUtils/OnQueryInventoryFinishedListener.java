/*
 * Receives the filled Inventory and true, or null and false on failure.
 */
package de.welsatra.leitstellenspiel.v2.InAppUtils;

public interface OnQueryInventoryFinishedListener {
    void queryInventoryFinished(Inventory inventory, boolean success);
}

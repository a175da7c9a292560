package de.welsatra.leitstellenspiel.v2.WindowsApp;

/**
 * All the input event used for Windows
 */
public enum InputEventIds {
    /**
     * The ordinal is used as the input action id, so reordering constants changes ids.
     */
    CLICK
}

/*
 * Enum with two values, None and Error, describing a show's state.
 */
package de.welsatra.leitstellenspiel.v2;

public enum ShowState {
    None, Error
}

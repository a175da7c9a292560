/*
 * Event with no data, posted when the page asks for the new-building dialog.
 */
package de.welsatra.leitstellenspiel.v2.EventBusMessages;

public class OpenBuildingLocationEvent {
}

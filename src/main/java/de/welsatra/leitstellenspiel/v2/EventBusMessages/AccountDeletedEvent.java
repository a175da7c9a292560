/*
 * Carries no data; the page bridge posts it after a successful account deletion.
 */
package de.welsatra.leitstellenspiel.v2.EventBusMessages;

public class AccountDeletedEvent {
}

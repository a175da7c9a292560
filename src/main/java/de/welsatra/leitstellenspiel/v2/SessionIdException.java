/*
 * Checked exception type with no fields or methods of its own.
 */
package de.welsatra.leitstellenspiel.v2;

public class SessionIdException extends Exception {
}

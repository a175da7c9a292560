/*
 * A checked exception with no fields of its own; callers tell it apart by its type.
 */
package de.welsatra.leitstellenspiel.v2;

public class BrokenRequestException extends Exception{}

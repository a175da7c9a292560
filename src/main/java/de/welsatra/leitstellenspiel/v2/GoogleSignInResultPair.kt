/*
 * Holds a sign-in outcome: instant when already signed in, success, and ID token.
 */
package de.welsatra.leitstellenspiel.v2

class GoogleSignInResultPair(val instant: Boolean, val success: Boolean, val token: String?)

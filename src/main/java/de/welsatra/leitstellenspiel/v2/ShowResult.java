package de.welsatra.leitstellenspiel.v2;

/**
 * Outcome of asking for a rewarded video.
 */
public enum ShowResult {
    ok, error, alreadyStarted
}

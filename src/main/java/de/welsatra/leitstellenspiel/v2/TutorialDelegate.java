package de.welsatra.leitstellenspiel.v2;

/**
 * Told by TutorialController when the tutorial starts or ends.
 */
public interface TutorialDelegate {
    void startTutorial();

    void endTutorial();
}

package de.welsatra.leitstellenspiel.v2;

import android.os.Bundle;

/**
 * Keeps whether the tutorial runs and tells the main screen and the map when that changes.
 */
public class TutorialController {

    private static final String ACTIVE_KEY = "TutorialController.active";

    private static final TutorialController shared = new TutorialController();

    private boolean active = false;
    private TutorialDelegate mainDelegate;
    private TutorialDelegate mapPointDelegate;

    public static TutorialController getShared() {
        return shared;
    }

    public void setMainDelegate(TutorialDelegate delegate) {
        mainDelegate = delegate;
    }

    public void setMapPointDelegate(TutorialDelegate delegate) {
        mapPointDelegate = delegate;
    }

    public boolean getActive() {
        return active;
    }

    /**
     * Setting the current value again tells nobody.
     */
    public void setActive(boolean active) {
        if (this.active == active) return;
        this.active = active;
        tell(mainDelegate);
        tell(mapPointDelegate);
    }

    private void tell(TutorialDelegate delegate) {
        if (delegate == null) return;
        if (active) {
            delegate.startTutorial();
        } else {
            delegate.endTutorial();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(ACTIVE_KEY, active);
    }

    /**
     * A null bundle (first start) keeps the current value.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        setActive(savedInstanceState.getBoolean(ACTIVE_KEY, active));
    }
}

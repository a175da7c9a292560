/*
 * Event telling subscribers whether to show the help button; false only when the page asks to hide
 * it.
 */
package de.welsatra.leitstellenspiel.v2.EventBusMessages;

public class ShowHelpshiftButtonEvent {
    private boolean show = true;

    public ShowHelpshiftButtonEvent(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return this.show;
    }
}

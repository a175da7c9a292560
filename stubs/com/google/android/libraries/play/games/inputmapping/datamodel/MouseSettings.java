// Stand-in for the Play Games input mapping SDK (not served; needs Google Play Games for PC): a value class.
package com.google.android.libraries.play.games.inputmapping.datamodel;

public final class MouseSettings {
    private MouseSettings(boolean allowMouseSensitivityAdjustment, boolean invertMouseMovement) {
    }

    public static MouseSettings create(boolean allowMouseSensitivityAdjustment, boolean invertMouseMovement) {
        return new MouseSettings(allowMouseSensitivityAdjustment, invertMouseMovement);
    }
}

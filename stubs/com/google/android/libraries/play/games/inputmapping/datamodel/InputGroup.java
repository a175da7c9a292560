// Stand-in for the Play Games input mapping SDK (not served; needs Google Play Games for PC): a value class.
package com.google.android.libraries.play.games.inputmapping.datamodel;

import java.util.List;

public final class InputGroup {
    public final String groupLabel;
    public final List<InputAction> inputActions;

    private InputGroup(String groupLabel, List<InputAction> inputActions) {
        this.groupLabel = groupLabel;
        this.inputActions = inputActions;
    }

    public static InputGroup create(String groupLabel, List<InputAction> inputActions) {
        return new InputGroup(groupLabel, inputActions);
    }
}

/*
 * Builds the input map that the Play Games input mapping SDK reads, through MCInputMapProvider, to
 * show a single mouse click action for the desktop app. It reads two labels from the app resources
 * via the global application context, wraps one click action in one group, and returns a new map
 * on every call.
 */
package de.welsatra.leitstellenspiel.v2.WindowsApp;

import android.content.Context;

import com.google.android.libraries.play.games.inputmapping.datamodel.InputAction;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputControls;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputGroup;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputMap;
import com.google.android.libraries.play.games.inputmapping.datamodel.MouseSettings;

import de.welsatra.leitstellenspiel.v2.MainApplication;
import de.welsatra.leitstellenspiel.v2.R;

import java.util.Arrays;
import java.util.Collections;

/**
 * Helper for Windows mouse actions
 */
public class InputSDKHelper {
    /**
     * Creates the InputMap for the mouse actions
     * @return the InputMap
     */
    public static InputMap generateInputActions() {
        Context context = MainApplication.getAppContext();

        // The action id is the ordinal of CLICK, so reordering InputEventIds or inserting entries
        // before CLICK changes the id the SDK reports.
        InputAction clickAction = InputAction.create(
                context.getResources().getString(R.string.DesktopApp_InputMap_Action_CLICK),
                InputEventIds.CLICK.ordinal(),
                InputControls.create(
                        Collections.emptyList(),
                        // mouse control id 10
                        Collections.singletonList(10)
                ));

        InputGroup clickGroup = InputGroup.create(context.getResources().getString(R.string.DesktopApp_InputMap_Group_MOUSE),  Collections.singletonList(clickAction));

        return InputMap.create(Arrays.asList(clickGroup), MouseSettings.create(false, false));
    }
}

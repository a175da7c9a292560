package de.welsatra.leitstellenspiel.v2.WindowsApp;

import com.google.android.libraries.play.games.inputmapping.InputMappingProvider;
import com.google.android.libraries.play.games.inputmapping.datamodel.InputMap;

/**
 * Provides the mouse actions for Windows
 */
public class MCInputMapProvider implements InputMappingProvider {

    /**
     * Get InputMap from helper
     * @return the InputMap
     */
    @Override
    public InputMap onProvideInputMap() {
        // A new InputMap is built on every call; nothing is cached.
        return InputSDKHelper.generateInputActions();
    }

}

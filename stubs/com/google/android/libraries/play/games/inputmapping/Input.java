// Stand-in for the Play Games input mapping SDK (not served; needs Google Play Games for PC): one
// client per app that keeps the provider it is given.
package com.google.android.libraries.play.games.inputmapping;

import android.content.Context;

public final class Input {
    private static final Input CLIENT = new Input();

    private InputMappingProvider inputMappingProvider;

    private Input() {
    }

    public static Input getInputMappingClient(Context context) {
        return CLIENT;
    }

    public void setInputMappingProvider(InputMappingProvider provider) {
        inputMappingProvider = provider;
    }
}

/*
 * Applies LocaleHelper's locale to the application context when it is attached. The same locale is
 * applied again after every configuration change.
 */
package de.welsatra.leitstellenspiel.v2.Loca;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class LocalizableApp extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleHelper.onAttach(this);
    }
}

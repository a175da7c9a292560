/*
 * Base activity that keeps its resources in the locale chosen through LocaleHelper.
 * attachBaseContext wraps every new context with that locale. The locale field records the locale
 * the activity is showing. onResume compares the field with LocaleHelper's current value and
 * recreates the activity when they differ, for example after another screen changed the language
 * while this one was paused.
 */
package de.welsatra.leitstellenspiel.v2.Loca;

import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;

import de.welsatra.leitstellenspiel.v2.Utils;

import java.util.Locale;

public abstract class LocalizableActivity extends AppCompatActivity {

    /**
     * Holds the system default only until onCreate reads the stored locale.
     */
    private Locale locale = Locale.getDefault();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.hideSystemBars(this);
        // Read after hiding the system bars so the field matches the locale the base context was
        // built with.
        this.locale = LocaleHelper.getLocale(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        this.locale = LocaleHelper.getLocale(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!locale.equals(LocaleHelper.getLocale(this))) {
            recreate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Refreshed on pause so that a change made while the activity is in the background is
        // caught by the comparison in onResume.
        this.locale = LocaleHelper.getLocale(this);
    }

    /**
     * Set the locale.
     *
     * @param locale The locale to select.
     */
    public void updateLocale(Locale locale) {
        // Saved through LocaleHelper before recreate, so the rebuilt activity's attachBaseContext
        // picks up the new locale.
        LocaleHelper.setLocale(this, locale);
        this.locale = locale;
        recreate();
    }
}

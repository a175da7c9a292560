/*
 * Covers two consent paths. The first resets the platform consent state and seeds the IAB GPP keys
 * in default SharedPreferences with a US national section whose sale opt-out is set. It then runs
 * the app from launch to Main and expects ConsentManagerImpl to report a US policy where no
 * consent is required but ads are denied. The second drives GDPRConsentActivity's accept and
 * decline buttons and checks the flags each writes to the app's main preferences, plus the OK
 * result both return.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.dorrefen.xyconsent.XyConsentInfo;
import com.dorrefen.xyconsent.XyConsentPolicy;
import com.dorrefen.xyconsent.XyConsentState;
import com.google.android.ump.UserMessagingPlatform;
import com.iab.gpp.encoder.GppModel;
import com.iab.gpp.encoder.field.UsNatField;
import com.iab.gpp.encoder.section.UsNat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class ConsentTest {

    @Test
    public void mainGathersConsentBeforeAdsAndReadsTheStoredUsOptOut() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // Reset so that a consent answer from an earlier test doesn't carry into the gathering
        // Main performs.
        UserMessagingPlatform.getConsentInformation(context).reset();
        GppModel gpp = new GppModel();
        // Both the opt-out notice and the sale opt-out fields are set to 1, so the stored US
        // string records a sale opt-out.
        gpp.setFieldValue(UsNat.NAME, UsNatField.SALE_OPT_OUT_NOTICE, 1);
        gpp.setFieldValue(UsNat.NAME, UsNatField.SALE_OPT_OUT, 1);
        // IABGPP_HDR_GppString and IABGPP_GppSID are the standard GPP keys in the default
        // preferences; section id 7 names the US national section.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("IABGPP_HDR_GppString", gpp.encode())
                .putString("IABGPP_GppSID", "7").commit();
        // Nothing has been gathered before launch, so the state starts out UNKNOWN.
        assertEquals(XyConsentState.UNKNOWN, ConsentManagerImpl.getConsentInfo().getConsentState());

        AppHost.start();
        Activity loading = AppHost.launchApp();
        assertTrue(AppHost.follow(loading, 20000) instanceof Main);

        XyConsentInfo info = ConsentManagerImpl.getConsentInfo();
        // NOT_REQUIRED together with canShowAds false: no form is needed, yet the stored opt-out
        // alone denies ads.
        assertEquals(XyConsentState.NOT_REQUIRED, info.getConsentState());
        assertEquals(XyConsentPolicy.US, info.getConsentPolicy());
        assertFalse(info.getCanShowAds());
        assertTrue(info.isKnownAdConsentDenied());
    }

    @Test
    public void consentScreenShowsItsTextsAndStoresTheAnswer() {
        Activity screen = Robolectric.buildActivity(GDPRConsentActivity.class).setup().get();
        assertEquals(screen.getString(R.string.System_Popup_Consent_Question),
                ((TextView) screen.findViewById(R.id.consentPopupTitle)).getText().toString());
        screen.findViewById(R.id.consentPopupButtonAccept).performClick();
        // Mode 0 is MODE_PRIVATE, and the file name comes from the main_sharedpref string
        // resource.
        SharedPreferences prefs = screen.getSharedPreferences(screen.getString(R.string.main_sharedpref), 0);
        assertTrue(prefs.getBoolean("GDPR_REQUESTED", false));
        assertTrue(prefs.getBoolean("AD_TRACKING_PERMISSION", false));
        assertTrue(prefs.getBoolean("USER_DATA_PERMISSION", false));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(GDPRConsentActivity.class).setup().get();
        screen.findViewById(R.id.consentPopupButtonDecline).performClick();
        // The defaults of true make these checks fail if decline left the keys unset, so decline
        // must write false over accept's true values.
        assertFalse(prefs.getBoolean("AD_TRACKING_PERMISSION", true));
        assertFalse(prefs.getBoolean("USER_DATA_PERMISSION", true));
        // Decline also ends with RESULT_OK: the result tells the caller that the question was
        // answered, not what the answer was.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}

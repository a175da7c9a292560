/*
 * Shows a consent screen whose texts come from string resources and whose logo is picked from the
 * locale's country code, then stores the user's answer and closes. The click handlers rely on the
 * view fields that onCreate fills with findViewById; each field stays null if its view is not
 * found, and the safe calls then skip it. Accepting and declining both record that the question
 * was asked, set two permission flags through SharedPreferencesHelper, and finish with RESULT_OK.
 * A caller therefore learns the choice only from the stored flags, not from the result code.
 */
package de.welsatra.leitstellenspiel.v2

import android.app.Activity
import android.os.Build
import android.view.animation.AccelerateDecelerateInterpolator
import de.welsatra.leitstellenspiel.v2.Loca.LocaleHelper
import de.welsatra.leitstellenspiel.v2.Loca.LocalizableActivity

class GDPRConsentActivity : LocalizableActivity() {

    var logoView: android.widget.ImageView? = null
    var titleTextView: android.widget.TextView? = null
    var thesis1TextView: android.widget.TextView? = null
    var thesis2TextView: android.widget.TextView? = null
    var learnMoreButton: android.widget.ImageButton? = null
    var learnMoreText: android.widget.TextView? = null
    var learnMoreLayout: android.widget.LinearLayout? = null
    var learnMoreTextExpanded: android.widget.TextView? = null
    var buttonAccept: android.widget.Button? = null
    var buttonDecline: android.widget.Button? = null
    var scrollView: android.widget.ScrollView? = null

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gdpr_consent)

        // Keys are country codes and values are drawable names, and some names differ from their
        // code, e.g. "GB" maps to logo_uk and "JP" to logo_ja. A country not listed gives null.
        val logos = mapOf<String?, String>(
            "US" to "logo_us", "GB" to "logo_uk", "AU" to "logo_au", "PL" to "logo_pl", "CZ" to "logo_cz",
            "DK" to "logo_dk", "DE" to "logo_de", "ES" to "logo_es", "MX" to "logo_mx", "FI" to "logo_fi",
            "FR" to "logo_fr", "IT" to "logo_it", "JP" to "logo_ja", "KR" to "logo_kr", "NO" to "logo_no",
            "NL" to "logo_nl", "PT" to "logo_pt", "RO" to "logo_ro", "RU" to "logo_ru", "SK" to "logo_sk",
            "SE" to "logo_se", "TR" to "logo_tr", "UA" to "logo_ua"
        )

        logoView = findViewById(R.id.consentPopupLogoView)
        titleTextView = findViewById(R.id.consentPopupTitle)
        titleTextView.let { it?.setText(getString(R.string.System_Popup_Consent_Question)) }
        thesis1TextView = findViewById(R.id.consentPopupThesis1)
        thesis1TextView.let { it?.setText(getString(R.string.System_Popup_Consent_AdExperience)) }
        thesis2TextView = findViewById(R.id.consentPopupThesis2)
        thesis2TextView.let { it?.setText(getString(R.string.System_Popup_Consent_Thirdparty)) }
        learnMoreButton = findViewById(R.id.consentPopupLearnMoreButton)
        learnMoreText = findViewById(R.id.consentPopupLearnMoreText)
        learnMoreText.let { it?.setText(getString(R.string.System_Popup_Consent_LearnMore)) }
        learnMoreLayout = findViewById(R.id.consentPopupLearnMoreLayout)
        learnMoreTextExpanded = findViewById(R.id.consentPopupLearnMoreTextExpanded)
        learnMoreTextExpanded.let { it?.setText(getString(R.string.System_Popup_Consent_LearnMoreText)) }
        buttonAccept = findViewById(R.id.consentPopupButtonAccept)
        buttonAccept.let { it?.setText(getString(R.string.System_Popup_Consent_ConsentButton)) }
        buttonDecline = findViewById(R.id.consentPopupButtonDecline)
        buttonDecline.let { it?.setText(getString(R.string.System_Popup_Consent_DontConsentButton)) }
        scrollView = findViewById(R.id.consentPopupScrollView)

        // Set the logo for the user's country
        val countrycode = LocaleHelper.getLocale(this).country
        // An unlisted country leaves logoName null, so no logo from the map is set; any exception
        // from the lookup is caught and only printed, so the screen still opens.
        var logoName:String? = logos.get(countrycode)
        try {
            // Resolves the drawable by name at runtime under this fixed package name rather than
            // through R, so a map entry with no matching drawable yields id 0.
            val id = resources.getIdentifier(logoName, "drawable", "de.welsatra.leitstellenspiel.v2")
            if (logoView != null) {
                logoView!!.setImageResource(id)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Expand the 'Learn More' section when clicked
    fun expandLearnMoreSection(view: android.view.View) {
        // Null when the layout view was not found; the final else branch then returns without
        // starting any rotation.
        var visibility = learnMoreLayout?.visibility

        // Open section
        if (visibility != null && visibility == android.view.View.GONE) {
            learnMoreLayout?.visibility = android.view.View.VISIBLE

            // scrollToDescendant exists only from API 29 (Q); on older devices the section opens
            // without scrolling to its text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                learnMoreTextExpanded?.let { scrollView?.scrollToDescendant(it) }
            }
        } else if (visibility != null && visibility == android.view.View.VISIBLE) {
            // Close section
            learnMoreLayout?.visibility = android.view.View.GONE
        } else {
            return
        }

        // The arrow turns to 180° while the section is open and back to 0° when it closes, so a
        // toggle during a running animation still ends matching the section state.
        var additionalAngle = 180.0f
        // Reads the visibility after the toggle above, so opening yields 180 and closing yields 0.
        var newAngle:Float = if (learnMoreLayout?.visibility == android.view.View.VISIBLE) additionalAngle else 0.0f
        learnMoreButton?.animate()?.rotation(newAngle)?.setInterpolator(AccelerateDecelerateInterpolator())
    }

    // Function is called if clicked the 'Consent' button
    fun consentClicked(view: android.view.View) {
        // Remember that we asked for consent
        SharedPreferencesHelper.setGDPRRequested()
        // Remember that we have consent
        SharedPreferencesHelper.setAdTrackingPermission(true)
        SharedPreferencesHelper.setUserDataPermission(true)
        // Return with RESULT_OK and finish
        setResult(Activity.RESULT_OK)
        finish()
    }

    // Function is called if clicked the 'Decline consent' button
    fun declineConsentClicked(view: android.view.View) {
        // Remember that we asked for consent
        SharedPreferencesHelper.setGDPRRequested()
        // Remember that we have NOT given consent
        SharedPreferencesHelper.setAdTrackingPermission(false)
        // Writes the same keys as consentClicked but with false, so whichever button is pressed
        // last decides the stored permissions.
        SharedPreferencesHelper.setUserDataPermission(false)
        // Return with RESULT_OK and finish
        setResult(Activity.RESULT_OK)
        finish()
    }
}

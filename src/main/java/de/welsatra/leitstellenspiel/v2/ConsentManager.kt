package de.welsatra.leitstellenspiel.v2

import android.annotation.SuppressLint
import android.app.Activity
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import de.welsatra.common.SupportSystem

/**
 * Consent manager (singleton) in compliance with GDPR.
 *
 */
class ConsentManager private constructor(activity: Activity) {

    /**
     * Listener interface to register if gathering consent is complete.
     *
     */
    interface OnConsentGatheringCompleteListener {

        /**
         * Callback method for when the gathering consent process has been completed.
         * Called from the consent form dismissal listener once the consent form (if one was required) has been dismissed,
         * or when updating the consent information failed.
         * Parameters: error - will be null if there was no error.
         */
        fun consentGatheringComplete(error: FormError?)

    }

    /**
     * Completion handler for consent requirement check result
     *
     */
    interface ConsentRequirementCheckCompletionHandler {

        /**
         * Completion handler method, called when work to check if the user needs to provide GDPR consent finished
         *
         * @param consentRequired True if consent is required (for personalized ads), false otherwise
         */
        fun completionHandler(consentRequired: Boolean)

    }

    /**
     * Fetched once from the activity passed to the first getInstance call and shared by every
     * method of this singleton.
     */
    private val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(activity)

    /**
     * Returns whether or not ads should be requested.
     * <p>
     * This method will return true by default on startup even if a consent update has not been
     * attempted.
     * <p>
     * This method returns true if consent has been gathered in a previous session of the app
     * or if the user is in a region that does not require consent to display ads.
     */
    fun canRequestAds(): Boolean {
        return consentInformation.canRequestAds()
    }

    /**
     * Returns whether or not the app should display a way for the user to edit his consent status.
     * <p>
     * @return Returns true if the user can edit their consent status and false otherwise.
     * <p>
     */
    fun isPrivacyOptionsRequired(): Boolean {
        // Only REQUIRED gives true; NOT_REQUIRED and UNKNOWN, the status before an update has
        // finished, both give false.
        return (consentInformation.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
    }

    /**
     * Gathers user consent if required for the user's region.
     * <p>
     * This method also runs the passed listener when work is done.
     *
     * @param activity      Activity that will present the consent form if needed
     * @param onConsentGatheringCompleteListener listener for user consent gathering success/failure
     */
    fun gatherConsent(activity: Activity, onConsentGatheringCompleteListener: OnConsentGatheringCompleteListener) {
        SupportSystem.getSupportSettings(activity)

        // No debug settings, so the device's real geography decides whether a form is needed.
        val params = ConsentRequestParameters.Builder().build()

        // Request an update for the consent information
        consentInformation.requestConsentInfoUpdate(activity, params, {
                // consent information state updated.
                // Load and show a consent form if the consent status requires one.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                    // Runs whether or not a form was shown, so the listener is called exactly once
                    // per gatherConsent call, either here or from the failure callback.
                    onConsentGatheringCompleteListener.consentGatheringComplete(it)
                }
            }, {
                // handle the error.
                onConsentGatheringCompleteListener.consentGatheringComplete(it)
            })
    }

    /**
     * Requests consent with the debug geography set to EEA and shows the consent form if required.
     */
    fun gatherConsentWithEEADebugGeography(activity: Activity) {
        // Makes the consent request treat the device as located in the EEA, so the form path is
        // taken there too.
        val debugSettings = ConsentDebugSettings.Builder(activity)
            .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
            .build()


        // No listener is passed in, so the caller is never told when the update or the form
        // finishes.
        val params = ConsentRequestParameters
            .Builder()
            .setConsentDebugSettings(debugSettings)
            .build()

        // Request an update for the consent information
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                // consent information state updated.
                // Load and show a consent form if the consent status requires one.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                }
            },
            {
                // errors are ignored
            })
    }

    /**
     * Shows Consent Form for the user to change their consent status.
     *
     * @param activity The activity that should own the new form displayed on top of it.
     * @param onConsentFormDismissedListener The listener to notify when the user is done with the consent form.
     */
    fun showPrivacyOptionsForm(activity: Activity, onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener) {
        // The form is owned and shown by the platform library; this class keeps no state about it.
        UserMessagingPlatform.showPrivacyOptionsForm(
            activity,
            onConsentFormDismissedListener
        )
    }

    companion object {

        /**
         * The activity is used only in the constructor and is not stored as a field.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: ConsentManager? = null

        /**
         * Gets a shared ConsentManager instance.
         *
         * @param activity The activity on which we will be displaying consent forms.
         *
         */
        fun getInstance(activity: Activity): ConsentManager {
            // Only the first call constructs, so activities passed on later calls are ignored.
            if (instance == null) {
                instance = ConsentManager(activity)
            }
            return instance!!
        }

    }
}

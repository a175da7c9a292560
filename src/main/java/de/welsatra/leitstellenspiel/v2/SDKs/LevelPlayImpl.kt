/*
 * Wraps the LevelPlay rewarded-video SDK as a singleton. init starts the SDK once and, on success,
 * creates the rewarded ad for the configured unit and loads it. Listener callbacks are posted to
 * the main looper, where they update the loading and show flags, publish readiness through the
 * isAdReady LiveData, and reload after an ad closes. showVideo needs a finished init, no running
 * show, a user id and a ready ad. It sets server parameters as SDK metadata before showing, and
 * holds the caller's delegate weakly until the ad closes or fails to display.
 */
package de.welsatra.leitstellenspiel.v2.SDKs

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

import de.welsatra.leitstellenspiel.v2.MainApplication
import de.welsatra.leitstellenspiel.v2.R
import de.welsatra.leitstellenspiel.v2.RewardedVideoDelegate
import de.welsatra.leitstellenspiel.v2.ShowResult

import java.lang.ref.WeakReference

object LevelPlayImpl
{
    // The SDK callbacks change these flags only inside postMain blocks, on the main looper.
    private var isInitInProgress = false
    private var isInitialized = false
    private var isAdLoading = false
    private var rewardedVideo: LevelPlayRewardedAd? = null
    // Weak, so the singleton holds no strong reference to the delegate; get() returns null once it
    // is collected.
    private var delegate = WeakReference<RewardedVideoDelegate?>(null)
    private var showInProgress = false
    private val mainHandler = Handler(Looper.getMainLooper())
    // Backing value of isAdReady. setAdReady writes value directly, which LiveData allows only on
    // the main thread.
    private val _isAdReady = MutableLiveData<Boolean>(false)

    private inline fun postMain(crossinline block: () -> Unit)
    {
        mainHandler.post {
            block()
        }
    }

    private fun setAdReady(newValue: Boolean)
    {
        _isAdReady.value = newValue
    }

    private val listener = object : LevelPlayRewardedAdListener
    {
        // Each callback re-reads the ad's own readiness rather than assuming a value, so observers
        // see what the SDK reports.
        override fun onAdLoaded(adInfo: LevelPlayAdInfo)
        {
            postMain {
                isAdLoading = false
                setAdReady(internalIsAdReady())
            }
        }

        override fun onAdLoadFailed(error: LevelPlayAdError)
        {
            postMain {
                isAdLoading = false
                setAdReady(internalIsAdReady())
            }
        }

        override fun onAdDisplayed(adInfo: LevelPlayAdInfo)
        {
            postMain {
                setAdReady(internalIsAdReady())
            }
        }

        override fun onAdInfoChanged(adInfo: LevelPlayAdInfo)
        {
            postMain {
                setAdReady(internalIsAdReady())
            }
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo)
        {
            // Notifies the delegate before clearing it, then resets showInProgress so a new
            // showVideo call can start.
            postMain {
                setAdReady(internalIsAdReady())
                delegate.get()
                    ?.onRewardedVideoAdShowFailed(error)
                delegate = WeakReference<RewardedVideoDelegate?>(null)
                showInProgress = false
            }
        }

        override fun onAdClosed(adInfo: LevelPlayAdInfo)
        {
            // Clears the delegate and requests the next ad; loadAd does nothing while an ad is
            // still ready or loading.
            postMain {
                delegate = WeakReference<RewardedVideoDelegate?>(null)
                loadAd()
                showInProgress = false
            }
        }

        override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo)
        {
            // On reward only a toast is shown; the delegate is not called here.
            postMain {
                toastSuccess()
            }
        }
    }

    private fun loadAd()
    {
        // Keeps at most one load in flight, and does nothing before init has succeeded or while an
        // ad is ready. If rewardedVideo is null, isAdLoading stays false.
        if (isInitialized && !internalIsAdReady() && !isAdLoading)
        {
            rewardedVideo?.let {
                it.loadAd()
                isAdLoading = true
            }
            setAdReady(internalIsAdReady())
        }
    }

    @JvmStatic
    fun init(activity: Activity)
    {
        // Calls during a running init or after success are ignored. After onInitFailed clears
        // isInitInProgress, a later call tries again.
        if (!isInitialized && !isInitInProgress)
        {
            isInitInProgress = true

            val initRequest = LevelPlayInitRequest.Builder(activity.resources.getString(R.string.is_app_key)).build()
            // Both resource strings are read now, so the async callback needs no activity.
            val adUnitId = activity.resources.getString(R.string.is_add_unit_id)
            LevelPlay.init(activity, initRequest, object : LevelPlayInitListener
            {
                override fun onInitSuccess(configuration: LevelPlayConfiguration)
                {
                    postMain {
                        isInitialized = true
                        isInitInProgress = false
                        rewardedVideo = LevelPlayRewardedAd(adUnitId)
                        rewardedVideo?.setListener(listener)
                        loadAd()
                    }
                }

                override fun onInitFailed(error: LevelPlayInitError)
                {
                    postMain {
                        isInitInProgress = false
                    }
                }
            })
        }
    }

    @JvmStatic
    var isAdReady: LiveData<Boolean> = _isAdReady

    // Starts a load first, so a newly attached observer can soon receive true; observe also
    // delivers the current value right away.
    @JvmStatic
    fun setAvailabilityObserver(owner: LifecycleOwner, observer: Observer<Boolean>)
    {
        loadAd()
        isAdReady.observe(owner, observer)
    }

    @JvmStatic
    fun removeAvailabilityObserver(observer: Observer<Boolean>)
    {
        isAdReady.removeObserver(observer)
    }

    @JvmStatic
    private fun internalIsAdReady(): Boolean {
        // The comparison with true maps a missing ad to false.
        return rewardedVideo?.isAdReady() == true
    }

    @JvmStatic
    fun setRewardedVideoDelegate(del: RewardedVideoDelegate?)
    {
        delegate = WeakReference(del)
    }

    @JvmStatic
    fun showVideo(
        activity: Activity,
        userId: String?,
        placement: String?,
        missionId: String?,
        environment: String?,
        del: RewardedVideoDelegate?
    ): ShowResult
    {
        if (!isInitialized)
        {
            return ShowResult.error
        }

        if (showInProgress)
        {
            return ShowResult.alreadyStarted
        }

        // The delegate is set before the readiness check and cleared again if the check fails, so
        // a rejected call leaves no delegate behind.
        setRewardedVideoDelegate(del)
        if (userId == null || !internalIsAdReady())
        {
            setRewardedVideoDelegate(null)
            return ShowResult.error
        }

        // Server parameter setzen
        val serverParams = hashMapOf<String, String>()
        serverParams["user_id"] = userId
        missionId?.let {serverParams["mission_id"] = it}
        environment?.let {serverParams["environment"] = it}
        // Each entry becomes a key=value string, e.g. user_id=42 and mission_id=7.
        LevelPlay.setMetaData("LevelPlay_Rewarded_Server_Params", serverParams.toLevelPlayServerParams())

        rewardedVideo?.let()
        {
            // Set before showAd so an immediate second call returns alreadyStarted; onAdClosed or
            // onAdDisplayFailed clear it again.
            showInProgress = true
            if (placement != null)
            {
                it.showAd(activity, placement)
            }
            else
            {
                it.showAd(activity)
            }
            return ShowResult.ok
        }

        return ShowResult.error
    }

    @JvmStatic
    fun showError(ctx: Context?, messageId: Int, buttonTextId: Int, onDismiss: DialogInterface.OnDismissListener?)
    {
        // Nothing is shown for a null context. Since the dialog is not cancelable, the button is
        // the way to dismiss it, which then fires onDismiss.
        ctx?.let()
        {
            AlertDialog
                .Builder(it)
                .setTitle(R.string.dialog_error_title)
                .setMessage(messageId)
                .setPositiveButton(buttonTextId) { dialog, _ -> dialog.dismiss() }
                .setOnDismissListener(onDismiss)
                .setIcon(R.drawable.ic_alert_colored)
                .setCancelable(false)
                .show()
        }
    }

    @JvmStatic
    fun showGeneralError(ctx: Context?, onDismiss: DialogInterface.OnDismissListener?)
    {
        showError(ctx, R.string.Market_FreeCoins_Error, R.string.Market_FreeCoins_ErrorAction, onDismiss)
    }

    @JvmStatic
    fun toastSuccess()
    {
        // Uses the application context, so the toast does not depend on an activity.
        Toast.makeText(MainApplication.getAppContext(), R.string.Market_FreeCoins_ToastSuccess, Toast.LENGTH_LONG).show()
    }
}

/**
 * Turns each entry into "key=value" in the map's iteration order; an empty map gives an empty
 * list.
 */
fun <K, V> Map<K, V>.toLevelPlayServerParams(): ArrayList<String>
{
    return ArrayList(map { (k, v) -> "$k=$v" })
}

/*
 * Shows a rewarded-video page from the server in a child WebViewFragment and sends the page's
 * bridge events to handler classes found by event name through reflection. Resume and pause are
 * passed on to IronSourceImpl. An ad failure is shown as an error dialog at once if the fragment
 * is active. Otherwise it is stored in the static showState and shown at the next onResume, which
 * then resets it. Dismissing the dialog reloads the page, and availability changes are pushed into
 * the page as a JavaScript call.
 */
package de.welsatra.leitstellenspiel.v2.ui.coins;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ironsource.mediationsdk.logger.IronSourceError;

import de.welsatra.leitstellenspiel.v2.BridgeEventListener;
import de.welsatra.leitstellenspiel.v2.IronSourceImpl;
import de.welsatra.leitstellenspiel.v2.MCWebChromeClient;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;
import de.welsatra.leitstellenspiel.v2.R;
import de.welsatra.leitstellenspiel.v2.RewardedVideoDelegate;
import de.welsatra.leitstellenspiel.v2.ShowState;
import de.welsatra.leitstellenspiel.v2.URLBuilder;
import de.welsatra.leitstellenspiel.v2.WebViewFragment;

import java.lang.reflect.Method;

public class RewardedVideoFragment extends Fragment implements RewardedVideoDelegate, DialogInterface.OnDismissListener, IronSourceImpl.RewardedVideoAvailabilityListener {

    public WebViewFragment contentFragment;
    private MCWebChromeClient webChromeClient = new MCWebChromeClient(getActivity());
    /**
     * Static, so a pending error set while one instance was inactive is shown by whichever
     * instance resumes next.
     */
    private static ShowState showState = ShowState.None;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Guards against a null state before onResume switches on it.
        showState = showState != null ? showState : ShowState.None;

        View root = inflater.inflate(R.layout.fragment_rewarded_video, container, false);

        // A page restored with the fragment is kept and gets its listener back.
        Fragment restored = getChildFragmentManager().findFragmentById(R.id.video_reward_content_layout);
        if (restored instanceof WebViewFragment) {
            contentFragment = (WebViewFragment) restored;
            contentFragment.setChromeClientIfNeeded(webChromeClient);
        } else {
            // With no restored page, a new one is created for the video reward URL and added to
            // the content container.
            contentFragment = WebViewFragment.newInstance(webChromeClient, URLBuilder.GetVideoReward(getContext()));
            getChildFragmentManager().beginTransaction().add(R.id.video_reward_content_layout, contentFragment).commit();
        }
        // Set after both branches, so restored and new pages both route their events to this
        // fragment.
        contentFragment.setBridgeEventListener(mVideoRewardBridge);
        contentFragment.setLoadingAnimation(false);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        IronSourceImpl.onResume(getActivity());

        // Only Error has an action: the general error dialog, with this fragment as dismiss
        // listener so closing it reloads the page.
        switch (showState) {
            case Error:
                IronSourceImpl.showGeneralError(getContext(), this);
                break;
            case None:
                default: break;
        }

        // Reset so a stored error is shown once, not on every later resume.
        showState = ShowState.None;
    }

    @Override
    public void onPause() {
        super.onPause();
        IronSourceImpl.onPause(getActivity());
    }

    private void log(String log) {
        Log.d(this.getClass().getSimpleName(), log);
    }

    private void logEvent(BridgeEvent bridgeEvent) {
        Log.d(this.getClass().getSimpleName(), bridgeEvent.Name);
    }

    // Dispatches bridge events to the matching JSBridgeFunctions.RewardedVideos class via reflection
    private BridgeEventListener mVideoRewardBridge = new BridgeEventListener() {
        @Override
        public void onEvent(BridgeEvent bridgeEvent) {
            log("VideoRewardBridge: " + bridgeEvent.Name);

            Object bridgeObj = null;
            try
            {
                // Any lookup failure is ignored and leaves bridgeObj null, which makes the code
                // below create and cache a new handler.
                bridgeObj = contentFragment.getBridge().getCachedFunction(bridgeEvent.Name);
            }catch(Exception ex){ }

            Class reflectionClass = null;
            try {
                // The handler class is named after the event, e.g. event "Foo" loads
                // JSBridgeFunctions.RewardedVideos.Foo; an unknown name throws and is logged
                // below.
                reflectionClass = Class.forName("de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.RewardedVideos." + bridgeEvent.Name);
                // getMethod finds only a public method named "function" taking this fragment and
                // the event.
                Method method = reflectionClass.getMethod("function", RewardedVideoFragment.class, BridgeEvent.class);

                if(bridgeObj == null) {
                    // Needs a no-argument constructor; the instance is cached on the bridge, so
                    // any state it holds persists across events of the same name.
                    bridgeObj = reflectionClass.newInstance();
                    contentFragment.getBridge().cacheFunction(bridgeEvent.Name, bridgeObj);
                }
                method.setAccessible(true);
                method.invoke(bridgeObj, RewardedVideoFragment.this, bridgeEvent);
            } catch (Exception e) {
                // Missing classes or methods, failed instantiation, and exceptions thrown inside
                // the handler all end here and are only logged.
                Log.w(RewardedVideoFragment.this.getClass().getSimpleName(), "Bridge event " + bridgeEvent.Name + " not handled", e);
            }
        }
    };

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError error) {
        if(error != null)
            Log.e(this.getClass().getSimpleName(), error.toString());
        else
            Log.e(this.getClass().getSimpleName(), "Rewarded video ad show failed");

        // Showing a dialog needs an attached fragment; when inactive, the error is deferred to
        // onResume instead.
        if (isFragmentUIActive()) {
            showState = ShowState.None;
            IronSourceImpl.showGeneralError(getContext(), this);
        }else
            showState = ShowState.Error;
    }

    public boolean isFragmentUIActive() {
        // True only while added, not detached and not being removed.
        return isAdded() && !isDetached() && !isRemoving();
    }

    private void showGeneralError () {
        showError(R.string.Market_FreeCoins_Error, R.string.Market_FreeCoins_ErrorAction);
    }

    private void showError(int messageRes, int buttonTextRes) {
        Context context = getContext();

        // getContext() is null once the fragment is detached, in which case no dialog is shown.
        if(context != null) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_error_title)
                    .setMessage(messageRes)
                    .setPositiveButton(buttonTextRes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Reloading the page after the dialog closes, however it was closed.
                            contentFragment.reloadPage();
                        }
                    })
                    .setIcon(R.drawable.ic_alert_colored)
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        contentFragment.reloadPage();
    }

    @Override
    public void videoChangedAvailability(boolean available) {
        // Sends the current value of hasRewardedVideo(), not the available argument, into the
        // page.
        if (contentFragment != null)
            contentFragment.executeJs("setVideosAvailability(" + IronSourceImpl.hasRewardedVideo() + ")");
    }
}

/*
 * Callback for a rewarded video ad that failed to show, receiving its error.
 */
package de.welsatra.leitstellenspiel.v2;

import com.ironsource.mediationsdk.logger.IronSourceError;

public interface RewardedVideoDelegate {
   void onRewardedVideoAdShowFailed(IronSourceError error);
}

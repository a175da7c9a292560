/*
 * Supplies the coin shop tabs: the buy-coins page at position 0 and, only when video rewards are
 * enabled, the rewarded-video page at position 1.
 */
package de.welsatra.leitstellenspiel.v2.ui.coins;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.welsatra.leitstellenspiel.v2.R;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {
    /**
     * Indexed by page position, so it needs an entry for every position getCount can report.
     */
    @StringRes
    private static final int[] TAB_TITLES = new int[]{
            R.string.Market_buyCoinsTitle,
            R.string.Market_freeCoinsTitle
    };
    private final Context mContext;
    private final boolean videoRewardsEnabled;

    public SectionsPagerAdapter(Context context, FragmentManager fm, boolean videoRewardsEnabled) {
        super(fm);
        mContext = context;
        this.videoRewardsEnabled = videoRewardsEnabled;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        switch(position)
        {
            case 0:
                return new CoinsBuyFragment();
            default:
                // Covers position 1, the only other position reachable when getCount returns 2.
                return new RewardedVideoFragment();
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        // With rewards disabled only one page exists, so position 1 is never requested.
        return this.videoRewardsEnabled ? 2 : 1;
    }
}

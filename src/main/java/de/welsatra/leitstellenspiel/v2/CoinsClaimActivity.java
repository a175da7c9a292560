/*
 * Builds the coins screen, with a toolbar that has an up button and a tab strip bound to a view
 * pager whose pages come from SectionsPagerAdapter. The preferred server's video-rewards flag is
 * read once here and decides which pages the adapter gets. Main starts this screen for a result
 * and reads that result under its coins request code.
 */
package de.welsatra.leitstellenspiel.v2;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import de.welsatra.leitstellenspiel.v2.Loca.LocalizableActivity;
import de.welsatra.leitstellenspiel.v2.Model.GameServer;
import de.welsatra.leitstellenspiel.v2.ui.coins.SectionsPagerAdapter;

/**
 * Coins shop: the buy tab, and the free-coins tab when the world has video rewards. The free-coins
 * page may finish it with an "otherWorlds" result (see WebViewFragment).
 */
public class CoinsClaimActivity extends LocalizableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coins_claim);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        GameServer gameServer = ServerUtilities.getPreferredServer(this);
        // A missing preferred server counts as rewards turned off, so the pager is built without
        // the free-coins page instead of failing.
        boolean videoRewardsEnabled = gameServer != null && gameServer.getVideoRewardsEnabled();

        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new SectionsPagerAdapter(this, getSupportFragmentManager(), videoRewardsEnabled));
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow takes the same path as the system back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

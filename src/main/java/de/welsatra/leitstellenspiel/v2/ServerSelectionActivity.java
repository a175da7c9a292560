/*
 * Shows the stored list of game servers, each row with a name and a flag icon, and saves the
 * tapped one as the preferred server before closing with RESULT_OK. Rows are built from
 * ServerUtilities.getAvailableServers, and a tap indexes that same array again, so row positions
 * follow the array's order. Flag images load through the shared Volley image loader and refresh
 * their rows as they arrive. A settings button opens the general settings screen.
 */
package de.welsatra.leitstellenspiel.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import de.welsatra.leitstellenspiel.v2.Loca.LocalizableActivity;
import de.welsatra.leitstellenspiel.v2.Model.GameServer;
import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.List;

public class ServerSelectionActivity extends LocalizableActivity implements ServerSelectionAdapter.ItemClickListener {

    private RecyclerView mListView;
    private ProgressBar mProgressBar;
    private ServerSelectionAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.initImageLoader(this);

        setTitle(R.string.title_activity_main);
        setContentView(R.layout.activity_server_selection);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ImageButton settings = findViewById(R.id.settings_button);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(ServerSelectionActivity.this, GeneralSettingsActivity.class);
                startActivity(intent);
            }
        });

        mProgressBar = findViewById(R.id.server_selection_progress);
        mProgressBar.setVisibility(View.GONE);

        mListView = findViewById(R.id.server_selection_item_list);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mListView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(mListView.getContext(), layoutManager.getOrientation());
        mListView.addItemDecoration(itemDecoration);

        // specify an adapter
        mAdapter = new ServerSelectionAdapter(this);

        // The data is filled before the adapter is attached, so the first layout already has every
        // row.
        fillList();
        mAdapter.setClickListener(this);

        mListView.setAdapter(mAdapter);
    }

    private void fillList() {
        GameServer[] gameServers = ServerUtilities.getAvailableServers(this);
        // With no stored list the adapter gets no data and the screen stays empty.
        if (gameServers == null) {
            return;
        }

        List<ServerSelectionAdapter.ServerSelectionItem> data = new ArrayList<>(gameServers.length + 1);
        int serverIndex = 0;
        for (final GameServer gameServer : gameServers) {
            final ServerSelectionAdapter.ServerSelectionItem item = new ServerSelectionAdapter.ServerSelectionItem(gameServer.getName());
            data.add(item);

            // The row position is captured per server, because serverIndex keeps changing while
            // later image loads are still pending.
            final int itemIndex = serverIndex;
            ImageLoader.ImageContainer container = VolleySingleton.getInstance(getApplicationContext()).getImageLoader().get(gameServer.getFlag(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // An immediate response arrives during get itself, and its bitmap is taken
                    // from the returned container below, so only later responses need to set the
                    // icon and refresh the row.
                    if (isImmediate) {
                        return;
                    }

                    item.setIcon(response.getBitmap());

                    // Only the one row is redrawn, e.g. a flag for the third server refreshes
                    // position 2.
                    mAdapter.notifyItemChanged(itemIndex);
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            // A cached flag is available at once; otherwise this bitmap may still be null, and the
            // later response fills it in.
            if (container != null) {
                item.setIcon(container.getBitmap());
            }

            serverIndex++;
        }

        mAdapter.setData(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes the array the rows were built from, so the tapped row maps to its
        // server as long as that list hasn't been replaced in between.
        ServerUtilities.setPreferredServer(this, ServerUtilities.getAvailableServers(this)[position]);
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home: {
                this.onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}

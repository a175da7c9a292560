/*
 * Lets the user switch map filter options on and off, grouped by title, and returns the selection.
 * onCreate reads a JSON object from the "map_filter" extra, whose keys are group names and whose
 * values are arrays of option objects. It fills one CollapsableFragment per group, reusing
 * fragments restored by the FragmentManager and creating and adding the rest. Checked states are
 * saved per item id and applied again when items are rebuilt. Leaving through back or the home
 * button writes every fragment's items into the same JSON shape and returns it with RESULT_OK
 * under "map_filter".
 */
package de.welsatra.leitstellenspiel.v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import de.welsatra.leitstellenspiel.v2.Loca.LocalizableActivity;
import de.welsatra.leitstellenspiel.v2.fragments.CollapableAdapter;
import de.welsatra.leitstellenspiel.v2.fragments.CollapsableFragment;
import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterOptionsActivity extends LocalizableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<CollapsableFragment> collapsableFragments = new ArrayList<>();


        Utils.initImageLoader(this);

        setTitle(R.string.title_activity_filter);

        setContentView(R.layout.activity_filter_options);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // With home-as-up enabled, the toolbar's home button reaches onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {

            // After recreation the FragmentManager has already restored the fragments, so they are
            // reused by position instead of adding duplicates: the group at index i gets the i-th
            // restored fragment.
            List<CollapsableFragment> existingFragments = getCollapsableFragments();
            // Malformed JSON throws a JSONException, which is caught below; groups after the
            // failure are not built, but fragments already created are still added.
            JSONObject filterOptions = new JSONObject(getIntent().getStringExtra("map_filter"));
            Iterator<String> iterator = filterOptions.keys();
            int index = 0;

            while (iterator.hasNext()) {
                final String curGroupName = iterator.next();
                JSONArray curGroupFilterOptions = filterOptions.getJSONArray(curGroupName);
                CollapsableFragment curFragment;

                // Only newly created fragments go into collapsableFragments, so only these are
                // added by the transaction below.
                if (index < existingFragments.size()) {
                    curFragment = existingFragments.get(index);
                } else {
                    curFragment = new CollapsableFragment();
                    collapsableFragments.add(curFragment);
                }
                // Sets the checked flag of the item at the tapped position in the fragment's
                // current data, then recolours the fragment's status buttons.
                curFragment.setItemCheckListener(new CollapableAdapter.ItemCheckListener() {
                    @Override
                    public void onChecked(View view, boolean isChecked, int position) {
                        curFragment.getData().get(position).setChecked(isChecked);
                        curFragment.changeStatusButtonsColor();
                    }
                });

                List<CollapableAdapter.CollapsableItem> curItems = new ArrayList<>();

                for (int i = 0; i < curGroupFilterOptions.length(); i++) {
                    JSONObject filterOption = curGroupFilterOptions.getJSONObject(i);
                    CollapableAdapter.CollapsableItem curItem = new CollapableAdapter.CollapsableItem(filterOption);
                    // A saved value overrides the value from the JSON, and an item with no saved
                    // entry keeps its JSON value. Saved flags are keyed by item id alone, so items
                    // with the same id in different groups share one flag.
                    if(savedInstanceState != null){
                        curItem.setChecked(savedInstanceState.getBoolean(curItem.getId(), curItem.isChecked()));
                    }

                    curItems.add(curItem);
                    // Runs before setData; an icon that is already cached is set on the item right
                    // away.
                    loadImage(curItem, curFragment);
                }
                curFragment.setTitle(curGroupName);
                curFragment.setData(curItems);
                // Counts groups, which gives the position used to pick a restored fragment.
                index++;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Committed even when empty, as happens when every fragment was restored.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (CollapsableFragment fragment : collapsableFragments) {
            transaction.add(R.id.collapsableContainer, fragment);
        }
        transaction.commit();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores one boolean per item in the activity's Bundle, keyed only by item id.
        List<CollapsableFragment> fragments = getCollapsableFragments();
        for(CollapsableFragment fragment: fragments){
            List<CollapableAdapter.CollapsableItem> data = fragment.getData();
            for(CollapableAdapter.CollapsableItem item: data){
                outState.putBoolean(item.getId(), item.isChecked());
            }
        }
    }

    private void loadImage(final CollapableAdapter.CollapsableItem item, final CollapsableFragment fragment) {
        // Items without an icon URL get no image request.
        if (item.getIconURL() == null) return;

        ImageLoader.ImageContainer container = VolleySingleton.getInstance(getApplicationContext()).getImageLoader().get(item.getIconURL(), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // An immediate response is handled through the container returned below; a later
                // response sets the loaded bitmap and asks the fragment to redraw just that item.
                if (!isImmediate) {
                    item.setIcon(response.getBitmap());
                    fragment.update(item);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // The bitmap is null when it is not cached yet, and the later callback then fills it in.
        if (container != null) {
            item.setIcon(container.getBitmap());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button acts like back, so it also returns the selection.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        Intent intent = new Intent();
        intent.putExtra("map_filter",serializeOptions());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * Rebuilds the input shape by mapping each fragment title to an array of item.toJSON values;
     * fragments with the same title overwrite each other. If put throws, the object built so far
     * is returned.
     */
    private String serializeOptions() {
        JSONObject data = new JSONObject();

        try {
            for (CollapsableFragment fragment : getCollapsableFragments()) {
                String title = fragment.getTitle();
                JSONArray values = new JSONArray();
                for (CollapableAdapter.CollapsableItem item : fragment.getData()) {
                    values.put(item.toJSON());
                }
                data.put(title,values);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data.toString();
    }




    /**
     * Keeps only the CollapsableFragment instances from the FragmentManager, in its order; the
     * list is empty before any fragment is added.
     */
    private List<CollapsableFragment> getCollapsableFragments(){
        List<CollapsableFragment> collapsableFragments = new ArrayList<>();

        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        for(Fragment fragment : fragmentList){
            if(fragment instanceof CollapsableFragment){
                collapsableFragments.add((CollapsableFragment) fragment);
            }
        }
        return collapsableFragments;
    }

    /**
     * Maps LIGHT, DARK and SYSTEM to 0, 1 and 2, read through getIntValue.
     */
    enum MapAppearance{
        LIGHT(0), DARK(1), SYSTEM(2);

        private final int value;
        private MapAppearance(int value) {
            this.value = value;
        }

        public int getIntValue() {
            return value;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}

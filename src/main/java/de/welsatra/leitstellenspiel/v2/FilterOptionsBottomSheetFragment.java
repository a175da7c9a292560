/*
 * A bottom-sheet dialog that shows filter categories parsed from a JSON string, one collapsible
 * child fragment per top-level key, and reports the user's checks when it closes. The JSON arrives
 * through newInstance's arguments. onViewCreated reuses existing child fragments by position or
 * creates new ones, fills them with items, starts icon loads and adds new fragments in one
 * transaction. Check state lives in the items; it is saved to the instance-state bundle under each
 * item id and restored on recreation. onDismiss serializes every child's title and items back to
 * JSON and passes the result to the delegate.
 */
package de.welsatra.leitstellenspiel.v2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import de.welsatra.leitstellenspiel.v2.fragments.CollapableAdapter;
import de.welsatra.leitstellenspiel.v2.fragments.CollapsableFragment;
import de.welsatra.leitstellenspiel.v2.utils.VolleySingleton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterOptionsBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Filled from the arguments in onCreate and never null after that; it is empty when no
     * argument was given.
     */
    public String jsonString = null;
    /**
     * Receives the serialized options on dismiss. It is set in onAttach only when the host context
     * implements the interface, and cleared again in onDetach and onDestroy.
     */
    public FilterOptionsBottomSheetFragmentListener delegate = null;

    /**
     * Each constant carries an explicit int, so its number does not depend on declaration order.
     */
    enum MapAppearance {
        LIGHT(0),
        DARK(1),
        SYSTEM(2);

        private final int value;

        MapAppearance(int value) {
            this.value = value;
        }

        public int getIntValue() {
            return value;
        }
    }

    public interface FilterOptionsBottomSheetFragmentListener {
        void onFilterOptionsBottomSheetFragmentClosed(String options);
    }

    /**
     * Passing the JSON through arguments lets the framework restore it when the fragment is
     * recreated.
     */
    public static FilterOptionsBottomSheetFragment newInstance(String jsonString) {
        FilterOptionsBottomSheetFragment fragment = new FilterOptionsBottomSheetFragment();
        Bundle args = new Bundle();
        args.putString("jsonString", jsonString);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.jsonString = getArguments().getString("jsonString");
        }
        if(this.jsonString == null) {
            // An empty string makes new JSONObject throw in onViewCreated; that exception is
            // caught there, so no categories get filled.
            this.jsonString = "";
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Any host that does not implement the listener leaves delegate null, and dismiss then
        // reports nothing.
        if (context instanceof FilterOptionsBottomSheetFragmentListener) {
            delegate = (FilterOptionsBottomSheetFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.delegate = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_options_bottom_sheet_fragment, container, false);

        View closeBtn = view.findViewById(R.id.closeFilters);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing leads to onDismiss, which sends the serialized options to the
                // delegate.
                FilterOptionsBottomSheetFragment.this.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bsp. [{'id':'9','caption':'Rettungswache','iconURL':'...'}]

        List<CollapsableFragment> fragmentsToBeRegistered = new ArrayList<>();

        Context context = this.getContext();

        // Without a context the method returns before any JSON parsing, image loading or
        // child-fragment transaction.
        if(context == null) {
            return;
        }

        Utils.initImageLoader(context);

        try {

            // Children already present, such as those the child fragment manager restored after
            // recreation. Index i pairs the i-th JSON key with the i-th existing child, so
            // recreation does not duplicate them. With 3 keys and 2 existing children, keys 0 and
            // 1 reuse them and key 2 gets a new fragment added below.
            List<CollapsableFragment> fragments = getCollapsableFragments();

            JSONObject baseObj = new JSONObject(this.jsonString);
            Iterator<String> keys = baseObj.keys();
            int i = 0;

            while (keys.hasNext()) {
                String key = keys.next();

                JSONArray items = baseObj.getJSONArray(key);

                // We immediately use the key as title string and if the amount of parsed categories is greater than the amount of collapsable fragments
                // already created by this class then we create and register a new collapsable fragment
                CollapsableFragment collapsableFragment;
                if(i < fragments.size()) {
                    collapsableFragment = fragments.get(i);
                } else {
                    collapsableFragment = new CollapsableFragment();
                    fragmentsToBeRegistered.add(collapsableFragment);
                }

                // Writes the new check state into the item at pos, then lets the fragment refresh
                // its status buttons.
                collapsableFragment.setItemCheckListener(new CollapableAdapter.ItemCheckListener() {
                    @Override
                    public void onChecked(View view, boolean isChecked, int pos) {
                        CollapableAdapter.CollapsableItem item = collapsableFragment.getData().get(pos);
                        item.setChecked(isChecked);
                        collapsableFragment.changeStatusButtonsColor();
                    }
                });

                List<CollapableAdapter.CollapsableItem> data = new ArrayList<>();

                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);

                    CollapableAdapter.CollapsableItem collapsableItem = new CollapableAdapter.CollapsableItem(item);

                    // The item's parsed state is the default when the bundle has no entry. All
                    // categories share one bundle, so two items with the same id restore the same
                    // value.
                    if (savedInstanceState != null) {
                        collapsableItem.setChecked(savedInstanceState.getBoolean(collapsableItem.getId(), collapsableItem.isChecked()));
                    }
                    data.add(collapsableItem);
                    // The item is already in data, so a cached icon set synchronously is shown
                    // once setData runs.
                    loadImage(collapsableItem, collapsableFragment);
                }

                collapsableFragment.setTitle(key);
                collapsableFragment.setData(data);

                i += 1;
            }

        } catch (JSONException e) {
            // Parsing stops at the failing key; categories filled before it keep their data, and
            // fragments created so far are still added below.
            e.printStackTrace();
        }

        // All newly created children go into the container in one transaction; commit schedules it
        // rather than running it inline.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (CollapsableFragment f : fragmentsToBeRegistered) {
            transaction.add(R.id.collapsableContainer, f);
        }
        transaction.commit();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        List<CollapsableFragment> fragments = getCollapsableFragments();

        for (CollapsableFragment f : fragments) {
            List<CollapableAdapter.CollapsableItem> items = f.getData();
            for (CollapableAdapter.CollapsableItem item : items) {
                // Item ids are the keys, the same ones onViewCreated reads back.
                outState.putBoolean(item.getId(), item.isChecked());
            }
        }
    }

    private void loadImage(CollapableAdapter.CollapsableItem item, CollapsableFragment fragment) {
        // Without a URL the item keeps whatever icon it already has.
        if (item.getIconURL() == null) {
            return;
        }
        ImageLoader loader = VolleySingleton.getInstance(MainApplication.getAppContext()).getImageLoader();
        ImageLoader.ImageContainer container = loader.get(item.getIconURL(), new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // An immediate response is covered by the container check below, so this branch
                // only handles later deliveries and pushes the bitmap to the fragment through
                // update.
                if (!isImmediate) {
                    item.setIcon(response.getBitmap());
                    fragment.update(item);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // The container's bitmap is the cached image, or null when none is cached yet.
        if (container != null) {
            item.setIcon(container.getBitmap());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Serialization happens on every dismiss, whether from the close button, a swipe or a back
        // press.
        if(this.delegate != null) {
            this.delegate.onFilterOptionsBottomSheetFragmentClosed(this.serializeOptions());
        }
    }

    public void onCloseBtnClick(View v) {
        dismiss();
    }

    /**
     * Produces {"title": [item JSON, ...], ...}. Two children with the same title share one key,
     * and the later one overwrites the earlier. On a JSONException the object keeps the categories
     * added so far.
     */
    private String serializeOptions() {
        JSONObject compiledResult = new JSONObject();

        try {
            for (CollapsableFragment f : getCollapsableFragments()) {

                String categoryName = f.getTitle();
                JSONArray itemResultArr = new JSONArray();

                for (CollapableAdapter.CollapsableItem item : f.getData()) {
                    itemResultArr.put(item.toJSON());
                }

                compiledResult.put(categoryName, itemResultArr);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return compiledResult.toString();
    }

    /**
     * Only CollapsableFragment children are kept, in the order the child fragment manager returns
     * them.
     */
    private List<CollapsableFragment> getCollapsableFragments() {

        List<CollapsableFragment> list = new ArrayList<>();

        List<Fragment> fragments = getChildFragmentManager().getFragments();

        for (Fragment f : fragments) {
            if (f instanceof CollapsableFragment) {
                list.add(((CollapsableFragment) f));
            }
        }

        return list;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.delegate = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // Runs when the dialog shows: it sizes the sheet to 66% of screen height and expands it.
        // For a 2400 px screen, 2400 × 0.66 = 1584 px, and the int cast truncates any fraction.
        dialog.setOnShowListener(d -> {
            // Get bottom sheet view
            BottomSheetDialog sheetDialog = (BottomSheetDialog) d;
            // The Material container view for the sheet; if it is missing, the default size and
            // state stay.
            FrameLayout bottomSheet = sheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);

                // Set custom height (66% of screen height)
                int screenHeight = getResources().getDisplayMetrics().heightPixels;
                int desiredHeight = (int) (screenHeight * 0.66);
                bottomSheet.getLayoutParams().height = desiredHeight;
                bottomSheet.requestLayout();

                // Expand the bottom sheet
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return dialog;
    }

    @Override
    public int getTheme() {
        return R.style.FilterOptionsFragmentTheme;
    }

}

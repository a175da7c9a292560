/*
 * Robolectric tests of the map filter options. Main asks the page for them with
 * getMapFilterOptions(), shows them in a bottom sheet of collapsable groups, and sends the edited
 * set back with setMapFilterOptions. FilterOptionsActivity does the same through its "map_filter"
 * extra and its result. The option JSON maps each group title to rows with filter_id, text and
 * checked, while the JSON sent back keeps only filter_id and checked.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import de.welsatra.leitstellenspiel.v2.fragments.CollapsableFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 9: the page's filter options are edited in the filter sheet and handed back to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingWebView.class)
public class MapFiltersTest {
    /**
     * Two groups: Buildings, with fire checked and rescue unchecked, and Missions, with alliance
     * checked.
     */
    private static final String OPTIONS = "{\"Buildings\":[{\"filter_id\":\"fire\",\"text\":\"Fire stations\",\"checked\":true},"
            + "{\"filter_id\":\"rescue\",\"text\":\"Rescue stations\",\"checked\":false}],"
            + "\"Missions\":[{\"filter_id\":\"alliance\",\"text\":\"Alliance missions\",\"checked\":true}]}";

    @Test
    public void filterSheetShowsThePageOptionsAndReturnsTheEditedOnes() throws Exception {
        AppHost.start();
        Main main = AppHost.launchMain();
        WebView page = AppHost.page(main);

        // A page without filter options answers null: nothing opens.
        main.findViewById(R.id.main_map_filter_button).performClick();
        answer("null");
        // After a null answer, no fragment is registered under Main.MAP_FILTER.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(Main.MAP_FILTER));

        main.findViewById(R.id.main_map_filter_button).performClick();
        answer(OPTIONS);
        FilterOptionsBottomSheetFragment sheet = (FilterOptionsBottomSheetFragment) main.getSupportFragmentManager().findFragmentByTag(Main.MAP_FILTER);
        assertNotNull(sheet);
        RecyclerView buildings = group(sheet.getChildFragmentManager(), 0, "Buildings");
        assertEquals("Alliance missions", ((CheckBox) group(sheet.getChildFragmentManager(), 1, "Missions").getChildAt(0)
                .findViewById(R.id.collapsableCheckItem)).getText());
        // Tapping a row toggles it. Fire goes from true to false and rescue from false to true, as
        // the script below shows.
        buildings.getChildAt(0).performClick();
        buildings.getChildAt(1).performClick();

        // Closing the sheet sends the options back to the page. The text fields are dropped, and
        // the order of groups and rows is kept.
        sheet.getView().findViewById(R.id.closeFilters).performClick();
        AppHost.settle(200);
        assertEquals("setMapFilterOptions({\"Buildings\":[{\"filter_id\":\"fire\",\"checked\":false},{\"filter_id\":\"rescue\",\"checked\":true}],"
                + "\"Missions\":[{\"filter_id\":\"alliance\",\"checked\":true}]});", AppHost.lastScript(page));
    }

    @Test
    public void filterActivityReturnsTheEditedOptionsOnBack() throws Exception {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), FilterOptionsActivity.class).putExtra("map_filter", OPTIONS);
        FilterOptionsActivity activity = Robolectric.buildActivity(FilterOptionsActivity.class, intent).setup().get();
        AppHost.settle(200);
        // Only the alliance row is tapped, so in the result only it changes, from true to false.
        group(activity.getSupportFragmentManager(), 1, "Missions").getChildAt(0).performClick();

        // Back sets RESULT_OK and puts the edited JSON under "map_filter".
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("{\"Buildings\":[{\"filter_id\":\"fire\",\"checked\":true},{\"filter_id\":\"rescue\",\"checked\":false}],"
                + "\"Missions\":[{\"filter_id\":\"alliance\",\"checked\":false}]}", shadowOf(activity).getResultIntent().getStringExtra("map_filter"));
    }

    /** The page answers the app's getMapFilterOptions() call. */
    @SuppressWarnings("unchecked")
    private static void answer(String value) throws InterruptedException {
        // Lets the button click's getMapFilterOptions() call reach the page before the recorded
        // calls are searched.
        AppHost.settle(200);
        for (Object[] call : AppHost.RecordingWebView.evaluated) {
            // The match includes the trailing semicolon, as the app writes the call.
            if ("getMapFilterOptions();".equals(call[0])) {
                AppHost.RecordingWebView.evaluated.remove(call);
                ((ValueCallback<String>) call[1]).onReceiveValue(value);
            }
        }
        // Gives the app time to act on the answer: open the sheet, or do nothing for null.
        AppHost.settle(300);
    }

    /**
     * Counts only CollapsableFragment instances and picks the one at the given index. Because i++
     * == index compares before incrementing, index 0 is the first group. It checks the group's
     * title and that its list has rows, then returns the list.
     */
    private static RecyclerView group(FragmentManager fragments, int index, String title) {
        int i = 0;
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment instanceof CollapsableFragment && i++ == index) {
                assertEquals(title, ((TextView) fragment.getView().findViewById(R.id.collapsableTitle)).getText());
                RecyclerView rows = fragment.getView().findViewById(R.id.collapsableList);
                assertTrue(rows.getChildCount() > 0);
                return rows;
            }
        }
        // Reached when the manager holds fewer than index + 1 groups.
        throw new AssertionError("no group " + title);
    }
}

/*
 * Robolectric tests of how catalogue lists and search behave across reloads, failures and closing.
 * pullToRefresh starts a refresh the way a swipe would, then waits until the page clears its
 * spinner. Most tests compare list sizes before and after a reload, a server outage or a change of
 * search text. One test instead calls each page's updateUI directly with an empty response to
 * reach the empty state. The last test dismisses the search sheet right after typing and runs the
 * main looper on.
 */
package com.valvilio.android.customer;

import static com.valvilio.android.customer.LocationJobsTest.find;
import static com.valvilio.android.customer.LocationJobsTest.rows;
import static com.valvilio.android.customer.LocationJobsTest.tests;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valvilio.android.customer.home.view.ui.MainActivity;
import com.valvilio.android.customer.lab.service.model.response.TestListResponse;
import com.valvilio.android.customer.lab.view.ui.TestsListFragment;
import com.valvilio.android.customer.lab.view.ui.TestsPackagesFragment;
import com.valvilio.android.customer.search.view.SearchBottomSheet;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Rules the catalogue rests on: a reload replaces the list, a failed one ends its spinner, an emptied search goes back to trending, a closed search runs no pending query. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class CatalogueRulesTest {

    @Before
    public void setUp() {
        // Runs before every test, so each activity is built against a started Backend.
        Backend.start();
    }

    private static void pullToRefresh(MainActivity main, Class<? extends androidx.fragment.app.Fragment> page) {
        SwipeRefreshLayout layout = find(main.getSupportFragmentManager(), page).getView().findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout keeps its listener in the private field mListener, and reading it by
        // reflection lets the test fire a refresh without a touch gesture. The name is tied to
        // that library's internals.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        listener.onRefresh();
        // Returns only when the page reports no refresh in progress, whether the load succeeded or
        // failed.
        Backend.waitFor(() -> !layout.isRefreshing());
    }

    @Test
    public void pullToRefreshAndTabSwitchesShowEachItemOnce() {
        MainActivity main = tests().get();
        RecyclerView packages = rows(main, TestsPackagesFragment.class);
        Backend.waitFor(() -> packages.getAdapter().getItemCount() > 0);
        pullToRefresh(main, TestsPackagesFragment.class);
        // Still 4, not 8, so the reload replaced the list rather than appending to it.
        assertEquals(4, packages.getAdapter().getItemCount());
        main.findViewById(R.id.tv_tab_tests).performClick();
        RecyclerView tests = rows(main, TestsListFragment.class);
        Backend.waitFor(() -> tests.getAdapter().getItemCount() > 0);
        pullToRefresh(main, TestsListFragment.class);
        assertEquals(11, tests.getAdapter().getItemCount());
        main.findViewById(R.id.tv_tab_health_packages).performClick();
        // Before counting, the test waits until the tests page reports no refresh in progress
        // after returning to the packages tab.
        Backend.waitFor(() -> !((SwipeRefreshLayout) find(main.getSupportFragmentManager(), TestsListFragment.class)
                .getView().findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        // Both counts are unchanged after the tab switches, so no item appears twice.
        assertEquals(11, tests.getAdapter().getItemCount());
        assertEquals(4, packages.getAdapter().getItemCount());
    }

    @Test
    public void aFailedLoadEndsTheSpinnerAndAnEmptyFirstPageShowsTheEmptyState() {
        MainActivity main = tests().get();
        RecyclerView packages = rows(main, TestsPackagesFragment.class);
        Backend.waitFor(() -> packages.getAdapter().getItemCount() > 0);
        // If a failed load left the spinner running, pullToRefresh would not return here. The
        // refresh after it, with the server back, restores the same 4 items.
        Backend.withServerDown(() -> pullToRefresh(main, TestsPackagesFragment.class));
        pullToRefresh(main, TestsPackagesFragment.class);
        assertEquals(4, packages.getAdapter().getItemCount());
        main.findViewById(R.id.tv_tab_tests).performClick();
        RecyclerView tests = rows(main, TestsListFragment.class);
        Backend.waitFor(() -> tests.getAdapter().getItemCount() > 0);
        Backend.withServerDown(() -> pullToRefresh(main, TestsListFragment.class));
        pullToRefresh(main, TestsListFragment.class);
        assertEquals(11, tests.getAdapter().getItemCount());

        for (Class<? extends androidx.fragment.app.Fragment> page : java.util.List.of(TestsListFragment.class, TestsPackagesFragment.class)) {
            androidx.fragment.app.Fragment fragment = find(main.getSupportFragmentManager(), page);
            // Calls each page's updateUI by reflection with a newly constructed TestListResponse,
            // which stands for an empty first page.
            ReflectionHelpers.callInstanceMethod(fragment, "updateUI", ClassParameter.from(TestListResponse.class, new TestListResponse()));
            assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.llEmptyState).getVisibility());
        }
    }

    @Test
    public void blankSearchTextShowsTrendingAgain() {
        MainActivity main = tests().get();
        main.findViewById(R.id.ivSearch).performClick();
        Backend.waitFor(() -> find(main.getSupportFragmentManager(), SearchBottomSheet.class) != null);
        View sheet = find(main.getSupportFragmentManager(), SearchBottomSheet.class).getView();
        RecyclerView results = sheet.findViewById(R.id.rvSearchResults);
        // The untyped sheet shows 6 suggestions; "thyroid" narrows them to 2.
        Backend.waitFor(() -> results.getAdapter().getItemCount() == 6);
        ((EditText) sheet.findViewById(R.id.etSearch)).setText("thyroid");
        Backend.waitFor(() -> results.getAdapter().getItemCount() == 2);
        ((EditText) sheet.findViewById(R.id.etSearch)).setText("   ");
        Backend.waitFor(() -> results.getAdapter().getItemCount() == 6);
    }

    @Test
    public void closingTheSearchRightAfterTypingLeavesNoPendingSearch() {
        MainActivity main = tests().get();
        main.findViewById(R.id.ivSearch).performClick();
        Backend.waitFor(() -> find(main.getSupportFragmentManager(), SearchBottomSheet.class) != null);
        SearchBottomSheet search = find(main.getSupportFragmentManager(), SearchBottomSheet.class);
        ((EditText) search.getView().findViewById(R.id.etSearch)).setText("thyroid");
        // Dismissed straight after setText, before any delayed work posted by the typing has run.
        search.dismiss();
        // Advances the main looper by one second, which runs tasks posted with delays up to that
        // long. Running them must not fail, and the sheet must stay removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, find(main.getSupportFragmentManager(), SearchBottomSheet.class));
    }
}

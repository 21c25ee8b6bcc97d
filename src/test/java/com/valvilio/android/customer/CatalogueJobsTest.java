/*
 * Robolectric tests that walk MainActivity through the lab catalogue against the Backend started
 * before each test, checking list sizes, row names, row selection marks and the cart count. Each
 * test gets an activity from the LocationJobsTest helpers, finds a list with rows(), and calls
 * Backend.waitFor until the asynchronous load it depends on has landed. Only then does it click a
 * row or a sheet button and read the views back. The tall w400dp-h3000dp screen set by @Config
 * gives each RecyclerView room to lay out more of its rows at once.
 */
package com.valvilio.android.customer;

import static com.valvilio.android.customer.LocationJobsTest.centreChosenWithFirstPackage;
import static com.valvilio.android.customer.LocationJobsTest.clickRow;
import static com.valvilio.android.customer.LocationJobsTest.find;
import static com.valvilio.android.customer.LocationJobsTest.row;
import static com.valvilio.android.customer.LocationJobsTest.rows;
import static com.valvilio.android.customer.LocationJobsTest.tests;
import static com.valvilio.android.customer.LocationJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valvilio.android.customer.home.view.ui.MainActivity;
import com.valvilio.android.customer.lab.view.ui.PackageDetailBottomSheet;
import com.valvilio.android.customer.lab.view.ui.TestDetailBottomSheet;
import com.valvilio.android.customer.lab.view.ui.TestsListFragment;
import com.valvilio.android.customer.lab.view.ui.TestsPackagesFragment;
import com.valvilio.android.customer.search.view.SearchBottomSheet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Catalogue jobs: browse, a test's sheet, a package's sheet, cart add/remove (from the sheets and search), search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class CatalogueJobsTest {

    @Before
    public void setUp() {
        // Runs before every test, so each activity is built only after the Backend has been
        // started.
        Backend.start();
    }

    /**
     * Casts the child with the given id inside the row at that position to TextView. The id must
     * belong to a TextView in that row, or the cast or the getText call fails.
     */
    static String name(RecyclerView rv, int position, int id) {
        return ((TextView) row(rv, position).findViewById(id)).getText().toString();
    }

    /**
     * The tests read btn_select's selected state as the sign that the row's item has been added to
     * the cart.
     */
    static boolean marked(RecyclerView rv, int position) {
        return row(rv, position).findViewById(R.id.btn_select).isSelected();
    }

    /**
     * Reads the cart count from the activity's own view tree, not from any sheet.
     */
    static String badge(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvCartCount)).getText().toString();
    }

    @Test
    public void browsePackagesAndTestsOfTheDefaultCity() {
        MainActivity main = tests().get();
        RecyclerView packages = rows(main, TestsPackagesFragment.class);
        // Waiting before counting stops the assertion from seeing the adapter while it is still
        // empty, before the first page arrives.
        Backend.waitFor(() -> packages.getAdapter().getItemCount() > 0);
        // all but Heart Care, whose Electrocardiogram cannot be collected at home (the default city's way)
        assertEquals(4, packages.getAdapter().getItemCount());
        assertEquals("Basic Health Check", name(packages, 0, R.id.tvPackageName));
        main.findViewById(R.id.tv_tab_tests).performClick();
        // This lookup comes after the tab click, which is what brings TestsListFragment's list on
        // screen.
        RecyclerView tests = rows(main, TestsListFragment.class);
        Backend.waitFor(() -> tests.getAdapter().getItemCount() > 0);
        assertEquals("Complete Blood Count", name(tests, 0, R.id.tvTestName));
        assertEquals(11, tests.getAdapter().getItemCount());
    }

    @Test
    public void testSheetShowsTheTestAndAddsIt() {
        // The controller is kept rather than just the activity, so the activity can later be
        // paused and resumed.
        ActivityController<MainActivity> controller = centreChosenWithFirstPackage();
        MainActivity main = controller.get();
        main.findViewById(R.id.tv_tab_tests).performClick();
        RecyclerView tests = rows(main, TestsListFragment.class);
        Backend.waitFor(() -> tests.getAdapter().getItemCount() > 0);
        clickRow(tests, 0, R.id.cvContainer);
        // Clicking the row opens the sheet asynchronously, so the test waits until it is in the
        // fragment manager before capturing it.
        Backend.waitFor(() -> find(main.getSupportFragmentManager(), TestDetailBottomSheet.class) != null);
        Fragment sheet = find(main.getSupportFragmentManager(), TestDetailBottomSheet.class);
        // The loader turns GONE once the test's details have loaded, and only then is the sheet's
        // text worth reading.
        Backend.waitFor(() -> sheet.getView().findViewById(R.id.loader).getVisibility() == View.GONE);
        assertTrue(texts(sheet.getView()).contains("Complete Blood Count"));
        sheet.getView().findViewById(R.id.btnAddToCart).performClick();
        // After adding, the sheet removes itself, and the test waits for that before checking the
        // list.
        Backend.waitFor(() -> !sheet.isAdded());
        assertTrue(marked(tests, 0));
        // A pause and resume runs the activity's lifecycle callbacks before the badge is read. The
        // expected "2" after a single add means the cart already held one item on entering this
        // test.
        controller.pause().resume();
        assertEquals("2", badge(main));
    }

    @Test
    public void packageSheetShowsThePackageAndAddsIt() {
        MainActivity main = centreChosenWithFirstPackage().get();
        RecyclerView packages = rows(main, TestsPackagesFragment.class);
        // Position 1 is clicked next, so at least two rows must be bound, not just one.
        Backend.waitFor(() -> packages.getAdapter().getItemCount() > 1);
        clickRow(packages, 1, R.id.cvContainer);
        Backend.waitFor(() -> find(main.getSupportFragmentManager(), PackageDetailBottomSheet.class) != null);
        Fragment sheet = find(main.getSupportFragmentManager(), PackageDetailBottomSheet.class);
        // The sheet's body is filled in later; a package member's name appearing shows that the
        // package contents have arrived.
        Backend.waitFor(() -> texts(sheet.getView()).contains("Kidney Function Test"));
        assertEquals("Diabetes Care", ((TextView) sheet.getView().findViewById(R.id.tvPackageName)).getText().toString());
        sheet.getView().findViewById(R.id.btnAddToCart).performClick();
        // The row clicked at position 1 becomes selected once the add from the sheet takes effect.
        Backend.waitFor(() -> marked(packages, 1));
    }

    @Test
    public void searchSuggestsTrendingThenTypedMatchesAndAddsOne() {
        MainActivity main = centreChosenWithFirstPackage().get();
        main.findViewById(R.id.ivSearch).performClick();
        Backend.waitFor(() -> find(main.getSupportFragmentManager(), SearchBottomSheet.class) != null);
        View sheet = find(main.getSupportFragmentManager(), SearchBottomSheet.class).getView();
        RecyclerView results = sheet.findViewById(R.id.rvSearchResults);
        // Before anything is typed, the search sheet already shows suggestions, led by Complete
        // Blood Count.
        Backend.waitFor(() -> results.getAdapter().getItemCount() > 0);
        assertTrue(name(results, 0, R.id.tvTestName).startsWith("Complete Blood Count"));
        ((EditText) sheet.findViewById(R.id.etSearch)).setText("vitamin");
        // Both conditions are needed: the earlier suggestion list is also non-empty, so a count
        // check alone would pass before the typed query's results replace it.
        Backend.waitFor(() -> results.getAdapter().getItemCount() > 0 && name(results, 0, R.id.tvTestName).startsWith("Vitamin"));
        assertTrue(name(results, 0, R.id.tvTestName).startsWith("Vitamin D (25-OH)"));
        // This clicks the row's select button, which adds the item straight from the results
        // without opening a detail sheet.
        clickRow(results, 0, R.id.btn_select);
        Backend.waitFor(() -> marked(results, 0));
        // The search sheet has its own tvCartCount, and it reads "2" after this one add.
        assertEquals("2", ((TextView) sheet.findViewById(R.id.tvCartCount)).getText().toString());
    }
}

/*
 * Checks the rules of the location screen in ProfileActivity, reusing static helpers from
 * LocationJobsTest and CatalogueJobsTest along with the same GeocoderShadow and tall window. Each
 * test reaches the screen from MainActivity's home bar or a package's add button. It then asserts
 * on toasts, visible layouts, dialogs and started intents, and after a pause and resume of
 * MainActivity, on the home bar and cart count. setUp restarts the backend and turns the GPS
 * provider on, but grants no location permission.
 */
package com.valvilio.android.customer;

import static com.valvilio.android.customer.CatalogueJobsTest.marked;
import static com.valvilio.android.customer.CatalogueJobsTest.name;
import static com.valvilio.android.customer.LocationJobsTest.centreChosenWithFirstPackage;
import static com.valvilio.android.customer.LocationJobsTest.clickRow;
import static com.valvilio.android.customer.LocationJobsTest.find;
import static com.valvilio.android.customer.LocationJobsTest.homeBar;
import static com.valvilio.android.customer.LocationJobsTest.homePage;
import static com.valvilio.android.customer.LocationJobsTest.open;
import static com.valvilio.android.customer.LocationJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.valvilio.android.customer.base.view.ui.LocationPermissionEnableBottomSheet;
import com.valvilio.android.customer.home.view.ui.MainActivity;
import com.valvilio.android.customer.lab.view.ui.TestsPackagesFragment;
import com.valvilio.android.customer.location.service.model.common.address.AddressModel;
import com.valvilio.android.customer.location.service.model.common.address.HomeAddress;
import com.valvilio.android.customer.order.service.repository.TestOrderRepository;
import com.valvilio.android.customer.profile.view.ui.profile.ProfileActivity;
import com.valvilio.android.customer.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The location screen's permission sheet, its check for a chosen centre, the home page's place search and
 * serviceability, and a signed-in user's saved addresses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp", shadows = LocationJobsTest.GeocoderShadow.class)
public class LocationRulesTest {
    /**
     * The running test's Robolectric application, used for system services, strings, the package
     * name and the repository.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Backend.start();
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The location screen as the home bar opens it. */
    private ProfileActivity locationScreen(ActivityController<MainActivity> main) {
        // Builds the ProfileActivity that the home bar starts, failing through open if a different
        // activity starts.
        main.get().findViewById(R.id.tvHomeLocation).performClick();
        return open(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void deniedLocationAccessOffersTheSettingsSheet() {
        // With this preference set and no location permission granted, the screen must show
        // LocationPermissionEnableBottomSheet. Its action must open the app's details page in
        // system settings, addressed as "package:" followed by the package name.
        Prefs.setPrefs("locationPermissionAccess", true);
        ProfileActivity profile = locationScreen(Robolectric.buildActivity(MainActivity.class).setup());
        Backend.waitFor(() -> find(profile.getSupportFragmentManager(), LocationPermissionEnableBottomSheet.class) != null);
        find(profile.getSupportFragmentManager(), LocationPermissionEnableBottomSheet.class).getView().findViewById(R.id.btnAction).performClick();
        Intent settings = shadowOf(profile).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void continueWithoutAChosenCentreAsksToChooseOne() {
        ProfileActivity profile = locationScreen(Robolectric.buildActivity(MainActivity.class).setup());
        // Centres are listed but none is clicked, so Continue must show the msg_select_location
        // toast and leave the screen open.
        profile.findViewById(R.id.rbCEC).performClick();
        Backend.waitFor(() -> ((RecyclerView) profile.findViewById(R.id.rvTestCenter)).getAdapter().getItemCount() > 0);
        profile.findViewById(R.id.btnContinue).performClick();
        assertEquals(profile.getString(R.string.msg_select_location), ShadowToast.getTextOfLatestToast());
        assertTrue(!profile.isFinishing());
    }

    /** Types into the home page's place search as a user does (the field focused first). */
    private static void search(ProfileActivity profile, String query) {
        EditText field = profile.findViewById(R.id.editTextLocation);
        // Focus is given before the text is set, as for a user typing into the field.
        field.requestFocus();
        field.setText(query);
        Backend.waitFor(() -> true);
    }

    @Test
    public void placeInAnUnservedPincodeOffersTheCentres() {
        ProfileActivity profile = homePage(Robolectric.buildActivity(MainActivity.class).setup());
        // "connaught" must give exactly one prediction. Choosing it fills the field with the
        // place's address and shows the non-serviceable layout instead of the serviceable one.
        // That layout's continue button switches the screen to centres, leaving rbCEC checked.
        search(profile, "connaught");
        RecyclerView predictions = profile.findViewById(R.id.rvLocationPrediction);
        Backend.waitFor(() -> predictions.isShown() && predictions.getAdapter().getItemCount() == 1);
        clickRow(predictions, 0, R.id.tvLocationSearchItem);
        Backend.waitFor(() -> profile.findViewById(R.id.layoutLocationNonServiceable).isShown());
        assertFalse(profile.findViewById(R.id.layoutLocationServiceable).isShown());
        assertEquals("Connaught Place, New Delhi, Delhi 110001",
                ((TextView) profile.findViewById(R.id.editTextLocation)).getText().toString());
        profile.findViewById(R.id.btnLocationNonServiceableContinue).performClick();
        assertTrue(((RadioButton) profile.findViewById(R.id.rbCEC)).isChecked());
    }

    @Test
    public void placeSearchWithoutMatchOffersNothing() {
        ProfileActivity profile = homePage(Robolectric.buildActivity(MainActivity.class).setup());
        // A query with no match leaves the prediction list and both serviceability layouts hidden.
        search(profile, "atlantis");
        assertFalse(profile.findViewById(R.id.rvLocationPrediction).isShown());
        assertFalse(profile.findViewById(R.id.layoutLocationServiceable).isShown());
        assertFalse(profile.findViewById(R.id.layoutLocationNonServiceable).isShown());
    }

    @Test
    public void signedInUserPicksASavedAddressBeforeContinuing() {
        // A signed-in user with one address saved through TestOrderRepository.addAddress, which
        // the home page must list in rvLocationEditSA.
        Backend.signedInUser();
        HomeAddress saved = new HomeAddress();
        saved.setPincode("560034");
        saved.setAddressModel(new AddressModel());
        saved.getAddressModel().setFormattedAddress("12, 5th Block, Koramangala, Bengaluru");
        MutableLiveData<HomeAddress> added = new TestOrderRepository(app).addAddress(saved);
        Backend.waitFor(() -> added.getValue() != null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ProfileActivity profile = homePage(main);
        RecyclerView addresses = profile.findViewById(R.id.rvLocationEditSA);
        Backend.waitFor(() -> addresses.isShown() && addresses.getAdapter().getItemCount() == 1);
        // Continue with no address chosen shows error_select_test_location. Once the address card
        // is clicked, Continue closes the screen and the bar shows HOME followed by the formatted
        // address.
        profile.findViewById(R.id.btnLocationEditSAContinue).performClick();
        assertEquals(profile.getString(R.string.error_select_test_location), ShadowToast.getTextOfLatestToast());
        clickRow(addresses, 0, R.id.cv_address);
        profile.findViewById(R.id.btnLocationEditSAContinue).performClick();
        Backend.waitFor(profile::isFinishing);
        main.pause().resume();
        assertEquals("HOME\n12, 5th Block, Koramangala, Bengaluru", homeBar(main.get()));
    }

    @Test
    public void centreWithoutACartItemAsksBeforeRemovingIt() {
        // The cart already holds the first package at the first centre. Adding the fourth package,
        // Full Body Check, and then moving to the city at spinner index 2 must raise the alert
        // naming that package.
        ActivityController<MainActivity> main = centreChosenWithFirstPackage();
        RecyclerView packages = rows(main.get(), TestsPackagesFragment.class);
        Backend.waitFor(() -> packages.getAdapter().getItemCount() > 3);
        assertEquals("Full Body Check", name(packages, 3, R.id.tvPackageName));
        clickRow(packages, 3, R.id.btn_select);
        Backend.waitFor(() -> marked(packages, 3));
        ProfileActivity profile = locationScreen(main);
        Spinner cities = profile.findViewById(R.id.spinnerCity);
        // The spinner must have a third entry before index 2 can be selected.
        Backend.waitFor(() -> cities.getCount() > 2);
        cities.setSelection(2);
        RecyclerView centres = profile.findViewById(R.id.rvTestCenter);
        // The chosen city must list a single centre whose text mentions Mysuru.
        Backend.waitFor(() -> centres.getAdapter().getItemCount() == 1
                && LocationJobsTest.texts(centres).toString().contains("Mysuru"));
        clickRow(centres, 0, R.id.llLocation);
        profile.findViewById(R.id.btnContinue).performClick();
        Dialog[] shown = new Dialog[1];
        // Keeps the last showing dialog that has a btn_no view, passing over any dialog without
        // one; the array carries it out of the lambda.
        Backend.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.btn_no) != null) shown[0] = d;
            return shown[0] != null;
        });
        Dialog alert = shown[0];
        assertEquals("1 item(s) in your cart are not available here: Full Body Check",
                ((TextView) alert.findViewById(R.id.tv_alert_title)).getText().toString());
        // Answering no still closes the screen. The bar must then show the Mysuru centre and the
        // cart count must read 1.
        alert.findViewById(R.id.btn_no).performClick();
        Backend.waitFor(profile::isFinishing);
        main.pause().resume();
        assertEquals("CENTRE\n3, Sayyaji Rao Road, Mysuru 570001", LocationJobsTest.homeBar(main.get()));
        assertEquals("1", ((TextView) main.get().findViewById(R.id.tvCartCount)).getText().toString());
    }

    @Test
    public void rowAddWithACentreButAnEmptyCartConfirmsTheCentreThenMarksTheRow() {
        // A centre is chosen first while the cart is empty. Adding a package then opens the
        // location screen again with action 105, and Continue with no row clicked must accept the
        // already chosen centre.
        ActivityController<MainActivity> main = LocationJobsTest.tests();
        ProfileActivity first = locationScreen(main);
        LocationJobsTest.pickCentre(first, 0);
        Backend.waitFor(first::isFinishing);
        main.pause().resume();
        RecyclerView packages = rows(main.get(), TestsPackagesFragment.class);
        Backend.waitFor(() -> packages.getAdapter().getItemCount() > 0);
        clickRow(packages, 0, R.id.btn_select);
        ProfileActivity again = open(shadowOf(main.get()).getNextStartedActivity());
        assertEquals(105, again.getIntent().getIntExtra("reqAction", 0));
        Backend.waitFor(() -> ((RecyclerView) again.findViewById(R.id.rvTestCenter)).getAdapter().getItemCount() > 0);
        again.findViewById(R.id.btnContinue).performClick();
        Backend.waitFor(again::isFinishing);
        main.pause().resume();
        // the tab's pages are made anew on resume
        RecyclerView shown = rows(main.get(), TestsPackagesFragment.class);
        // The new page needs its own wait for rows before row 0 can be checked as marked and the
        // cart count read as 1.
        Backend.waitFor(() -> shown.getAdapter().getItemCount() > 0);
        Backend.waitFor(() -> marked(shown, 0));
        assertEquals("1", ((TextView) main.get().findViewById(R.id.tvCartCount)).getText().toString());
    }
}

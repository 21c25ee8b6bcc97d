/*
 * Tests choosing where tests happen, starting from MainActivity. The home bar and the Tests tab
 * open ProfileActivity, whose centre page (rbCEC, rvTestCenter) or home page is driven. After
 * ProfileActivity finishes, MainActivity is paused and resumed so its home bar and cart count can
 * be read. GeocoderShadow, installed by @Config, answers from places.json, while phoneAt fakes the
 * device's position. The tall window set in @Config lets lists lay out many rows at once.
 */
package com.valvilio.android.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valvilio.android.customer.home.view.ui.MainActivity;
import com.valvilio.android.customer.order.view.ui.order.OrderActivity;
import com.valvilio.android.customer.profile.view.ui.profile.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Choosing where the test happens: home and centre pages, add before a location, book from Home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp", shadows = LocationJobsTest.GeocoderShadow.class)
public class LocationJobsTest {

    /**
     * The device's geocoder (Robolectric's answers nothing): a point of a place in places.json gives that place, its
     * name as the sub-locality, its address as the locality and its pincode; any other point gives no address.
     */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Reads places.json from the test classpath on every call. It returns the first place
         * whose lat and lng are each within 1e-4 degrees of the point, as one English address.
         * maxResults is not used, so at most one address comes back: a point 0.00005 off in
         * latitude still matches, while one 0.0002 off does not.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws Exception {
            try (InputStream in = GeocoderShadow.class.getResourceAsStream("/places.json")) {
                JSONArray places = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < places.length(); i++) {
                    JSONObject place = places.getJSONObject(i);
                    if (Math.abs(place.getDouble("lat") - latitude) > 1e-4 || Math.abs(place.getDouble("lng") - longitude) > 1e-4) continue;
                    Address address = new Address(Locale.ENGLISH);
                    address.setSubLocality(place.getString("name"));
                    address.setLocality(place.getString("address"));
                    address.setPostalCode(place.getString("pincode"));
                    address.setLatitude(latitude);
                    address.setLongitude(longitude);
                    return Collections.singletonList(address);
                }
            }
            // A point with no place nearby gives an empty list, not null.
            return Collections.emptyList();
        }
    }

    @Before
    public void setUp() {
        Backend.start();
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /**
     * isShown is false when the view or any ancestor is hidden, so a hidden group drops its whole
     * subtree. Empty texts are skipped, and the rest are collected depth first in child order.
     */
    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.isAdded() && f.getView() != null) return (T) f;
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    /** The list (rvTests) of the shown page of that type. */
    static RecyclerView rows(FragmentActivity activity, Class<? extends Fragment> page) {
        // Waits until the page is found, then looks it up again to return its rvTests list.
        Backend.waitFor(() -> find(activity.getSupportFragmentManager(), page) != null);
        return find(activity.getSupportFragmentManager(), page).getView().findViewById(R.id.rvTests);
    }

    static View row(RecyclerView rv, int position) {
        // Scrolls first so a row outside the laid-out range gets a view holder; the wait covers
        // the layout that follows.
        rv.scrollToPosition(position);
        Backend.waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static void clickRow(RecyclerView rv, int position, int viewId) {
        row(rv, position).findViewById(viewId).performClick();
    }

    /**
     * Opens MainActivity and switches the bottom navigation to tab_tests. The controller is
     * returned so callers can pause and resume the activity.
     */
    static ActivityController<MainActivity> tests() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Backend.waitFor(() -> true);
        ((BottomNavigationView) main.get().findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.tab_tests);
        return main;
    }

    static ProfileActivity open(Intent intent) {
        // Fails unless the intent targets ProfileActivity, so a wrong next screen fails here and
        // not at a later lookup.
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    /** On the centre page: picks the centre at that row and continues. */
    static void pickCentre(ProfileActivity profile, int position) {
        // The wait makes sure row position exists before it is clicked; for example, position 1
        // needs at least two centres. Continue is then found through the window's decor view.
        View page = profile.getWindow().getDecorView();
        profile.findViewById(R.id.rbCEC).performClick();
        Backend.waitFor(() -> ((RecyclerView) profile.findViewById(R.id.rvTestCenter)).getAdapter().getItemCount() > position);
        clickRow(profile.findViewById(R.id.rvTestCenter), position, R.id.llLocation);
        page.findViewById(R.id.btnContinue).performClick();
    }

    /** A guest adds the first package on the Tests tab, picks centre or home in the sheet, then the first centre. */
    static ActivityController<MainActivity> centreChosenWithFirstPackage() {
        // No user is signed in here. Selecting the first package with no location opens the sheet
        // tagged 30001, whose centre card must start ProfileActivity with action 105. After a
        // centre is picked and ProfileActivity finishes, MainActivity is paused and resumed by
        // hand, since Robolectric moves an activity's lifecycle only when told.
        ActivityController<MainActivity> main = tests();
        RecyclerView packages = rows(main.get(), com.valvilio.android.customer.lab.view.ui.TestsPackagesFragment.class);
        Backend.waitFor(() -> packages.getAdapter().getItemCount() > 0);
        clickRow(packages, 0, R.id.btn_select);
        ProfileActivity profile = chooseCentreInSheet(main.get());
        assertEquals(105, profile.getIntent().getIntExtra("reqAction", 0));
        pickCentre(profile, 0);
        Backend.waitFor(profile::isFinishing);
        main.pause().resume();
        return main;
    }

    static ProfileActivity chooseCentreInSheet(MainActivity main) {
        // Returns the ProfileActivity built from the intent that the sheet's centre card started.
        Backend.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("30001") != null);
        main.getSupportFragmentManager().findFragmentByTag("30001").getView().findViewById(R.id.cvBACEC).performClick();
        return open(shadowOf(main).getNextStartedActivity());
    }

    static String homeBar(Activity main) {
        return ((TextView) main.findViewById(R.id.tvHomeLocation)).getText().toString();
    }

    /** The home page of the location screen, opened from the home bar, once its map has settled. */
    static ProfileActivity homePage(ActivityController<MainActivity> main) {
        // The home bar's click starts ProfileActivity, which is built and waited on until
        // HomeLocationFragment has a view.
        main.get().findViewById(R.id.tvHomeLocation).performClick();
        ProfileActivity profile = open(shadowOf(main.get()).getNextStartedActivity());
        Backend.waitFor(() -> find(profile.getSupportFragmentManager(), com.valvilio.android.customer.location.view.ui.HomeLocationFragment.class) != null);
        return profile;
    }

    /** The phone is at that point, with GPS on and location access granted. */
    static void phoneAt(double latitude, double longitude) {
        // Grants fine location, enables the GPS provider and sets its last known fix to the point,
        // stamped with the current time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void homeAddressFromTheCurrentLocationIsCheckedStoredAndShown() {
        // The point resolves through GeocoderShadow. The address field, and after Continue and the
        // resume the home bar, must both show the same address.
        phoneAt(12.9756, 77.6066);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Backend.waitFor(() -> true);
        ProfileActivity profile = homePage(main);
        Backend.waitFor(() -> profile.findViewById(R.id.layoutLocationServiceable).isShown());
        assertEquals("MG Road, Bengaluru, Karnataka 560001",
                ((TextView) profile.findViewById(R.id.editTextLocation)).getText().toString());
        profile.findViewById(R.id.btnLocationServiceableContinue).performClick();
        Backend.waitFor(profile::isFinishing);
        main.pause().resume();
        assertEquals("MG Road, Bengaluru, Karnataka 560001", homeBar(main.get()));
    }

    @Test
    public void addBeforeAnyLocationAsksHomeOrCentreThenAdds() {
        MainActivity main = centreChosenWithFirstPackage().get();
        // A centre shows in the bar as CENTRE, a line break, then its address; the count of 1 is
        // the one package.
        assertEquals("CENTRE\n14, 100 Feet Road, Indiranagar, Bengaluru 560038", homeBar(main));
        assertEquals("1", ((TextView) main.findViewById(R.id.tvCartCount)).getText().toString());
    }

    @Test
    public void centreChosenFromTheHomeBarIsShownThere() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Backend.waitFor(() -> true);
        main.get().findViewById(R.id.tvHomeLocation).performClick();
        ProfileActivity profile = open(shadowOf(main.get()).getNextStartedActivity());
        // Row 1 is the second centre in the list, and the bar must show its address.
        pickCentre(profile, 1);
        Backend.waitFor(profile::isFinishing);
        main.pause().resume();
        assertEquals("CENTRE\n7, 80 Feet Road, Koramangala, Bengaluru 560034", homeBar(main.get()));
    }

    @Test
    public void bookAppointmentFromHomeOpensTheTestPickerForTheCentre() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.findViewById(R.id.flBookAppointment) != null);
        main.findViewById(R.id.flBookAppointment).performClick();
        ProfileActivity profile = chooseCentreInSheet(main);
        // Booking from Home uses action 106, where adding a package uses 105. After the centre is
        // picked, ProfileActivity must start OrderActivity on screen 20001.
        assertEquals(106, profile.getIntent().getIntExtra("reqAction", 0));
        pickCentre(profile, 0);
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda, which can only read
        // effectively final locals. Each poll takes the next started intent, passing over any
        // without a component.
        Backend.waitFor(() -> (next[0] = shadowOf(profile).getNextStartedActivity()) != null && next[0].getComponent() != null);
        assertEquals(OrderActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(20001, next[0].getIntExtra("reqReqFragment", 0));
        // The started OrderActivity is built from that intent to check that its package list names
        // Basic Health Check.
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, next[0]).setup().get();
        RecyclerView packages = rows(order, com.valvilio.android.customer.lab.view.ui.TestsPackagesFragment.class);
        Backend.waitFor(() -> packages.getAdapter().getItemCount() > 0);
        assertTrue(texts(order.getWindow().getDecorView()).contains("Basic Health Check"));
    }
}

package com.valvilio.android.customer;

import static com.valvilio.android.customer.LocationJobsTest.clickRow;
import static com.valvilio.android.customer.LocationJobsTest.find;
import static com.valvilio.android.customer.LocationJobsTest.homeBar;
import static com.valvilio.android.customer.LocationJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.valvilio.android.customer.base.view.ui.LocationPermissionEnableBottomSheet;
import com.valvilio.android.customer.home.view.ui.MainActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Locale;

/** The home page of the location screen (J24): current location, place search, serviceability; the permission sheet (J52). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class LocationRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Backend.start();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = Integer.MAX_VALUE;
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(gms);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The address the geocoder gives for any point. */
    private void geocodes(String line, String pincode) {
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, line);
        address.setPostalCode(pincode);
        address.setLatitude(12.97);
        address.setLongitude(77.6);
        shadowOf(new Geocoder(app)).setFromLocation(Collections.singletonList(address));
    }

    /** The location screen as the home bar opens it. */
    private ProfileActivity locationScreen(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.tvHomeLocation).performClick();
        return open(shadowOf(main.get()).getNextStartedActivity());
    }

    private static boolean shown(ProfileActivity profile, int id) {
        return profile.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void search(ProfileActivity profile, String text) {
        EditText field = profile.findViewById(R.id.editTextLocation);
        field.requestFocus();
        field.setText(text);
    }

    @Test
    public void currentLocationOnTheMapIsCheckedSavedAndShownInTheHomeBar() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.97);
        here.setLongitude(77.6);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        geocodes("12, MG Road, Bengaluru 560001", "560001");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ProfileActivity profile = locationScreen(main);
        Backend.waitFor(() -> shown(profile, R.id.layoutLocationServiceable));
        profile.findViewById(R.id.btnLocationServiceableContinue).performClick();
        Backend.waitFor(profile::isFinishing);
        main.pause().resume();
        assertTrue(homeBar(main.get()), homeBar(main.get()).endsWith("12, MG Road, Bengaluru 560001"));
    }

    @Test
    public void typedPlaceIsCheckedAndAnUnservedPincodeLeadsToTheCentres() {
        ProfileActivity profile = locationScreen(Robolectric.buildActivity(MainActivity.class).setup());
        Backend.waitFor(() -> shown(profile, R.id.clMapEdit));
        search(profile, "zzzz");
        Backend.waitFor(() -> true);
        assertEquals("no place matches", 0, ((RecyclerView) profile.findViewById(R.id.rvLocationPrediction)).getAdapter().getItemCount());
        geocodes("Connaught Place, New Delhi 110001", "110001");
        search(profile, "Connaught");
        Backend.waitFor(() -> ((RecyclerView) profile.findViewById(R.id.rvLocationPrediction)).getAdapter().getItemCount() > 0);
        clickRow(profile.findViewById(R.id.rvLocationPrediction), 0, R.id.tvLocationSearchItem);
        Backend.waitFor(() -> shown(profile, R.id.layoutLocationNonServiceable));
        assertEquals(View.GONE, profile.findViewById(R.id.layoutLocationServiceable).getVisibility());
        profile.findViewById(R.id.btnLocationNonServiceableContinue).performClick();
        assertTrue(((CompoundButton) profile.findViewById(R.id.rbCEC)).isChecked());
        geocodes("MG Road, Bengaluru 560001", "560001");
        profile.findViewById(R.id.rbHome).performClick();
        search(profile, "MG Road");
        Backend.waitFor(() -> ((RecyclerView) profile.findViewById(R.id.rvLocationPrediction)).getAdapter().getItemCount() > 0);
        clickRow(profile.findViewById(R.id.rvLocationPrediction), 0, R.id.tvLocationSearchItem);
        Backend.waitFor(() -> shown(profile, R.id.layoutLocationServiceable));
    }

    @Test
    public void deniedLocationAccessOffersTheSettingsSheet() {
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
        profile.findViewById(R.id.rbCEC).performClick();
        Backend.waitFor(() -> ((RecyclerView) profile.findViewById(R.id.rvTestCenter)).getAdapter().getItemCount() > 0);
        profile.findViewById(R.id.btnContinue).performClick();
        assertEquals(profile.getString(R.string.msg_select_location), ShadowToast.getTextOfLatestToast());
        assertTrue(!profile.isFinishing());
    }
}

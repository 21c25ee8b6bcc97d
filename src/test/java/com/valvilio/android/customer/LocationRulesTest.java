package com.valvilio.android.customer;

import static com.valvilio.android.customer.LocationJobsTest.find;
import static com.valvilio.android.customer.LocationJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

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


/** The location screen's permission sheet (J52) and its check for a chosen centre. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class LocationRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Backend.start();
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The location screen as the home bar opens it. */
    private ProfileActivity locationScreen(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.tvHomeLocation).performClick();
        return open(shadowOf(main.get()).getNextStartedActivity());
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

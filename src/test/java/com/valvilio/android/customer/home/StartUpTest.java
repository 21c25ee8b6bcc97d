/*
 * Launches the app's activities in Robolectric against the Backend server and follows where each
 * goes. A first launch goes from splash to onboarding, a later one to main once onboarding is
 * seen, and a launch while the app runs only closes the splash. The tests then cover home tabs and
 * back presses, a forced-update dialog driven by a remote-config template file, and a session that
 * expires on a 401. Before each test, Backend is started and the static running flag, notification
 * payload and session-expiry LiveData are reset.
 */
package com.valvilio.android.customer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valvilio.android.customer.Backend;
import com.valvilio.android.customer.R;
import com.valvilio.android.customer.base.service.repository.BaseRepository;
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity;
import com.valvilio.android.customer.home.view.ui.AppOnBoardingActivity;
import com.valvilio.android.customer.home.view.ui.HomeFragment;
import com.valvilio.android.customer.home.view.ui.MainActivity;
import com.valvilio.android.customer.home.view.ui.SplashActivity;
import com.valvilio.android.customer.lab.view.ui.TestsFragment;
import com.valvilio.android.customer.profile.view.ui.login.LoginActivity;
import com.valvilio.android.customer.profile.view.ui.profile.HelpFragment;
import com.valvilio.android.customer.utils.AppPrefs;
import com.valvilio.android.customer.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start-up and navigation: launch, onboarding, home tabs and back, forced update, session expiry. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Before
    public void setUp() {
        Backend.start();
        BaseFragmentActivity.Companion.setAppAlreadyRunning(false);
        BaseFragmentActivity.Companion.setNotificationPayload(null);
        // A fresh LiveData drops any expiry value set by an earlier test, so observers here start
        // without one.
        BaseRepository.Companion.setOnUserSessionExpired(new MutableLiveData<>());
    }

    /** Launches the splash and returns the activity it opens. */
    private static Intent launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The intent is kept from the successful check, since getNextStartedActivity removes it.
        Backend.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // The splash must finish itself once it has started the next screen.
        assertTrue(splash.isFinishing());
        return next[0];
    }

    private static MainActivity home(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Home counts as ready once the loader is no longer visible.
        Backend.waitFor(() -> main.findViewById(R.id.loader).getVisibility() != android.view.View.VISIBLE);
        return main;
    }

    private static Fragment tab(MainActivity main) {
        // The fragment in frame_container is the selected tab's content.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static void select(MainActivity main, int tabId) {
        main.findViewById(tabId).performClick();
        Backend.waitFor(() -> true);
    }

    @Test
    public void firstLaunchOpensOnboardingAfterFetchingConfigAndCentres() {
        Intent next = launch();
        assertEquals(AppOnBoardingActivity.class.getName(), next.getComponent().getClassName());
        // The config and city list may be stored after the splash has moved on, so they are
        // awaited rather than read at once.
        Backend.waitFor(() -> !Prefs.getPrefsString("appConfigForValviLio").isEmpty()
                && !Prefs.getPrefsString("availableCities").isEmpty());
    }

    @Test
    public void secondLaunchWhileTheAppRunsOnlyClosesTheSplash() {
        AppPrefs.setPrefs("onBoardingVisibility", true);
        home(launch());
        // Main is running from the line above, so this splash must close without starting any
        // activity.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Backend.waitFor(() -> true);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void onboardingPagesThenMainOpensLoginOnceAndTheNextLaunchGoesHome() {
        Activity onBoarding = Robolectric.buildActivity(AppOnBoardingActivity.class, launch()).setup().get();
        ViewPager pager = onBoarding.findViewById(R.id.onBoardingViewPager);
        Button next = onBoarding.findViewById(R.id.btnNext);
        // Two Next clicks reach the last page, index 2, where the button reads Get started;
        // Previous returns to index 1, where it reads Next again.
        next.performClick();
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Get started", next.getText().toString());
        onBoarding.findViewById(R.id.btnPreviousOnBoarding).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Next", next.getText().toString());
        next.performClick();
        // From index 1, the first click moves to the last page and the second, on Get started,
        // starts MainActivity and finishes onboarding.
        next.performClick();
        Intent main = shadowOf(onBoarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(onBoarding.isFinishing());

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, main).setup();
        Intent login = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Because the user is not signed in, main opens login with request code 10001 right after
        // setup.
        assertEquals(10001, login.getIntExtra("reqReqFragment", 0));

        home.pause().destroy();
        // With main destroyed and onboarding completed, a new launch goes straight to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void skipLeavesOnboardingForMain() {
        Activity onBoarding = Robolectric.buildActivity(AppOnBoardingActivity.class).setup().get();
        onBoarding.findViewById(R.id.tvSkip).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(onBoarding).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabsSwitchProfileAsksLoginBackReturnsHomeAndTwoBacksExit() {
        AppPrefs.setPrefs("onBoardingVisibility", true);
        MainActivity main = home(launch());
        BottomNavigationView tabs = main.findViewById(R.id.bottomNavigation);
        assertTrue(tab(main) instanceof HomeFragment);

        select(main, R.id.tab_tests);
        assertTrue(tab(main) instanceof TestsFragment);
        select(main, R.id.tab_help);
        assertTrue(tab(main) instanceof HelpFragment);

        select(main, R.id.tab_profile);
        // Profile needs a login: the tap starts LoginActivity, and the bottom bar keeps Help
        // selected.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.id.tab_help, tabs.getSelectedItemId());

        // Back from a non-home tab returns to Home instead of leaving.
        main.onBackPressed();
        Backend.waitFor(() -> true);
        assertEquals(R.id.tab_home, tabs.getSelectedItemId());
        assertTrue(tab(main) instanceof HomeFragment);

        // On Home the first back only shows the exit toast, and a second back right after finishes
        // the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backPressesFarApartDoNotExit() throws InterruptedException {
        AppPrefs.setPrefs("onBoardingVisibility", true);
        MainActivity main = home(launch());
        main.onBackPressed();
        // Waits 2.1 s of wall time, so the exit window must be shorter for the second press to
        // count as a new first press.
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }

    @Test
    public void withoutARemoteConfigFetchNoUpdateDialogShows() {
        AppPrefs.setPrefs("onBoardingVisibility", true);
        MainActivity main = home(launch());
        // No remote-config template is set, so no shown dialog may contain the update button and
        // nothing is started.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) assertNull(dialog.findViewById(R.id.btn_update));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aNewerForcedVersionShowsTheUpdateDialogThatOpensTheStore() throws java.io.IOException {
        // A remote-config template with version code 99 and force_update true is written to a temp
        // file and named through the remote_config.template property.
        java.io.File template = java.io.File.createTempFile("remote-config", ".json");
        java.nio.file.Files.write(template.toPath(),
                "{\"android_version_config\":{\"version_code\":99,\"force_update\":true}}".getBytes());
        System.setProperty("remote_config.template", template.getPath());
        try {
            AppPrefs.setPrefs("onBoardingVisibility", true);
            MainActivity main = home(launch());
            // The latest dialog is taken to be the update dialog, and its button must open the
            // store page for this package.
            android.app.Dialog update = ShadowDialog.getLatestDialog();
            update.findViewById(R.id.btn_update).performClick();
            assertEquals("market://details?id=" + main.getPackageName(),
                    shadowOf(main).getNextStartedActivity().getData().toString());
        } finally {
            // The property is cleared in finally so that later tests see no template even if an
            // assertion fails.
            System.clearProperty("remote_config.template");
        }
    }

    @Test
    public void a401ClearsTheSessionAndRestartsLoggedOut() {
        Backend.signedInUser();
        AppPrefs.setPrefs("onBoardingVisibility", true);
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The token is replaced after the splash has run but before main starts, so main's server
        // calls carry it.
        Prefs.setPrefs("prefs_auth_token", "expired");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Intent[] restart = new Intent[1];
        Backend.waitFor(() -> (restart[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(SplashActivity.class.getName(), restart[0].getComponent().getClassName());
        // The restart clears the task, so no screen from the expired session stays below the
        // splash.
        assertTrue((restart[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("Your session has expired!", ShadowToast.getTextOfLatestToast());
        assertFalse(Prefs.getPrefsBoolean("prefs_is_logged_in"));
        // Onboarding stays seen after expiry, so the next launch still goes to main, now logged
        // out.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}

/*
 * Robolectric tests of MainActivity's help tab: setUp opens the tab, then each test clicks one row
 * and checks the intents Robolectric records instead of launching them. Policy rows must start
 * ProfileActivity, which pageOpens builds from that intent to read its web view's URL. The call
 * row must request CALL_PHONE and dial only after a granted result is fed back.
 */
package com.valvilio.android.customer.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.valvilio.android.customer.Backend;
import com.valvilio.android.customer.R;
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity;
import com.valvilio.android.customer.home.view.ui.MainActivity;
import com.valvilio.android.customer.profile.view.ui.profile.ProfileActivity;
import com.valvilio.android.customer.utils.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Help: policy pages in the web view, email support, call support behind the phone permission. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Backend.start();
        // Both flags are set before the activity is built so that its setup already sees them.
        BaseFragmentActivity.Companion.setAppAlreadyRunning(false);
        AppPrefs.setPrefs("onBoardingVisibility", true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_help).performClick();
        // The tests click help rows, so setup waits until the call row exists.
        Backend.waitFor(() -> main.findViewById(R.id.llCall) != null);
    }

    /**
     * Builds ProfileActivity from the recorded intent so it gets that intent's extras; for example
     * llPrivacyPolicy must end on the privacy-policy URL.
     */
    private void pageOpens(int row, String url) {
        main.findViewById(row).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), page.getComponent().getClassName());
        // The default of 0 makes a missing extra fail rather than pass.
        assertEquals(40010, page.getIntExtra("reqReqFragment", 0));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, page).setup().get();
        Backend.waitFor(() -> true);
        WebView web = profile.findViewById(R.id.webView);
        // Robolectric's web view shadow records the last loadUrl argument.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void policyAndAboutPagesOpenInTheWebView() {
        pageOpens(R.id.llPrivacyPolicy, "https://www.healthapp.example/privacy-policy/?source=app");
        pageOpens(R.id.llRefundPolicy, "https://www.healthapp.example/refund-policy/?source=app");
        pageOpens(R.id.llTermsAndConditions, "https://www.healthapp.example/terms-of-use/?source=app");
        pageOpens(R.id.ivKnowUsMore, "https://www.healthapp.example/aboutus/?source=app");
    }

    @Test
    public void emailSupportOffersMailAppsWithTheDeviceDetails() {
        main.findViewById(R.id.llEmail).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent rides inside the chooser as EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:care@healthapp.example", mail.getDataString());
        // Only the version label is required, so the other device details can change.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android version: "));
    }

    @Test
    public void callSupportAsksForThePhonePermissionThenDials() {
        main.findViewById(R.id.llCall).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // Drops any intent the click recorded, so the read after the result sees only what the
        // grant started.
        shadowOf(main).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric never answers a permission request itself, so the test grants the permission
        // and delivers the result by hand.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100100", call.getDataString());
    }

    @Test
    public void refusingThePhonePermissionSaysWhyAndDoesNotDial() {
        main.findViewById(R.id.llCall).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(main).getNextStartedActivity();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // Nothing was granted, so a denied result must start nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
        // The toast must begin with android.permission.CALL_PHONE followed by " permission
        // needed".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(Manifest.permission.CALL_PHONE + " permission needed"));
    }
}

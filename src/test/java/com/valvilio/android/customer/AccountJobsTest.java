/*
 * Runs the login, sign-up, OTP resend, password reset, terms link and logout flows through real
 * activities under Robolectric. It then checks the results in Prefs and in the intents, dialogs
 * and toasts that the screens produce. Each test starts Backend in setUp, opens LoginActivity with
 * the intent that MainActivity's Profile tab builds, and polls with Backend.waitFor until the
 * asynchronous step it needs has happened. openLogin fills the shared fields main and loginIntent,
 * so a test that sends a login result back to MainActivity must call it first. OTPs are read
 * through Backend.otpFor, and resends are counted from lines in Backend.LOG.
 */
package com.valvilio.android.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity;
import com.valvilio.android.customer.base.view.ui.WebViewFragment;
import com.valvilio.android.customer.home.view.ui.MainActivity;
import com.valvilio.android.customer.home.view.ui.SplashActivity;
import com.valvilio.android.customer.lab.service.model.common.TestDetail;
import com.valvilio.android.customer.order.service.model.response.cart.Cart;
import com.valvilio.android.customer.order.service.repository.TestOrderRepository;
import com.valvilio.android.customer.profile.view.ui.login.ForgotPasswordFragment;
import com.valvilio.android.customer.profile.view.ui.login.LoginActivity;
import com.valvilio.android.customer.profile.view.ui.login.OTPFragment;
import com.valvilio.android.customer.profile.view.ui.profile.BasicProfileFragment;
import com.valvilio.android.customer.profile.view.ui.profile.ProfileActivity;
import com.valvilio.android.customer.profile.view.ui.signup.SignUpFragment;
import com.valvilio.android.customer.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.Duration;

/** Account jobs and logout, from the screens the app opens for them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Runs before every test, so each test begins with Backend.start already called.
     */
    @Before
    public void setUp() {
        Backend.start();
    }

    /**
     * Set by openLogin and read when a login result is fed back. The logout test builds its own
     * local MainActivity instead.
     */
    private MainActivity main;
    private Intent loginIntent;

    /** Logged out: the Profile tab opens the login screen with the intent MainActivity builds. */
    LoginActivity openLogin() {
        // setup() takes the activity through create, start and resume, so the bottom navigation
        // can be clicked.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> true);
        main.findViewById(R.id.tab_profile).performClick();
        // The tab click only records the start on the shadow. That intent is then replayed into a
        // new LoginActivity, so the login screen gets exactly the extras MainActivity set.
        loginIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
    }

    /**
     * The fragment a BaseFragmentActivity is showing. The waits compare its class to tell which
     * step of a flow is on screen.
     */
    static Fragment screen(Activity activity) {
        return ((BaseFragmentActivity) activity).getFragment();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Enters the number or email on the login screen and continues. */
    static void proceed(LoginActivity login, String emailOrPhone, Class<? extends Fragment> next) {
        type(login, R.id.etEmailOrPhone, emailOrPhone);
        login.findViewById(R.id.btnContinue).performClick();
        // Waits until the expected fragment replaces the login form. In these tests a phone from
        // signedInUser leads to OTPFragment and a new phone leads to SignUpFragment.
        Backend.waitFor(() -> next.isInstance(screen(login)));
    }

    /**
     * Waiting for isFinishing first means the login reply has been handled before the result code
     * and Prefs are read.
     */
    static void loggedIn(LoginActivity login) {
        Backend.waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(Prefs.getPrefsBoolean("prefs_is_logged_in"));
        assertFalse(Prefs.getPrefsString("prefs_auth_token").isEmpty());
    }

    static String newPhone() {
        // Gives a ten-digit number from 9000000000 to 9999999998. For example, a random value of
        // 0.5 gives 9000000000 + 499999999 = 9499999999, so repeated runs are unlikely to reuse a
        // number.
        return String.valueOf(9000000000L + (long) (Math.random() * 999999999L));
    }

    static long otpsSentTo(String phone) {
        try {
            // Counts log lines that begin "OTP for " plus the phone. If the log cannot be read,
            // the test fails instead of counting zero.
            return Files.readAllLines(Backend.LOG).stream().filter(l -> l.startsWith("OTP for " + phone)).count();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** On the OTP screen: waits out the countdown, taps "Resend OTP" once it shows, and waits for the server's next OTP. */
    static void resendOtp(LoginActivity login, String phone) {
        View resend = login.findViewById(R.id.tvRightBtn);
        assertEquals(View.GONE, resend.getVisibility());
        // Moving the main looper 31 seconds ahead runs the countdown out, after which the resend
        // link must be showing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(View.VISIBLE, resend.getVisibility());
        assertEquals(login.getString(R.string.message_resend_otp), text(login, R.id.tvRightBtn));
        // Taken before the click so the wait below can tell a new OTP apart from the ones sent
        // earlier.
        long sent = otpsSentTo(phone);
        resend.performClick();
        // The link must hide as soon as it is tapped, before any reply arrives.
        assertEquals(View.GONE, resend.getVisibility());
        Backend.waitFor(() -> otpsSentTo(phone) > sent);
    }

    @Test
    public void loginWithOtpMergesTheGuestCart() {
        String phone = Backend.signedInUser();
        // signedInUser leaves a session in Prefs, as the logout test shows. Clearing Prefs makes
        // the app start logged out for a phone that signedInUser returned.
        Prefs.clear();
        TestOrderRepository guest = new TestOrderRepository(RuntimeEnvironment.getApplication());
        LiveData<Cart> cart = guest.getCartItems();
        // The cart id must be non-empty after getCartItems before CBC is added to that guest cart.
        Backend.waitFor(() -> !guest.getCartId().isEmpty());
        TestDetail cbc = new TestDetail();
        cbc.setId("CBC");
        LiveData<Boolean> added = guest.addItemToCart(cbc);
        // The add call's LiveData gets a value once its reply is in, so the item is stored before
        // login starts.
        Backend.waitFor(() -> added.getValue() != null);

        LoginActivity login = openLogin();
        proceed(login, phone, OTPFragment.class);
        // Typing the OTP is enough to submit it; no button is pressed.
        type(login, R.id.et_otp, Backend.otpFor(phone));
        loggedIn(login);
        assertFalse(Prefs.getPrefsString("prefs_user_id").isEmpty());
        assertTrue(Prefs.getPrefsString("prefs_user_detail").contains(phone));
        // The FCM sync flag is waited for on its own. The cached ids must then still hold CBC,
        // which shows the guest cart was kept through login.
        Backend.waitFor(() -> Prefs.getPrefsBoolean("isFCMTokenSynced"));
        assertTrue(guest.getCachedCartItemsIds().contains("CBC"));
        // Sends the login result back to MainActivity, which must then select the Home tab.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        Backend.waitFor(() -> true);
        assertEquals(R.id.tab_home, ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).getSelectedItemId());
    }

    @Test
    public void loginWithPassword() {
        String phone = Backend.signedInUser();
        Prefs.clear();
        LoginActivity login = openLogin();
        proceed(login, phone, OTPFragment.class);
        // On the OTP screen the left button switches to password entry, which relabels Continue as
        // Login.
        login.findViewById(R.id.tvLeftBtn).performClick();
        assertEquals(login.getString(R.string.label_login), text(login, R.id.btnContinue));
        type(login, R.id.etPassword, "Passw0rd!");
        login.findViewById(R.id.btnContinue).performClick();
        loggedIn(login);
    }

    @Test
    public void signUpThenOtp() {
        String phone = newPhone();
        LoginActivity login = openLogin();
        proceed(login, phone, SignUpFragment.class);
        // The sign-up form arrives with the login phone already filled in and not editable.
        assertEquals(phone, text(login, R.id.etPhone));
        assertFalse(login.findViewById(R.id.etPhone).isEnabled());
        type(login, R.id.etFirstName, "Meera");
        type(login, R.id.etEmail, "m" + phone + "@mail.test");
        login.findViewById(R.id.rbFemale).performClick();
        login.findViewById(R.id.tvDOB).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDatePickerDialog.getLatestDialog();
        // DatePicker months start at 0, so month 2 is March. The field shows day/month/year,
        // 7/3/1991, and the saved profile must hold 1991-03-07.
        picker.updateDate(1991, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> true);
        assertEquals("7/3/1991", text(login, R.id.tvDOB));
        type(login, R.id.etPassword, "Secret#12");
        Backend.waitFor(() -> true);
        RecyclerView rules = login.findViewById(R.id.rvPasswordValidation);
        // The first five rule rows must each turn colorPrimary for "Secret#12". The rule's own
        // text is the failure message.
        for (int i = 0; i < 5; i++) {
            TextView rule = (TextView) rules.getChildAt(i);
            assertEquals(rule.getText().toString(), login.getColor(R.color.colorPrimary), rule.getCurrentTextColor());
        }
        login.findViewById(R.id.btnSignUp).performClick();
        Backend.waitFor(() -> screen(login) instanceof OTPFragment);
        // After sign-up, the OTP screen hides the left button, so no password login is offered
        // there.
        assertEquals(View.GONE, login.findViewById(R.id.tvLeftBtn).getVisibility());
        resendOtp(login, phone);
        type(login, R.id.et_otp, Backend.otpFor(phone));
        loggedIn(login);
        assertTrue(Prefs.getPrefsString("prefs_user_detail").contains("1991-03-07"));
    }

    @Test
    public void resendOtpAfterTheCountdown() {
        String phone = Backend.signedInUser();
        Prefs.clear();
        LoginActivity login = openLogin();
        proceed(login, phone, OTPFragment.class);
        // Read before the resend. If the resend brings a different code, the old one must be
        // refused with an "Incorrect OTP" toast while the screen stays open.
        String old = Backend.otpFor(phone);
        resendOtp(login, phone);
        Dialog loader = ShadowDialog.getLatestDialog();
        // Waiting for the loader to close means the resend reply has been handled before otpFor is
        // read again.
        Backend.waitFor(() -> !loader.isShowing());
        String fresh = Backend.otpFor(phone);
        // When the same code comes back, only that code is typed.
        if (!fresh.equals(old)) {
            type(login, R.id.et_otp, old);
            Backend.waitFor(() -> "Incorrect OTP".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(login.isFinishing());
        }
        type(login, R.id.et_otp, fresh);
        loggedIn(login);
    }

    @Test
    public void forgotPassword() {
        String phone = Backend.signedInUser();
        Prefs.clear();
        LoginActivity login = openLogin();
        proceed(login, phone, OTPFragment.class);
        login.findViewById(R.id.tvLeftBtn).performClick();
        // Shown once the switch to password entry is done. Only then does the right button read
        // Forgot Password.
        Backend.waitFor(() -> login.findViewById(R.id.etPasswordLayout).isShown());
        assertEquals(login.getString(R.string.label_forgot_password), text(login, R.id.tvRightBtn));
        login.findViewById(R.id.tvRightBtn).performClick();
        Backend.waitFor(() -> screen(login) instanceof ForgotPasswordFragment);
        // The reset screen carries over the phone typed at login, so Continue can be pressed
        // without typing.
        assertEquals(phone, text(login, R.id.etEmailOrPhone));
        login.findViewById(R.id.btnContinue).performClick();
        Backend.waitFor(login::isFinishing);
        // A successful reset closes the login screen and shows the reset-link toast.
        assertTrue(ShadowToast.showedToast(login.getString(R.string.msg_reset_password_link)));
    }

    @Test
    public void termsOpenInTheWebViewWithoutFetching() {
        LoginActivity login = openLogin();
        proceed(login, newPhone(), SignUpFragment.class);
        login.findViewById(R.id.tvTermsConditions).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        // ProfileActivity picks its screen from reqReqFragment. The test pins the value, and below
        // it checks that WebViewFragment opens.
        assertEquals(40010, intent.getIntExtra("reqReqFragment", 0));
        String url = intent.getStringExtra("argExtra1");
        // The URL is the failure message, so a wrong link shows in the report.
        assertTrue(url, url.contains("/terms-of-use/"));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        Backend.waitFor(() -> screen(profile) instanceof WebViewFragment);
        // Robolectric's WebView records the URL it is given and fetches nothing.
        WebView web = profile.findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    /** Main screens of earlier tests in this JVM still observe the session flag; each true drops one. */
    private static void dropStaleSessionObservers() {
        // A new repository is built only to reach hasUserSessionExpired. The loop works on stale
        // observers only if this LiveData is shared between instances.
        MutableLiveData<Boolean> expired = new TestOrderRepository(RuntimeEnvironment.getApplication()).hasUserSessionExpired();
        // Each true lets one observer act and drop off. The cap of 100 ends the loop if observers
        // remain, and the closing false leaves the flag clear for this test.
        for (int i = 0; i < 100 && expired.hasObservers(); i++) expired.setValue(true);
        expired.setValue(false);
    }

    @Test
    public void logoutAfterConfirmationRestartsLoggedOut() {
        dropStaleSessionObservers();
        // Unlike the login tests, this one keeps the session that signedInUser put in Prefs.
        Backend.signedInUser();
        String token = Prefs.getPrefsString("prefs_auth_token");
        assertNotEquals("", token);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> true);
        main.findViewById(R.id.tab_profile).performClick();
        // With a session present, the Profile tab shows BasicProfileFragment inside MainActivity
        // instead of starting LoginActivity.
        Backend.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof BasicProfileFragment);
        Backend.waitFor(() -> main.findViewById(R.id.btnContinue).isShown());
        assertEquals(main.getString(R.string.profile_logout), text(main, R.id.btnContinue));
        main.findViewById(R.id.btnContinue).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.alert_dialog_msg_log_out),
                ((TextView) confirm.findViewById(R.id.tv_alert_message)).getText().toString());
        confirm.findViewById(R.id.btn_yes).performClick();
        Intent[] next = new Intent[1];
        // Started intents are polled until one targets SplashActivity. The one-slot array lets the
        // lambda pass that intent out.
        Backend.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(SplashActivity.class.getName()));
        // CLEAR_TASK means no screen from the old session stays behind. The logged-in flag and the
        // token must both be gone from Prefs.
        assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(Prefs.getPrefsBoolean("prefs_is_logged_in"));
        assertEquals("", Prefs.getPrefsString("prefs_auth_token"));
    }
}

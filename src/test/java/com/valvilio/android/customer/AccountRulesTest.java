package com.valvilio.android.customer;

import static com.valvilio.android.customer.AccountJobsTest.loggedIn;
import static com.valvilio.android.customer.AccountJobsTest.newPhone;
import static com.valvilio.android.customer.AccountJobsTest.proceed;
import static com.valvilio.android.customer.AccountJobsTest.screen;
import static com.valvilio.android.customer.AccountJobsTest.text;
import static com.valvilio.android.customer.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvilio.android.customer.profile.view.ui.login.ForgotPasswordFragment;
import com.valvilio.android.customer.profile.view.ui.login.LoginActivity;
import com.valvilio.android.customer.profile.view.ui.login.LoginFragment;
import com.valvilio.android.customer.profile.view.ui.login.OTPFragment;
import com.valvilio.android.customer.profile.view.ui.signup.SignUpFragment;
import com.valvilio.android.customer.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowToast;

/** The checks the login, OTP, password and sign-up screens make, and what the server refuses. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    /**
     * Used only to open the login screen.
     */
    private final AccountJobsTest app = new AccountJobsTest();

    @Before
    public void setUp() {
        // Starts the server once per JVM; later calls return at once because app.base_url is
        // already set.
        Backend.start();
    }

    /**
     * Expects the input to fail a check on the login screen: the latest toast must be the given
     * message and the screen must stay on LoginFragment.
     */
    private void refused(LoginActivity login, String input, int message) {
        type(login, R.id.etEmailOrPhone, input);
        login.findViewById(R.id.btnContinue).performClick();
        // A condition that is always true runs one 50 ms looper turn, long enough for the posted
        // toast to appear.
        Backend.waitFor(() -> true);
        assertEquals(login.getString(message), ShadowToast.getTextOfLatestToast());
        assertTrue(screen(login) instanceof LoginFragment);
    }

    @Test
    public void emptyOrMalformedNumberAndEmailAreRefused() {
        LoginActivity login = app.openLogin();
        // An empty field, a five-digit number and a ten-digit number starting with 5 must all give
        // the phone error.
        refused(login, "", R.string.error_phone_invalid);
        refused(login, "98765", R.string.error_phone_invalid);
        refused(login, "5876543210", R.string.error_phone_invalid);
        // The mode toggle makes the next input count as an email, so a host without a domain
        // ending gives the email error.
        login.findViewById(R.id.tvLoginMode).performClick();
        refused(login, "asha@mail", R.string.error_email_invalid);
    }

    @Test
    public void aFailedOtpRequestSaysSo() {
        LoginActivity login = app.openLogin();
        type(login, R.id.etEmailOrPhone, newPhone());
        // The click has to happen inside withServerDown, so the OTP request goes to the closed
        // port; the real URL is restored in a finally block before the wait.
        Backend.withServerDown(() -> login.findViewById(R.id.btnContinue).performClick());
        // Can take up to the 15 s limit of waitFor while the failed connection comes back.
        Backend.waitFor(() -> ShadowToast.showedToast(login.getString(R.string.error_general)));
        assertTrue(screen(login) instanceof LoginFragment);
    }

    @Test
    public void emailLoginVerifiesTheOtpOfThatAccount() {
        String phone = Backend.signedInUser();
        // signedInUser stored a session the way the app does; clearing Prefs removes it, so the
        // app starts logged out.
        Prefs.clear();
        LoginActivity login = app.openLogin();
        login.findViewById(R.id.tvLoginMode).performClick();
        // signedInUser registered the address "u" + phone + "@mail.test", so this email login
        // reaches the same account, and the OTP is logged under its phone.
        proceed(login, "u" + phone + "@mail.test", OTPFragment.class);
        type(login, R.id.et_otp, Backend.otpFor(phone));
        loggedIn(login);
    }

    @Test
    public void shortOrWrongOtpIsRefusedAndTheRightOneStillLogsIn() {
        String phone = Backend.signedInUser();
        Prefs.clear();
        LoginActivity login = app.openLogin();
        proceed(login, phone, OTPFragment.class);
        // Read after proceed, because the OTP is only sent when the OTP screen is reached; otpFor
        // returns the most recent code for the phone.
        String otp = Backend.otpFor(phone);
        type(login, R.id.et_otp, "12");
        login.findViewById(R.id.btnContinue).performClick();
        // No wait is needed here: the length check runs on the device without a server call.
        assertEquals("OTP should be of 4 digits", ShadowToast.getTextOfLatestToast());
        // Picks a four-digit code that cannot match: if the real OTP is 1234 it uses 4321,
        // otherwise 1234. No click follows, because the wait below expects typing four digits
        // alone to send the code.
        type(login, R.id.et_otp, otp.equals("1234") ? "4321" : "1234");
        Backend.waitFor(() -> ShadowToast.showedToast("Incorrect OTP"));
        assertFalse(login.isFinishing());
        assertFalse(Prefs.getPrefsBoolean("prefs_is_logged_in"));
        // The right code must still work after a wrong attempt on the same screen.
        type(login, R.id.et_otp, otp);
        loggedIn(login);
    }

    @Test
    public void emptyOrWrongPasswordIsRefused() {
        String phone = Backend.signedInUser();
        Prefs.clear();
        LoginActivity login = app.openLogin();
        proceed(login, phone, OTPFragment.class);
        // The left button leads from the OTP screen to password entry, where a click with the
        // field empty is refused without a server call.
        login.findViewById(R.id.tvLeftBtn).performClick();
        login.findViewById(R.id.btnContinue).performClick();
        assertEquals("Please enter the password!", ShadowToast.getTextOfLatestToast());
        // This differs from the sign-up password Passw0rd! only in its last character.
        type(login, R.id.etPassword, "Passw0rd?");
        login.findViewById(R.id.btnContinue).performClick();
        Backend.waitFor(() -> ShadowToast.showedToast("Incorrect login or password"));
        assertFalse(login.isFinishing());
        assertFalse(Prefs.getPrefsBoolean("prefs_is_logged_in"));
        login.findViewById(R.id.tvRightBtn).performClick();
        Backend.waitFor(() -> screen(login) instanceof ForgotPasswordFragment);
        // A field holding only a space counts as empty and is refused on the device.
        type(login, R.id.etEmailOrPhone, " ");
        login.findViewById(R.id.btnContinue).performClick();
        assertEquals("Please Enter the valid email or mobile number!", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void weakPasswordIsRefusedAndOneMeetingEveryShownRuleIsAccepted() {
        String phone = newPhone();
        LoginActivity login = app.openLogin();
        proceed(login, phone, SignUpFragment.class);
        type(login, R.id.etFirstName, "Ravi");
        type(login, R.id.etEmail, "r" + phone + "@mail.test");
        login.findViewById(R.id.rbMale).performClick();
        login.findViewById(R.id.tvDOB).performClick();
        ((DatePickerDialog) ShadowDatePickerDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(login, R.id.etPassword, "weakpass");
        // One looper turn so the checklist can recolour after the typing.
        Backend.waitFor(() -> true);
        RecyclerView rules = login.findViewById(R.id.rvPasswordValidation);
        // Expected state of the five checklist rows for "weakpass", in row order: only rows 0 and
        // 2 are met.
        boolean[] met = {true, false, true, false, false};
        for (int i = 0; i < met.length; i++) {
            TextView rule = (TextView) rules.getChildAt(i);
            // The rule's own text is the assertion message, so a failure names the row; met rows
            // use colorPrimary and unmet rows use colorGrey.
            assertEquals(rule.getText().toString(), login.getColor(met[i] ? R.color.colorPrimary : R.color.colorGrey),
                    rule.getCurrentTextColor());
        }
        login.findViewById(R.id.btnSignUp).performClick();
        Backend.waitFor(() -> true);
        // showedToast matches any toast shown so far, not only the latest.
        assertTrue(ShadowToast.showedToast(login.getString(R.string.error_invalid_password)));
        assertTrue(screen(login) instanceof SignUpFragment);
        // Every rule the checklist shows is met, "!" being one of its special characters.
        type(login, R.id.etPassword, "Passw0rd!");
        login.findViewById(R.id.btnSignUp).performClick();
        // A sign-up the app accepts moves on to the OTP screen, whose continue button then reads
        // as the verify button.
        Backend.waitFor(() -> screen(login) instanceof OTPFragment);
        assertEquals(login.getString(R.string.btn_verify_otp), text(login, R.id.btnContinue));
    }
}

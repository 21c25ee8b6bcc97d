/*
 * Runs OTP login end to end. The repository requests a code for the signed-in user's phone, and
 * the test reads that code from Backend and submits it. Verifying the code must store the
 * logged-in flag and the returned auth token in Prefs.
 */
package com.valvilio.android.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.MutableLiveData;
import org.robolectric.RuntimeEnvironment;

import com.valvilio.android.customer.profile.service.model.request.RequestOTP;
import com.valvilio.android.customer.profile.service.model.response.otp.ResponseOTPRequestWrapper;
import com.valvilio.android.customer.profile.service.model.response.otp.ResponseOTPVerifyWrapper;
import com.valvilio.android.customer.profile.service.repository.LoginSignUpRepository;
import com.valvilio.android.customer.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's repository requests and verifies an OTP at the stand-in server, reached through app.base_url. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallTest {

    @Test
    public void otpLoginStoresTheSession() {
        String phone = Backend.signedInUser();
        // Because prefs are cleared after signedInUser, the session checked at the end can only
        // have been written by verifyOTP.
        Prefs.clear();
        LoginSignUpRepository repository = new LoginSignUpRepository(RuntimeEnvironment.getApplication());
        RequestOTP request = new RequestOTP();
        request.setPhone(phone);
        request.setUserType("patient");
        // Both repository calls return LiveData that is filled asynchronously, hence the non-null
        // waits.
        MutableLiveData<ResponseOTPRequestWrapper> sent = repository.requestOTP(request);
        Backend.waitFor(() -> sent.getValue() != null);
        // Integer.valueOf throws NumberFormatException if the code is not numeric.
        request.setOtp(Integer.valueOf(Backend.otpFor(phone)));
        MutableLiveData<ResponseOTPVerifyWrapper> verified = repository.verifyOTP(request);
        Backend.waitFor(() -> verified.getValue() != null);
        assertTrue(Prefs.getPrefsBoolean("prefs_is_logged_in"));
        assertEquals(verified.getValue().getResult().getAuthToken(), Prefs.getPrefsString("prefs_auth_token"));
    }
}

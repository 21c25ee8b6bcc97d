package com.valvilio.android.customer;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.valvilio.android.customer.home.view.ui.AppOnBoardingActivity;
import com.valvilio.android.customer.home.view.ui.MainActivity;
import com.valvilio.android.customer.home.view.ui.SplashActivity;
import com.valvilio.android.customer.order.view.ui.order.OrderActivity;
import com.valvilio.android.customer.order.view.ui.payment.PaymentActivity;
import com.valvilio.android.customer.profile.view.ui.login.LoginActivity;
import com.valvilio.android.customer.profile.view.ui.profile.ProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each of the seven activities the manifest declares starts with its default screen, without a crash. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesStartTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    private void starts(Class<? extends Activity> type) {
        // setup() runs create, start, resume and makes the activity visible, without an intent, so
        // each activity opens with its default state.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        Backend.waitFor(() -> true);
        // The simple class name is the failure message, so it shows which activity went away.
        assertFalse(type.getSimpleName(), controller.get().isDestroyed());
        // Tears the activity down, so it does not carry into the next test.
        controller.pause().stop().destroy();
    }

    @Test public void splash() { starts(SplashActivity.class); }
    @Test public void onBoarding() { starts(AppOnBoardingActivity.class); }
    @Test public void main() { starts(MainActivity.class); }
    @Test public void login() { starts(LoginActivity.class); }
    @Test public void profile() { starts(ProfileActivity.class); }
    @Test public void order() { starts(OrderActivity.class); }
    @Test public void payment() { starts(PaymentActivity.class); }
}

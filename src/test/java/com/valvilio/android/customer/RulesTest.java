/*
 * Checks app rules without the server. Logout through the order repository clears the session
 * prefs that the view model reads but keeps onboarding marked as seen. Server timestamps are
 * parsed as UTC and formatted in the default zone. An order parsed from JSON reports its
 * appointment kind, payment, feedback type and slot text. Two tests set the JVM default zone, and
 * that setting stays for later tests in the same JVM.
 */
package com.valvilio.android.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvilio.android.customer.constants.FeedbackType;
import com.valvilio.android.customer.order.service.model.common.OrderDetail;
import com.valvilio.android.customer.order.service.repository.TestOrderRepository;
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel;
import com.valvilio.android.customer.utils.JsonUtils;
import com.valvilio.android.customer.utils.Prefs;
import com.valvilio.android.customer.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Rules the jobs rest on: the session and onboarding keys, server times, and an order read from its JSON. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void logoutClearsTheSessionButKeepsOnboardingSeen() {
        // The view model and the repository are built separately and share only the Prefs keys
        // written below, which isLoggedIn reflects.
        TestOrderViewModel viewModel = new TestOrderViewModel(RuntimeEnvironment.getApplication());
        viewModel.setOnBoardingVisiblity(true);
        Prefs.setPrefs("prefs_is_logged_in", true);
        Prefs.setPrefs("prefs_auth_token", "token");
        assertEquals(Boolean.TRUE, viewModel.isLoggedIn());
        new TestOrderRepository(RuntimeEnvironment.getApplication()).clearLogoutData();
        assertEquals(Boolean.FALSE, viewModel.isLoggedIn());
        // After logout the token reads back as an empty string, not null.
        assertEquals("", Prefs.getPrefsString("prefs_auth_token"));
        assertTrue(viewModel.getOnBoardingVisiblity());
    }

    @Test
    public void serverTimesAreUtcAndShownInTheDeviceZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Input 04:30 read as UTC, plus the +05:30 default zone set above, gives 10:00 AM, so this
        // result depends on that zone.
        assertEquals("10:00 AM", TimeUtils.getTime("2026-12-17T04:30:00", "yyyy-MM-dd'T'HH:mm:ss", "hh:mm a"));
        // Month 05, day 01 is reformatted as the day and the full month name, and the year is
        // dropped.
        assertEquals("01 May", TimeUtils.convertDateFormat("05/01/2020", "MM/dd/yyyy", "dd MMMM"));
        // Unparseable input yields an empty string rather than an exception.
        assertEquals("", TimeUtils.getTime("not a time", "yyyy-MM-dd'T'HH:mm:ss", "hh:mm a"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Tomorrow is formatted in the same default zone and pattern that isTomorrow and isToday
        // receive, so all three agree on the day.
        String day = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(tomorrow.getTime());
        assertTrue(TimeUtils.isTomorrow(day, "MM/dd/yyyy"));
        assertFalse(TimeUtils.isToday(day, "MM/dd/yyyy"));
    }

    @Test
    public void orderReadFromServerJson() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        OrderDetail order = JsonUtils.objectify("{\"id\":\"7\",\"pickUpType\":{\"atHome\":true},"
                + "\"timeSlot\":{\"from\":\"2026-12-18T03:30:00\",\"to\":\"2026-12-18T04:30:00\"},"
                + "\"location\":{\"formattedAddress\":\"1 MG Road\",\"geometry\":{\"lat\":12.9,\"lng\":77.6}},"
                + "\"bill\":{\"bill_status\":\"paid\"},\"display_status\":{\"key\":\"signed off\"},"
                + "\"totalAmount\":{\"value\":450.0,\"unit\":\"INR\"}}", OrderDetail.class);
        assertTrue(order.isHomeAppointment());
        assertTrue(order.isPaidOrder());
        assertEquals(FeedbackType.BOOKING, order.getOrderFeedbackType());
        // The slot's UTC 03:30 to 04:30 shifts by +05:30 to 09:00 AM - 10:00 AM, followed by the
        // day as day, full month and year.
        assertEquals("09:00 AM - 10:00 AM, 18 December 2026", order.getBookingDateAndTimeSlot());
        assertEquals("1 MG Road", order.getLocation().getFormattedAddress());
        assertEquals(12.9, order.getLocation().getGeometry().getLat(), 0);
        assertEquals(450.0, order.getTotalAmount().getValue(), 0);
    }
}

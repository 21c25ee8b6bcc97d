package com.valvilio.android.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.valvilio.android.customer.order.service.model.request.OrderRequest;
import com.valvilio.android.customer.order.service.model.response.order.OrderDetailResponse;
import com.valvilio.android.customer.order.service.model.slots.SlotsModel;
import com.valvilio.android.customer.order.service.model.slots.SlotsWrapper;
import com.valvilio.android.customer.order.service.repository.TestOrderRepository;
import com.valvilio.android.customer.location.service.model.common.TestLocationModel;
import com.valvilio.android.customer.profile.view.ui.profile.ProfileActivity;
import com.valvilio.android.customer.utils.JsonUtils;

import android.Manifest;

import com.valvilio.android.customer.home.view.ui.MainActivity;
import com.valvilio.android.customer.order.view.ui.order.OrderActivity;

import java.io.File;
import java.util.TimeZone;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Bookings from the profile's "my bookings" screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BookingJobsTest {

    /** Books a test at centre 101 for the signed-in user through the app's order repository; returns the order id. */
    static String bookAtCentre() {
        // The first argument becomes the repository's selected location; the second goes into the
        // order request itself.
        return book("{\"cecModel\":{\"id\":\"101\",\"display_name\":\"Indiranagar Collection Centre\"},\"orderPickUpType\":{\"atHome\":false,\"cecId\":\"101\"}}",
                "\"pickUpType\":{\"atHome\":false,\"cecId\":\"101\"}");
    }

    /** Books the same test for collection at home, pincode 560038. */
    static String bookAtHome() {
        return book("{\"homeAddress\":{\"pincode\":\"560038\"},\"orderPickUpType\":{\"atHome\":true}}",
                "\"pickUpType\":{\"atHome\":true},\"pincode\":\"560038\",\"location\":{\"formattedAddress\":\"7, 12th Main, Bengaluru 560038\"}");
    }

    /**
     * place must be bare key/value pairs without braces, because it sits between items and
     * timeSlot. bookAtHome gives
     * {"items":…,"pickUpType":{"atHome":true},"pincode":"560038","location":{…},"timeSlot":{…}}.
     */
    static String book(String selectedLocation, String place) {
        TestOrderRepository repository = new TestOrderRepository(RuntimeEnvironment.getApplication());
        repository.setSelectedTestLocation(JsonUtils.objectify(selectedLocation, TestLocationModel.class));
        MutableLiveData<SlotsWrapper> slots = repository.getTimeSlot();
        Backend.waitFor(() -> slots.getValue() != null);
        // Skip 0 takes the first enabled slot of the earliest day.
        SlotsModel slot = freeSlot(slots.getValue(), 0);
        OrderRequest request = JsonUtils.objectify("{\"items\":{\"tests\":[{\"testId\":\"CBC\"}]}," + place + ","
                + "\"timeSlot\":{\"from\":\"" + slot.getFrom() + "\",\"to\":\"" + slot.getTo() + "\"}}", OrderRequest.class);
        MutableLiveData<OrderDetailResponse> placed = repository.placeNewOrder(request);
        Backend.waitFor(() -> placed.getValue() != null);
        // The id the server gave the new order; the callers build their "ORD" + id expectations on
        // it.
        return placed.getValue().getResult().getId();
    }

    /** A centre booking checked in through the app's repository and paid in cash at the desk. */
    static String paidAtCentre() {
        String id = bookAtCentre();
        // The check-in reply is awaited before the lab records payment, so the payment comes after
        // the check-in on the server.
        var reached = new TestOrderRepository(RuntimeEnvironment.getApplication()).updateReachedCentre(id, 20);
        Backend.waitFor(() -> reached.getValue() != null);
        Backend.lab(id, "payment", "{\"mode\":\"cash\"}");
        return id;
    }

    /** A paid centre booking given its room by the app's own call, then sampled by the lab. */
    static String sampledAtCentre() {
        String id = paidAtCentre();
        // The token request has to finish before the lab posts samples, which keeps the server's
        // steps in order.
        var token = new TestOrderRepository(RuntimeEnvironment.getApplication()).getOrderToken(id);
        Backend.waitFor(() -> token.getValue() != null);
        Backend.lab(id, "samples", "{}");
        return id;
    }

    static SlotsModel freeSlot(SlotsWrapper slots, int skip) {
        // Goes through the days and their slots in order. skip-- runs only for enabled slots,
        // because the && stops at disabled ones. With skip 1, the first enabled slot compares 1 ==
        // 0 and leaves skip at 0, and the second enabled slot matches and is returned.
        for (var day : slots.getResult()) for (SlotsModel s : day.getSlots()) if (!s.isDisabled() && skip-- == 0) return s;
        throw new AssertionError("no free slot");
    }

    static FragmentActivity profile(int fragment) {
        // The int is passed as the "reqReqFragment" extra, and ProfileActivity opens that
        // fragment.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("reqReqFragment", fragment);
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    static DialogFragment sheet(FragmentActivity activity, String tag) {
        // Showing a dialog fragment is committed asynchronously, so the tag is only found after
        // the looper runs.
        Backend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A tap (down, up) on the list's row at this position, as RecyclerTouchListener sees one. */
    static void tapRow(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        // Row left and top are relative to the list, so this is the row's centre in the list's own
        // coordinates, where dispatchTouchEvent expects them.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up come at the same point 50 ms apart, so the touch reads as a tap and not as a
        // drag or long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Opens my bookings and the detail sheet of its first row. */
    static View openFirstBooking(FragmentActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rvBooking);
        // Waits for both adapter items and laid-out children, because findViewByPosition in tapRow
        // returns null until row 0 has a view.
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        tapRow(list, 0);
        DialogFragment sheet = sheet(activity, "40008");
        // The sheet is attached before its data arrives; a visible viewContainer marks the details
        // as loaded.
        Backend.waitFor(() -> sheet.getView() != null && sheet.getView().findViewById(R.id.viewContainer).getVisibility() == View.VISIBLE);
        return sheet.getView();
    }

    @Test
    public void myBookingsShowTheDetailSheetAndCopyTheAddress() {
        Backend.signedInUser();
        String id = bookAtCentre();
        FragmentActivity activity = profile(40004);
        View sheet = openFirstBooking(activity);
        // The detail sheet shows no space after "ID:", unlike the report screen below.
        assertEquals("ID:ORD" + id, text(sheet, R.id.tvOrderID));
        // The name signedInUser registers.
        assertEquals("Asha Rao", text(sheet, R.id.tvPatientName));
        assertEquals("Received", text(sheet, R.id.tvOrderStatus));
        assertTrue(text(sheet, R.id.tvLocationDetail).startsWith("Indiranagar Collection Centre"));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.btnCancelBooking).getVisibility());
        sheet.findViewById(R.id.tvLocationDetail).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the centre's full street address, not the shown text that starts with
        // the centre's name.
        assertEquals("14, 100 Feet Road, Indiranagar, Bengaluru 560038", clipboard.getText().toString());
        assertEquals("Address Copied!", ShadowToast.getTextOfLatestToast());
    }

    /** Clicks the holder view with this id in the list's row at this position. */
    static void clickRow(RecyclerView list, int position, int id) {
        // Scrolling first makes sure the row has a holder; the wait lets the layout pass create
        // it.
        list.scrollToPosition(position);
        Backend.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    @Test
    public void rescheduleMovesTheBookingToAnotherFreeSlot() {
        // Sets the default zone for the JVM, so dates the app formats here come out the same on
        // any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Backend.signedInUser();
        bookAtCentre();
        TestOrderRepository repository = new TestOrderRepository(RuntimeEnvironment.getApplication());
        // The same slot list the reschedule sheet shows, so its day and slot indexes match the
        // rows clicked below.
        MutableLiveData<SlotsWrapper> slots = repository.getTimeSlot();
        Backend.waitFor(() -> slots.getValue() != null);
        FragmentActivity activity = profile(40004);
        View sheet = openFirstBooking(activity);
        String before = text(sheet, R.id.tvBookingDate);
        sheet.findViewById(R.id.btnRescheduleBooking).performClick();
        DialogFragment reschedule = sheet(activity, "30010");
        Backend.waitFor(() -> reschedule.getView() != null && reschedule.getView().findViewById(R.id.rlHeader).getVisibility() == View.VISIBLE);
        // Finds the first day with a usable slot. On day 0 the first enabled slot is passed over
        // (free++ > 0 is false the first time); on later days any enabled slot is taken. Example:
        // day 0 slots [disabled, enabled, disabled, enabled] give time = 3.
        int day = 0, time = -1;
        for (; time < 0; day++) {
            var all = slots.getValue().getResult().get(day).getSlots();
            for (int i = 0, free = 0; i < all.size() && time < 0; i++) if (!all.get(i).isDisabled() && (day > 0 || free++ > 0)) time = i;
        }
        // The for loop's day++ also runs after the pass that found the slot, so it is undone here.
        day--;
        // On day 0 no date row is clicked, and the sheet keeps the date it starts on.
        if (day > 0) clickRow(reschedule.getView().findViewById(R.id.rv_other_day_slot_date), day, R.id.tv_slot_detail);
        clickRow(reschedule.getView().findViewById(R.id.rv_other_day_slot_time), time, R.id.tv_slot_detail);
        // Read before confirming, while the sheet still shows the choice; the booking date must
        // then contain it.
        String picked = CheckoutTest.selectedSlot(reschedule.getView());
        reschedule.getView().findViewById(R.id.btnContinue).performClick();
        // The new date may arrive after the server replies, so the check waits for the text to
        // change and then compares.
        Backend.waitFor(() -> !text(sheet, R.id.tvBookingDate).equals(before));
        assertTrue(text(sheet, R.id.tvBookingDate) + " is not " + picked, text(sheet, R.id.tvBookingDate).contains(picked));
    }

    @Test
    public void cancelWithAReasonCancelsTheBooking() {
        Backend.signedInUser();
        bookAtCentre();
        FragmentActivity activity = profile(40004);
        View sheet = openFirstBooking(activity);
        sheet.findViewById(R.id.btnCancelBooking).performClick();
        DialogFragment cancel = sheet(activity, "40014");
        Backend.waitFor(() -> cancel.getView() != null);
        ((TextView) cancel.getView().findViewById(R.id.edCancellationReason)).setText("Travelling that day");
        cancel.getView().findViewById(R.id.btnCancelBooking).performClick();
        Backend.waitFor(() -> "Cancelled".equals(text(sheet, R.id.tvOrderStatus)));
        assertEquals("Order Cancelled Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, sheet.findViewById(R.id.btnCancelBooking).getVisibility());
        // Once cancelled, the cancel button is hidden and the right button offers a call instead.
        assertEquals(activity.getString(R.string.call_us), text(sheet, R.id.btnBookingRight));
    }

    @Test
    public void cancelWithoutAReasonIsAcceptedAndCallUsDials() {
        Backend.signedInUser();
        bookAtCentre();
        FragmentActivity activity = profile(40004);
        // Granted before the sheet opens, because ACTION_CALL places a call directly, and Android
        // guards that with CALL_PHONE.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        View sheet = openFirstBooking(activity);
        sheet.findViewById(R.id.btnCancelBooking).performClick();
        DialogFragment cancel = sheet(activity, "40014");
        Backend.waitFor(() -> cancel.getView() != null);
        // Confirming with the reason field left empty must still cancel.
        cancel.getView().findViewById(R.id.btnCancelBooking).performClick();
        Backend.waitFor(() -> "Cancelled".equals(text(sheet, R.id.tvOrderStatus)));
        assertEquals("Order Cancelled Successfully", ShadowToast.getTextOfLatestToast());
        sheet.findViewById(R.id.btnBookingRight).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100000", call.getDataString());
    }

    @Test
    public void aBadRatingWithAReasonShowsOnTheBooking() {
        Backend.signedInUser();
        // The booking is booked, checked in, paid, given its room and sampled, which is the state
        // where a rating is offered.
        String id = sampledAtCentre();
        FragmentActivity activity = profile(40004);
        View sheet = openFirstBooking(activity);
        assertEquals("Samples Collected", text(sheet, R.id.tvOrderStatus));
        assertEquals(activity.getString(R.string.rate_ur_exp), text(sheet, R.id.btnBookingRight));
        sheet.findViewById(R.id.btnBookingRight).performClick();
        DialogFragment feedback = sheet(activity, "40015");
        Backend.waitFor(() -> feedback.getView() != null);
        View v = feedback.getView();
        assertEquals("ID:ORD" + id, text(v, R.id.tvOrderId));
        v.findViewById(R.id.btnSubmitFeedback).performClick();
        // The rating check runs on the device, so the toast is there without a wait.
        assertEquals("Please select a rating!", ShadowToast.getTextOfLatestToast());
        // Picks the second emoji; the list of reasons for a poor rating must appear for it.
        ProfileJobsTest.clickRowView(v.findViewById(R.id.rvFeedbackEmoji), 1, R.id.flFeedbackEmoji);
        RecyclerView reasons = v.findViewById(R.id.rvBadFeedbackReasons);
        assertEquals(View.VISIBLE, reasons.getVisibility());
        Backend.waitFor(() -> reasons.getAdapter().getItemCount() > 0);
        ProfileJobsTest.clickRowView(reasons, 0, R.id.tvReasonText);
        v.findViewById(R.id.btnSubmitFeedback).performClick();
        // Done once the feedback sheet is removed and the detail sheet shows the feedback it
        // received.
        Backend.waitFor(() -> !feedback.isAdded() && sheet.findViewById(R.id.viewSampleCollectionFeedback).getVisibility() == View.VISIBLE);
        assertEquals("Feedback submitted", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.clOrderFeedback).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.btnBookingRight).getVisibility());
    }

    @Test
    public void aPaidCheckedInBookingGetsItsTokenAndOtp() {
        Backend.signedInUser();
        // Paid and checked in but with no room yet, so the right button offers to generate the
        // token and OTP.
        paidAtCentre();
        FragmentActivity activity = profile(40004);
        View sheet = openFirstBooking(activity);
        assertEquals(activity.getString(R.string.generate_token_otp), text(sheet, R.id.btnBookingRight));
        sheet.findViewById(R.id.btnBookingRight).performClick();
        Backend.waitFor(() -> "Room Assigned".equals(text(sheet, R.id.tvOrderStatus)));
        assertTrue(text(sheet, R.id.tvRoomAssignedToken).matches("Token: \\d+"));
        // The token is any run of digits; the OTP has exactly four.
        assertTrue(text(sheet, R.id.tvRoomAssignedOTP).matches("OTP: \\d{4}"));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.tvRoomAssignedRoom).getVisibility());
    }

    /** Waits for the activity to start the next one, a viewer for a downloaded PDF; returns the text of that PDF. */
    static String openedPdf(FragmentActivity activity) throws Exception {
        Intent[] view = new Intent[1];
        // The array lets the lambda keep the intent; the PDF counts as opened once the viewer
        // intent is started.
        Backend.waitFor(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("application/pdf", view[0].getType());
        // The file path comes from the intent's data URI; try-with-resources closes the document
        // after its text is read.
        try (PDDocument pdf = PDDocument.load(new File(view[0].getData().getPath()))) {
            return new PDFTextStripper().getText(pdf);
        }
    }

    @Test
    public void aPaidBookingOpensItsInvoiceAndCallsItsCollector() throws Exception {
        Backend.signedInUser();
        String id = bookAtHome();
        // A home booking given a collector and then a card payment by the lab shows as
        // "Phlebotomist Assigned".
        Backend.lab(id, "collector", "{\"name\":\"Ravi\",\"phone\":\"5550123456\"}");
        Backend.lab(id, "payment", "{\"mode\":\"card\"}");
        FragmentActivity activity = profile(40004);
        // Storage permissions are granted for saving the invoice, and CALL_PHONE for calling the
        // collector.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE);
        View sheet = openFirstBooking(activity);
        assertEquals("Phlebotomist Assigned", text(sheet, R.id.tvOrderStatus));
        assertTrue(text(sheet, R.id.tvOTPPhlebo).matches("OTP: \\d{4}"));
        sheet.findViewById(R.id.imgBtnCallPhlebo).performClick();
        // The dialled number is the one the lab gave the collector.
        assertEquals("tel:5550123456", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(activity.getString(R.string.view_invoice), text(sheet, R.id.btnBookingLeft));
        sheet.findViewById(R.id.btnBookingLeft).performClick();
        String invoice = openedPdf(activity);
        // The whole invoice text is the failure message, so a mismatch shows what the PDF held.
        assertTrue(invoice, invoice.contains("booking ORD" + id) && invoice.contains("Payment status: paid"));
    }

    @Test
    public void aSignedOffBookingOpensItsReportWithTheResult() throws Exception {
        Backend.signedInUser();
        String id = sampledAtCentre();
        // The result is posted under CBC, the test that book() orders.
        Backend.lab(id, "results", "{\"CBC\":\"Haemoglobin 13.8 g/dL\"}");
        FragmentActivity activity = profile(40005);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = activity.findViewById(R.id.rvBooking);
        Backend.waitFor(() -> list.getChildCount() > 0);
        tapRow(list, 0);
        // The report section is inflated late, so its view is null-checked before its visibility
        // is read.
        Backend.waitFor(() -> activity.findViewById(R.id.rlCOnsolidateReport) != null && activity.findViewById(R.id.rlCOnsolidateReport).getVisibility() == View.VISIBLE);
        assertEquals("ID: ORD" + id, text(activity.findViewById(android.R.id.content), R.id.tvOrderId));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewToolbarClose).getVisibility());
        assertEquals(activity.getString(R.string.btn_toolbar_done), text(activity.findViewById(android.R.id.content), R.id.viewToolbarClose));
        // Tapping the test's status opens its report as a PDF.
        activity.findViewById(R.id.order_tv_status).performClick();
        String report = openedPdf(activity);
        assertTrue(report, report.contains("Haemoglobin 13.8 g/dL"));
    }

    @Test
    public void aReportNotReadyIsPendingAndCannotBeOpened() {
        Backend.signedInUser();
        String id = bookAtCentre();
        FragmentActivity reports = profile(40005);
        // With no results posted, the reports list shows its empty state.
        Backend.waitFor(() -> reports.getString(R.string.empty_state_booking_text).equals(text(reports.findViewById(R.id.llEmptyState), R.id.tvEmptyStateText)));
        // Opens the order's detail straight from its id, since the reports list has no row to tap.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("reqReqFragment", 40012).putExtra("argExtra1", id);
        FragmentActivity detail = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        RecyclerView tests = detail.findViewById(R.id.rvtest_and_package);
        Backend.waitFor(() -> tests.getChildCount() > 0);
        TextView status = tests.getChildAt(0).findViewById(R.id.order_tv_status);
        // The status shows the pending text in upper case.
        assertEquals(detail.getString(R.string.report_status_pending).toUpperCase(), status.getText().toString());
        status.performClick();
        Backend.waitFor(() -> true);
        // One looper turn after the tap and no viewer started, so a pending report cannot be
        // opened.
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void homeShowsTheBookingCardAndPaysFromIt() {
        Backend.signedInUser();
        String id = bookAtCentre();
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home list is looked up only after it exists, because it is inflated after setup().
        Backend.waitFor(() -> main.findViewById(R.id.booked_appointments_rv) != null);
        RecyclerView cards = main.findViewById(R.id.booked_appointments_rv);
        Backend.waitFor(() -> cards.getChildCount() > 0);
        View card = cards.getChildAt(0);
        assertEquals("Asha Rao", text(card, R.id.tvPatientName));
        assertEquals("Indiranagar Collection Centre", text(card, R.id.tvBookingCenter));
        assertEquals(main.getString(R.string.pay_now), text(card, R.id.btnLeft));
        card.findViewById(R.id.btnLeft).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
        // The pay button hands OrderActivity its fragment code and the order id as extras.
        assertEquals(30016, next.getIntExtra("reqReqFragment", 0));
        assertEquals(id, next.getStringExtra("orderId"));
    }

    @Test
    public void homeCardOfASampledBookingOpensTheRating() {
        Backend.signedInUser();
        String id = sampledAtCentre();
        FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.waitFor(() -> main.findViewById(R.id.booked_appointments_rv) != null);
        RecyclerView cards = main.findViewById(R.id.booked_appointments_rv);
        Backend.waitFor(() -> cards.getChildCount() > 0);
        View card = cards.getChildAt(0);
        assertEquals(main.getString(R.string.rate_ur_exp), text(card, R.id.btnRight));
        card.findViewById(R.id.btnRight).performClick();
        DialogFragment feedback = sheet(main, "40015");
        Backend.waitFor(() -> feedback.getView() != null);
        assertEquals("ID:ORD" + id, text(feedback.getView(), R.id.tvOrderId));
    }

    @Test
    public void iAmAtTheCentreChecksInTheCentreBooking() {
        Backend.signedInUser();
        bookAtCentre();
        // The phone's position is set before the screen opens, and the sheet then offers the
        // at-centre button.
        LocationJobsTest.phoneAt(12.9720, 77.6413);
        FragmentActivity activity = profile(40004);
        View sheet = openFirstBooking(activity);
        assertEquals(activity.getString(R.string.at_centre), text(sheet, R.id.btnBookingRight));
        sheet.findViewById(R.id.btnBookingRight).performClick();
        // Checking in moves the booking to "Reached Centre", and the right button turns into
        // review and pay.
        Backend.waitFor(() -> "Reached Centre".equals(text(sheet, R.id.tvOrderStatus)));
        assertEquals(activity.getString(R.string.review_and_pay), text(sheet, R.id.btnBookingRight));
    }
}

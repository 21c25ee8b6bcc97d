/*
 * Drives the payment screen under Robolectric through the Backend helper, then checks both the
 * screens and the orders the server holds. The helpers build on CheckoutTest: toReview reaches an
 * order review, its continue button starts PaymentActivity, pay builds that activity from the
 * captured intent and waits for its options, and choose clicks one option by its visible label. A
 * Pay on Collection booking returns its order id in the result extra "argExtraObject", and
 * reviewedLater reopens that id as an OrderActivity with request 30016. Order counts are read back
 * through TestOrderRepository, so they reflect the server and not only what the UI shows.
 */
package com.valvilio.android.customer;

import static com.valvilio.android.customer.CheckoutTest.answerDialog;
import static com.valvilio.android.customer.CheckoutTest.rows;
import static com.valvilio.android.customer.CheckoutTest.text;
import static com.valvilio.android.customer.CheckoutTest.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.valvilio.android.customer.order.service.model.common.OrderDetail;
import com.valvilio.android.customer.order.service.model.response.order.OrderListResponse;
import com.valvilio.android.customer.order.service.repository.TestOrderRepository;
import com.valvilio.android.customer.order.view.ui.order.OrderActivity;
import com.valvilio.android.customer.order.view.ui.payment.PaymentActivity;
import com.valvilio.android.customer.lab.view.ui.TestsListFragment;
import com.valvilio.android.customer.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Payment, order success and pay later, from the screens the app opens for them. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @Before
    public void setUp() {
        // Each test starts the Backend and clears Prefs first, so no signed-in state or stored
        // values carry over from an earlier test.
        Backend.start();
        Prefs.clear();
    }

    /** The payment screen as the review's continue opens it. */
    static PaymentActivity pay(Intent intent) {
        // Building from the intent the review started keeps every extra the review put on it. The
        // option list fills after setup, so callers get the activity only once at least one row
        // exists.
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        Backend.waitFor(() -> rows(payment, R.id.rv_payment_options) > 0);
        return payment;
    }

    static void choose(PaymentActivity payment, String label) {
        // The row count is read again on each pass. A label with no match ends the loop and fails
        // the test through the AssertionError below, which names that label.
        for (int row = 0; row < rows(payment, R.id.rv_payment_options); row++) {
            RecyclerView list = payment.findViewById(R.id.rv_payment_options);
            // The lambda can capture only an effectively final local, so the loop index is copied
            // into at.
            int at = row;
            // A row's view holder may not exist yet, so the loop waits for it before reading the
            // row's label text.
            Backend.waitFor(() -> list.findViewHolderForAdapterPosition(at) != null);
            View line = list.findViewHolderForAdapterPosition(row).itemView;
            // The label must match exactly. For example, "Credit Card/ Debit Card" needs the space
            // after the slash.
            if (label.equals(((TextView) line.findViewById(R.id.tv_pay_opt_card)).getText().toString())) {
                line.findViewById(R.id.viewSelectedPayment).performClick();
                return;
            }
        }
        throw new AssertionError("no payment mode " + label);
    }

    static int ordersOnServer() {
        // Only page 0 of the order list is requested, so the count covers just what that first
        // page returns.
        MutableLiveData<OrderListResponse> list = new TestOrderRepository(RuntimeEnvironment.getApplication()).requestOrderList(0);
        Backend.waitFor(() -> list.getValue() != null);
        return list.getValue().getResult().size();
    }

    @Test
    public void cardAnswersUnpaidThenCashPlacesOneOrderAndSuccessShowsIt() {
        // "CBC" is the test that CheckoutTest puts in the cart before the review opens.
        FragmentActivity review = CheckoutTest.toReview("CBC");
        review.findViewById(R.id.btnContinue).performClick();
        // The intent is kept because receiveResult further down needs the same intent to route the
        // booking's result back to the review.
        Intent intent = shadowOf(review).getNextStartedActivity();
        PaymentActivity payment = pay(intent);
        // A new order offers three payment options. The pay-later review in
        // payLaterUpdatesTheBookedOrder offers only two.
        assertEquals(3, rows(payment, R.id.rv_payment_options));

        choose(payment, "Credit Card/ Debit Card");
        payment.findViewById(R.id.btnProceedToPay).performClick();
        String failed = payment.getString(R.string.label_payment_failed_error);
        Backend.waitFor(() -> failed.equals(CheckoutTest.dialogMessage()));
        // Answering the failure dialog positively leaves the payment screen open, so a second
        // option can be chosen on it.
        answerDialog(true);

        choose(payment, "Pay on Collection");
        payment.findViewById(R.id.btnProceedToPay).performClick();
        Backend.waitFor(payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        Intent result = shadowOf(payment).getResultIntent();
        String orderId = result.getStringExtra("argExtraObject");
        // Exactly one order exists even though the card attempt came first, so the refused attempt
        // did not leave a second order.
        assertEquals(1, ordersOnServer());

        // Passing the result back to the review stands in for the return from PaymentActivity. The
        // review then shows screen 30006 with the same id, prefixed "ORD".
        shadowOf(review).receiveResult(intent, Activity.RESULT_OK, result);
        waitForScreen(review, "30006");
        Backend.waitFor(() -> ("ORD" + orderId).equals(text(review, R.id.tvOrderID)));
        assertEquals(View.VISIBLE, review.findViewById(R.id.btnCancelBooking).getVisibility());
        assertEquals(View.VISIBLE, review.findViewById(R.id.btnRescheduleBooking).getVisibility());
        review.findViewById(R.id.ivOrderSuccessClose).performClick();
        // Clicking the close button on the success screen must finish the whole review activity.
        Backend.waitFor(review::isFinishing);
    }

    /** Books the review's order to pay on collection, then opens its pay-later review. */
    private static FragmentActivity bookedOrderReviewedLater(FragmentActivity review) {
        review.findViewById(R.id.btnContinue).performClick();
        PaymentActivity booking = pay(shadowOf(review).getNextStartedActivity());
        choose(booking, "Pay on Collection");
        booking.findViewById(R.id.btnProceedToPay).performClick();
        Backend.waitFor(booking::isFinishing);
        // The booking's result intent carries the new order id in "argExtraObject". That id is
        // what the pay-later review is reopened with.
        return reviewedLater(shadowOf(booking).getResultIntent().getStringExtra("argExtraObject"));
    }

    /** Pays the review's order by netbanking, which the stand-in refuses; returns the user's orders on the server. */
    private static List<OrderDetail> ordersAfterARefusedNetbankingPayment(FragmentActivity review) {
        // Callers must already have clicked continue on the review, so the next started activity
        // is the payment screen.
        PaymentActivity payment = pay(shadowOf(review).getNextStartedActivity());
        choose(payment, "Netbanking");
        payment.findViewById(R.id.btnProceedToPay).performClick();
        Backend.waitFor(() -> payment.getString(R.string.label_payment_failed_error).equals(CheckoutTest.dialogMessage()));
        MutableLiveData<OrderListResponse> list = new TestOrderRepository(RuntimeEnvironment.getApplication()).requestOrderList(0);
        Backend.waitFor(() -> list.getValue() != null);
        // The full first page of orders is returned, so callers can check both how many there are
        // and what each holds.
        return list.getValue().getResult();
    }

    /** A booked order's pay-later review, opened the way the home card does. */
    private static FragmentActivity reviewedLater(String orderId) {
        FragmentActivity later = Robolectric.buildActivity(OrderActivity.class, new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)
                .putExtra("orderId", orderId).putExtra("reviewOrderPayNow", true).putExtra("reqReqFragment", 30016)).setup().get();
        waitForScreen(later, "30016");
        // The empty-state view must be GONE before the review is returned, so callers see the
        // order's rows and totals and not a blank list.
        Backend.waitFor(() -> later.findViewById(R.id.llEmptyState).getVisibility() == View.GONE);
        return later;
    }

    /** A booked, unpaid order reviewed again from the home card and paid by card: the server's order is updated, not copied. */
    @Test
    public void payLaterUpdatesTheBookedOrder() {
        FragmentActivity later = bookedOrderReviewedLater(CheckoutTest.toReview("CBC"));
        // The reopened review must still carry the booked order's total, which contains 299.
        assertTrue(text(later, R.id.tvTotalCartValue).contains("299"));
        later.findViewById(R.id.btnContinue).performClick();
        PaymentActivity payment = pay(shadowOf(later).getNextStartedActivity());
        assertEquals(2, rows(payment, R.id.rv_payment_options));
        choose(payment, "Netbanking");
        payment.findViewById(R.id.btnProceedToPay).performClick();
        String failed = payment.getString(R.string.label_payment_failed_error);
        Backend.waitFor(() -> failed.equals(CheckoutTest.dialogMessage()));
        // The order count stays at one after a failed payment from the pay-later review. A second
        // order here would mean the booking was copied instead of updated.
        assertEquals(1, ordersOnServer());
        // A refused payment keeps the payment screen open instead of finishing it.
        assertFalse(payment.isFinishing());
    }

    /** A subscription removed from a booked order's pay-later review leaves the review. */
    @Test
    public void aSubscriptionRemovedFromThePayLaterReviewLeavesIt() {
        Backend.signedInUser();
        CheckoutTest.fillCart(false, "CBC");
        // A subscription with id "1" is added through the repository, alongside the CBC test
        // already in the cart.
        MutableLiveData<Boolean> added = new TestOrderRepository(RuntimeEnvironment.getApplication()).addSubscriptionToCart("1");
        Backend.waitFor(() -> added.getValue() != null);
        // The review opens directly with request 30008, and this test waits until it lists the one
        // subscription.
        FragmentActivity review = CheckoutTest.open(30008);
        Backend.waitFor(() -> rows(review, R.id.rv_selected_subscription) == 1);
        review.findViewById(R.id.btnContinue).performClick();
        CheckoutTest.continueAsSelf(review);
        CheckoutTest.pickFirstSlot(review);
        review.findViewById(R.id.btnContinue).performClick();
        // The refused netbanking payment still books the order, and the first order on the
        // server's first page is the one reopened for paying later.
        FragmentActivity later = reviewedLater(ordersAfterARefusedNetbankingPayment(review).get(0).getId());
        Backend.waitFor(() -> rows(later, R.id.rv_selected_subscription) == 1);
        CheckoutTest.clickInRow(later, R.id.rv_selected_subscription, 0, R.id.ll_remove_test);
        answerDialog(true);
        // Once the removal is confirmed, the subscription row must go while the CBC test row
        // stays. Both rows come from the same order.
        Backend.waitFor(() -> rows(later, R.id.rv_selected_subscription) == 0);
        assertEquals(1, rows(later, R.id.rv_selected_tests));
    }

    /** More tests added to a booked order from its pay-later review reach the server's same order. */
    @Test
    public void addMoreToABookedOrderUpdatesIt() {
        FragmentActivity later = bookedOrderReviewedLater(CheckoutTest.toReview("CBC"));
        later.findViewById(R.id.tvAddMore).performClick();
        // The tests list is the TestsListFragment that opens when Add More is clicked. The wait
        // below needs more than one test, so there is something to search through.
        RecyclerView tests = LocationJobsTest.rows(later, TestsListFragment.class);
        Backend.waitFor(() -> tests.getAdapter() != null && tests.getAdapter().getItemCount() > 1);
        // The loop has no upper bound. It walks the rows until a test name equals "Thyroid
        // Stimulating Hormone", and tsh ends as that row's position.
        int tsh = 0;
        while (!"Thyroid Stimulating Hormone".equals(((TextView) LocationJobsTest.row(tests, tsh).findViewById(R.id.tvTestName)).getText().toString())) tsh++;
        LocationJobsTest.clickRow(tests, tsh, R.id.btn_select);
        // Going back must return to screen 30016, which should now list CBC and the added test
        // together.
        later.onBackPressed();
        waitForScreen(later, "30016");
        Backend.waitFor(() -> rows(later, R.id.rv_selected_tests) == 2);
        later.findViewById(R.id.btnContinue).performClick();
        List<OrderDetail> orders = ordersAfterARefusedNetbankingPayment(later);
        assertEquals(1, orders.size());
        // The server still holds one order, and that order now has two tests. This shows the added
        // test went into the booked order and no new order was made.
        assertEquals(2, orders.get(0).getTests().size());
    }
}

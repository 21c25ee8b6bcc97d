/*
 * Robolectric tests of checkout going wrong: bad coupons, a blank address, a slot filled before
 * payment, and a subscription the patient already holds. Each test reaches the right checkout
 * screen through CheckoutTest's helpers, and uses PaymentTest where payment is involved. It then
 * checks the toast or dialog shown and whether the screen stays open or finishes. Each test starts
 * from a started Backend with Prefs cleared, so nothing saved by an earlier test carries over.
 */
package com.valvilio.android.customer;

import static com.valvilio.android.customer.CheckoutTest.answerDialog;
import static com.valvilio.android.customer.CheckoutTest.fillCart;
import static com.valvilio.android.customer.CheckoutTest.open;
import static com.valvilio.android.customer.CheckoutTest.text;
import static com.valvilio.android.customer.CheckoutTest.waitForScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;

import com.valvilio.android.customer.order.service.model.request.OrderRequest;
import com.valvilio.android.customer.order.service.model.response.order.OrderDetailResponse;
import com.valvilio.android.customer.order.service.repository.TestOrderRepository;
import com.valvilio.android.customer.order.view.ui.payment.PaymentActivity;
import com.valvilio.android.customer.utils.JsonUtils;
import com.valvilio.android.customer.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Checkout mistakes and failures: coupons, the address form, a slot taken meanwhile, subscription conflicts. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutMistakesTest {

    @Before
    public void setUp() {
        Backend.start();
        Prefs.clear();
    }

    @Test
    public void emptyThenUnknownCouponLeaveThePriceAndTheFieldOpen() {
        // Brings checkout to the review screen with the LIPID item, whose total includes 549.
        FragmentActivity activity = CheckoutTest.toReview("LIPID");
        activity.findViewById(R.id.btnApplyCouponCode).performClick();
        // An empty coupon field is refused at once, with no wait, so that check happens without a
        // server reply.
        assertEquals(activity.getString(R.string.error_msg_coupon_code), ShadowToast.getTextOfLatestToast());

        ((TextView) activity.findViewById(R.id.etCouponCode)).setText("NOPE");
        activity.findViewById(R.id.btnApplyCouponCode).performClick();
        String notApplicable = activity.getString(R.string.error_msg_coupon_code_not_applicable);
        // An unknown code needs the server's answer, so the test waits for its toast.
        Backend.waitFor(() -> notApplicable.equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the coupon field stays editable, and the total still includes 549.
        assertTrue(activity.findViewById(R.id.etCouponCode).isEnabled());
        assertTrue(text(activity, R.id.tvTotalCartValue).contains("549"));
    }

    @Test
    public void emptyAddressLineWithNoSavedAddressIsRefused() {
        Backend.signedInUser();
        fillCart(true, "CBC");
        // Opens the screen tagged 30013; waitForScreen then holds the test until that screen is
        // shown.
        FragmentActivity activity = open(30013);
        waitForScreen(activity, "30013");
        activity.findViewById(R.id.btnContinue).performClick();
        // With no saved address and nothing typed, Continue is refused, and the screen tagged
        // 30013 stays shown.
        assertEquals(activity.getString(R.string.error_incomplete_new_address), ShadowToast.getTextOfLatestToast());
        assertEquals("30013", CheckoutTest.shown(activity).getTag());
    }

    /** The chosen slot fills up before the user pays: placing the order fails and the payment screen says so. */
    @Test
    public void slotTakenMeanwhileShowsThePlacementError() {
        FragmentActivity review = CheckoutTest.toReview("CBC");
        review.findViewById(R.id.btnContinue).performClick();
        // Continue starts the payment activity, and its intent carries the order as JSON under
        // argExtraObject, which is parsed back here.
        Intent intent = shadowOf(review).getNextStartedActivity();
        OrderRequest order = JsonUtils.objectify(intent.getStringExtra("argExtraObject"), OrderRequest.class);
        // The same order is placed three more times through the repository, each awaited before
        // the next, so the chosen slot is taken before the user pays.
        for (int i = 0; i < 3; i++) {
            MutableLiveData<OrderDetailResponse> placed = new TestOrderRepository(RuntimeEnvironment.getApplication()).placeNewOrder(order);
            Backend.waitFor(() -> placed.getValue() != null);
        }
        PaymentActivity payment = PaymentTest.pay(intent);
        PaymentTest.choose(payment, "Pay on Collection");
        payment.findViewById(R.id.btnProceedToPay).performClick();
        String failed = payment.getString(R.string.error_general);
        // The generic error toast comes first; showedToast then confirms the slot-specific message
        // was also shown at some point.
        Backend.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("The selected slot is no longer available. Please pick another one."));
        // The payment screen stays open, so the user can still change the order.
        assertFalse(payment.isFinishing());
    }

    /** The patient already has the plan: the review asks, and "remove from cart" empties the cart and closes checkout. */
    @Test
    public void samePlanAgainIsAnsweredByRemovingItFromTheCart() {
        Backend.signedInUser();
        // The first order of plan "3" succeeds and ends in the success dialog.
        FragmentActivity first = CheckoutTest.subscriptionToReview("3");
        first.findViewById(R.id.btnContinue).performClick();
        String thanks = first.getString(R.string.subscription_order_successful);
        Backend.waitFor(() -> thanks.equals(CheckoutTest.dialogMessage()));
        FragmentActivity again = CheckoutTest.subscriptionToReview("3");
        String same = again.getString(R.string.alert_message_same_subscription);
        // Reviewing the same plan again brings up the dialog saying the patient already has it.
        Backend.waitFor(() -> same.equals(CheckoutTest.dialogMessage()));
        // Answering false picks removing the plan from the cart. That empties the cart, so the
        // checkout activity finishes with the empty-cart toast.
        answerDialog(false);
        Backend.waitFor(again::isFinishing);
        assertEquals(again.getString(R.string.error_cart_items_empty), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Drives the order screens end to end under Robolectric. Each test fills a cart through
 * TestOrderRepository against the Backend started in setUp, then opens OrderActivity on the screen
 * named by the "reqReqFragment" extra. It then clicks through cart, patient, slot, address and
 * review, checking texts, list sizes, dialogs and the intents started. A screen is recognised by
 * the tag of the fragment in fl_fragment_container, and every wait passes a condition to
 * Backend.waitFor. The static helpers chain: toReview calls fillCart, open, continueAsSelf and
 * pickFirstSlot in that order.
 */
package com.valvilio.android.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.valvilio.android.customer.home.view.ui.MainActivity;
import com.valvilio.android.customer.lab.service.model.common.TestDetail;
import com.valvilio.android.customer.location.service.model.common.address.AddressModel;
import com.valvilio.android.customer.location.service.model.common.address.HomeAddress;
import com.valvilio.android.customer.order.service.model.response.cart.Cart;
import com.valvilio.android.customer.order.service.model.response.cart.MyCartResponse;
import com.valvilio.android.customer.order.service.repository.TestOrderRepository;
import com.valvilio.android.customer.order.view.ui.order.OrderActivity;
import com.valvilio.android.customer.profile.view.ui.login.LoginActivity;
import com.valvilio.android.customer.order.service.model.request.OrderRequest;
import com.valvilio.android.customer.order.view.ui.payment.PaymentActivity;
import com.valvilio.android.customer.profile.service.enitites.FamilyMember;
import com.valvilio.android.customer.profile.service.repository.FamilyRepository;
import com.valvilio.android.customer.utils.JsonUtils;
import com.valvilio.android.customer.utils.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

/** Cart and checkout up to the order, from the cart screen the app opens. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    @Before
    public void setUp() {
        // Restarts the backend and clears Prefs before each test, so values stored by an earlier
        // test are not read by this one.
        Backend.start();
        Prefs.clear();
    }

    /** Fills the cart through the app's repository: the cart, the items, then the place (a centre, or a new home address). */
    static void fillCart(boolean home, String... ids) {
        // Each step waits for its LiveData to get a value before the next. Items are added only
        // after the cart has loaded, and the place is set only after the last add has answered.
        // The waits check only for a non-null value, not for success.
        TestOrderRepository orders = new TestOrderRepository(RuntimeEnvironment.getApplication());
        LiveData<Cart> cart = orders.getCartItems();
        Backend.waitFor(() -> cart.getValue() != null);
        for (String id : ids) {
            TestDetail item = new TestDetail();
            item.setId(id);
            // Ids starting with PKG go in as health packages and the rest as single tests: a
            // hypothetical "PKG1" becomes "health-package", while "CBC" becomes "individual-test".
            item.setTestType(id.startsWith("PKG") ? "health-package" : "individual-test");
            MutableLiveData<Boolean> added = orders.addItemToCart(item);
            Backend.waitFor(() -> added.getValue() != null);
        }
        LiveData<MyCartResponse> placed;
        // The home branch builds a new address with pincode 560038 and city id "1"; the centre
        // branch sets centre "101" instead.
        if (home) {
            HomeAddress address = new HomeAddress();
            address.setAddressModel(new AddressModel());
            address.getAddressModel().setFormattedAddress("Indiranagar, Bengaluru 560038");
            address.setPincode("560038");
            address.setCity_id("1");
            placed = orders.setTestHomeLocationInCart(address, false);
        } else {
            placed = orders.setTestCentreLocationInCart("101", false);
        }
        Backend.waitFor(() -> placed.getValue() != null);
    }

    /**
     * Builds OrderActivity through its whole start-up with the screen code in the "reqReqFragment"
     * extra. The same number is what waitForScreen later expects as the fragment tag, e.g.
     * open(30003) and waitForScreen(activity, "30003").
     */
    static FragmentActivity open(int fragment) {
        return Robolectric.buildActivity(OrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("reqReqFragment", fragment)).setup().get();
    }

    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_container);
    }

    static void waitForScreen(FragmentActivity activity, String fragmentCode) {
        // A screen counts as shown only when the container holds a fragment with that tag and its
        // view exists, so lookups made after this return that screen's views.
        Backend.waitFor(() -> shown(activity) != null && fragmentCode.equals(shown(activity).getTag()) && shown(activity).getView() != null);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads 0 while the list has no adapter yet, so waits on a row count can start before the
     * adapter is set.
     */
    static int rows(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Clicks a view inside row `row` of a list, once the list has laid the row out. */
    static void clickInRow(Activity activity, int list, int row, int id) {
        RecyclerView rv = activity.findViewById(list);
        // findViewHolderForAdapterPosition is null until the row is laid out, so the wait comes
        // first. The list is not scrolled here, so the row must fall in the laid-out range on its
        // own.
        Backend.waitFor(() -> rv.findViewHolderForAdapterPosition(row) != null);
        rv.findViewHolderForAdapterPosition(row).itemView.findViewById(id).performClick();
    }

    /** The message of the alert on top, or null while none (or only the loader) shows. */
    static String dialogMessage() {
        // getLatestDialog is the last dialog created, which may already be dismissed. The
        // isShowing check gives null then, and a dialog without tv_alert_message gives null too.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.tv_alert_message);
        return message == null ? null : message.getText().toString();
    }

    static void answerDialog(boolean yes) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test when no dialog was ever created. The click goes to btn_yes or btn_no of
        // the latest dialog without checking that it still shows.
        assertNotNull(dialog);
        dialog.findViewById(yes ? R.id.btn_yes : R.id.btn_no).performClick();
    }

    @Test
    public void cartRemoveAndGuestGoesThroughLoginToPatient() {
        // Two centre items whose cart total is expected to contain 449.
        fillCart(false, "CBC", "FBS");
        FragmentActivity activity = open(30008);
        Backend.waitFor(() -> rows(activity, R.id.rv_selected_tests) == 2);
        assertTrue(text(activity, R.id.tvTotalCartValue).contains("449"));
        // The toolbar's cart icon must start at or right of the back button's right edge, so the
        // two cannot overlap.
        assertTrue("the cart icon clears Back", activity.findViewById(R.id.viewToolbarCart).getLeft() >= activity.findViewById(R.id.viewToolbarBack).getRight());

        // Removing the first row asks for confirmation; answering yes must leave one row.
        clickInRow(activity, R.id.rv_selected_tests, 0, R.id.ll_remove_test);
        answerDialog(true);
        Backend.waitFor(() -> rows(activity, R.id.rv_selected_tests) == 1);

        // With no signed-in user, Continue starts LoginActivity with sourceScreen "checkout"
        // instead of moving on.
        activity.findViewById(R.id.btnContinue).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("checkout", login.getStringExtra("sourceScreen"));

        // The user is signed in before the login result is delivered, so when RESULT_OK is handled
        // a user exists and the screen tagged 30003 must follow.
        Backend.signedInUser();
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        waitForScreen(activity, "30003");
    }

    /** Patient screen: keeps the self user (selected on opening) and continues. */
    static void continueAsSelf(FragmentActivity activity) {
        // Continue is clicked only once the loader view is gone.
        waitForScreen(activity, "30003");
        Backend.waitFor(() -> activity.findViewById(R.id.loader).getVisibility() == View.GONE);
        activity.findViewById(R.id.btnContinue).performClick();
    }

    /** Slot screen: picks the first free time (a free one has its row index as tag), day by day, and continues to the review; returns the slot's times as the slot screen showed them. */
    static String pickFirstSlot(FragmentActivity activity) {
        // The outer loop clicks each day in turn, and the inner loop clicks each time of that day
        // until one carries a tag. break pick leaves both loops at once. Both row counts are read
        // again on each pass, since the time list changes with the clicked day. If no time has a
        // tag, every time of every day gets clicked and the label read below is whatever the last
        // click left.
        waitForScreen(activity, "30004");
        Backend.waitFor(() -> rows(activity, R.id.rv_other_day_slot_time) > 0);
        RecyclerView times = activity.findViewById(R.id.rv_other_day_slot_time);
        pick:
        for (int day = 0; day < rows(activity, R.id.rv_other_day_slot_date); day++) {
            clickInRow(activity, R.id.rv_other_day_slot_date, day, R.id.tv_slot_detail);
            for (int row = 0; row < rows(activity, R.id.rv_other_day_slot_time); row++) {
                clickInRow(activity, R.id.rv_other_day_slot_time, row, R.id.tv_slot_detail);
                if (times.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tv_slot_detail).getTag() != null) break pick;
            }
        }
        // The label is read before Continue, because Continue moves on to the review. Searching
        // from the content root finds tvSelectedTime wherever it sits in the layout.
        String picked = selectedSlot(activity.findViewById(android.R.id.content));
        activity.findViewById(R.id.btnContinue).performClick();
        waitForScreen(activity, "30005");
        // The review counts as loaded once its empty-state view is gone.
        Backend.waitFor(() -> activity.findViewById(R.id.llEmptyState).getVisibility() == View.GONE);
        return picked;
    }

    /** The times of a slot picker's "Selected slot: …" line. */
    static String selectedSlot(View root) {
        String label = ((TextView) root.findViewById(R.id.tvSelectedTime)).getText().toString();
        // Drops everything up to the first colon and the space after it. For example, "Selected
        // slot: 09:00 - 09:30" gives "09:00 - 09:30", because indexOf finds the colon after "slot"
        // first. With no colon, indexOf is -1 and only the first character is dropped.
        return label.substring(label.indexOf(':') + 2);
    }

    /** A signed-in user's cart at a centre, taken through patient and slot to the review. */
    static FragmentActivity toReview(String... ids) {
        // Signs in first, so Continue on the cart goes to the patient screen rather than to login.
        Backend.signedInUser();
        fillCart(false, ids);
        FragmentActivity activity = open(30008);
        // Each id is expected as its own row, so the cart is ready once the row count equals the
        // number of ids.
        Backend.waitFor(() -> rows(activity, R.id.rv_selected_tests) == ids.length);
        activity.findViewById(R.id.btnContinue).performClick();
        continueAsSelf(activity);
        pickFirstSlot(activity);
        return activity;
    }

    @Test
    public void familyMemberChosenIsTheReviewsPatient() {
        Backend.signedInUser();
        // The family member is added through FamilyRepository and answered before the patient
        // screen opens. The review must then show its first and last names joined by a space.
        FamilyMember member = new FamilyMember();
        member.setFirstName("Ravi");
        member.setLastName("Rao");
        member.setDOB("1960-02-01T00:00:00");
        member.setGender("m");
        member.setRelation("Father");
        MutableLiveData<FamilyMember> added = new FamilyRepository(RuntimeEnvironment.getApplication()).addFamilyMember(member);
        Backend.waitFor(() -> added.getValue() != null);
        fillCart(false, "CBC");
        FragmentActivity activity = open(30003);
        // One patient row is expected. btnEditPatient must bring up the fragment tagged 40018, and
        // then the first row of rv_patient_list is clicked.
        Backend.waitFor(() -> rows(activity, R.id.rv_patient_list) == 1);
        activity.findViewById(R.id.btnEditPatient).performClick();
        Backend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("40018") != null);
        clickInRow(activity, R.id.rv_patient_list, 0, R.id.ll_select_patient);
        // With a centre cart, Continue on the patient screen leads to the slot screen.
        activity.findViewById(R.id.btnContinue).performClick();
        pickFirstSlot(activity);
        assertEquals("Ravi Rao", text(activity, R.id.tvPatientName));
    }

    @Test
    public void newHomeAddressIsSavedAndSlotsOfItsCityFollow() {
        Backend.signedInUser();
        // A home cart: after the patient screen the flow goes to the screen tagged 30013, where
        // the first address line is typed before the slots.
        fillCart(true, "CBC");
        FragmentActivity activity = open(30003);
        continueAsSelf(activity);
        waitForScreen(activity, "30013");
        ((TextView) activity.findViewById(R.id.etLSAddressLineOne)).setText("Flat 4, Lake View");
        activity.findViewById(R.id.btnContinue).performClick();
        waitForScreen(activity, "30004");
        Backend.waitFor(() -> rows(activity, R.id.rv_other_day_slot_time) > 0);
        // A fresh repository reads the selected location back. A non-null id shows the address was
        // stored, and its formatted address must start with the typed line.
        HomeAddress saved = new TestOrderRepository(RuntimeEnvironment.getApplication()).getSelectedTestLocationModel().getHomeAddress();
        assertNotNull(saved.getId());
        assertTrue(saved.getAddressModel().getFormattedAddress().startsWith("Flat 4, Lake View"));
    }

    @Test
    public void differentLocationDuringCheckoutRestartsFromTheCart() {
        Backend.signedInUser();
        fillCart(true, "CBC");
        FragmentActivity activity = open(30013);
        waitForScreen(activity, "30013");
        // The different-location button must start a screen with code 30014 and action 112. On its
        // RESULT_OK, this activity starts the screen 30008 again and finishes itself.
        activity.findViewById(R.id.btnChooseDifferentLocation).performClick();
        Intent location = shadowOf(activity).getNextStartedActivity();
        assertEquals(30014, location.getIntExtra("reqReqFragment", 0));
        assertEquals(112, location.getIntExtra("reqAction", 0));
        shadowOf(activity).receiveResult(location, Activity.RESULT_OK, null);
        Intent cart = shadowOf(activity).getNextStartedActivity();
        assertEquals(30008, cart.getIntExtra("reqReqFragment", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chosenSlotIsCarriedToTheReview() {
        // Fixes the JVM's default time zone, so the slot times shown on the slot and review
        // screens do not depend on the machine running the test.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Backend.signedInUser();
        fillCart(false, "CBC");
        FragmentActivity activity = open(30003);
        continueAsSelf(activity);
        String picked = pickFirstSlot(activity);
        // The review's slot text must contain the times the slot screen showed, and the centre
        // cart's location must name Indiranagar.
        assertTrue(text(activity, R.id.tvTestSlot) + " is not " + picked, text(activity, R.id.tvTestSlot).contains(picked));
        assertTrue(text(activity, R.id.tvTestLocation).contains("Indiranagar"));
    }

    @Test
    public void reviewCouponExtraServiceInstructionsThenPayment() {
        // Two items totalling 848 on the review. WELCOME10 must bring this to 763.2, which is 848
        // less a tenth (84.8).
        FragmentActivity activity = toReview("CBC", "LIPID");
        assertEquals(2, rows(activity, R.id.rv_selected_tests));
        assertTrue(text(activity, R.id.tvTotalCartValue).contains("848"));

        ((TextView) activity.findViewById(R.id.etCouponCode)).setText("WELCOME10");
        activity.findViewById(R.id.btnApplyCouponCode).performClick();
        Backend.waitFor(() -> text(activity, R.id.tvTotalCartValue).contains("763.2"));
        assertTrue(text(activity, R.id.etCouponCode).contains("WELCOME10"));
        // Clicking the same button again takes the coupon off: the total goes back to 848 and the
        // button shows its apply label again.
        activity.findViewById(R.id.btnApplyCouponCode).performClick();
        Backend.waitFor(() -> text(activity, R.id.tvTotalCartValue).contains("848"));
        assertEquals(activity.getString(R.string.btn_apply_coupon_code), text(activity, R.id.btnApplyCouponCode));

        // One extra service is offered. Selecting it raises the total from 848 to 998, a rise of
        // 150, and tvExtraCostInfo must bring up the fragment tagged 30007.
        Backend.waitFor(() -> rows(activity, R.id.rv_additional_services) == 1);
        clickInRow(activity, R.id.rv_additional_services, 0, R.id.btnSelectService);
        Backend.waitFor(() -> text(activity, R.id.tvTotalCartValue).contains("998"));
        activity.findViewById(R.id.tvExtraCostInfo).performClick();
        Backend.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("30007") != null);

        ((TextView) activity.findViewById(R.id.etSpecialInstruction)).setText("  Ring twice ");
        activity.findViewById(R.id.btnContinue).performClick();
        Intent payment = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // The order reaches PaymentActivity as JSON in "argExtraObject". It is turned back into an
        // OrderRequest to check the instruction and that the first service is EXPRESS_REPORT.
        OrderRequest order = (OrderRequest) JsonUtils.objectify(payment.getStringExtra("argExtraObject"), OrderRequest.class);
        assertEquals("Ring twice", order.getSpecialInstructions());
        assertEquals("EXPRESS_REPORT", order.getServices().get(0).getCode());
        // tvAddMore leaves the review for the screen tagged 20001.
        activity.findViewById(R.id.tvAddMore).performClick();
        waitForScreen(activity, "20001");
    }

    /** A subscription put in the cart (as the plan sheet's add does) is bought from the cart. */
    static FragmentActivity subscriptionToReview(String planId) {
        // Same wait order as fillCart: the cart loads, then the plan is added, and no place is
        // set. From the patient screen the flow goes straight to the review 30005, with no slot
        // screen.
        TestOrderRepository orders = new TestOrderRepository(RuntimeEnvironment.getApplication());
        LiveData<Cart> cart = orders.getCartItems();
        Backend.waitFor(() -> cart.getValue() != null);
        MutableLiveData<Boolean> added = orders.addSubscriptionToCart(planId);
        Backend.waitFor(() -> added.getValue() != null);
        FragmentActivity activity = open(30008);
        Backend.waitFor(() -> rows(activity, R.id.rv_selected_subscription) == 1);
        activity.findViewById(R.id.btnContinue).performClick();
        continueAsSelf(activity);
        waitForScreen(activity, "30005");
        Backend.waitFor(() -> activity.findViewById(R.id.llEmptyState).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void freeSubscriptionInTheCartIsBoughtAtOnceFromTheReview() {
        Backend.signedInUser();
        FragmentActivity activity = subscriptionToReview("3");
        assertEquals(1, rows(activity, R.id.rv_selected_subscription));
        // With only a subscription in the cart, the test items' header is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.testItemsHeader).getVisibility());
        // For plan "3", Continue orders at once: the test waits for the alert showing
        // subscription_order_successful, answers yes, and expects MainActivity to start next.
        activity.findViewById(R.id.btnContinue).performClick();
        String thanks = activity.getString(R.string.subscription_order_successful);
        Backend.waitFor(() -> thanks.equals(dialogMessage()));
        answerDialog(true);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

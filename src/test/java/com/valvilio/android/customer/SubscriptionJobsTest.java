/*
 * Drives the subscription screens from the profile page against the server run by Backend. One
 * test browses a plan and adds it to the cart cache. The others first buy a plan through the
 * repository, then open my subscriptions, a subscription's detail sheet, its invoice and its
 * coupons. signedInProfile and mySubscriptionDetail are shared set-ups, and each waits on
 * asynchronously loaded views before returning.
 */
package com.valvilio.android.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.valvilio.android.customer.order.service.model.request.OrderRequest;
import com.valvilio.android.customer.order.service.model.response.subscription.OrderSubscriptionDetail;
import com.valvilio.android.customer.order.service.repository.TestOrderRepository;
import com.valvilio.android.customer.profile.view.ui.profile.ProfileActivity;
import com.valvilio.android.customer.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Subscription plans and my subscriptions with their coupons from the profile screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobsTest {

    /**
     * Signs a user in and opens the profile with request code 40001, returning only once the
     * loaded profile shows the user's name, so later clicks act on fetched data.
     */
    static FragmentActivity signedInProfile() {
        Backend.signedInUser();
        FragmentActivity activity = BookingJobsTest.profile(40001);
        // Searching from android.R.id.content covers the whole layout.
        Backend.waitFor(() -> "Asha Rao".equals(BookingJobsTest.text(activity.findViewById(android.R.id.content), R.id.tvName)));
        return activity;
    }

    @Test
    public void aPlanIsShownWithHowItWorksAndAddedToTheCart() {
        FragmentActivity activity = signedInProfile();
        activity.findViewById(R.id.llSubscription).performClick();
        // Here the subscription row opens the plans sheet tagged 2006 in place; after a purchase
        // (see mySubscriptionDetail) the same click starts an activity instead.
        DialogFragment plans = BookingJobsTest.sheet(activity, "2006");
        // The list is filled after the sheet appears, so both the view and a non-empty adapter are
        // awaited.
        Backend.waitFor(() -> plans.getView() != null && ((RecyclerView) plans.getView().findViewById(R.id.rvSubscription)).getAdapter().getItemCount() > 0);
        ProfileJobsTest.clickRowView(plans.getView().findViewById(R.id.rvSubscription), 0, R.id.btnSubscriptionKnowMore);
        DialogFragment plan = BookingJobsTest.sheet(activity, "2007");
        Backend.waitFor(() -> plan.getView() != null && plan.getView().findViewById(R.id.tvHiwDescription).getVisibility() == View.VISIBLE);
        assertEquals("Care Plan Individual", BookingJobsTest.text(plan.getView(), R.id.tvSubscriptionName));
        assertEquals("How the Care Plan works", BookingJobsTest.text(plan.getView(), R.id.labelHowItworks));
        plan.getView().findViewById(R.id.btnAddSubscriptionToCart).performClick();
        // Adding to the cart dismisses the sheet; the cache must then print as a one-element list
        // holding id 1.
        Backend.waitFor(() -> !plan.isAdded());
        assertEquals("[1]", new TestOrderRepository(RuntimeEnvironment.getApplication()).getCachedSubscriptionIds().toString());
    }

    /** Buys the plan for a new user as checkout does, then opens my subscriptions from the profile and its newest row. */
    static DialogFragment mySubscriptionDetail(String planId, String name) {
        signedInProfile();
        MutableLiveData<OrderSubscriptionDetail> bought = new TestOrderRepository(RuntimeEnvironment.getApplication())
                .buySubscription(JsonUtils.objectify("{\"items\":{\"subscriptions\":[{\"id\":\"" + planId + "\"}]}}", OrderRequest.class));
        Backend.waitFor(() -> bought.getValue() != null);
        // A new profile activity is opened after the purchase so that its data loads with the
        // subscription in place.
        FragmentActivity again = BookingJobsTest.profile(40001);
        Backend.waitFor(() -> "Asha Rao".equals(BookingJobsTest.text(again.findViewById(android.R.id.content), R.id.tvName)));
        again.findViewById(R.id.llSubscription).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, and Robolectric does
        // not start it, so the activity is built by hand below.
        Intent next = shadowOf(again).getNextStartedActivity();
        // 40017 selects the my-subscriptions screen inside ProfileActivity.
        assertEquals(40017, next.getIntExtra("reqReqFragment", 0));
        FragmentActivity mine = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        RecyclerView list = mine.findViewById(R.id.rvMySubscriptions);
        Backend.waitFor(() -> list.getAdapter().getItemCount() > 0);
        // getChildAt(0) is the first laid-out row, which must be the plan just bought.
        assertEquals(name, BookingJobsTest.text(list.getChildAt(0), R.id.tvSubscriptionName));
        ProfileJobsTest.clickRowView(list, 0, R.id.container);
        DialogFragment detail = BookingJobsTest.sheet(mine, "2009");
        Backend.waitFor(() -> detail.getView() != null && name.equals(BookingJobsTest.text(detail.getView(), R.id.tvSubscriptionName)));
        return detail;
    }

    @Test
    public void mySubscriptionShowsItsDetailAndOpensItsInvoice() throws Exception {
        DialogFragment detail = mySubscriptionDetail("3", "Corporate Wellness");
        FragmentActivity mine = detail.requireActivity();
        assertEquals("Asha Rao", BookingJobsTest.text(detail.getView(), R.id.tvSubscriberPatientName));
        // Storage permissions are granted before the click so that any permission check on the
        // invoice path passes.
        shadowOf(mine.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.getView().findViewById(R.id.btnViewInvoice).performClick();
        BookingJobsTest.openedPdf(mine);
    }

    @Test
    public void myCouponPlanShowsItsCouponAndHowItWorks() {
        DialogFragment detail = mySubscriptionDetail("4", "Team Health Coupons");
        RecyclerView coupons = detail.getView().findViewById(R.id.rvCoupons);
        // The coupon rows and the how-it-works text load separately, so both are awaited.
        Backend.waitFor(() -> coupons.getChildCount() > 0 && detail.getView().findViewById(R.id.tvHiwDescription).getVisibility() == View.VISIBLE);
        assertEquals("How team coupons work", BookingJobsTest.text(detail.getView(), R.id.labelHowItworks));
        View row = coupons.getChildAt(0);
        String code = BookingJobsTest.text(row, R.id.tvCouponCode);
        assertFalse(code.isEmpty());
        assertEquals("5", BookingJobsTest.text(row, R.id.tvRemainingSubscriptions));
        // The validity must look like two digits, two digits and four digits, separated by
        // slashes.
        assertTrue(BookingJobsTest.text(row, R.id.tvCouponCodeValidity).matches("\\d\\d/\\d\\d/\\d{4}"));
        // Clicking the code copies it to the clipboard and shows a toast, and both are checked.
        row.findViewById(R.id.tvCouponCode).performClick();
        ClipboardManager clipboard = (ClipboardManager) detail.requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Coupon Copied!", ShadowToast.getTextOfLatestToast());
    }
}

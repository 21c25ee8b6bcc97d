/*
 * Hosts the order-flow fragments in one container and steers back and close navigation between
 * them. extractData reads the intent extras into fragReqCode, fragReqData and isPayNowOrder, and
 * initComponents then shows the first fragment from them, so that order of calls matters. Only for
 * orders that are not pay-now does initComponents get a TestOrderViewModel, push any stored test
 * location into the review state and observe the cart count. navigateBack sends back presses on
 * some location, review and success screens to other targets. dismissCurrentFlow clears the
 * in-process order details when the review screen is being left.
 */
package com.valvilio.android.customer.order.view.ui.order

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.constants.RequestAction
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.location.service.model.common.TestLocationModel
import com.valvilio.android.customer.location.view.ui.HomeLocationFragment
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils

class OrderActivity : BaseFragmentActivity() {
    /**
     * Set only from the "reviewOrderPayNow" extra. When it is true, initComponents skips the view
     * model, so testOrderViewModel stays null and the clearing call in dismissCurrentFlow does
     * nothing.
     */
    private var isPayNowOrder: Boolean = false

    /**
     * Stays null until initComponents runs for an order that is not pay-now.
     */
    private var testOrderViewModel: TestOrderViewModel? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container_with_custom_toolbar)
        // extractData must run first, because initComponents reads fragReqCode, fragReqData and
        // isPayNowOrder.
        extractData()
        initComponents()
    }

    /**
     * Back presses are intercepted only when the back stack has at least one entry. With an empty
     * stack, or with a fragment that none of the cases below match, control falls through to the
     * base navigateBack.
     */
    override fun navigateBack() {
        if (supportFragmentManager != null) {
            if ((supportFragmentManager?.backStackEntryCount ?: throw NullPointerException()) > 0) {
                val fragment: Fragment? =
                    supportFragmentManager?.findFragmentById(R.id.fl_fragment_container)
                if (fragment != null) {
                    // A location screen opened with reqAction RequestAction.ACTION_CHOOSE_DIFFERENT_ORDER_LOCATION switches to fragment RequestFragment.FRAG_FULL_ADDRESS, and
                    // one opened with RequestAction.ACTION_EDIT_ORDER_LOCATION switches to RequestFragment.FRAG_ORDER_REVIEW, instead of popping. Any other
                    // reqAction falls through.
                    if (fragment is HomeLocationFragment) {
                        val reqAction = fragment.reqAction
                        if (reqAction == RequestAction.ACTION_CHOOSE_DIFFERENT_ORDER_LOCATION) {
                            onFragmentSelected(RequestFragment.FRAG_FULL_ADDRESS, null, false)
                            return
                        } else if (reqAction == RequestAction.ACTION_EDIT_ORDER_LOCATION) {
                            onFragmentSelected(
                                RequestFragment.FRAG_ORDER_REVIEW, null, false
                            )
                            return
                        }
                    }
                    // handle on back press
                    if (fragment is OrderReviewFragment) {
                        // Back on the review screen runs the toolbar close button's click
                        // handling, so back and close act the same there.
                        findViewById<CustomTextView>(R.id.viewToolbarClose).performClick()
                        return
                    } else if (fragment is OrderSuccessFragment) {
                        // Back on the success screen ends the activity instead of returning to
                        // earlier order steps.
                        finish()
                        return
                    }
                }
            }
        }
        super.navigateBack()
    }

    /**
     * The in-process order is cleared only when the review fragment is on top and the back stack
     * is not empty. In every case the base dismissal still runs afterwards.
     */
    override fun dismissCurrentFlow() {
        if (supportFragmentManager != null) {
            if ((supportFragmentManager?.backStackEntryCount ?: throw NullPointerException()) > 0) {
                val fragment: Fragment? =
                    supportFragmentManager?.findFragmentById(R.id.fl_fragment_container)
                if (fragment != null && fragment is OrderReviewFragment) {
                    testOrderViewModel?.setInProcessOrderDetails(null)
                }
            }
        }
        super.dismissCurrentFlow()
    }

    override fun extractData() {
        fragReqData = intent.extras
        // Falls back to fragment code RequestFragment.FRAG_TESTS_PACKAGES when no "reqReqFragment" extra is given.
        fragReqCode = intent.getIntExtra(
            "reqReqFragment",
            RequestFragment.FRAG_TESTS_PACKAGES
        )
        // The flag is read only when the key is present, so it stays false when the extra is
        // absent.
        if (intent.extras != null && intent.extras!!.containsKey("reviewOrderPayNow")) isPayNowOrder =
            intent.getBooleanExtra("reviewOrderPayNow", false)
    }

    override fun initComponents() {
        findViewById<LinearLayout>(R.id.viewToolbarBack).setOnClickListener(this)
        findViewById<CustomTextView>(R.id.viewToolbarClose).setOnClickListener(this)
        // The first fragment is shown before the pay-now check, so pay-now orders get it too.
        onFragmentSelected(fragReqCode, fragReqData)
        if (!isPayNowOrder) {
            testOrderViewModel = ViewModelProviders.of(this).get(
                TestOrderViewModel::class.java
            )
            // The stored location is a JSON string. When it is non-empty, it is turned into a
            // TestLocationModel and applied to the review-order state.
            if (TextUtils.isNotEmpty(testOrderViewModel?.selectedTestLocation ?: null)) {
                val selectedTestLocation: TestLocationModel = JsonUtils.objectify(
                    testOrderViewModel?.selectedTestLocation ?: null,
                    TestLocationModel::class.java
                ) as TestLocationModel
                testOrderViewModel?.updateTestLocationForReviewOrder(selectedTestLocation)
            }
            // Null counts are skipped. Each non-null emission redraws the cart icon and its count
            // badge.
            testOrderViewModel?.shouldShowCartCount()
                ?.observe(this, Observer<Int?> { integer ->
                    if (integer != null) {
                        Utils.updateCartCount(
                            findViewById<View>(R.id.ivCart) as ImageView,
                            findViewById<View>(R.id.tvCartCount) as CustomTextView,
                            integer
                        )
                    }
                })
        }
    }
}

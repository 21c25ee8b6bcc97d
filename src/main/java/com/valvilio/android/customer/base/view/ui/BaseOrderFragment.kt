/*
 * Order-flow fragments get a TestOrderViewModel slot, empty lifecycle hooks and the payment round
 * trip from here. goToPaymentActivity starts PaymentActivity for a result with the caller's bundle
 * as extras. A RESULT_OK reply under REQ_PAYMENT then opens the success screen with the reply's
 * extras. openNewOrderFlow posts a code to the activity's view model and does not navigate itself.
 */
package com.valvilio.android.customer.base.view.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.valvilio.android.customer.R
import com.valvilio.android.customer.constants.RequestAction
import com.valvilio.android.customer.constants.RequestCodes
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.order.view.ui.payment.PaymentActivity
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel

open class BaseOrderFragment : BaseFragment() {
    /**
     * This starts null, and nothing in this class assigns it.
     */
    var testOrderViewModel: TestOrderViewModel? = null

    override fun initComponents() {

    }

    override fun extractData() {

    }

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Successful payment opens the order success screen
        if (requestCode == RequestCodes.REQ_PAYMENT && resultCode == Activity.RESULT_OK) {
            openFragment(RequestFragment.FRAG_ORDER_SUCCESS, data?.extras)
        }
    }

    fun openNewOrderFlow() {
        // RequestAction.ACTION_OPEN_ORDER_FLOW goes through the activity's observer to the home/CEC picker with reqAction RequestAction.ACTION_OPEN_ORDER_FLOW.
        fragmentActivityViewModel?.newFlowRequest?.value = RequestAction.ACTION_OPEN_ORDER_FLOW
    }

    fun goToPaymentActivity(fragReqArgs: Bundle) {
        // REQ_PAYMENT is the request code that onActivityResult checks. Because the fragment
        // starts the activity, the reply comes back to this fragment.
        startActivityForResult(Intent(activity, PaymentActivity::class.java).putExtras(fragReqArgs), RequestCodes.REQ_PAYMENT)
        activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
    }
}

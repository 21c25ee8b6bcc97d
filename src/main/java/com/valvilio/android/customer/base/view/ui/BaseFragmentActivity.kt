/*
 * Hosts one fragment container for its subclasses and routes navigation into it.
 * onFragmentSelected begins a transaction, getFragment(reqCode, data) turns a RequestFragment code
 * into a new fragment, and openFragment swaps that fragment into fl_fragment_container, tagged
 * with the code. A FragmentActivityViewModel created in onCreate carries newFlowRequest codes. The
 * observer turns those codes into the home/CEC picker, the search sheet, or launches of
 * OrderActivity and ProfileActivity, with the target screen passed as the "reqReqFragment" extra.
 * Each onResume, and each "syncFCMToken" local broadcast, asks the view model to sync the token.
 */
package com.valvilio.android.customer.base.view.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.FragmentSelectionListener
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.viewmodel.FragmentActivityViewModel
import com.valvilio.android.customer.constants.RequestAction
import com.valvilio.android.customer.constants.RequestArgs
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.fcm.NotificationPayload
import com.valvilio.android.customer.home.view.ui.BookAppointmentBottomSheet
import com.valvilio.android.customer.home.view.ui.MainActivity
import com.valvilio.android.customer.lab.service.model.common.TestDetail
import com.valvilio.android.customer.lab.view.ui.TestsFragment
import com.valvilio.android.customer.location.view.ui.CECFragment
import com.valvilio.android.customer.location.view.ui.HomeLocationFragment
import com.valvilio.android.customer.location.view.ui.TestLocationFragment
import com.valvilio.android.customer.order.view.ui.cart.CartFragment
import com.valvilio.android.customer.order.view.ui.order.FullAddressFragment
import com.valvilio.android.customer.order.view.ui.order.OrderActivity
import com.valvilio.android.customer.order.view.ui.order.OrderPayLaterFragment
import com.valvilio.android.customer.order.view.ui.order.OrderReviewFragment
import com.valvilio.android.customer.order.view.ui.order.OrderSuccessFragment
import com.valvilio.android.customer.order.view.ui.order.PatientSelectionFragment
import com.valvilio.android.customer.order.view.ui.order.SelectSlotFragment
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.profile.view.ui.booking.MyBookingFragment
import com.valvilio.android.customer.profile.view.ui.booking.MyReportDetailFragment
import com.valvilio.android.customer.profile.view.ui.booking.MyReportsFragment
import com.valvilio.android.customer.profile.view.ui.login.ForgotPasswordFragment
import com.valvilio.android.customer.profile.view.ui.login.LoginFragment
import com.valvilio.android.customer.profile.view.ui.login.OTPFragment
import com.valvilio.android.customer.profile.view.ui.profile.BasicProfileFragment
import com.valvilio.android.customer.profile.view.ui.profile.EditFamilyMemberFragment
import com.valvilio.android.customer.profile.view.ui.profile.FamilyProfileFragment
import com.valvilio.android.customer.profile.view.ui.profile.MysubscriptionFragment
import com.valvilio.android.customer.profile.view.ui.profile.NotificationFragment
import com.valvilio.android.customer.profile.view.ui.profile.ProfileActivity
import com.valvilio.android.customer.profile.view.ui.signup.SignUpFragment
import com.valvilio.android.customer.search.view.SearchBottomSheet
import com.valvilio.android.customer.utils.AlertDialogUtils
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils

/**
 * onClick compares the clicked view with the views found by R.id.viewToolbarBack and
 * R.id.viewToolbarClose in the subclass layout, so those toolbar actions work only when the layout
 * has those ids and the views use this activity as their listener.
 */
abstract class BaseFragmentActivity : BaseActivity(), FragmentSelectionListener, RequestAction, RequestArgs, RequestFragment, View.OnClickListener {
    /**
     * When this is non-null and open at the END edge, a back press only closes the drawer and does
     * not navigate.
     */
    private var drawerLayout: DrawerLayout? = null

    /**
     * This is set to supportFragmentManager in initBaseComponents. Until then it is null, and
     * onFragmentSelected, getFragment() and chooseLocationdialog return or do nothing.
     */
    var fragmentManager: FragmentManager? = null
    /**
     * onFragmentSelected begins a fresh transaction on every call and stores it here, because one
     * transaction commits only once.
     */
    private var fragmentTransaction: FragmentTransaction? = null
    var fragmentActivityViewModel: FragmentActivityViewModel? = null
    var fragReqCode = 0
    var fragReqData: Bundle? = null
    /**
     * Stops a second registration on later onResume calls, and makes onDestroy unregister only a
     * receiver that was actually registered.
     */
    private var isReceiverRegistered = false


    //region Lifecycle methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate. A subclass that calls onFragmentSelected in its own onCreate
        // must do so after super.onCreate, or fragmentManager is still null and the call returns.
        initBaseComponents()
    }

    override fun onResume() {
        super.onResume()
        try {
            // Registration happens on the first resume and lasts until onDestroy, not onPause, so
            // broadcasts also arrive while the activity is paused or stopped.
            if (!isReceiverRegistered) {
                isReceiverRegistered = true
                val intentFilter = IntentFilter()
                intentFilter.addAction("syncFCMToken")
                LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, intentFilter)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // This runs on every resume, apart from the receiver, so the token is synced even when no
        // broadcast arrives.
        fragmentActivityViewModel?.syncFCMToken()
    }

    override fun onBackPressed() {
        drawerLayout?.let {
            // An open drawer takes the back press first. Without a drawer, or with it closed,
            // navigateBack pops the stack or finishes. super.onBackPressed is never called.
            if (it.isDrawerOpen(GravityCompat.END)) {
                it.closeDrawer(GravityCompat.END)
                return
            }
        }
        navigateBack()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // The flag check keeps unregisterReceiver from running for a receiver that onResume
            // never registered.
            if (isReceiverRegistered) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver)
                isReceiverRegistered = false
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    //endregion

    //region Broadcast Receiver
    private val localBroadcastReceiver = object : BroadcastReceiver() {
        // Only the "syncFCMToken" action leads to a sync. An empty or other action falls through
        // the when without effect.
        override fun onReceive(context: Context, intent: Intent) {
            if (TextUtils.isNotEmpty(intent.action)) {
                when (intent.action) {
                    "syncFCMToken" -> {
                        fragmentActivityViewModel?.syncFCMToken()
                    }
                }
            }
        }
    }

    /**
     * Returns the fragment now in fl_fragment_container, or null when fragmentManager is null or
     * the container is empty. The private overload getFragment(reqCode, data) instead builds a new
     * instance.
     */
    fun getFragment(): Fragment? {
        return fragmentManager?.findFragmentById(R.id.fl_fragment_container)
    }
    //endregion

    //region Base Methods
    override fun navigateBack() {
        fragmentManager?.let {
            // With two or more entries the stack pops. With one or none the activity finishes, so
            // the first screen added to the back stack is never popped into an empty container.
            // For example, with LOGIN then SIGNUP a back press returns to LOGIN, and with LOGIN
            // alone it finishes.
            if (it.backStackEntryCount > 1) {
                it.popBackStack()
                return
            }
        }
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result of the location access request
        if (requestCode == 3) {
            // Only RESULT_OK posts true. Any other result, cancel included, posts false to
            // observers of locationAccess.
            fragmentActivityViewModel?.locationAccess?.value = (resultCode == Activity.RESULT_OK)
        }
    }

    override fun onClick(v: View?) {
        when (v) {
            // findViewById runs on every click, and the when branches match the clicked view by
            // equality.
            findViewById<LinearLayout>(R.id.viewToolbarBack) -> {
                navigateBack()
            }
            findViewById<CustomTextView>(R.id.viewToolbarClose) -> {
                // The close button asks for confirmation unless the current fragment is
                // OrderSuccessFragment or NotificationFragment. In those two cases it returns to
                // MainActivity at once.
                dismissCurrentFlow(shouldConfirmBeforeExit())
            }
        }
    }
    //endregion

    //region Private Methods
    private fun initBaseComponents() {
        fragmentManager = supportFragmentManager
        // The view model is bound to this activity, so fragments of the same activity can reach
        // the same instance. It must exist before observeLiveDataInstances, which uses it to
        // subscribe.
        fragmentActivityViewModel = ViewModelProviders.of(this).get(FragmentActivityViewModel::class.java)
        observeLiveDataInstances()
    }

    fun openCart() {
        // An OrderActivity finishes itself before starting a fresh one on the cart (RequestFragment.FRAG_CART maps to
        // CartFragment), so the old order flow is not left beneath it.
        if (this is OrderActivity) {
            finish()
        }
        // The cart screen is chosen through the "reqReqFragment" extra.
        startActivity(Intent(this, OrderActivity::class.java).putExtra("reqReqFragment", RequestFragment.FRAG_CART))
    }

    //region Fragment
    fun checkIfLocationChoose(testOrderViewModel: TestOrderViewModel?): Boolean {
        // A launch carrying reqAction RequestAction.ACTION_OPEN_ORDER_FLOW, as set by the four-argument openOrderActivity, always
        // returns false.
        intent?.let {
            if (it.extras != null) {
                if (it.extras!!.containsKey("reqAction") && it.extras!!.getInt("reqAction") == RequestAction.ACTION_OPEN_ORDER_FLOW) {
                    return false
                }
            }
        }
        // An empty cart gives true whatever the location is. With, say, 2 tests in the cart, the
        // result depends only on whether selectedTestLocation is empty.
        return (testOrderViewModel?.testsCartCount == 0 || TextUtils.isEmpty(testOrderViewModel?.selectedTestLocation))
    }

    override fun onFragmentSelected(reqCode: Int, data: Bundle?) {
        // The two-argument form always adds the new screen to the back stack.
        onFragmentSelected(reqCode, data, true)
    }

    override fun onFragmentSelected(reqCode: Int, data: Bundle?, addTobackStack: Boolean) {
        // Nothing happens before initBaseComponents has run.
        fragmentManager ?: return
        fragmentManager?.let {
            fragmentTransaction = it.beginTransaction()
            openFragment(reqCode, data, fragmentTransaction, addTobackStack)
        }
    }

    /**
     * An unknown code returns null. openFragment then adds nothing, and the transaction begun for
     * it is never committed. RequestFragment.FRAG_MY_REPORT and RequestFragment.FRAG_TEST1_VIEW both give MyReportsFragment.
     */
    private fun getFragment(reqCode: Int, data: Bundle?): Fragment? {
        return when (reqCode) {
            RequestFragment.FRAG_LOGIN -> {
                LoginFragment.newInstance(data)
            }
            RequestFragment.FRAG_SIGNUP -> {
                SignUpFragment.newInstance(data)
            }
            RequestFragment.FRAG_VERIFY_OTP -> {
                OTPFragment.newInstance(data)
            }
            RequestFragment.FRAG_TESTS_PACKAGES -> {
                TestsFragment.newInstance(data)
            }
            RequestFragment.FRAG_CART -> {
                CartFragment.newInstance(data)
            }
            RequestFragment.FRAG_PATIENT_SELECTION -> {
                PatientSelectionFragment.newInstance(data)
            }
            RequestFragment.FRAG_SELECT_SLOT -> {
                SelectSlotFragment.newInstance(data)
            }
            RequestFragment.FRAG_ORDER_REVIEW -> {
                OrderReviewFragment.newInstance(data)
            }
            RequestFragment.FRAG_ORDER_SUCCESS -> {
                OrderSuccessFragment.newInstance(data)
            }
            RequestFragment.FRAG_FULL_ADDRESS -> {
                FullAddressFragment.newInstance(data)
            }
            RequestFragment.FRAG_HOME_LOCATION -> {
                HomeLocationFragment.newInstance(data)
            }
            RequestFragment.FRAG_PAY_LATER -> {
                OrderPayLaterFragment.newInstance(data)
            }
            RequestFragment.FRAG_TEST_LOCATION_CENTER -> {
                TestLocationFragment.newInstance(data)
            }
            RequestFragment.FRAG_LOCATION_CENTRE -> {
                CECFragment.newInstance(data)
            }

            /*Profile Section*/
            RequestFragment.FRAG_BASIC_PROFILE -> {
                BasicProfileFragment.newInstance(data)
            }
            RequestFragment.FRAG_NOTIFICATION -> {
                NotificationFragment.newInstance(data)
            }
            RequestFragment.FRAG_FAMILY -> {
                FamilyProfileFragment.newInstance(data)
            }
            RequestFragment.FRAG_MY_BOOKING -> {
                MyBookingFragment.newInstance(data)
            }
            RequestFragment.FRAG_MY_REPORT -> {
                MyReportsFragment.newInstance(data)
            }
            RequestFragment.FRAG_TEST1_VIEW -> {
                MyReportsFragment.newInstance(data)
            }
            RequestFragment.FRAG_REPORT_DETAILS_VIEW -> {
                MyReportDetailFragment.newInstance(data)
            }
            RequestFragment.FRAG_EDIT_FAMILY -> {
                EditFamilyMemberFragment.newInstance(data)
            }
            RequestFragment.FRAG_MY_SUBSCRIPTION -> {
                MysubscriptionFragment.newInstance(data)
            }
            RequestFragment.FRAG_WEB_VIEW -> {
                WebViewFragment.newInstance(data)
            }
            RequestFragment.FRAG_FORGOT_PASSWORD -> {
                ForgotPasswordFragment.newInstance(data)
            }
            else -> {
                null
            }
        }
    }

    /**
     * Public so callers can pass their own transaction. A null transaction returns at once. With
     * an unknown code no fragment is added and the transaction is left uncommitted.
     */
    fun openFragment(reqCode: Int, data: Bundle?, fragmentTransaction: FragmentTransaction?, addToBackStack: Boolean) {
        fragmentTransaction ?: return
        // The keyboard is hidden before the screen is swapped, so it is not left open over the new
        // fragment.
        Utils.showKeyboard(this, false)
        val fragment = getFragment(reqCode, data)
        fragment?.let {
            // Replaces whatever arguments newInstance set with the same bundle, so the caller's
            // data is what the fragment reads.
            it.arguments = data
            // replace removes the fragment now in the container. The tag and the back stack name
            // are both the code as a decimal string, so code 5 becomes "5".
            fragmentTransaction.replace(R.id.fl_fragment_container, it, reqCode.toString())
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(reqCode.toString())
            }
            // commitAllowingStateLoss does not throw after onSaveInstanceState, but a commit made
            // then can be lost if the activity is restored.
            fragmentTransaction.commitAllowingStateLoss()
        }
    }

    private fun openBottomSheet(reqCode: Int, bottomSheetDialogFragment: BottomSheetDialogFragment) {
        Utils.showBottomSheet(bottomSheetDialogFragment, fragmentManager, reqCode)
    }
    //endregion

    private fun observeLiveDataInstances() {
        // The observer is tied to this activity's lifecycle, so codes are handled only while it is
        // at least started. The is Int check ignores values of any other type.
        fragmentActivityViewModel?.newFlowRequest?.observe(this, Observer {
            if (it is Int) {
                when (it) {
                    RequestAction.ACTION_PLACE_NEW_ORDER -> {
                        chooseLocation(it)
                    }

                    RequestAction.ACTION_SET_LOCATION -> {
                        chooseLocation(it)
                    }

                    RequestAction.ACTION_OPEN_SEARCH_FLOW -> {
                        // The search sheet gets no arguments and is shown under the
                        // FRAG_SEARCH_BOTTOM_SHEET code.
                        openBottomSheet(RequestFragment.FRAG_SEARCH_BOTTOM_SHEET, SearchBottomSheet.newInstance(null))
                    }

                    RequestAction.ACTION_OPEN_NOTIFICATION_FLOW -> {
                        // RequestFragment.FRAG_NOTIFICATION maps to NotificationFragment in getFragment.
                        openProfileActivity(RequestFragment.FRAG_NOTIFICATION, R.anim.slide_up, R.anim.no_animation)
                    }

                    RequestAction.ACTION_OPEN_CART_FLOW -> {
                        // This uses the three-argument openOrderActivity, so inside an
                        // OrderActivity the cart replaces the current fragment instead of starting
                        // another activity.
                        openOrderActivity(RequestFragment.FRAG_CART, R.anim.in_from_right, R.anim.out_to_left)
                    }

                    RequestAction.ACTION_OPEN_ORDER_FLOW -> {
                        chooseLocation(it)
                    }
                }
            }
        })
    }

    //region Public Methods
    private fun openLocationActivity(reqData: Bundle) {
        // The whole bundle becomes the extras, and its "reqReqFragment" value picks the screen
        // ProfileActivity shows.
        startActivity(Intent(this, ProfileActivity::class.java).putExtras(reqData))
    }

    fun openOrderActivity(reqCode: Int, enterAnim: Int, exitAnim: Int) {
        // Inside an OrderActivity the screen is pushed onto this activity's back stack, with no
        // activity transition and no arguments. Elsewhere a new OrderActivity starts with the
        // given animations.
        if (this is OrderActivity) {
            onFragmentSelected(reqCode, null)
        } else {
            startActivity(Intent(this, OrderActivity::class.java).putExtra("reqReqFragment", reqCode))
            overridePendingTransition(enterAnim, exitAnim)
        }
    }

    /**
     * Always starts a new OrderActivity, even from inside one. Any reqAction other than
     * ACTION_OPEN_ORDER_FLOW is dropped.
     */
    fun openOrderActivity(reqCode: Int, reqAction: Int, enterAnim: Int, exitAnim: Int) {
        val intent = Intent(this, OrderActivity::class.java).putExtra("reqReqFragment", reqCode)
        // reqAction is passed on only when it is RequestAction.ACTION_OPEN_ORDER_FLOW, the value checkIfLocationChoose looks for.
        if (reqAction == RequestAction.ACTION_OPEN_ORDER_FLOW) {
            intent.putExtra("reqAction", RequestAction.ACTION_OPEN_ORDER_FLOW)
        }
        startActivity(intent)
        overridePendingTransition(enterAnim, exitAnim)
    }

    private fun openProfileActivity(reqCode: Int, enterAnim: Int, exitAnim: Int) {
        // The target screen goes in the "reqReqFragment" extra, with no other arguments.
        startActivity(Intent(this, ProfileActivity::class.java).putExtra("reqReqFragment", reqCode))
        overridePendingTransition(enterAnim, exitAnim)
    }

    /**
     * With no selected location the user first picks home or CEC. Otherwise the location screen
     * opens directly, carrying the test details and reqAction RequestAction.ACTION_PLACE_NEW_ORDER.
     */
    fun chooseLocation(testDetail: TestDetail) {
        val bundle = Bundle()
        bundle.putInt("reqAction", RequestAction.ACTION_PLACE_NEW_ORDER)
        // The receiving screen gets the test detail as a JSON string under "argTestDetails", not
        // as an object.
        bundle.putString("argTestDetails", JsonUtils.jsonify(testDetail))

        // The check reads selectedTestLocation from the activity view model, whereas
        // checkIfLocationChoose reads it from a TestOrderViewModel.
        if (TextUtils.isEmpty(fragmentActivityViewModel?.selectedTestLocation)) {
            chooseLocationdialog(bundle)
        } else {
            bundle.putInt("reqReqFragment", RequestFragment.FRAG_TEST_LOCATION_CENTER)
            openLocationActivity(bundle)
        }
    }

    /**
     * Codes other than RequestAction.ACTION_SET_LOCATION and RequestAction.ACTION_OPEN_ORDER_FLOW do nothing. RequestAction.ACTION_PLACE_NEW_ORDER from the observer also lands here and is
     * dropped.
     */
    private fun chooseLocation(requestAction: Int) {
        when (requestAction) {
            RequestAction.ACTION_SET_LOCATION -> {
                // Setting a location skips the home/CEC picker and sends no reqAction. Only the
                // location screen code is passed.
                val bundle = Bundle()
                bundle.putInt("reqReqFragment", RequestFragment.FRAG_TEST_LOCATION_CENTER)
                openLocationActivity(bundle)
            }

            RequestAction.ACTION_OPEN_ORDER_FLOW -> {
                val bundle = Bundle()
                bundle.putInt("reqAction", RequestAction.ACTION_OPEN_ORDER_FLOW)
                chooseLocationdialog(bundle)
            }
        }
    }

    /**
     * Both options open RequestFragment.FRAG_TEST_LOCATION_CENTER in ProfileActivity and differ only in reqExtra, RequestAction.ACTION_OPEN_HOME for home and RequestAction.ACTION_OPEN_CEC
     * for CEC. The caller's bundle is changed in place, so its reqAction goes along.
     */
    private fun chooseLocationdialog(args:Bundle) {
        // A new picker is built on each call and shown with no arguments. Its listener is attached
        // before show, so a choice is never missed.
        val bookAppointmentBottomSheet = BookAppointmentBottomSheet.newInstance(null)
        bookAppointmentBottomSheet.setActionListener(object : BookAppointmentBottomSheet.OnAppointmentOptionSelectionListener {
            override fun onHomeSelected() {
                args.putInt("reqReqFragment", RequestFragment.FRAG_TEST_LOCATION_CENTER)
                args.putInt("reqExtra", RequestAction.ACTION_OPEN_HOME)
                openLocationActivity(args)
            }

            override fun onCECSelected() {
                args.putInt("reqReqFragment", RequestFragment.FRAG_TEST_LOCATION_CENTER)
                args.putInt("reqExtra", RequestAction.ACTION_OPEN_CEC)
                openLocationActivity(args)
            }
        })
        // When fragmentManager is null the picker is never shown, and the caller's bundle is left
        // unused.
        fragmentManager?.let {
            bookAppointmentBottomSheet.show(it, RequestFragment.FRAG_BOOK_APPOINTMENT_BOTTOM_SHEET.toString())
        }
    }

    private fun shouldConfirmBeforeExit(): Boolean {
        val currentFragment = getFragment()
        // When nothing is in the container, the user is asked to confirm.
        return currentFragment == null || (currentFragment !is OrderSuccessFragment && currentFragment !is NotificationFragment)
    }

    private fun dismissCurrentFlow(askForConfirmation: Boolean) {
        // With false the flow closes at once. With true, the flow closes only after the positive
        // answer in the dialog.
        if (!askForConfirmation) {
            dismissCurrentFlow()
            return
        }

        AlertDialogUtils.showCustomAlertDialog(this, getString(R.string.alert_text),
                getString(R.string.alert_dialog_msg_exit_flow), object : AlertDialogUtils.CustomDialogListener {
            override fun positiveButtonClicked() {
                dismissCurrentFlow()
            }

            // A negative answer only closes the dialog, and the user stays in the flow.
            override fun negativeButtonClicked() {

            }
        }, getString(R.string.alert_dialog_btn_no), getString(R.string.alert_dialog_btn_yes))
    }

    /**
     * This is open so subclasses can change how a flow ends. The confirmation dialog also calls
     * this overload.
     */
    open fun dismissCurrentFlow() {
        Utils.showKeyboard(this, false)
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP removes the activities above an existing MainActivity in this task, so the
        // flow cannot be reached again with back.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        // No enter animation, and the leaving screen slides down.
        overridePendingTransition(com.valvilio.android.customer.R.anim.no_animation, com.valvilio.android.customer.R.anim.slide_down)
    }
    //endregion

    companion object {
        /**
         * These companion fields are shared by every instance and subclass. They survive activity
         * recreation but not the loss of the process.
         */
        var notificationPayload: NotificationPayload? = null
        var isAppAlreadyRunning = false
    }
    //endregion
}

package com.valvilio.android.customer.base.view.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.FragmentSelectionListener
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.viewmodel.FragmentActivityViewModel
import com.valvilio.android.customer.lab.view.ui.TestsFragment
import com.valvilio.android.customer.lab.view.ui.TestsListFragment
import com.valvilio.android.customer.lab.view.ui.TestsPackagesFragment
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
import com.valvilio.android.customer.order.view.ui.payment.PaymentActivity
import com.valvilio.android.customer.profile.view.ui.booking.MyBookingFragment
import com.valvilio.android.customer.profile.view.ui.booking.MyReportDetailFragment
import com.valvilio.android.customer.profile.view.ui.booking.MyReportsFragment
import com.valvilio.android.customer.profile.view.ui.login.ForgotPasswordFragment
import com.valvilio.android.customer.profile.view.ui.login.LoginFragment
import com.valvilio.android.customer.profile.view.ui.login.OTPFragment
import com.valvilio.android.customer.profile.view.ui.profile.FamilyProfileFragment
import com.valvilio.android.customer.profile.view.ui.profile.MysubscriptionFragment
import com.valvilio.android.customer.profile.view.ui.profile.NotificationFragment
import com.valvilio.android.customer.profile.view.ui.profile.ProfileActivity
import com.valvilio.android.customer.profile.view.ui.signup.SignUpFragment
import com.valvilio.android.customer.utils.Utils

import io.reactivex.disposables.CompositeDisposable

/**
 *  Fragment loads all the views using following methods sequentially
 *  extractData()
 *  initComponents()
 *  inflateInitialViews()
 *
 *  Also, a fragment can request to open another fragment by calling followed methods
 *  openFragment(reqCode, data)
 *  openFragment(reqCode, data, addToBackStack)
 *
 *  To navigate back, override navigateBack() to implement own behaviour,
 *  otherwise the hosting BaseActivity navigates back
 */
abstract class BaseFragment : Fragment() {

    private val TAG = BaseFragment::class.java.simpleName

    //true from onAttach() until the first onViewCreated() has inflated the views
    var isFragmentAttached = false

    //holds the subscriptions of the fragment, cleared in onDestroyView()
    var compositeDisposable: CompositeDisposable? = null

    //the view model of the activity/fragment to pass, request data between fragment
    //level, to pass data/event between activity and fragment
    var fragmentActivityViewModel: FragmentActivityViewModel? = null

    private var listener: FragmentSelectionListener? = null

    /**
     * Extract the data from Bundle
     */
    abstract fun extractData()

    /**
     * Initialize the variables, objects
     */
    abstract fun initComponents()

    /**
     * Inflate the views of the fragment
     * @param isVeryFirstRun true if the views are created for the first time
     * after the fragment was attached
     */
    abstract fun inflateInitialViews(isVeryFirstRun: Boolean)

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // This is set again on every attach, which marks the next onViewCreated as a first run.
        isFragmentAttached = true

        // The listener is kept only when the host implements FragmentSelectionListener. Otherwise
        // openFragment silently does nothing.
        if (context is FragmentSelectionListener)
            listener = context
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new container is created every time the view is created, so subscriptions from a
        // destroyed view never carry over into the next one.
        compositeDisposable = CompositeDisposable()

        extractData()

        initComponents()

        /*if context is not attached, don't call this method*/
        if (isAdded)
            inflateInitialViews(isFragmentAttached)

        /*reset the boolean to false if first run is completed,
        * don't need to set to True in else case because it is
        * set to true in onAttach()*/
        if (isFragmentAttached)
            isFragmentAttached = false
    }
    override fun onResume() {
        super.onResume()

        // The toolbar is set up again on every resume, so a fragment that comes back from the back
        // stack restores its own title and buttons.
        setToolBar()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        if (compositeDisposable != null) {
            // clear() disposes the current subscriptions and leaves the container usable.
            if (!compositeDisposable!!.isDisposed) {
                compositeDisposable!!.clear()
            }
        }

        // The keyboard is hidden whenever the view is destroyed, so it does not stay open over the
        // next screen.
        Utils.showKeyboard(activity, false)
    }


    /**
     * If activity is not added in the context, do not call it
     * Request base activity to open the new fragment according the request code
     * @param reqCode req code of the fragment to be opened
     * @param data bundle data to be passed to the new fragment
     */
    fun openFragment(reqCode: Int, data: Bundle?) {
        // Both the BaseFragmentActivity check and a listener from onAttach are required. If either
        // is missing, the request is dropped without any error.
        if(isAdded && activity != null && activity is BaseFragmentActivity)
            listener?.onFragmentSelected(reqCode, data)
    }

    /**
     * If activity is not added in the context, do not call it
     * Request base activity to open the new fragment according the request code
     * @param reqCode req code of the fragment to be opened
     * @param addToBackStack add this newly opening fragment to the back stack to
     * retain this into memory
     * @param data bundle data to be passed to the new fragment
     */
    fun openFragment(reqCode: Int, data: Bundle?, addToBackStack: Boolean) {
        if(isAdded && activity != null && activity is BaseFragmentActivity)
            listener?.onFragmentSelected(reqCode, data, addToBackStack)
    }

    /** finish activity */
    fun finishActivity() {
        if(isAdded)
            activity?.finish()
    }

    /**
     * Request base activity to navigate back
     * Can be overridden by child fragment
     */
    open fun navigateBack() {
        // The cast throws a ClassCastException if the host activity is not a BaseActivity.
        // Subclasses hosted elsewhere must override this method.
        if(isAdded && activity != null)
            (activity as BaseActivity).navigateBack()
    }

    /**
     * Show an error toast with the message
     * @param message the message to be shown through toast
     */
    fun showToast(message: String) {
        if(isAdded)
            Utils.showErrorToast(activity, message)
    }

    /**
     * Show the loader
     */
    fun showLoader() {
        if(isAdded)
            Utils.showLoader(activity)
    }

    /**
     * Show or hide the keyboard
     * @param show true to show, false to hide
     */
    fun showKeyboard(show: Boolean) {
        if(isAdded)
            Utils.showKeyboard(activity, show)
    }

    private fun isCustomToolbarActivity(): Boolean {
        return (activity is OrderActivity ||
                activity is ProfileActivity ||
                activity is PaymentActivity)
    }

    fun openBottomSheet(reqCode: Int, bottomSheetDialogFragment: BottomSheetDialogFragment) {
        if(isAdded)
            // The request code, as a string, becomes the dialog's fragment tag. When
            // fragmentManager is null, nothing is shown.
            fragmentManager?.let { bottomSheetDialogFragment.show(it, reqCode.toString()) }
    }
    /** Base fragment method to set common title in toolbar */
    private fun setToolBar() {
        if(isAdded && isCustomToolbarActivity()) {

            showToolBarShadow(true)

            // showToolBarShadow(true) runs before the branch so a case that hides the shadow
            // overrides it. A fragment type not listed below gets no case, keeps whatever title,
            // buttons and background the previous screen left, and only has its shadow shown
            // again.
            when(this@BaseFragment) {

                /*for this fragment we don't need dismiss button*/
                is LoginFragment -> {
                    setToolBar(getString(R.string.title_enter_number))
                    showDismissButton(false)
                }

                /*keep the default dismiss button unless hosted by ProfileActivity*/
                is SignUpFragment -> {
                    setToolBar(getString(R.string.create_account))

                    if (this@BaseFragment.activity is ProfileActivity)  {
                        showDismissButton(false)
                    }
                }

                is OTPFragment -> {
                    setToolBar(getString(R.string.title_verify_otp))

                    if (this@BaseFragment.activity is ProfileActivity)  {
                        showDismissButton(false)
                    }
                }

                is ForgotPasswordFragment -> {
                    setToolBar(getString(R.string.title_forgot_password))

                    if (this@BaseFragment.activity is ProfileActivity)  {
                        showDismissButton(false)
                    }
                }

                is TestsFragment, is TestsListFragment, is TestsPackagesFragment -> {
                    setToolBar(getString(R.string.title_select_test))
                    showDismissButton(false)
                }

                is CartFragment -> {
                    // setToolBarForCart leaves the back and dismiss buttons untouched, so the cart
                    // case sets both explicitly afterwards.
                    setToolBarForCart()
                    showBackButton(true)
                    //cart should be without XIcon
                    showDismissButton(false)
                }

                is MysubscriptionFragment -> {
                    setToolBar(getString(R.string.profile_my_subscriptions))
                    showDismissButton(false)
                }

                is TestLocationFragment, is HomeLocationFragment, is CECFragment -> {
                    setToolBar(getString(R.string.title_select_test_location))
                    showToolBarShadow(false)
                    showDismissButton(false)
                }

                is PatientSelectionFragment -> {
                    setToolBar(getString(R.string.title_patient_selection))
                    showBackButton(true)
                    showDismissButton(true)
                }

                is SelectSlotFragment -> {
                    setToolBar(getString(R.string.title_select_slot))
                }

                is OrderReviewFragment, is OrderPayLaterFragment -> {
                    setToolBar(getString(R.string.title_review_order))
                    showBackButton(false)
                }

                is FullAddressFragment -> {
                    setToolBar(getString(R.string.label_provide_extact_address))
                }

                is MyReportDetailFragment -> {
                    setToolBar(getString(R.string.title_report_details))
                    showBackButton(true)
                    showDismissButton(true, getString(R.string.btn_toolbar_done))
                }

                is OrderSuccessFragment -> {
                    // The toolbar is hidden entirely. The shadow was turned on above, before the
                    // branch, and is not turned off here.
                    showToolBar(false)
                }

                is NotificationFragment -> {
                    // setToolBarWithCustomTitle hides the back button and shows the dismiss
                    // button. The next line keeps the button visible and relabels it from the
                    // default cancel text to done.
                    setToolBarWithCustomTitle(R.drawable.ic_notification_bell, getString(R.string.title_notification))
                    showDismissButton(true, getString(R.string.btn_toolbar_done))
                }

                is FamilyProfileFragment -> {
                    setToolBar(getString(R.string.title_family))
                    showDismissButton(false)
                }

                is MyBookingFragment -> {
                    setToolBar(getString(R.string.title_booking))
                    showDismissButton(false)
                }

                is MyReportsFragment -> {
                    setToolBar(getString(R.string.title_report))
                    showDismissButton(false)
                }

                is WebViewFragment -> {
                    showDismissButton(false)
                    showToolBarShadow(false)
                }
            }
        }
    }

    /**
     * Show a toolbar with a title and dismiss button
     * @param title title of the toolbar to be shown
     */
    fun setToolBar(title: String) {
        // setToolBar(title) always turns on the toolbar, the plain title, the back button and the
        // dismiss button. The cases above call it first and then switch things off, so their later
        // calls must stay after it. SelectSlotFragment and FullAddressFragment keep all four
        // defaults.
        try {
            activity?.apply {
                findViewById<CustomTextView>(R.id.viewToolbarTitle)?.let {
                    it.text = title
                }
            }

            activity?.apply {
                setToolBarBackground(ContextCompat.getColor(this, R.color.colorWhite))
            }

            showToolBar(true)
            showTitle(true)
            showBackButton(true)
            showDismissButton(true)

        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    /**
     * Show a toolbar with an image, title and dismiss button
     * @param resId resId of image to be shown in the toolbar
     * @param title title of the toolbar to be shown
     */
    private fun setToolBarWithCustomTitle(resId: Int, title: String) {
        try {
            activity?.apply {
                findViewById<ImageView>(R.id.ivToolbarCustomIcon)?.let {
                    it.setImageResource(resId)
                }
            }

            activity?.apply {
                findViewById<CustomTextView>(R.id.tvToolbarCustomTitle)?.let {
                    it.text = title
                }
            }

            activity?.apply {
                setToolBarBackground(ContextCompat.getColor(this, R.color.colorWhite))
            }

            showToolBar(true)
            showCustomTitle(true)
            showBackButton(false)
            showDismissButton(true)

        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    /** Set toolbar for cart */
    private fun setToolBarForCart() {
        try {
            activity?.apply {
                findViewById<LinearLayout>(R.id.viewToolbarCart)?.let {
                    it.visibility = View.VISIBLE
                }
            }

            activity?.apply {
                setToolBarBackground(ContextCompat.getColor(this, R.color.colorWhite))
            }

            showToolBar(true)
            // Hiding the title and custom title never touches the cart view, so the
            // viewToolbarCart made visible above stays visible.
            showTitle(false)
            showCustomTitle(false)

        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    private fun setToolBarBackground(backgroundColor: Int) {
        try {
            activity?.apply {
                findViewById<View>(R.id.viewToolbarBackground)?.let {
                    it.setBackgroundColor(backgroundColor)
                }
            }

        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    /**
     * Shows or hide the toolbar
     * @param show show toolbar or hide toolbar
     */
    private fun showToolBar(show: Boolean) {
        try {
            // Visibility is only written when it differs from the target. Hiding uses GONE, so the
            // toolbar takes no space.
            if (show && activity?.findViewById<View>(R.id.viewToolbarBackground)?.visibility != View.VISIBLE)
                activity?.findViewById<View>(R.id.viewToolbarBackground)?.visibility = View.VISIBLE

            if (!show && activity?.findViewById<View>(R.id.viewToolbarBackground)?.visibility == View.VISIBLE)
                activity?.findViewById<View>(R.id.viewToolbarBackground)?.visibility = View.GONE

        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    /**
     * Shows or hide the back button
     * @param show show or hide the back button
     */
    private fun showBackButton(show: Boolean) {
        try {
            if (show && activity?.findViewById<LinearLayout>(R.id.viewToolbarBack)?.visibility != View.VISIBLE)
                activity?.findViewById<LinearLayout>(R.id.viewToolbarBack)?.visibility = View.VISIBLE

            if (!show && activity?.findViewById<LinearLayout>(R.id.viewToolbarBack)?.visibility == View.VISIBLE)
                activity?.findViewById<LinearLayout>(R.id.viewToolbarBack)?.visibility = View.GONE

        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    /**
     * Shows or hide the title view
     * @param show show or hide the title view
     */
    private fun showTitle(show: Boolean) {
        // The plain title, custom title and cart view are exclusive: showing one hides the other
        // two. Only the show path calls the sibling methods, and it calls them with false, which
        // never recurses again, so the three methods cannot loop.
        try {
            if (show) {
                showCustomTitle(false)
                showCartView(false)

                activity?.let {
                    if (it.findViewById<CustomTextView>(R.id.viewToolbarTitle)?.visibility == View.VISIBLE)
                        // This return only skips setting VISIBLE again. The hide block below needs
                        // show to be false, so nothing else is skipped.
                        return
                }

                activity?.findViewById<CustomTextView>(R.id.viewToolbarTitle)?.visibility = View.VISIBLE
            }

            if (!show && activity?.findViewById<CustomTextView>(R.id.viewToolbarTitle)?.visibility == View.VISIBLE)
                activity?.findViewById<CustomTextView>(R.id.viewToolbarTitle)?.visibility = View.GONE

        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    /**
     * Shows customized title view containing image and title
     * @param show show or hide the customized title view
     */
    private fun showCustomTitle(show: Boolean) {
        try {
            if (show) {
                showTitle(false)
                showCartView(false)

                activity?.let {
                    if (it.findViewById<LinearLayout>(R.id.viewToolbarCustomTitle)?.visibility == View.VISIBLE)
                        return
                }

                activity?.findViewById<LinearLayout>(R.id.viewToolbarCustomTitle)?.visibility = View.VISIBLE
            }

            if (!show && activity?.findViewById<LinearLayout>(R.id.viewToolbarCustomTitle)?.visibility == View.VISIBLE)
                activity?.findViewById<LinearLayout>(R.id.viewToolbarCustomTitle)?.visibility = View.GONE

        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    private fun showCartView(show: Boolean) {
        try {
            if (show) {
                showTitle(false)
                showCustomTitle(false)

                activity?.let {
                    if (it.findViewById<LinearLayout>(R.id.viewToolbarCart)?.visibility == View.VISIBLE)
                        return
                }

                activity?.findViewById<LinearLayout>(R.id.viewToolbarCart)?.visibility = View.VISIBLE
            }

            if (!show && activity?.findViewById<LinearLayout>(R.id.viewToolbarCart)?.visibility == View.VISIBLE)
                activity?.findViewById<LinearLayout>(R.id.viewToolbarCart)?.visibility = View.GONE

        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }
    /**
     * Show or hide the dismiss button
     * @param show show or hide the dismiss button
     */
    private fun showDismissButton(show: Boolean) {
        // The default dismiss label is the cancel text. Callers that want done use the
        // two-argument form.
        showDismissButton(show, getString(R.string.btn_toolbar_cancel))
    }

    /**
     * Show or hide the dismiss button
     * @param show show or hide the dismiss button
     * @param btnText text of the button to be shown
     */
    private fun showDismissButton(show: Boolean, btnText: String) {
        try {
            activity?.let { it ->
                if (show) {
                    // These lookups are not null-checked. In a layout without viewToolbarClose the
                    // dereference throws, and the catch below absorbs it, so the dismiss button is
                    // left unchanged.
                    it.findViewById<CustomTextView>(R.id.viewToolbarClose).text = btnText

                    if (it.findViewById<CustomTextView>(R.id.viewToolbarClose).visibility != View.VISIBLE)
                        it.findViewById<CustomTextView>(R.id.viewToolbarClose).visibility = View.VISIBLE
                }

                if (!show && it.findViewById<CustomTextView>(R.id.viewToolbarClose).visibility == View.VISIBLE)
                    it.findViewById<CustomTextView>(R.id.viewToolbarClose).visibility = View.GONE
            }

        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }

    /**
     * Hide and show the shadow of the toolbar
     * @param enable true to show, false to hide
     */
    private fun showToolBarShadow(enable: Boolean) {
        // These checks repeat the ones in setToolBar, so a direct call is a no-op unless the host
        // is OrderActivity, ProfileActivity or PaymentActivity.
        if (isAdded && isCustomToolbarActivity()) {
            activity?.apply {
                findViewById<View>(R.id.viewToolbarShadow)?.let {
                    it.visibility = if (enable) View.VISIBLE else View.GONE
                }
            }
        }
    }
}

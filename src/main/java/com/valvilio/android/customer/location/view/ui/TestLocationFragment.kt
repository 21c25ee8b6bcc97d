/*
 * Shows a two-page pager, with the home-collection page at position 0 and the centre page at
 * position 1, and keeps two radio buttons in step with it. extractData reads the request action
 * from the arguments. initComponents then builds both child pages from the same arguments,
 * attaches the pager adapter and the activity-scoped view models, and works out the starting page
 * in fragReqAction. After that, the radio listener, onResume and the home child's callback move
 * the pager. Every view lookup goes through requireView, so initComponents, onResume and the
 * callbacks need the inflated view to exist.
 */
package com.valvilio.android.customer.location.view.ui

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.lifecycle.ViewModelProviders

import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.callbacks.FragmentActionListener
import com.valvilio.android.customer.base.view.customviews.CustomViewPager
import com.valvilio.android.customer.base.view.ui.BaseOrderFragment
import com.valvilio.android.customer.base.viewmodel.FragmentActivityViewModel
import com.valvilio.android.customer.constants.RequestAction
import com.valvilio.android.customer.location.view.adapter.TestLocationPagerAdapter
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils

/**
 * Implements FragmentActionListener so that the home child page can ask this fragment to switch to
 * the centre page.
 */
class TestLocationFragment : BaseOrderFragment(), FragmentActionListener {

    // *********************************************************
    // Variables
    // *********************************************************

    private var reqAction = RequestAction.ACTION_SET_LOCATION

    // Home Tab
    private var homeFragment: HomeLocationFragment? = null

    // CEC Tab
    private var cecFragment: CECFragment? = null
    /**
     * The pager position to open on: 0 for home, 1 for centre. It stays 0 when neither the
     * reqExtra argument nor the saved location picks a page.
     */
    private var fragReqAction = 0

    // *********************************************************
    // Public companion methods region
    // *********************************************************

    companion object {
        /**
         * The bundle is stored unchanged as the arguments, and initComponents later hands the same
         * bundle to both child fragments.
         */
        fun newInstance(args: Bundle?): TestLocationFragment {
            val testLocationFragment = TestLocationFragment()
            testLocationFragment.arguments = args
            return testLocationFragment
        }
    }

    // *********************************************************
    // Overridden Methods
    // *********************************************************

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_test_location, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Re-syncs the pager with the radio buttons only once initComponents has set the adapter.
        // If rbHome is not checked, the pager goes to 1 even when rbCEC is not checked either.
        if (isVisible && requireView().findViewById<CustomViewPager>(R.id.vpTestLocation).adapter != null) {
            if (requireView().findViewById<AppCompatRadioButton>(R.id.rbHome).isChecked) {
                requireView().findViewById<CustomViewPager>(R.id.vpTestLocation).currentItem = 0
            } else {
                requireView().findViewById<CustomViewPager>(R.id.vpTestLocation).currentItem = 1
            }
        }
    }

    override fun extractData() {
        super.extractData()
        if (arguments != null) {
            if (arguments?.containsKey("reqAction") == true) {
                // Without a "reqAction" key, reqAction keeps its default of ACTION_SET_LOCATION.
                reqAction = arguments?.getInt("reqAction")!!
            }
        }
    }

    override fun initComponents() {
        super.initComponents()
        // This has to run after the view is inflated, because changeRadioButtonFont looks up both
        // buttons with requireView.
        changeRadioButtonFont()

        // Initialize Sub Fragment
        homeFragment = HomeLocationFragment.newInstance(arguments)
        // Only the home page gets this listener, so only it can trigger onFragmentActionListener.
        homeFragment?.setFragmentActionListener(this)
        cecFragment = CECFragment.newInstance(arguments)
        // The adapter stays null when there is no activity, and onResume then skips its sync. The
        // !! on the child pages holds because both were assigned just above.
        requireView().findViewById<CustomViewPager>(R.id.vpTestLocation).adapter =
            activity?.let {
                TestLocationPagerAdapter(
                    it, childFragmentManager, cecFragment!!, homeFragment!!
                )
            }

        // These view models are scoped to the activity, so the selected location read below is the
        // one shared with other screens of that activity.
        fragmentActivityViewModel =
            activity?.let { ViewModelProviders.of(it).get(FragmentActivityViewModel::class.java) }
        testOrderViewModel =
            activity?.let { ViewModelProviders.of(it).get(TestOrderViewModel::class.java) }

        // check reqExtra value is present
        var reqExtra: Int? = null
        if (arguments != null) {
            if (arguments?.containsKey("reqExtra") == true) {
                // getInt returns a non-null Int here, so any present key sets reqExtra. A value
                // other than the two open actions leaves fragReqAction at 0.
                reqExtra = arguments?.getInt("reqExtra")
            }
        }

        // find right position to enable: RequestAction.ACTION_OPEN_CEC selects the centre tab, RequestAction.ACTION_OPEN_HOME the home tab
        if (reqExtra != null) {
            when (reqExtra) {
                RequestAction.ACTION_OPEN_CEC -> {
                    fragReqAction = 1
                }
                RequestAction.ACTION_OPEN_HOME -> {
                    fragReqAction = 0
                }
            }
        }

        // No reqExtra
        if (reqExtra == null) {
            // This fallback runs only without reqExtra and needs a non-empty selected location
            // with a known atHome. For example, atHome = false gives page 1 (centre) and atHome =
            // true gives page 0 (home).
            if (TextUtils.isNotEmpty(fragmentActivityViewModel?.selectedTestLocation) &&
                fragmentActivityViewModel?.selectedTestLocationModel != null &&
                fragmentActivityViewModel?.selectedTestLocationModel?.orderPickUpType != null &&
                fragmentActivityViewModel?.selectedTestLocationModel?.orderPickUpType?.atHome != null
            ) {
                fragReqAction = fragmentActivityViewModel?.selectedTestLocationModel?.orderPickUpType?.atHome?.let { if (!it) 1 else 0 }!!
            }
        }

        // Default View calculation
        requireView().findViewById<CustomViewPager>(R.id.vpTestLocation).currentItem = fragReqAction
        // This runs before the listeners are attached below, so setting the initial checked states
        // does not fire checkedChangeListener. It still logs the analytics event for the starting
        // page.
        toggleRadioButtonUI(fragReqAction)

        // CheckedChangeListener
        requireView().findViewById<AppCompatRadioButton>(R.id.rbHome)
            .setOnCheckedChangeListener(checkedChangeListener)
        requireView().findViewById<AppCompatRadioButton>(R.id.rbCEC)
            .setOnCheckedChangeListener(checkedChangeListener)
    }

    /**
     * Only ACTION_OPEN_CEC is handled. Any other request code leaves the pager and buttons as they
     * are.
     */
    override fun onFragmentActionListener(reqCode: Int, bundle: Bundle?, any: Any?) {
        // Switch to the centre tab when requested
        if (reqCode == RequestAction.ACTION_OPEN_CEC) {
            // Toggle View
            toggleRadioButtonUI(1)
            // By now the listeners are attached, so checking rbCEC in toggleRadioButtonUI has
            // already moved the pager to 1 through checkedChangeListener. This line sets the same
            // position again.
            requireView().findViewById<CustomViewPager>(R.id.vpTestLocation).currentItem = 1
        }
    }

    // *********************************************************
    // Private methods region
    // *********************************************************

    private val checkedChangeListener: CompoundButton.OnCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // Fires for each button whose checked state changes. It repaints that button green
                // when checked and grey when unchecked.
                buttonView.setBackgroundResource(R.drawable.drawable_background_white_border_green_xlarge_rounded_corner)
            } else {
                buttonView.setBackgroundResource(R.drawable.drawable_background_white_border_grey_xlarge_rounded_corner)
            }

            // Only the button that became checked moves the pager, so the unchecking of the other
            // button does not move it.
            if (buttonView == requireView().findViewById<AppCompatRadioButton>(R.id.rbHome)) {
                if (isChecked) {
                    requireView().findViewById<CustomViewPager>(R.id.vpTestLocation).currentItem =
                        0
                }
            } else if (buttonView == requireView().findViewById<AppCompatRadioButton>(R.id.rbCEC)) {
                if (isChecked) {
                    requireView().findViewById<CustomViewPager>(R.id.vpTestLocation).currentItem =
                        1
                }
            }
            // Passes false to Utils.showKeyboard on every change, whether the button was checked
            // or unchecked.
            Utils.showKeyboard(activity, false)
        }

    private fun changeRadioButtonFont() {
        // The font file name comes from the font_semi_bold string resource and is loaded from the
        // assets "fonts/" folder.
        val typeface = Typeface.createFromAsset(
            activity?.assets,
            "fonts/" + resources.getString(R.string.font_semi_bold)
        )
        requireView().findViewById<AppCompatRadioButton>(R.id.rbHome).typeface = typeface
        requireView().findViewById<AppCompatRadioButton>(R.id.rbCEC).typeface = typeface
    }

    /**
     * Sets both buttons explicitly rather than relying on one unchecking the other, and any
     * position other than 0 or 1 does nothing. The analytics event is logged on every call,
     * including the programmatic ones from initComponents and onFragmentActionListener, not only
     * on taps.
     */
    private fun toggleRadioButtonUI(position: Int) {
        when (position) {
            0 -> {
                AnalyticsManager.getInstance().logEvents("home_collection_tile_clicked")
                this.requireView().findViewById<AppCompatRadioButton>(R.id.rbHome).isChecked = true
                this.requireView().findViewById<AppCompatRadioButton>(R.id.rbHome)
                    .setBackgroundResource(R.drawable.drawable_background_white_border_green_xlarge_rounded_corner)
                this.requireView().findViewById<AppCompatRadioButton>(R.id.rbCEC).isChecked = false
                this.requireView().findViewById<AppCompatRadioButton>(R.id.rbCEC)
                    .setBackgroundResource(R.drawable.drawable_background_white_border_grey_xlarge_rounded_corner)
            }
            1 -> {
                AnalyticsManager.getInstance().logEvents("centre_booking_tile_clicked")
                this.requireView().findViewById<AppCompatRadioButton>(R.id.rbHome).isChecked = false
                this.requireView().findViewById<AppCompatRadioButton>(R.id.rbHome)
                    .setBackgroundResource(R.drawable.drawable_background_white_border_grey_xlarge_rounded_corner)
                this.requireView().findViewById<AppCompatRadioButton>(R.id.rbCEC).isChecked = true
                this.requireView().findViewById<AppCompatRadioButton>(R.id.rbCEC)
                    .setBackgroundResource(R.drawable.drawable_background_white_border_green_xlarge_rounded_corner)
            }
        }
    }
}

/*
 * Shows one page of a three-page onboarding flow. newInstance stores the page index in the
 * arguments bundle, and onCreate reads it back, falling back to 0 when it is missing.
 * onViewCreated then fills the inflated layout's image, heading and description from three
 * parallel resource lists indexed by that page. A page outside 0..2 makes initUI throw an
 * IndexOutOfBoundsException.
 */
package com.valvilio.android.customer.home.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.customviews.CustomTextView

class OnBoardingFragment : Fragment() {

    private var mPage = 0
    /**
     * Index i of each of these three lists together makes up page i; for example, page 1 shows
     * on_boarding2 with the screen2 heading and description, so the lists must keep the same
     * length and order.
     */
    private val drawableOnBoarding = arrayListOf(R.drawable.on_boarding1, R.drawable.on_boarding2, R.drawable.on_boarding3)
    private val headingOnBoarding = arrayListOf(R.string.on_boarding_screen1_heading, R.string.on_boarding_screen2_heading, R.string.on_boarding_screen3_heading)
    private val descriptionOnBoarding = arrayListOf(R.string.on_boarding_screen1_description, R.string.on_boarding_screen2_description, R.string.on_boarding_screen3_description)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPage = arguments?.getInt(ARG_PAGE) ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.item_onboarding, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUI reads view, so it can only run here, once onCreateView has returned the inflated
        // layout.
        initUI()
    }

    private fun initUI() {
        view!!.findViewById<ImageView>(R.id.onBoardingImgView).background = resources.getDrawable(drawableOnBoarding[mPage])
        view!!.findViewById<CustomTextView>(R.id.OnBoardingHeaderTxv).text = resources.getString(headingOnBoarding[mPage])
        view!!.findViewById<CustomTextView>(R.id.OnBoardingDescriptionTxv).text = resources.getString(descriptionOnBoarding[mPage])
    }

    companion object {

        private const val ARG_PAGE = "page"

        /**
         * The page travels in arguments rather than a constructor value, so it is still there when
         * the system recreates the fragment and onCreate reads it again.
         */
        fun newInstance(page: Int) = OnBoardingFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_PAGE, page)
            }
        }
    }
}

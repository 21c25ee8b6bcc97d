/*
 * Runs a three-page onboarding pager with Previous, Next and Skip controls that lead to
 * MainActivity. Click handling assumes page indexes 0 to 2. Next either moves forward one page or,
 * on the last page, leaves the screen the same way Skip does. The page-change listener updates the
 * chrome on each page: it hides the logo and Previous button on the first page and renames Next on
 * the last page.
 */
package com.valvilio.android.customer.home.view.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView

import androidx.viewpager.widget.ViewPager

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.customviews.CustomButton
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.home.view.adapter.OnBoardingPagerAdapter
import com.valvilio.android.customer.utils.JsonUtils
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

class AppOnBoardingActivity : BaseFragmentActivity(){

    override fun initComponents() {

    }

    /**
     * Shared exit for Skip and Get Started. A notification payload held by the activity is passed
     * on to MainActivity as JSON under the key argInAppNotification.
     */
    private fun gettingStartedOrSkip(){
        val intent = Intent(this, MainActivity::class.java)
        if (notificationPayload != null) {
            intent.putExtra(
                "argInAppNotification",
                JsonUtils.jsonify(notificationPayload)
            )
        }
        startActivity(intent)
        // This must come right after startActivity so the fade applies to this transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        // Finishing removes onboarding from the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btnPreviousOnBoarding -> {

                val position = findViewById<ViewPager>(R.id.onBoardingViewPager).currentItem

                // Only pages 1 and 2 can move back, so Previous does nothing on page 0.
                if (position in 1..2) {
                    findViewById<ViewPager>(R.id.onBoardingViewPager).currentItem = position - 1
                }

            }
            R.id.tvSkip -> {

                gettingStartedOrSkip()
            }
            R.id.btnNext -> {

                val position = findViewById<ViewPager>(R.id.onBoardingViewPager).currentItem
                // On page 2 Next acts as Get Started. On page 0 or 1 it moves forward one page,
                // for example 1 to 2.
                if (position == 2) {

                    // Getting Started Click
                    gettingStartedOrSkip()

                } else if (position in 0..1) {
                    findViewById<ViewPager>(R.id.onBoardingViewPager).currentItem = position + 1

                }

            }
        }
    }

    override fun extractData() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_app_on_boarding)

        findViewById<CustomButton>(R.id.btnNext).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btnPreviousOnBoarding).setOnClickListener(this)
        findViewById<CustomTextView>(R.id.tvSkip).setOnClickListener(this)

        findViewById<ViewPager>(R.id.onBoardingViewPager)
            .adapter = OnBoardingPagerAdapter(supportFragmentManager)

        findViewById<ViewPager>(R.id.onBoardingViewPager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            // Page 0 keeps the logo's space (INVISIBLE) but removes the Previous button (GONE).
            override fun onPageSelected(position: Int) {
                if(position == 0 ){

                    findViewById<ImageView>(R.id.hhLogoIv).visibility = View.INVISIBLE
                    findViewById<ImageButton>(R.id.btnPreviousOnBoarding).visibility = View.GONE

                }else{

                    findViewById<ImageView>(R.id.hhLogoIv).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.btnPreviousOnBoarding).visibility = View.VISIBLE

                }

                // The label must match the behaviour in onClick, where page 2 starts the app
                // instead of advancing.
                findViewById<CustomButton>(R.id.btnNext).text = if (position == 2)
                    resources.getString(R.string.btn_get_started)
                else
                    resources.getString(R.string.btn_next)
            }

        })

        // The dots are bound after the adapter is set so they can read the page count.
        findViewById<DotsIndicator>(R.id.dots_indicator).setViewPager(findViewById(R.id.onBoardingViewPager))
    }
}

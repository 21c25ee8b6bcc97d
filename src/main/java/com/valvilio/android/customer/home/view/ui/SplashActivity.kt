package com.valvilio.android.customer.home.view.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.ImageView

import androidx.lifecycle.ViewModelProviders

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.fcm.NotificationPayload
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.JsonUtils

import pl.droidsonroids.gif.GifDrawable

class SplashActivity : BaseFragmentActivity() {

    /**
     * A 500 ms delay, applied after the GIF ends, or at once if the GIF cannot be loaded.
     */
    private var splashTimeout: Long = 500
    var testOrderViewModel: TestOrderViewModel? = null
    private val splashHandler = Handler()

    override fun initComponents() {

        // If the app is already running, only this splash instance closes; no work is started.
        if (isAppAlreadyRunning) {
            // Do Not Run App Again If Activity Exists In Background
            finish()
        } else {

            testOrderViewModel =
                ViewModelProviders.of(this).get(TestOrderViewModel::class.java)

            var gifDrawable: GifDrawable? = null

            // Setting Gif
            try {
                gifDrawable = GifDrawable(
                    resources,
                    R.raw.gif_splash_animation
                )
            } catch (ignored: Exception) {
            }

            // These requests are started but not awaited; navigation does not depend on them.
            testOrderViewModel?.fetchConfig()
            testOrderViewModel?.getAvailableCentres()

            //If Gif Is Found In Resources Then
            if(gifDrawable != null) {
                // The GIF plays once, so the end listener triggers navigation once.
                gifDrawable.loopCount = 1

                gifDrawable.addAnimationListener {
                    goToNextScreen()
                }
                findViewById<ImageView>(R.id.ivSplash).setImageDrawable(gifDrawable)
            }

            //if not wait for splash timeout and go to next screen.
            else {
                goToNextScreen()
            }


        }
    }

    //Waits For Splash Timeout Then Opens Next Screen
    private fun goToNextScreen() {

        splashHandler.postDelayed(object : Runnable {
            override fun run() {

                //If User Is Not Logged In And Never Going Through On Boarding Then Show Boarding For First Time
                if (testOrderViewModel?.isLoggedIn == false && testOrderViewModel != null && !testOrderViewModel!!.getOnBoardingVisiblity()) {
                    startActivity(Intent(this@SplashActivity, AppOnBoardingActivity::class.java))
                }

                //If User Is Logged In Or Once Went Through On Boarding Directly Go To Dashboard Screen
                else {
                    // Viewed Boarding Already
                    val intent = Intent(this@SplashActivity, MainActivity::class.java)
                    // The payload comes from the launch extras and is passed on as JSON.
                    if (notificationPayload != null) {
                        intent.putExtra(
                            "argInAppNotification",
                            JsonUtils.jsonify(notificationPayload)
                        )
                    }
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
                // Finishing in both branches keeps Back from returning to the splash screen.
                finish()
            }
        }, splashTimeout)
    }

    override fun onDestroy() {
        splashHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes extractData read the new extras instead of the original launch intent.
        if (intent != null) {
            setIntent(intent)
        }
        extractData()
    }

    override fun extractData() {
        // Each launch starts without a payload, so an earlier tap is not opened again.
        notificationPayload = null
        val args = if (intent != null) intent.extras else null
        if (args != null) {
            getNotificationExtrasFromSystemTray(args)
        }
    }

    private fun getNotificationExtrasFromSystemTray(args: Bundle) {
        // A payload is built only when "triggerAction" is present; the other keys may still be
        // null.
        if (args.containsKey("triggerAction")) {
            notificationPayload = NotificationPayload()
            notificationPayload?.apply {
                notificationType = args.getString("triggerAction")
                payloadId = args.getString("id")
                notificationTitle = args.getString("notificationTitle")
                notificationDescription = args.getString("notificationBody")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // This must run before initComponents so the payload exists before navigation is
        // scheduled.
        extractData()
        initComponents()
    }
}

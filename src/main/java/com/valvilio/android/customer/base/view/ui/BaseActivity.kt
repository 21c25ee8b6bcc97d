package com.valvilio.android.customer.base.view.ui

import androidx.appcompat.app.AppCompatActivity

import com.valvilio.android.customer.utils.Utils

/**
 * Root of every activity. Subclasses call extractData() and then initComponents() themselves in
 * onCreate, after setContentView, so this class does not call them.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Time of the last back press that asked for confirmation, 0 when there is none.
     */
    private var lastBackPressTime: Long = 0

    /**
     * Extract the data from the intent
     */
    abstract fun extractData()

    /**
     * Initialize the variables, objects and views
     */
    abstract fun initComponents()

    /**
     * Handles a back request from the activity or from a hosted BaseFragment
     */
    abstract fun navigateBack()

    /**
     * Sets the flag SplashActivity reads, shared through BaseFragmentActivity's companion.
     */
    fun setAppAlreadyRunning(isRunning: Boolean) {
        BaseFragmentActivity.isAppAlreadyRunning = isRunning
    }

    /**
     * The first back press shows a hint; a second one within 2 seconds finishes the activity.
     */
    fun estimateDoubleBackPress() {
        val now = System.currentTimeMillis()
        if (now - lastBackPressTime < 2000) {
            lastBackPressTime = 0
            finish()
        } else {
            lastBackPressTime = now
            Utils.showShortToast(this, "Press back again to exit")
        }
    }
}

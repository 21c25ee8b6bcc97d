/*
 * Sets up process-wide services when the app starts: a StrictMode VM policy, the ThreeTen
 * date-time backport, both preference stores and the analytics manager, with app logging turned
 * off. MultiDex is installed in attachBaseContext, which Android calls before onCreate, so
 * secondary dex classes are available to all of that setup.
 */
package com.valvilio.android.customer

import android.app.Application
import android.content.Context
import android.os.StrictMode

import androidx.multidex.MultiDex

import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.utils.AppLog
import com.valvilio.android.customer.utils.AppPrefs
import com.valvilio.android.customer.utils.Prefs
import com.jakewharton.threetenabp.AndroidThreeTen

class BaseApplication: Application() {

    override fun onCreate() {
        super.onCreate()

        // Install an empty VM policy so file:// URIs can be shared with other apps
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        AndroidThreeTen.init(applicationContext)
        builder.detectFileUriExposure()

        //initialising shared prefs class
        Prefs.init(applicationContext)
        AppPrefs.init(applicationContext)

        // Turns off AppLog output unconditionally.
        AppLog.setShowLogs(false)

        //initialising analytics
        AnalyticsManager.init(applicationContext)
    }

    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
        MultiDex.install(this)
    }
}

/*
 * Compile-time string constants naming the profile and checkout screens for analytics.
 */
package com.valvilio.android.customer.analytics

class ScreenName {

    companion object {

        //profile page
        const val screenProfile = "profile"
        //checkout page
        const val screenCheckout = "checkout"
    }



}

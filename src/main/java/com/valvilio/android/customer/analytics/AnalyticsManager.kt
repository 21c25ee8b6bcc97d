/*
 * Wraps Firebase Analytics and Crashlytics Answers behind a lazily created singleton whose state
 * all lives in the companion object. init must run with a context before logging; it stores that
 * context and starts Firebase and Fabric with Crashlytics. Firebase events go through the shared
 * firebaseAnalytics, so they are silently dropped if init never ran, while the Answers helpers
 * call Answers.getInstance() directly. Purchase, cart and checkout events are priced in INR and
 * carry only the optional fields that are non-null.
 */
package com.valvilio.android.customer.analytics

import android.content.Context
import android.os.Bundle

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.AddToCartEvent
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.LoginEvent
import com.crashlytics.android.answers.PurchaseEvent
import com.crashlytics.android.answers.SearchEvent
import com.crashlytics.android.answers.SignUpEvent
import com.crashlytics.android.answers.StartCheckoutEvent
import com.google.firebase.analytics.FirebaseAnalytics

import io.fabric.sdk.android.Fabric

import java.math.BigDecimal
import java.util.Currency

class AnalyticsManager private constructor() {

    companion object {
        private var analyticsManager: AnalyticsManager? = null
        private var context: Context? = null
        /**
         * Null until initAnalyticsLibs runs; every Firebase call uses a safe call on it.
         */
        private var firebaseAnalytics: FirebaseAnalytics? = null

        /**
         * A null context returns early, leaving both libraries uninitialised.
         */
        fun init(mContext: Context?) {
            if (mContext == null) {
                return
            }
            context = mContext
            initAnalyticsLibs()
        }

        /**
         * Synchronized so two threads can't both see null and create separate instances.
         */
        @Synchronized
        fun getInstance(): AnalyticsManager {
            if (analyticsManager == null) {
                analyticsManager = AnalyticsManager()
            }
            return this.analyticsManager as AnalyticsManager
        }

        fun initAnalyticsLibs() {
            context?.apply {
                firebaseAnalytics = FirebaseAnalytics.getInstance(this)
                Fabric.with(this, Crashlytics())
            }
        }
    }

    //Logs event in Firebase
    fun logEvents(eventName: String, args: Bundle) {
        firebaseAnalytics?.logEvent(eventName, args)
    }

    //Logs event in Firebase
    fun logEvents(eventName: String) {
        firebaseAnalytics?.logEvent(eventName, Bundle())
    }


    //Crashlytics Answers default event
    fun logLoginFabricEvent() {
        Answers.getInstance()
            .logLogin(LoginEvent().putMethod("android_app").putSuccess(true))
    }

    //Crashlytics Answers default event
    fun logSignupFabricEvent() {
        Answers.getInstance()
            .logSignUp(SignUpEvent().putMethod("android_app").putSuccess(true))
    }

    //Crashlytics Answers default event
    fun logSearchFabricEvent(query: String?) {
        // A null query logs nothing.
        query?.let {
            Answers.getInstance()
                .logSearch(SearchEvent().putQuery(it))
            return
        }
    }

    //Crashlytics Answers default event
    fun logAddToCartFabricEvent(amount: Double?, itemName: String?, itemType: String?, itemId: String?) {
        // Currency is fixed to INR; each null argument simply leaves that field unset on the
        // event.
        val addToCartEvent = AddToCartEvent().putCurrency(Currency.getInstance("INR"))

        amount?.let {
            // BigDecimal.valueOf uses the double's string form, so 199.99 becomes exactly 199.99
            // rather than its binary expansion.
            addToCartEvent.putItemPrice(BigDecimal.valueOf(it))
        }

        itemName?.let {
            addToCartEvent.putItemName(itemName)
        }

        itemType?.let {
            addToCartEvent?.putItemType(itemType)
        }

        itemId?.let {
            addToCartEvent.putItemId(itemId)
        }

        Answers.getInstance().logAddToCart(addToCartEvent)
    }

    //Crashlytics Answers default event
    fun logPurchaseFabricEvent(amount: Double?) {
        // Without an amount no purchase is logged at all, unlike the cart and checkout events.
        amount?.let {
            Answers.getInstance().logPurchase(
                PurchaseEvent().putItemPrice(BigDecimal.valueOf(it))
                    .putCurrency(Currency.getInstance("INR"))
                    .putSuccess(true)
            )
        }
    }

    //Crashlytics Answers default event
    fun logCheckoutFabricEvent(itemCount: Int?, amount: Double?) {
        val startCheckoutEvent = StartCheckoutEvent().putCurrency(Currency.getInstance("INR"))

        itemCount?.let {
            startCheckoutEvent.putItemCount(itemCount)
        }

        amount?.let {
            startCheckoutEvent.putTotalPrice(BigDecimal.valueOf(it))
        }

        // The checkout event is sent even when both arguments are null, carrying only the
        // currency.
        Answers.getInstance().logStartCheckout(startCheckoutEvent)
    }

}

/*
 * Backs the profile screens: each fetch method starts a call through APIController, adds its
 * disposable to networkDisposable, passes this repository as the callback and returns a LiveData
 * holder. onSuccess and onError then pick the holder to update from the request code string. Most
 * fetch methods swap in a new holder after starting the call, so the caller gets an instance with
 * no earlier value, and the callback writes to whatever the field points to when it runs. User
 * details are stored as JSON in Prefs, and the id and auth token go under separate keys when they
 * are not empty. The init block sets networkDisposable and context, which the fetch methods
 * dereference with !!.
 */
package com.valvilio.android.customer.profile.service.repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.valvilio.android.customer.base.service.APIController
import com.valvilio.android.customer.base.service.APIEndPoints
import com.valvilio.android.customer.base.service.repository.BaseRepository
import com.valvilio.android.customer.profile.service.enitites.User
import com.valvilio.android.customer.profile.service.model.request.RequestOTP
import com.valvilio.android.customer.profile.service.model.request.RequestProfileUpdate
import com.valvilio.android.customer.profile.service.model.response.NotificationListResponse
import com.valvilio.android.customer.profile.service.model.response.otp.ResponseOTPRequestWrapper
import com.valvilio.android.customer.profile.service.model.response.otp.ResponseOTPVerifyWrapper
import com.valvilio.android.customer.profile.service.model.response.profile.EmailVerificationResponse
import com.valvilio.android.customer.profile.service.model.response.subscription.UserSubscriptionHowItWorks
import com.valvilio.android.customer.profile.service.model.response.subscription.UserSubscriptionListResponse
import com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription.UserSubscriptionDetail
import com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription.UserSubscriptionDetailResponse
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.Prefs
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils
import io.reactivex.disposables.CompositeDisposable

class ProfileRepository(mContext: Context) : BaseRepository(), APIEndPoints {
    /**
     * Returned by getProfile and set on a successful "patient/{id}" response; unlike the other
     * holders it is never swapped for a new instance.
     */
    private val profileData = MutableLiveData<User>()
    private var notificationListResponse = MutableLiveData<NotificationListResponse?>()
    private val isEmailVerificationCodeValid = MutableLiveData<Boolean>()
    private var userSubscriptions = MutableLiveData<MutableList<UserSubscriptionDetail>>()

    private var userSubscriptionDetail = MutableLiveData<UserSubscriptionDetail>()
    private var updateProfile = MutableLiveData<User>()
    private var userSubscriptionHowItWorks = MutableLiveData<UserSubscriptionHowItWorks?>()

    init {
        networkDisposable = CompositeDisposable()
        context = mContext
    }

    /**
     * Always refreshes the id and token keys after writing the JSON; updateUserDetails does the
     * same write but refreshes them only when saveSession is true.
     */
    fun saveUserDetails(details: User?) {
        Prefs.setPrefs(
            "prefs_user_detail",
            JsonUtils.jsonify(details)
        )
        updateUserSessionDetails(details)
    }

    private fun updateUserDetails(details: User?, saveSession: Boolean) {
        Prefs.setPrefs(
            "prefs_user_detail",
            JsonUtils.jsonify(details)
        )
        if (saveSession) {
            updateUserSessionDetails(details)
        }
    }

    /**
     * A null user, or an empty id or token, leaves the stored value alone, so a partial user
     * object does not erase a saved token.
     */
    private fun updateUserSessionDetails(details: User?) {
        if (details != null) {
            if (TextUtils.isNotEmpty(details.id)) {
                Prefs.setPrefs("prefs_user_id", details.id)
            }
            if (TextUtils.isNotEmpty(details.authToken)) {
                Prefs.setPrefs("prefs_auth_token", details.authToken)
            }
        }
    }

    /*Interface functions*/

    override fun onSuccess(reqCode: String?, responseObject: Any?) {
        super.onSuccess(reqCode, responseObject)
        // A response whose type does not match its code is ignored, and codes not listed here get
        // only the base handling.
        when (reqCode) {
            "patient/{id}" -> if (responseObject is ResponseOTPVerifyWrapper) {
                val result: User? = responseObject.result
                // Persisted with the session keys first, then posted to both profileData and
                // updateProfile so observers from getProfile and from updateProfile both receive
                // it.
                updateUserDetails(result, true)
                profileData.value = result
                updateProfile.value = result
            }
            "patient/email-verify" -> if (responseObject is EmailVerificationResponse) {
                // If the result or its flag is null, observers get null rather than false.
                isEmailVerificationCodeValid.value = responseObject.result?.isOTPVerified
            }
            "subscriptions/orders/" -> if (responseObject is UserSubscriptionListResponse) {
                // Null entries are dropped, so a list [a, null, b] becomes [a, b]; a null result
                // posts null.
                userSubscriptions.value = responseObject.result?.filterNotNull()?.toMutableList()
            }
            "subscriptions/orders/{id}" -> if (responseObject is UserSubscriptionDetailResponse) {
                userSubscriptionDetail.value = responseObject.result
            }

            "notifications/" -> if (responseObject is NotificationListResponse) {
                notificationListResponse.value = responseObject
            }

            "item/subscription/content" -> if (responseObject is UserSubscriptionHowItWorks) {
                userSubscriptionHowItWorks.value = responseObject
            }

        }
    }




    override fun onError(reqCode: String, errorCode: Int, errorMessage: String) {
        // For email verification the error is handled here in full: the loader is hidden, false is
        // posted and the return skips super.onError. The other listed codes clear their holder and
        // then fall through to the base handler.
        when (reqCode) {
            "patient/{id}" -> updateProfile.value = null
            "patient/email-verify" -> {
                Utils.hideLoader()
                isEmailVerificationCodeValid.value = false
                return
            }
            "notifications/" -> notificationListResponse.value = null
        }
        super.onError(reqCode, errorCode, errorMessage)
    }

    fun requestOTP(request: RequestOTP): MutableLiveData<ResponseOTPRequestWrapper>? {
        // Delegates to a new LoginSignUpRepository on the same context, so the returned holder
        // belongs to that repository and not to this one.
        return LoginSignUpRepository(context).requestOTP(request)
    }

    /**
     * userId is not declared here and is inherited from a supertype.
     */
    fun getProfile(): MutableLiveData<User> {
        networkDisposable!!.add(
            APIController.getInstance(context, "/user-service/api/v1/user/")!!.getProfile(
                userId,
                this
            )
        )
        return profileData
    }

    fun updateProfile(user: RequestProfileUpdate): MutableLiveData<User> {
        // With an empty userId no request is sent, yet a new holder is still returned, and this
        // call never gives it a value.
        if (TextUtils.isNotEmpty(userId)) {
            networkDisposable!!.add(
                APIController.getInstance(context, "/user-service/api/v1/user/")!!.updateProfile(
                    userId,
                    user,
                    this
                )
            )
        }
        // Replaced after the request is queued; the success or error branch for "patient/{id}"
        // writes into this new instance.
        updateProfile = MutableLiveData()
        return updateProfile
    }


    /**
     * offset is passed through unchanged to the notification call for paging.
     */
    fun getNotificationsList(offset: Int): MutableLiveData<NotificationListResponse?> {
        networkDisposable!!.add(
            APIController.getInstance(
                context,
                "/notification-service/api/v1/"
            )!!.getNotificationsList(offset, this)
        )
        notificationListResponse = MutableLiveData()
        return notificationListResponse
    }

    fun getUserSubscriptions(): MutableLiveData<MutableList<UserSubscriptionDetail>> {
        networkDisposable!!.add(
            APIController.getInstance(
                context,
                "/catalog-service/api/v1/"
            )!!.getUserSubscriptions(this)
        )
        // Each call gets a new holder, so a second call leaves the first caller's holder without a
        // value from the newer response.
        userSubscriptions = MutableLiveData()
        return userSubscriptions
    }

    fun getUserSubscriptionDetail(id: String): MutableLiveData<UserSubscriptionDetail> {
        networkDisposable!!.add(
            APIController.getInstance(
                context,
                "/catalog-service/api/v1/"
            )!!.getUserSubscriptionDetail(id, this)
        )
        userSubscriptionDetail = MutableLiveData()
        return userSubscriptionDetail
    }

    fun getSubscriptionHowItWorks(id: Int): MutableLiveData<UserSubscriptionHowItWorks?> {
        networkDisposable!!.add(
            APIController.getInstance(context, "/catalog-service/api/v1/")!!.getSubscriptionHowItWorks(
                id,
                this
            )
        )
        // id is an Int here, while getUserSubscriptionDetail takes its id as a String.
        userSubscriptionHowItWorks = MutableLiveData()
        return userSubscriptionHowItWorks
    }
}

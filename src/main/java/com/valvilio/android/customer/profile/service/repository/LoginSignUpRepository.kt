/*
 * Runs the OTP, password login, signup and forgot-password calls and delivers their results
 * through LiveData. Each request method queues an APIController call with this repository as the
 * callback, and onSuccess and onError choose the target LiveData by reqCode. verifyOTP,
 * loginWithPassword and verifyOtpSignup share one verifyOTP LiveData that is never replaced. The
 * other request methods swap in a fresh one on each call. A successful verification or login
 * clears the stored preferences, marks the user as logged in and passes the user to
 * ProfileRepository.
 */
package com.valvilio.android.customer.profile.service.repository

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.valvilio.android.customer.base.service.APIController
import com.valvilio.android.customer.base.service.APIEndPoints
import com.valvilio.android.customer.base.service.ErrorCode
import com.valvilio.android.customer.base.service.repository.BaseRepository
import com.valvilio.android.customer.profile.service.model.request.RequestForgotPassword
import com.valvilio.android.customer.profile.service.model.request.RequestOTP
import com.valvilio.android.customer.profile.service.model.request.SignupRequest
import com.valvilio.android.customer.profile.service.model.response.ResponseForgotPassword
import com.valvilio.android.customer.profile.service.model.response.otp.ResponseOTPRequestWrapper
import com.valvilio.android.customer.profile.service.model.response.otp.ResponseOTPVerifyWrapper
import com.valvilio.android.customer.profile.service.model.response.signup.SignupResponse
import com.valvilio.android.customer.utils.Prefs
import com.valvilio.android.customer.utils.Utils

import io.reactivex.disposables.CompositeDisposable

class LoginSignUpRepository(mContext: Context?) : BaseRepository(), APIEndPoints {

    private var requestOTP = MutableLiveData<ResponseOTPRequestWrapper>()
    private var signupResponse = MutableLiveData<SignupResponse>()
    /**
     * This val is shared by three methods, so an observer of any of them also sees the results of
     * the others, and the last value stays until verifyOTPStopObserver clears it.
     */
    private val verifyOTP = MutableLiveData<ResponseOTPVerifyWrapper>()
    private var forgotPasswordLink = MutableLiveData<ResponseForgotPassword>()
    private var profileRepository: ProfileRepository? = null
    private var familyRepository:FamilyRepository? = null

    init {
        context = mContext
        networkDisposable = CompositeDisposable()
        // context!! throws if the nullable constructor argument was null. onSuccess uses this
        // ProfileRepository to save the logged-in user.
        profileRepository = ProfileRepository(context!!)
        familyRepository = FamilyRepository(context!!)
    }

    fun requestOTP(request: RequestOTP): MutableLiveData<ResponseOTPRequestWrapper> {
        networkDisposable!!.add(
            APIController.getInstance(context, "/user-service/api/v1/user/")
                .requestOTP(request, this)
        )
        // The field is swapped after the call is queued, so the response reaches this LiveData
        // only if it arrives after this method returns.
        this.requestOTP = MutableLiveData<ResponseOTPRequestWrapper>()
        return requestOTP
    }

    fun requestSignup(request: SignupRequest): MutableLiveData<SignupResponse> {
        networkDisposable!!.add(
            APIController.getInstance(context, "/user-service/api/v1/user/")
                .requestSignup(request, this)
        )
        signupResponse = MutableLiveData<SignupResponse>()
        return signupResponse
    }

    fun verifyOTP(request: RequestOTP): MutableLiveData<ResponseOTPVerifyWrapper> {
        // A cart id is sent only when cartId is non-empty and at least one cached id list is
        // non-empty. For example, a set cartId with both lists empty is not sent.
        if (cartId.isNotEmpty() && (getCachedCartItemsIds().isNotEmpty() || getCachedSubscriptionIds().isNotEmpty()))
            request.cartId = cartId

        networkDisposable!!.add(
            APIController.getInstance(context, "/user-service/api/v1/user/").verifyOTP(
                request,
                this
            )
        )
        // This returns the shared LiveData without resetting it, so a new observer first receives
        // the previous result, if there is one.
        return verifyOTP
    }

    fun loginWithPassword(request: RequestOTP):
            MutableLiveData<ResponseOTPVerifyWrapper> {

        if (cartId.isNotEmpty() && (getCachedCartItemsIds().isNotEmpty()
                    || getCachedSubscriptionIds().isNotEmpty())){
            //SetCartid in login request
            request.cartId = cartId
        }

        networkDisposable!!.add(
            APIController.getInstance(context, "/user-service/api/v1/user/").loginWithPassword(
                request,
                this
            )
        )
        return verifyOTP
    }

    fun forgotPassword(request: RequestForgotPassword):
            MutableLiveData<ResponseForgotPassword> {

        networkDisposable!!.add(
            APIController.getInstance(context, "/user-service/api/v1/user/")
                .forgotPassword(request, this)
        )

        this.forgotPasswordLink = MutableLiveData<ResponseForgotPassword>()
        return forgotPasswordLink
    }

    /**
     * Setting null keeps a later observer from acting on the last result. Observers of the shared
     * LiveData must therefore accept null.
     */
    fun verifyOTPStopObserver() {
        verifyOTP.value = null
    }

    fun verifyOtpSignup(request: RequestOTP): MutableLiveData<ResponseOTPVerifyWrapper> {

        if (cartId.isNotEmpty() && (getCachedCartItemsIds().isNotEmpty() || getCachedSubscriptionIds().isNotEmpty()))
            request.cartId = cartId

        networkDisposable!!.add(
            APIController.getInstance(context, "/user-service/api/v1/user/")
                .verifyOTPSignup(request, this)
        )
        return this.verifyOTP
    }

    override fun onSuccess(reqCode: String?, responseObject: Any?) {
        super.onSuccess(reqCode, responseObject)
        when (reqCode) {
            "otp/request" -> {
                if (responseObject != null) {
                    // Any non-null body is cast unchecked to ResponseOTPRequestWrapper.
                    requestOTP.value = responseObject as ResponseOTPRequestWrapper
                }
            }

            "patient/signup" -> {
                // A signup body without a result posts nothing.
                if (responseObject is SignupResponse && responseObject.result != null) {
                    signupResponse.value = responseObject
                }
            }

            "patient/signup/otp/verify", "otp/verify", "patient/login" -> {
                if (responseObject is ResponseOTPVerifyWrapper) {
                    if (responseObject.result != null) {
                        // Preferences are cleared before the logged-in flag is set, so the flag
                        // survives. Then the user details are saved and the FCM token is synced.
                        Prefs.clear()
                        Prefs.setPrefs("prefs_is_logged_in", true)
                        profileRepository?.saveUserDetails(responseObject.result)
                        profileRepository?.syncFCMToken()
                    }
                    // This is posted even when result is null.
                    verifyOTP.value = responseObject
                }
            }

            "forgot-password" -> {
                if (responseObject is ResponseForgotPassword) {
                    forgotPasswordLink.value = responseObject
                }
            }
        }
    }

    override fun onError(reqCode: String, errorCode: Int, errorMessage: String) {
        // The base handler runs for every code. A forgot-password error gets only that handling
        // and posts nothing.
        super.onError(reqCode, errorCode, errorMessage)
        when (reqCode) {
            "otp/request" -> {
                // Only error 2001 reaches observers as a wrapper carrying its code. Every other
                // error shows its message and posts null.
                if (errorCode == 2001) {
                    val errorResponseWrapper = ResponseOTPRequestWrapper()
                    val errorResponse = ErrorCode()
                    errorResponse.code = (errorCode)
                    errorResponseWrapper.errorCode = errorResponse
                    requestOTP.value = errorResponseWrapper
                } else {
                    Utils.showErrorToast(context, errorMessage)
                    requestOTP.value = null
                }
            }

            "patient/signup/otp/verify", "otp/verify", "patient/login" -> {
                // A failure posts null, the same value verifyOTPStopObserver uses, so the value
                // alone does not tell a failure from a reset.
                verifyOTP.value = null
                Utils.showErrorToast(context, errorMessage)
            }

            "patient/signup" -> {
                // A signup error posts a SignupResponse that carries only the error message, not
                // null.
                val response = SignupResponse()
                response.message = errorMessage
                signupResponse.value = response
            }
        }
    }
}

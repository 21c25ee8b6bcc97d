/*
 * Passes each login and sign-up call from the screens to one LoginSignUpRepository and returns the
 * LiveData that the repository gives back, so the screen observes the reply there. When the model
 * is built, the repository is linked to BaseViewModel, and clearDisposable passes cleanup on to
 * it. The onboarding flag adds no state of its own. It is only a property form of the base class's
 * getter and setter.
 */
package com.valvilio.android.customer.profile.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.valvilio.android.customer.base.viewmodel.BaseViewModel
import com.valvilio.android.customer.profile.service.model.request.RequestForgotPassword
import com.valvilio.android.customer.profile.service.model.request.RequestOTP
import com.valvilio.android.customer.profile.service.model.request.SignupRequest
import com.valvilio.android.customer.profile.service.model.response.ResponseForgotPassword
import com.valvilio.android.customer.profile.service.model.response.otp.ResponseOTPRequestWrapper
import com.valvilio.android.customer.profile.service.model.response.otp.ResponseOTPVerifyWrapper
import com.valvilio.android.customer.profile.service.model.response.signup.SignupResponse
import com.valvilio.android.customer.profile.service.repository.LoginSignUpRepository

class LoginViewModel(context: Application) : BaseViewModel(context) {
    /**
     * One repository per view model, built from the Application. Every call below and the base
     * link in init share this instance.
     */
    private val repository = LoginSignUpRepository(context)

    init {
        // Must follow the repository initializer, which Kotlin runs first in declaration order.
        linkBaseRepository(repository)
    }

    /**
     * Property form of BaseViewModel's onboarding flag, stored in the same AppPrefs key. The JVM
     * names differ from the base getter and setter, which keep their call form.
     */
    var onBoardingVisiblity: Boolean
        /**
         * Without JvmName, this property's accessors would compile to getOnBoardingVisiblity and
         * setOnBoardingVisiblity, the same JVM signatures as the inherited methods they call. That
         * is a clash Kotlin rejects.
         */
        @JvmName("onBoardingVisiblity") get() = getOnBoardingVisiblity()
        @JvmName("onBoardingVisiblity") set(visibility) = setOnBoardingVisiblity(visibility)

    /**
     * This model holds no subscriptions besides the repository, so cleanup is the repository's
     * alone.
     */
    override fun clearDisposable() {
        repository.clearRepository()
    }

    fun requestOTP(request: RequestOTP): MutableLiveData<ResponseOTPRequestWrapper> {
        return repository.requestOTP(request)
    }

    fun verifyOTP(request: RequestOTP): MutableLiveData<ResponseOTPVerifyWrapper> {
        return repository.verifyOTP(request)
    }

    /**
     * Takes the same body type as verifyOTP but goes to the repository's sign-up verification,
     * where the request's id carries the temporary sign-up id.
     */
    fun verifyOTPSignup(request: RequestOTP): MutableLiveData<ResponseOTPVerifyWrapper> {
        return repository.verifyOtpSignup(request)
    }

    fun loginWithPassword(request: RequestOTP): MutableLiveData<ResponseOTPVerifyWrapper> {
        return repository.loginWithPassword(request)
    }

    fun forgotPassword(request: RequestForgotPassword): MutableLiveData<ResponseForgotPassword> {
        return repository.forgotPassword(request)
    }

    fun requestSignup(request: SignupRequest): MutableLiveData<SignupResponse> {
        return repository.requestSignup(request)
    }

    /**
     * Passed on unchanged; whatever observing it stops is held in the repository, not in this
     * model.
     */
    fun verifyOTPStopObserver() {
        repository.verifyOTPStopObserver()
    }
}

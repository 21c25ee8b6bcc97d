/*
 * Requests payment modes, payment initiation and payment verification from the payment-service API
 * and delivers each response through its own LiveData. Each request method adds its network call
 * to networkDisposable with the repository as callback. It then puts a new LiveData in the field
 * it returns, and onSuccess later sets the value on whichever instance that field holds, chosen by
 * request code. Profile updates go straight to a ProfileRepository built in init.
 */
package com.valvilio.android.customer.order.service.repository

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.valvilio.android.customer.base.service.APIController
import com.valvilio.android.customer.base.service.repository.BaseRepository
import com.valvilio.android.customer.order.service.model.request.payment.PaymentRequest
import com.valvilio.android.customer.order.service.model.request.payment.PaymentVerificationRequest
import com.valvilio.android.customer.order.service.model.response.payment.PaymentModeResponse
import com.valvilio.android.customer.order.service.model.response.payment.PaymentResponse
import com.valvilio.android.customer.order.service.model.response.payment.PaymentVerificationResponse
import com.valvilio.android.customer.profile.service.enitites.User
import com.valvilio.android.customer.profile.service.model.request.RequestProfileUpdate
import com.valvilio.android.customer.profile.service.repository.ProfileRepository

import io.reactivex.disposables.CompositeDisposable

class PaymentRepository(context: Context):BaseRepository() {

    private var paymentModeResponse = MutableLiveData<PaymentModeResponse>()
    private var paymentDetailResponse = MutableLiveData<PaymentResponse>()
    private var paymentVerificationResponse = MutableLiveData<PaymentVerificationResponse>()
    private var profileRepository:ProfileRepository?=null

    init {
        this.context = context
        networkDisposable = CompositeDisposable()
        // Built once with the same context; updateUserProfile depends on it.
        profileRepository= ProfileRepository(context)
    }
    fun getPaymentModes(isSubscriptionOrder:String?): MutableLiveData<PaymentModeResponse> {
        networkDisposable.add(
            APIController.getInstance(
                context,
                "/payment-service/api/v1/"
            ).getPaymentModes(isSubscriptionOrder,this))
        // Replaced after the call is queued, so the caller's LiveData is the one onSuccess fills;
        // LiveData from earlier calls gets no further values.
        paymentModeResponse = MutableLiveData()
        return paymentModeResponse
    }

    fun getPaymentDetails(orderRequest:PaymentRequest): MutableLiveData<PaymentResponse> {
        networkDisposable.add(
            APIController.getInstance(
                context,
                "/payment-service/api/v1/").getPaymentDetails(orderRequest,this))
        paymentDetailResponse = MutableLiveData()
        return paymentDetailResponse
    }
    fun verifyPaymentDetails(verificationRequest:PaymentVerificationRequest): MutableLiveData<PaymentVerificationResponse> {
        networkDisposable.add(
            APIController.getInstance(
                context,
                "/payment-service/api/v1/").verifyPaymentDetails(verificationRequest,this))
        paymentVerificationResponse = MutableLiveData()
        return paymentVerificationResponse
    }
    fun updateUserProfile(detail: RequestProfileUpdate): MutableLiveData<User>? {
        // The result comes from ProfileRepository, not from this class's onSuccess; init always
        // sets profileRepository, so the call goes through.
        return profileRepository?.updateProfile(detail)
    }

    override fun onSuccess(reqCode: String?, responseObject: Any?) {
        // The base handler runs before dispatch. equals on a null reqCode yields false, so a null
        // code matches nothing. A null response leaves the LiveData unset, and a response of the
        // wrong type throws ClassCastException.
        super.onSuccess(reqCode, responseObject)
        if (reqCode.equals("payment-mode/")) {
            if (responseObject!=null)
                paymentModeResponse.value = responseObject as PaymentModeResponse
            // Returns so no later code check runs.
            return
        }

        if (reqCode.equals("payment/initiate")) {
            if (responseObject!=null)
                paymentDetailResponse.value = responseObject as PaymentResponse
            return
        }

        if (reqCode.equals("payment/verify")) {
            if (responseObject!=null)
                paymentVerificationResponse.value = responseObject as PaymentVerificationResponse
        }
    }
}

/*
 * Exposes the payment steps for an order, namely available payment modes, payment details and
 * payment verification, plus a profile update. Each step is delegated to one PaymentRepository
 * built at construction. Each call returns the repository's LiveData for the caller to observe,
 * and clearDisposable passes cleanup to the same repository.
 */
package com.valvilio.android.customer.order.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.valvilio.android.customer.base.service.repository.BaseRepository
import com.valvilio.android.customer.base.viewmodel.BaseViewModel
import com.valvilio.android.customer.order.service.model.request.payment.PaymentRequest
import com.valvilio.android.customer.order.service.model.request.payment.PaymentVerificationRequest
import com.valvilio.android.customer.order.service.model.response.payment.PaymentModeResponse
import com.valvilio.android.customer.order.service.model.response.payment.PaymentResponse
import com.valvilio.android.customer.order.service.model.response.payment.PaymentVerificationResponse
import com.valvilio.android.customer.order.service.repository.PaymentRepository
import com.valvilio.android.customer.profile.service.enitites.User
import com.valvilio.android.customer.profile.service.model.request.RequestProfileUpdate

class PaymentViewModel(mContext: Application) : BaseViewModel(mContext) {

    private var paymentRepository: PaymentRepository? = null

    init {
        paymentRepository = PaymentRepository(context)
        // Links the repository to the base view model right after creating it, before any request
        // method can use it.
        linkBaseRepository(paymentRepository as BaseRepository)
    }

    override fun clearDisposable() {
        paymentRepository?.clearRepository()
    }

    fun getPaymentModes(isSubscriptionOrder: String?): MutableLiveData<PaymentModeResponse> {
        // The three payment calls turn a null repository result into a NullPointerException, so
        // they never return null.
        return paymentRepository?.getPaymentModes(isSubscriptionOrder) ?: throw NullPointerException()
    }

    fun getPaymentDetails(orderRequest: PaymentRequest): MutableLiveData<PaymentResponse> {
        return paymentRepository?.getPaymentDetails(orderRequest) ?: throw NullPointerException()
    }

    fun verifyPaymentDetails(verificationRequest: PaymentVerificationRequest): MutableLiveData<PaymentVerificationResponse> {
        return paymentRepository?.verifyPaymentDetails(verificationRequest) ?: throw NullPointerException()
    }

    /**
     * Unlike the payment calls, a null from the repository is passed back here, so callers must
     * handle a null LiveData.
     */
    fun updateUserProfile(detail: RequestProfileUpdate): MutableLiveData<User>? {
        return paymentRepository?.updateUserProfile(detail)
    }

}

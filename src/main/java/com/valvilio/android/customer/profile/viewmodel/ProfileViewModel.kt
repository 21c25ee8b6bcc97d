/*
 * Exposes profile, OTP, notification and subscription operations to the UI by passing each call
 * through to one ProfileRepository, which is created with the application context and linked to
 * the base view model at construction. Every result is LiveData returned by the repository, which
 * the caller observes for the eventual response. Cleanup is also delegated: clearDisposable asks
 * the repository to clear itself.
 */
package com.valvilio.android.customer.profile.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.valvilio.android.customer.base.viewmodel.BaseViewModel
import com.valvilio.android.customer.profile.service.enitites.User
import com.valvilio.android.customer.profile.service.model.request.RequestOTP
import com.valvilio.android.customer.profile.service.model.request.RequestProfileUpdate
import com.valvilio.android.customer.profile.service.model.response.NotificationListResponse
import com.valvilio.android.customer.profile.service.model.response.otp.ResponseOTPRequestWrapper
import com.valvilio.android.customer.profile.service.model.response.subscription.UserSubscriptionHowItWorks
import com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription.UserSubscriptionDetail
import com.valvilio.android.customer.profile.service.repository.ProfileRepository

class ProfileViewModel(context: Application) : BaseViewModel(context) {
    private var repository: ProfileRepository? = ProfileRepository(this.context)

    init {
        // Safe to force-unwrap here because the property initializer above has already run;
        // linking lets the base view model work with this repository.
        linkBaseRepository(repository!!)
    }

    override fun clearDisposable() {
        // Forwards cleanup to the repository, so work it holds is released whenever
        // clearDisposable is called on this view model.
        repository?.clearRepository()
    }

    fun getProfile(): MutableLiveData<User>? {
        return repository?.getProfile()
    }

    fun updateProfile(user: RequestProfileUpdate) : MutableLiveData<User>? {
        return repository?.updateProfile(user)
    }

    fun requestOTP(request: RequestOTP) : MutableLiveData<ResponseOTPRequestWrapper>? {
        return repository?.requestOTP(request)
    }

    /**
     * The offset is passed through unchanged, so the caller tracks paging position and asks for
     * each following page itself.
     */
    fun getNotificationsList(offset: Int): MutableLiveData<NotificationListResponse?>? {
        return repository?.getNotificationsList(offset)
    }

    fun getUserSubscriptions(): MutableLiveData<MutableList<UserSubscriptionDetail>>? {
        return repository?.getUserSubscriptions()
    }

    /**
     * Subscription detail is looked up by a String id, while how-it-works below takes an Int id;
     * callers must pass the matching type.
     */
    fun getUserSubscriptionDetail(id: String): MutableLiveData<UserSubscriptionDetail>? {
        return repository?.getUserSubscriptionDetail(id)
    }

    fun getSubscriptionHowItWorks(id: Int): MutableLiveData<UserSubscriptionHowItWorks?>? {
        return repository?.getSubscriptionHowItWorks(id)
    }
}

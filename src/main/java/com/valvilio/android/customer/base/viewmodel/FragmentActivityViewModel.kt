/*
 * View model that an activity and its fragments share to pass events through LiveData fields, such
 * as new flow requests, drawer actions, filter selection, notification details and cart or
 * subscription updates. At construction it builds a FragmentActivityRepository from the
 * application context and links it to the base class, so the inherited repository-backed members
 * work.
 */
package com.valvilio.android.customer.base.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.valvilio.android.customer.base.service.repository.FragmentActivityRepository
import com.valvilio.android.customer.fcm.NotificationPayload

class FragmentActivityViewModel(application: Application) : BaseViewModel(application) {

    val newFlowRequest = MutableLiveData<Any>()
    val locationAccess = MutableLiveData<Boolean>()
    val drawerAction = MutableLiveData<Any>()
    val selectedFilterType = MutableLiveData<String>()
    val showNotificationDetail = MutableLiveData<NotificationPayload>()
    val exploreTestsAndPackagesLiveData = MutableLiveData<String>()
    var cartUpdateFromSearch = MutableLiveData<Boolean>()

    var subscriptionUpdate = MutableLiveData<Boolean>()

    /**
     * Property initializers run before the init block, so the repository already exists when init
     * links it.
     */
    private var fragmentActivityRepository: FragmentActivityRepository= FragmentActivityRepository(context)

    init {
        linkBaseRepository(fragmentActivityRepository)
    }

    /**
     * Returns the current cartUpdateFromSearch instance, so values posted to that field reach this
     * function's observers.
     */
    fun observeCartUpdatesFromSearch(): MutableLiveData<Boolean> {
        return cartUpdateFromSearch
    }
    fun observeSubscriptionCartUpdate() : MutableLiveData<Boolean> {
       return subscriptionUpdate
    }

    /**
     * There is nothing to release here, since the fields hold only LiveData.
     */
    override fun clearDisposable() {

    }
}

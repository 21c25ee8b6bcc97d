/*
 * Exposes lab test lists, preventive and health packages, and order feedback to the UI by
 * forwarding each call to a TestListRepository built at construction. Each method hands back the
 * repository's LiveData, so screens observe the result instead of receiving it directly. The
 * repository is registered with the base class through linkBaseRepository, and clearDisposable
 * passes cleanup back to it.
 */
package com.valvilio.android.customer.lab.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.valvilio.android.customer.base.service.repository.BaseRepository
import com.valvilio.android.customer.base.viewmodel.BaseViewModel
import com.valvilio.android.customer.lab.service.model.response.PopularTestListResponse
import com.valvilio.android.customer.lab.service.model.response.TestListResponse
import com.valvilio.android.customer.lab.service.repository.TestListRepository
import com.valvilio.android.customer.order.service.model.request.FeedbackRequest
import com.valvilio.android.customer.order.service.model.request.PhleboFeedbackRequest
import com.valvilio.android.customer.order.service.model.response.OrderFeedbackResponse
import com.valvilio.android.customer.order.service.model.response.order.FeedbackTags

class TestListViewModel(context: Application) : BaseViewModel(context) {
    /**
     * Assigned once in init; its nullable type is why the methods use safe calls and six of the
     * seven return nullable LiveData.
     */
    private var testListRepository: TestListRepository? = null

    init {
        testListRepository = TestListRepository(context)
        // Linking has to follow the assignment above so the base class is given the repository
        // just created.
        linkBaseRepository(testListRepository as BaseRepository)
    }

    override fun clearDisposable() {
        testListRepository?.clearRepository()
    }

    fun getPreventivePackages(): MutableLiveData<PopularTestListResponse> {
        // The non-null assertion makes this method throw rather than return null if the repository
        // were absent; init sets it, so it normally succeeds.
        return testListRepository?.requestPrevntivePackages()!!
    }

    fun getFeedbackTags(orderType: String): MutableLiveData<FeedbackTags>? {
        return testListRepository?.getFeedbackTags(orderType)
    }

    fun getPatientFeedbackTags(): MutableLiveData<FeedbackTags>? {
        return testListRepository?.getPatientFeedbackTags()
    }

    fun submitFeedback(detail: FeedbackRequest): LiveData<OrderFeedbackResponse>? {
        return testListRepository?.submitFeedback(detail)
    }

    fun submitPhleboFeedback(detail: PhleboFeedbackRequest): LiveData<OrderFeedbackResponse>? {
        return testListRepository?.submitPhleboFeedback(detail)
    }

    /**
     * The offset goes straight to the repository for paging; no range check happens here.
     */
    fun requestCombinedTestList(offset: Int): MutableLiveData<TestListResponse>? {
        return testListRepository?.requestCombinedTestList(offset)
    }

    fun requestHealthPackageList(offset: Int): MutableLiveData<TestListResponse>? {
        return testListRepository?.requestHealthPackageList(offset)
    }
}

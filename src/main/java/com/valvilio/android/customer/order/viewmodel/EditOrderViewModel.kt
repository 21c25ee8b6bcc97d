/*
 * Holds the item selections for an order being edited and forwards catalogue and search lookups to
 * one EditOrderRepository built at construction. Adding or removing an item first updates the
 * matching local id set, then passes the same call to the repository. Lookups hand back the
 * repository's LiveData for callers to observe.
 */
package com.valvilio.android.customer.order.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.valvilio.android.customer.base.service.repository.BaseRepository
import com.valvilio.android.customer.base.viewmodel.BaseViewModel
import com.valvilio.android.customer.lab.service.model.response.TestListResponse
import com.valvilio.android.customer.order.service.repository.EditOrderRepository

class EditOrderViewModel(context: Application):BaseViewModel(context) {

    /**
     * Ids of selected individual tests, filled only when addOrderItem gets type "individual-test";
     * public and var, so callers may also replace the whole set.
     */
    var tests = HashSet<String>()
    var packages = HashSet<String>()
    /**
     * In this class subscription ids are only removed, and that removal is not passed on to the
     * repository.
     */
    var subscriptions = HashSet<String>()
    private var editOrderRepository: EditOrderRepository? = null

    init {
        editOrderRepository = EditOrderRepository(context)
        linkBaseRepository(editOrderRepository as BaseRepository)
    }

    override fun clearDisposable() {
        editOrderRepository?.clearRepository()
    }

    fun removeSubscription(id: String) {
       subscriptions.remove(id)
    }

    fun requestCombinedTestList(isHomeCollection: Boolean?, cecId: String?, cityId: String?,
                                offset : Int): MutableLiveData<TestListResponse>{
        // A null from the repository becomes a NullPointerException, so callers get either
        // non-null LiveData or an exception.
        return editOrderRepository?.requestCombinedTestList(isHomeCollection,cecId,cityId,offset)
            ?: throw NullPointerException()
    }

    fun requestHealthPackageList(isHomeCollection: Boolean?, cecId: String?, cityId: String?,
                                 offset : Int): MutableLiveData<TestListResponse> {
        return editOrderRepository?.requestHealthPackageList(isHomeCollection,cecId,cityId,offset)
            ?: throw NullPointerException()
    }

    fun getSearchResults(isHomeCollection: Boolean?, cecId: String?, cityId: String?, searchQuery: String): MutableLiveData<TestListResponse>? {
        var pkgType: String? = null
        // Maps the flag to a package type: true gives "home_collection", false gives "centre", and
        // null leaves pkgType null.
        isHomeCollection?.let {
            pkgType = if (it) "home_collection" else "centre"
        }
        return editOrderRepository?.getSearchResultList(pkgType,cecId,cityId,searchQuery)
    }

    fun getTrendingAutoSuggest(cityId: String?, centreId: String?): MutableLiveData<TestListResponse>? {
        return editOrderRepository?.getTrendingAutoSuggest(cityId,centreId)
    }

    fun addOrderItem(id: String, testType: String) {
        // Only "individual-test" and "health-package" change the local sets; any other type string
        // skips them but is still sent to the repository.
        when (testType){
            "individual-test" ->{
                tests.add(id)
            }
            "health-package" ->{
                packages.add(id)
            }
        }
        editOrderRepository?.addOrderItem(id, testType)
    }

    fun removeOrderItem(id: String, testType: String) {
        when (testType){
            "individual-test" ->{
                tests.remove(id)
            }
            "health-package" ->{
                packages.remove(id)
            }
        }
        editOrderRepository?.removeOrderItem(id,testType)
    }
}

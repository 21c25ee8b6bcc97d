/*
 * Keeps the ids of tests and health packages already in an order being edited, fetches catalogue
 * lists and search results, and removes already-chosen items from each response before publishing
 * it through LiveData. Each request registers the repository itself as the callback, so results
 * arrive in onSuccess. onSuccess routes them by request code to filters that run on an io thread
 * and post on the main thread. The tests and packages sets are shared by the add and remove calls
 * and by the background filters. onError posts null to the LiveData that matches the request code.
 */
package com.valvilio.android.customer.order.service.repository

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.service.APIController
import com.valvilio.android.customer.base.service.repository.BaseRepository
import com.valvilio.android.customer.lab.service.model.common.TestDetail
import com.valvilio.android.customer.lab.service.model.response.TestListResponse

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class EditOrderRepository : BaseRepository {

    /**
     * Sets the context and a fresh CompositeDisposable, which every request method adds its
     * network call to.
     */
    constructor(context: Context) : super() {
        this.context = context
        networkDisposable = CompositeDisposable()
    }

    private var testListResponse =
        MutableLiveData<TestListResponse>()
    private var testPackagesListResponse =
        MutableLiveData<TestListResponse>()
    private var searchResults = MutableLiveData<TestListResponse>()

    /**
     * Ids of individual tests already in the order; as a HashSet, repeated adds keep one copy.
     */
    var tests : HashSet<String> = HashSet<String>()
    var packages : HashSet<String> = HashSet<String>()

    fun addOrderItem(id: String,testType: String) {
        // Locks on the repository so the set is not changed while
        // processFilteringTestsByExistingItems iterates it on an io thread; any other testType is
        // ignored.
        synchronized(this) {
        when (testType) {
            "individual-test" -> {
                tests.add(id)
            }
            "health-package" -> {
                packages.add(id)
            }
            else -> {}
        }}
    }

    fun removeOrderItem(id: String,testType: String) {
        // Same lock as addOrderItem; removing an id that was never added changes nothing, and
        // unknown types are ignored.
        synchronized(this) {
        when (testType) {
            "individual-test" -> {
                tests.remove(id)
            }
            "health-package" -> {
                packages.remove(id)
            }
            else -> {}
        }}

    }

    fun requestCombinedTestList(
        isHomeCollection: Boolean?,
        cecId: String?,
        cityId: String?,
        offset: Int
    ): MutableLiveData<TestListResponse> {
        networkDisposable.add(
            APIController.getInstance(
                context,
                "/catalog-service/api/v1/"
            ).getCombinedTestList(isHomeCollection, cecId, cityId, offset,this)
        )
        // The call is queued first and a new LiveData is then put in the field, so onSuccess and
        // onError write to the instance returned here; LiveData handed to earlier callers gets no
        // further values.
        testListResponse = MutableLiveData()
        return testListResponse
    }




    fun requestHealthPackageList(
        isHomeCollection: Boolean?,
        cecId: String?,
        cityId: String?,
        offset: Int
    ): MutableLiveData<TestListResponse> {
        networkDisposable.add(
            APIController.getInstance(
                context,
                "/catalog-service/api/v1/").getHealthPackageList(isHomeCollection, cecId, cityId,offset,this))
        // Same pattern as requestCombinedTestList, for the LiveData that
        // filterTestsByExistingItems fills when testType is health-package.
        testPackagesListResponse = MutableLiveData()
        return testPackagesListResponse
    }

    // Drops items already in the order off the io thread, then publishes the filtered response
    fun filterTestsByExistingItems(responseObject: Any?, testType: String) {
        // The caller must pass a TestListResponse; a null result is treated as empty. Any other type throws
        // ClassCastException.
        responseObject as TestListResponse
        // Filters on an io thread and delivers on the main thread, where LiveData.value must be
        // set; the response object is changed in place, with count overwritten by the filtered
        // size.
        Observable.create<List<TestDetail>> { emitter : ObservableEmitter<List<TestDetail>> ->
        emitter.onNext(processFilteringTestsByExistingItems(responseObject.result.orEmpty(),testType))}.subscribeOn(
            Schedulers.io()
        ).observeOn(AndroidSchedulers.mainThread()).subscribe { result ->
            responseObject.count = result.size
            responseObject.result = result
            // Any testType other than health-package is published to the test list.
            if (testType == "health-package") {
                testPackagesListResponse.value = responseObject
            } else testListResponse.value = responseObject
        }
    }

    /**
     * Keeps items whose id is not in the set chosen by the caller's testType, checking every item
     * against that one set whatever its own type. Example: tests = {a} and input [a, b, p] with
     * testType individual-test gives [b, p]; an unknown testType gives an empty list.
     */
    private fun processFilteringTestsByExistingItems(testDetails:List<TestDetail> , testType: String?) : List<TestDetail>
    {
        val result : MutableList<TestDetail> = ArrayList()
        // Same lock as addOrderItem and removeOrderItem, held for the whole scan.
        synchronized(this) {
        for (i in testDetails.indices) {
            if (testType == "individual-test") {
                if (tests.contains(testDetails[i].id)) {
                } else result.add(testDetails[i])
            } else if (testType == "health-package") {
                if (!packages.contains(testDetails[i].id)) result.add(testDetails[i])
            }
        }
        }
        return result
    }

    /**
     * Does nothing unless given a TestListResponse; searchResults gets the value later, once the
     * io-thread filter finishes.
     */
    fun filterSearchTestsByItemAdded(responseObject: Any) {
        if (responseObject is TestListResponse) {
            Observable.create<TestListResponse> { emitter : ObservableEmitter<TestListResponse> ->
               emitter.onNext(processSearchFilteringTestsByItemAdded(responseObject))
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe { result ->
                    searchResults.value = result }
        }
    }

    /**
     * Checks each item against the set for its own testType, so items of any other type are
     * dropped. Example: tests = {a}, packages = {p}, input [a (individual-test), b
     * (individual-test), p (health-package), x (other)] gives [b]. A null result becomes an empty
     * list with count 0.
     */
    private fun processSearchFilteringTestsByItemAdded(testListResponse : TestListResponse) : TestListResponse{
        val result = ArrayList<TestDetail>()
        val testDetails = testListResponse.result
        if (testDetails != null) {
            for (i in testDetails.indices) {
                if (testDetails[i].testType == "individual-test") {
                    if (tests.contains(testDetails[i].id)) {
                    } else result.add(testDetails[i])
                } else if (testDetails[i].testType == "health-package") {
                    if (!packages.contains(testDetails[i].id)) result.add(
                        testDetails[i]
                    )
                }
            }
        }
        testListResponse.count = result.size
        testListResponse.result = result
        return testListResponse;
    }


    fun getSearchResultList(
        collectionType: String?,
        cecId: String?,
        cityId: String?,
        searchQuery: String
    ): MutableLiveData<TestListResponse> {
        // A search always asks for the first page.
        val defaultPage: Int = 0
        networkDisposable.add(
            APIController.getInstance(
                context,
                "/catalog-service/api/v1/").getSearchResultListNew(
                collectionType,
                cecId,
                cityId,
                defaultPage,
                searchQuery,
                this
            ))
        // Unlike the list requests, returns the one shared searchResults, so every search and
        // trending call feeds the same LiveData.
        return searchResults
    }

    fun getTrendingAutoSuggest(cityId:String?,centreId:String?): MutableLiveData<TestListResponse> {
        networkDisposable.add(
            APIController.getInstance(
                context,
                "/catalog-service/api/v1/"
            ).getTrendingAutoSuggest(cityId,centreId,this)
        )
        return searchResults
    }

    override fun onSuccess(reqCode: String?, responseObject: Any?) {
        if (reqCode != null) {
            // Codes not listed here only reach super.onSuccess.
            when (reqCode) {
                "combined-tests/" -> {
                    if (responseObject is TestListResponse) {
                        filterTestsByExistingItems(responseObject, "individual-test")
                    }
                }
                "health-package/" -> {
                    if (responseObject is TestListResponse) {
                        filterTestsByExistingItems(responseObject, "health-package")
                    }
                }
                "combined-tests/auto-suggest" -> {
                    if (responseObject is TestListResponse) {
                        // A non-empty result is filtered and passed to super.onSuccess, then the
                        // method returns so super is not called a second time below.
                        if (responseObject.result != null && responseObject.result!!.isNotEmpty()) {
                            filterSearchTestsByItemAdded(responseObject)
                            super.onSuccess(reqCode, responseObject)
                            return
                        } else onError(
                            // an empty search result is reported as an error
                            reqCode, 400,
                            context!!.getString(R.string.error_search_result)
                        )
                    }
                }
            }
        }
        // Also reached after the empty-search onError above, so that path calls both onError and
        // super.onSuccess.
        super.onSuccess(reqCode, responseObject)
    }

    override fun onError(reqCode: String, errorCode: Int, errorMessage: String) {
        // The base handler runs first; then the LiveData for the request code gets null, which
        // observers receive as the failure signal.
        super.onError(reqCode, errorCode, errorMessage)
       when(reqCode) {
           "combined-tests/" -> {
               testListResponse.value = null }
           "health-package/" -> {
               testPackagesListResponse.value = null }
           "combined-tests/auto-suggest" -> searchResults.value = null
       }
    }
}

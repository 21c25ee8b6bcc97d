/*
 * Runs catalog searches and trending suggestions filtered by the user's saved test location, and
 * publishes the results through one shared LiveData. Each fetch builds query parameters from the
 * location preference, then passes this repository to APIController as the callback target.
 * Responses come back through onSuccess; non-empty lists are processed on an IO thread to flag
 * tests already in the cart, then posted on the main thread. Empty results and errors for the two
 * handled request codes set the LiveData to null, so observers must treat null as "no results".
 */
package com.valvilio.android.customer.search.service.repository

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.service.APIController
import com.valvilio.android.customer.base.service.repository.BaseRepository
import com.valvilio.android.customer.lab.service.model.common.TestDetail
import com.valvilio.android.customer.lab.service.model.response.TestListResponse
import com.valvilio.android.customer.lab.service.repository.TestListRepository

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import javax.net.ssl.HttpsURLConnection

class SearchListRepository(mContext: Context) : BaseRepository() {
    /**
     * Both fetch methods return this same instance, so an observer sees whichever response arrives
     * last, from either search or trending.
     */
    private var searchResults: MutableLiveData<TestListResponse?> = MutableLiveData()
    private var testListRepository: TestListRepository? = null

    init {
        context = mContext
        networkDisposable = CompositeDisposable()
        // The helper repository is created only when a context is present; without one the
        // location preference reads as null and no location filter is sent.
        context?.let {
            testListRepository = TestListRepository(it)
        }
    }

    fun getSearchResultList(searchQuery: String): MutableLiveData<TestListResponse?> {
        // Always requests the first page; this method offers no paging.
        val page = 0
        var orderType: String? = null
        var cityId: String? = null
        var labId: String? = null
        // Tri-state preference: true means home collection, false means a centre, and null leaves
        // orderType, cityId and labId all null, so the search is unfiltered.
        val isHomeCollection = testListRepository?.getTestLocationPreference()
        if (isHomeCollection != null) {
            orderType = if (isHomeCollection) {
                "home_collection"
            } else {
                "centre"
            }
            val savedLocationModel = getSelectedTestLocationModel()
            // Example: with the preference true, orderType becomes "home_collection" and only the
            // saved home address city is sent; with false, "centre" is sent with the saved
            // centre's id as labId.
            if (isHomeCollection) cityId = savedLocationModel?.homeAddress?.city_id
            else savedLocationModel?.cecModel?.let {
                labId = it.id
            }
        }
        // The subscription is kept in networkDisposable so clearing it cancels the request if it
        // is still pending.
        networkDisposable.add(
            APIController.getInstance(context, "/catalog-service/api/v1/")
                .getSearchResultListNew(orderType, labId, cityId, page, searchQuery, this)
        )
        return searchResults
    }

    /**
     * Uses the same location rules as the search but sends no order type or query text.
     */
    fun getTrendingAutoSuggest(): MutableLiveData<TestListResponse?> {
        var cityId: String? = null
        var labId: String? = null
        val isHomeCollection = testListRepository?.getTestLocationPreference()
        if (isHomeCollection != null) {
            val savedLocationModel = getSelectedTestLocationModel()
            if (isHomeCollection) {
                cityId = savedLocationModel?.homeAddress?.city_id
            } else {
                savedLocationModel?.cecModel?.let {
                    labId = it.id
                }
            }
        }
        networkDisposable.add(
            APIController.getInstance(context, "/catalog-service/api/v1/")
                .getTrendingAutoSuggest(cityId, labId, this)
        )
        return searchResults
    }

    /**
     * This function is responsible for filtering tests added to cart items
     */
    fun filterTestsByItemAddedToCart(responseObject: Any) {
        // Any other response type is ignored, leaving searchResults unchanged.
        if (responseObject is TestListResponse) {
            networkDisposable.add(
                Observable
                    .create<TestListResponse> {
                        // The marking runs on an IO thread, and the result is assigned on the main
                        // thread, where setting value is allowed.
                        it.onNext(processFilteringTestsByItemAddedToCart(responseObject))
                        it.onComplete()
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { result ->
                        searchResults.value = result
                    }
            )
        }
    }

    /**
     * This function is responsible for marking the searched tests
     * that are already added to the cart
     */
    private fun processFilteringTestsByItemAddedToCart(testListResponse: TestListResponse): TestListResponse {
        val cachedCartItemsIds: Set<String> = getCachedCartItemsIds()
        // The result list is cast without a check; every element is expected to be a TestDetail.
        for (list in testListResponse.result as List<TestDetail>) {
            // Only sets the flag to true; an item whose id is not cached keeps whatever flag value
            // it already had.
            if (cachedCartItemsIds.contains(list.id))
                list.isAddedToCart = true
        }
        // The same response object is modified in place and returned.
        return testListResponse
    }

    override fun onSuccess(reqCode: String?, responseObject: Any?) {
        // The base handling runs first, then only the two search request codes are handled here;
        // all other codes do nothing more.
        super.onSuccess(reqCode, responseObject)
        when (reqCode) {
            "combined-tests/trending",
            "combined-tests/auto-suggest" -> {
                // A null or differently typed response is dropped without notifying observers.
                if (responseObject != null && responseObject is TestListResponse) {
                    if (!responseObject.result.isNullOrEmpty())
                        filterTestsByItemAddedToCart(responseObject)
                    else
                        onError(
                            reqCode,
                            HttpsURLConnection.HTTP_BAD_REQUEST,
                            context!!.getString(R.string.error_search_result)
                        )
                }
            }
        }
    }

    override fun onError(reqCode: String, errorCode: Int, errorMessage: String) {
        when (reqCode) {
            "combined-tests/trending",
            "combined-tests/auto-suggest" -> searchResults.setValue(null)
            else -> super.onError(reqCode, errorCode, errorMessage)
        }
    }
}

/*
 * Fetches test listings, health packages, preventive packages and feedback data through
 * APIController and hands the results to callers as LiveData. Each request method starts a call
 * with this repository as the callback, keeps its Disposable in networkDisposable, and returns a
 * LiveData that onSuccess or onError fills later according to the reqCode string. Before listing
 * responses are published, they are marked against the cached cart item ids on an io thread and
 * then delivered on the main thread. Location-dependent calls read the selected test location to
 * choose between a city id and a CEC id.
 */
package com.valvilio.android.customer.lab.service.repository

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.valvilio.android.customer.base.service.APIController
import com.valvilio.android.customer.base.service.APIEndPoints
import com.valvilio.android.customer.base.service.repository.BaseRepository
import com.valvilio.android.customer.lab.service.model.common.TestDetail
import com.valvilio.android.customer.lab.service.model.response.PopularTestListResponse
import com.valvilio.android.customer.lab.service.model.response.TestListResponse
import com.valvilio.android.customer.order.service.model.request.FeedbackRequest
import com.valvilio.android.customer.order.service.model.request.PhleboFeedbackRequest
import com.valvilio.android.customer.order.service.model.response.OrderFeedbackResponse
import com.valvilio.android.customer.order.service.model.response.order.FeedbackTags
import com.valvilio.android.customer.order.service.model.response.order.FeedbackTagsResponse

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class TestListRepository(mContext: Context) : BaseRepository(), APIEndPoints {
    /**
     * The three listing LiveData fields are replaced on every request of their kind, so onSuccess
     * and onError write to the instance that the latest such call handed out.
     */
    private var testListResponse = MutableLiveData<TestListResponse>()
    private var testPackagesListResponse = MutableLiveData<TestListResponse>()
    private var popularTestPackagesListResponse = MutableLiveData<PopularTestListResponse>()
    /**
     * A single val shared by both feedback tag requests, so observers of either one also see the
     * other's results.
     */
    private val feedbackTagsResponse = MutableLiveData<FeedbackTags>()
    private var feedbackResponse = MutableLiveData<OrderFeedbackResponse>()

    /**
     * These are base-class fields that every request method uses, so they must be set before the
     * first call.
     */
    init {
        context = mContext
        networkDisposable = CompositeDisposable()
    }


    /**
     * The tags arrive later through onSuccess, and every call returns this same LiveData instance.
     */
    fun getFeedbackTags(orderType: String?): MutableLiveData<FeedbackTags> {
        networkDisposable.add(
            APIController.getInstance(context, "/catalog-service/api/v1/")
                .getFeedbackOptions(orderType, this)
        )
        return feedbackTagsResponse
    }

    fun getPatientFeedbackTags(): MutableLiveData<FeedbackTags> {
        networkDisposable.add(
            APIController.getInstance(context, "/catalog-service/api/v1/")
                .getPatientFeedbackOptions(this)
        )
        return feedbackTagsResponse
    }

    fun submitFeedback(detail: FeedbackRequest): LiveData<OrderFeedbackResponse> {
        networkDisposable.add(
            APIController.getInstance(context, "/catalog-service/api/v1/")
                .submitFeedback(detail, this)
        )
        // A new LiveData replaces the field after the call is started. onSuccess writes to
        // whichever instance the field holds when the "patient-order-feedback/" response arrives,
        // so observers of an earlier call's LiveData get no later results.
        feedbackResponse = MutableLiveData()
        return feedbackResponse
    }

    /**
     * This shares feedbackResponse with submitFeedback, so the most recent of the two calls owns
     * the LiveData that receives the result.
     */
    fun submitPhleboFeedback(detail: PhleboFeedbackRequest): LiveData<OrderFeedbackResponse> {
        networkDisposable.add(
            APIController.getInstance(context, "/catalog-service/api/v1/")
                .submitPhelboFeedback(detail, this)
        )
        feedbackResponse = MutableLiveData()
        return feedbackResponse
    }

    /**
     * Returns atHome from the selected location's pickup type. It returns null when no location
     * model or pickup type is stored, and callers treat null as having no preference.
     */
    fun getTestLocationPreference(): Boolean? {
        val testLocationModel = getSelectedTestLocationModel()
        val orderPickUpType = testLocationModel?.orderPickUpType
        if (orderPickUpType != null) {
            return orderPickUpType.atHome
        }
        return null
    }

    /**
     * Unlike the list requests, this sends no atHome flag. A home preference sends only the home
     * city id, a centre preference sends only the CEC id, and no preference sends the default city
     * id.
     */
    fun requestPrevntivePackages(): MutableLiveData<PopularTestListResponse> {
        val atHome = getTestLocationPreference()
        var cityId: String? = null
        var cecId: String? = null
        val testLocationModel = getSelectedTestLocationModel()
        if (atHome != null) {
            if (atHome) {
                cityId = testLocationModel?.homeAddress?.city_id
            } else {
                cecId = testLocationModel?.cecModel?.id
            }
        }
        if (atHome == null) {
            cityId = getDefaultCityId()
        }
        networkDisposable.add(
            APIController.getInstance(context, "/catalog-service/api/v1/")
                .getPreventivePackages(cecId, cityId, this)
        )
        popularTestPackagesListResponse = MutableLiveData()
        return popularTestPackagesListResponse
    }

    fun requestCombinedTestList(offset: Int): MutableLiveData<TestListResponse> {
        var atHome = getTestLocationPreference()
        var cityId: String? = null
        var cecId: String? = null
        val testLocationModel = getSelectedTestLocationModel()
        // For example, a false preference gives atHome=false, cecId set from the CEC model and
        // cityId null. With no preference, atHome becomes true, cityId is the default city id and
        // cecId is null. offset is passed through unchanged for paging.
        if (atHome != null) {
            if (atHome) {
                cityId = testLocationModel?.homeAddress?.city_id
            } else {
                cecId = testLocationModel?.cecModel?.id
            }
        }
        // Without a stored preference, fall back to home collection in the default city
        if (atHome == null) {
            atHome = true
            cityId = getDefaultCityId()
        }
        networkDisposable.add(
            APIController.getInstance(context, "/catalog-service/api/v1/")
                .getCombinedTestList(atHome, cecId, cityId, offset, this)
        )
        testListResponse = MutableLiveData()
        return testListResponse
    }

    /**
     * This uses the same location resolution as requestCombinedTestList, but its results go to
     * testPackagesListResponse.
     */
    fun requestHealthPackageList(offset: Int): MutableLiveData<TestListResponse> {
        var atHome = getTestLocationPreference()
        var cityId: String? = null
        var cecId: String? = null
        val testLocationModel = getSelectedTestLocationModel()
        if (atHome != null) {
            if (atHome) {
                cityId = testLocationModel?.homeAddress?.city_id
            } else {
                cecId = testLocationModel?.cecModel?.id
            }
        }
        // Without a stored preference, fall back to home collection in the default city
        if (atHome == null) {
            atHome = true
            cityId = getDefaultCityId()
        }
        networkDisposable.add(
            APIController.getInstance(context, "/catalog-service/api/v1/")
                .getHealthPackageList(atHome, cecId, cityId, offset, this)
        )
        testPackagesListResponse = MutableLiveData()
        return testPackagesListResponse
    }

    /**
     * responseObject must be a TestListResponse or a PopularTestListResponse with a non-null
     * result. Any other type fails the cast, and a null result fails the !! inside the Observable.
     */
    fun filterTestsByItemAddedToCart(responseObject: Any?, testType: String) {
        val testDetails = if (responseObject is TestListResponse) {
            responseObject.result
        } else {
            (responseObject as PopularTestListResponse).result
        }
        // Marking runs on an io thread, and the subscriber runs on the main thread, where
        // LiveData.value may be set.
        Observable.create<List<TestDetail>> {
            it.onNext(processFilteringTestsByItemAddedToCart(testDetails!!))
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            if (responseObject is TestListResponse) {
                responseObject.result = it
                // Only the exact value "health-package" routes to the package LiveData. Any other
                // testType goes to testListResponse.
                if (testType == "health-package") {
                    testPackagesListResponse.value = responseObject
                } else {
                    testListResponse.value = responseObject
                }
            } else if (responseObject is PopularTestListResponse) {
                // Preventive packages ignore testType and always go to
                // popularTestPackagesListResponse.
                responseObject.result = it
                popularTestPackagesListResponse.value = responseObject
            }
        }
    }

    /**
     * Mutates the given TestDetail objects in place and returns the same list. Flags are only ever
     * set to true and never cleared, so entries whose ids are not in the cart keep isAddedToCart
     * as it was parsed.
     */
    private fun processFilteringTestsByItemAddedToCart(testDetails: List<TestDetail>): List<TestDetail> {
        val ids = getCachedCartItemsIds()
        for (test in testDetails) {
            if (ids.contains(test.id)) {
                test.isAddedToCart = true
            }
        }
        return testDetails
    }

    override fun onSuccess(reqCode: String?, responseObject: Any?) {
        // Each reqCode is matched together with its expected response type. An unmatched code, or
        // a null or wrongly typed response, publishes nothing here.
        when (reqCode) {
            "combined-tests/" -> {
                if (reqCode == "combined-tests/" && responseObject != null && responseObject is TestListResponse) {
                    filterTestsByItemAddedToCart(responseObject, "combined-test")
                }
            }
            "health-package/" -> {
                if (reqCode == "health-package/" && responseObject != null && responseObject is TestListResponse) {
                    filterTestsByItemAddedToCart(responseObject, "health-package")
                }
            }
            "combined-tests/preventive" -> {
                if (reqCode == "combined-tests/preventive" && responseObject != null && responseObject is PopularTestListResponse) {
                    filterTestsByItemAddedToCart(responseObject, "health-package")
                }
            }
            "patient-order-feedback/tags/" -> {
                if (reqCode == "patient-order-feedback/tags/" && responseObject != null && responseObject is FeedbackTagsResponse) {
                    feedbackTagsResponse.value = responseObject.result
                }
            }
            "patient-order-feedback/" -> {
                if (reqCode == "patient-order-feedback/" && responseObject != null && responseObject is OrderFeedbackResponse) {
                    feedbackResponse.value = responseObject
                }
            }
        }
        // Listing LiveData are set asynchronously after cart marking, so this base call runs
        // before they are published. The feedback values, by contrast, are already set when it
        // runs.
        super.onSuccess(reqCode, responseObject)
    }

    override fun onError(reqCode: String, errorCode: Int, errorMessage: String) {
        super.onError(reqCode, errorCode, errorMessage)
        // Only the listing codes are handled, so errors from the feedback tag and feedback
        // submission calls leave their LiveData untouched.
        when (reqCode) {
            "combined-tests/" -> {
                // Failures of each listing call are reported as null on that call's own
                // LiveData, so its observers must handle null.
                testListResponse.value = null
            }
            "health-package/" -> testPackagesListResponse.value = null
            "combined-tests/preventive" -> popularTestPackagesListResponse.value = null
        }
    }
}

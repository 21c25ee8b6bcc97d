/*
 * Fetches the test-centre list for a city and publishes it through one LiveData that lasts as long
 * as the repository. getTestCenters starts the request and returns that same LiveData at once. The
 * result arrives later in onSuccess, which matches on the request code "cec/" and forwards only a
 * TestCenterListResponse. Each request's disposable is added to networkDisposable, so all calls in
 * flight are held in one CompositeDisposable.
 */
package com.valvilio.android.customer.location.service.repository

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.valvilio.android.customer.base.service.APIController
import com.valvilio.android.customer.base.service.repository.BaseRepository
import com.valvilio.android.customer.lab.service.model.response.TestCenterListResponse
import com.valvilio.android.customer.location.service.model.common.address.CECModel

import io.reactivex.disposables.CompositeDisposable

class CECRepository(mContext: Context) : BaseRepository() {

    /**
     * Every getTestCenters call returns this same instance, so an observer from an earlier call
     * also receives each later result.
     */
    val liveDataTestCenterList = MutableLiveData<List<CECModel>>()

    /**
     * context and networkDisposable must be set here, before any request, because getTestCenters
     * uses both.
     */
    init {
        context = mContext
        networkDisposable = CompositeDisposable()
    }


    fun getTestCenters(cityId: String?): MutableLiveData<List<CECModel>> {
        networkDisposable.add(
            APIController.getInstance(
                context, "/user-service/api/v1/"
            ).getTestCenterList(this, cityId)
        )
        return liveDataTestCenterList
    }


    override fun onSuccess(reqCode: String?, responseObject: Any?) {
        super.onSuccess(reqCode, responseObject)
        when (reqCode) {
            "cec/" -> if (responseObject != null && responseObject is TestCenterListResponse) {
                // setValue throws if called off the main thread, so this callback has to arrive
                // there; a null or differently typed response publishes nothing.
                liveDataTestCenterList.setValue(responseObject.result)
            }
        }

    }


}

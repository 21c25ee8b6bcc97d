/*
 * Provides three independent LiveData channels for location data. Reverse geocoding runs through
 * AsyncTaskGeocoder and reports back in onTaskCompleted. The saved-address list comes from the
 * user service, and a pincode serviceability check comes from the logistic service; both report
 * back through onSuccess or onError keyed by request code. Each getter replaces its LiveData field
 * with a fresh instance and returns it, and the callbacks write to whichever instance is current
 * at that moment.
 */
package com.valvilio.android.customer.location.service.repository

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.maps.model.LatLng
import com.valvilio.android.customer.base.callbacks.OnTaskCompleted
import com.valvilio.android.customer.base.service.APIController
import com.valvilio.android.customer.base.service.repository.BaseRepository
import com.valvilio.android.customer.constants.RequestAction
import com.valvilio.android.customer.location.service.model.common.ServiceableStateModel
import com.valvilio.android.customer.location.service.model.common.address.HomeAddress
import com.valvilio.android.customer.location.service.model.response.ServiceableStateResponse
import com.valvilio.android.customer.profile.service.model.response.profile.SavedAddressResponse
import com.valvilio.android.customer.utils.AsyncTaskGeocoder

import io.reactivex.disposables.CompositeDisposable

import java.net.HttpURLConnection

class LocationRepository(mContext: Context) : BaseRepository(), OnTaskCompleted {
    private var mutableLiveDataServiceable: MutableLiveData<ServiceableStateModel> =
        MutableLiveData<ServiceableStateModel>()
    private var savedAddressLiveData: MutableLiveData<List<HomeAddress?>?> =
        MutableLiveData<List<HomeAddress?>?>()
    private var addressFromLatLng: MutableLiveData<Any?> = MutableLiveData<Any?>()


    init {
        context = mContext
        networkDisposable = CompositeDisposable()
    }

    /**
     * The address arrives later through onTaskCompleted with ACTION_GEOCODE as the request code.
     */
    fun getAddressFromLatLng(latlng: LatLng): MutableLiveData<Any?> {
        AsyncTaskGeocoder(context, this).execute(latlng)
        addressFromLatLng = MutableLiveData()
        return addressFromLatLng
    }


    fun getSavedAddress(): LiveData<List<HomeAddress?>?> {
        // A new instance is made on every call, so observers of an earlier call get no further
        // results.
        savedAddressLiveData = MutableLiveData()
        // When the user is not logged in, no request is sent and the returned LiveData never
        // receives a value.
        if (isLoggedIn()) {
            networkDisposable.add(
                APIController.getInstance(
                    context,
                    "/user-service/api/v1/"
                ).getSavedAddressList(this)
            )
        }
        return savedAddressLiveData

    }


    /**
     * The answer arrives under request code "check-availability", in onSuccess or, for a 404, in
     * onError.
     */
    fun getLocationServiceableState(pincode: String): MutableLiveData<ServiceableStateModel> {
        networkDisposable.add(
            APIController.getInstance(context, "/logistic-service/api/v1/")
                .getLocationServiceableState(pincode, this)
        )
        mutableLiveDataServiceable = MutableLiveData()
        return mutableLiveDataServiceable
    }


    /**
     * A response of any other type is ignored, which leaves the LiveData without a value.
     */
    private fun handleServiceableResponse(responseObject: Any?) {
        if (responseObject is ServiceableStateResponse) {
            mutableLiveDataServiceable.setValue(responseObject.result)
        }
    }


    private fun handleGetResponse(responseObject: Any?) {
        if (responseObject is SavedAddressResponse) {
            savedAddressLiveData.setValue(responseObject.result)
        }
    }


    override fun onSuccess(reqCode: String?, responseObject: Any?) {
        super.onSuccess(reqCode, responseObject)
        // Codes other than these two are handled only by the base class.
        when (reqCode) {

            "check-availability" -> {
                handleServiceableResponse(responseObject)
            }

            "address/" -> {
                handleGetResponse(responseObject)
            }
        }
    }

    override fun onError(reqCode: String, errorCode: Int, errorMessage: String) {
        super.onError(reqCode, errorCode, errorMessage)
        when (reqCode) {
            "check-availability" -> {
                // A 404 on the availability check is treated as an unserviceable location: a new
                // model with isServiceable set to false is published, so observers still get an
                // answer. Other error codes publish nothing.
                if (errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    val serviceableStateModel = ServiceableStateModel()
                    serviceableStateModel.isServiceable = false
                    mutableLiveDataServiceable.value = serviceableStateModel
                }
            }
        }

    }


    override fun onTaskCompleted(requestCode: Int, response: Any?) {
        // Only request code RequestAction.ACTION_GEOCODE reaches addressFromLatLng; other codes are ignored.
        if (requestCode == RequestAction.ACTION_GEOCODE) {
            addressFromLatLng.value = response
        }
    }


}

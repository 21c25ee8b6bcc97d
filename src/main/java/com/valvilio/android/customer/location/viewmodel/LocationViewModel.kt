/*
 * Gives location screens LiveData for saved addresses, pincode serviceability and the address at a
 * map coordinate, all taken from a LocationRepository made per view model and linked to the base
 * class when it is built. It also holds a map-ready flag that callers set and observe.
 */
package com.valvilio.android.customer.location.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.maps.model.LatLng
import com.valvilio.android.customer.base.viewmodel.BaseViewModel
import com.valvilio.android.customer.location.service.model.common.ServiceableStateModel
import com.valvilio.android.customer.location.service.model.common.address.HomeAddress
import com.valvilio.android.customer.location.service.repository.LocationRepository

class LocationViewModel(application: Application) : BaseViewModel(application) {

    private var repository: LocationRepository? = LocationRepository(context)
    /**
     * Holds no value until someone sets one, so observers get nothing before that.
     */
    var isMapReady:MutableLiveData<Boolean> = MutableLiveData()

    init {
        // Runs after the repository initialiser above, so the assertion cannot fail here.
        linkBaseRepository(repository!!)
    }

    override fun clearDisposable() {
    }

    fun getSavedAddress(): LiveData<List<HomeAddress?>?>? {
        return repository?.getSavedAddress()
    }

    fun getLocationServiceable(pincode: String): MutableLiveData<ServiceableStateModel>? {
        return repository?.getLocationServiceableState(pincode)
    }

    fun getAddressFromLatLng(latlng: LatLng): MutableLiveData<Any?>? {
        return repository?.getAddressFromLatLng(latlng)
    }
}

/*
 * Publishes the device location as LiveData using the fused location provider. Construction seeds
 * the value with the last known location and makes sure the shared LocationRequest exists.
 * onActive then starts periodic updates through mLocationCallback and onInactive stops them, so
 * updates run only while an observer is active. The request lives in the companion and is shared
 * by every instance, while getInstance builds a new listener and stores it in instance.
 */
package com.valvilio.android.customer.location.callbacks

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location

import androidx.lifecycle.LiveData

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener

class CurrentLocationListener private constructor(appContext: Context) : LiveData<Location?>() {
    private val mFusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(appContext)
    /**
     * Sets the value once for each location in a batch, in order, so the final value is the last
     * location of the result.
     */
    private var mLocationCallback: LocationCallback? = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            for (location in locationResult.locations) {
                value = location
            }
        }
    }

    init {
        mFusedLocationClient.lastLocation
            .addOnSuccessListener(object : OnSuccessListener<Location> {
                // A null last location leaves the value unset until the first update arrives.
                override fun onSuccess(location: Location?) {
                    if (location != null) {
                        value = location
                    }
                }

            })

        // The request must exist before onActive passes it to requestLocationUpdates.
        if (mLocationRequest == null) {
            createLocationRequest()
        }
    }

    /**
     * Location permission is assumed to be granted before an observer becomes active.
     */
    @SuppressLint("MissingPermission")
    override fun onActive() {
        super.onActive()
        mFusedLocationClient.requestLocationUpdates(
            mLocationRequest,
            mLocationCallback!!,
            null
        )
    }

    override fun onInactive() {
        super.onInactive()
        if (mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback!!)
        }

    }

    /**
     * Same removal as onInactive, for callers that need updates stopped while observers are still
     * attached.
     */
    fun removeLocationUpdates(){
        if (mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback!!)
        }
    }

    companion object {
        private var instance: CurrentLocationListener? = null
        private var mLocationRequest: LocationRequest? = null

        fun getInstance(appContext: Context): CurrentLocationListener {
            instance = CurrentLocationListener(appContext)
            return instance as CurrentLocationListener
        }

        /**
         * Create the shared location request.
         */
        @SuppressLint("RestrictedApi")
        fun createLocationRequest() {
            mLocationRequest = LocationRequest()
            /* optional, controls the rate
             * at which updates are requested.
             */
            mLocationRequest?.interval = 10000
            /* optional, controls the fastest
             * rate at which your application will receive updates.
             */
            mLocationRequest?.fastestInterval = 5000
            // Together with the intervals above, updates arrive about every 10 s, or as often as
            // every 5 s when faster updates are available, at the highest accuracy.
            mLocationRequest?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        fun getLocationRequest(): LocationRequest {
            if (mLocationRequest == null) {
                createLocationRequest()
            }
            return mLocationRequest!!
        }
    }
}

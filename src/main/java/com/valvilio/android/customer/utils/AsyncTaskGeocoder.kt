/*
 * Turns a LatLng into a HomeAddress off the main thread with the platform Geocoder, asking for at
 * most one address. It then passes the result to the callback on the main thread under
 * RequestAction.ACTION_GEOCODE. Only the first parameter passed to execute is read.
 */
package com.valvilio.android.customer.utils

import android.content.Context
import android.location.Geocoder
import android.os.AsyncTask

import com.google.android.gms.maps.model.LatLng
import com.valvilio.android.customer.base.callbacks.OnTaskCompleted
import com.valvilio.android.customer.constants.RequestAction
import com.valvilio.android.customer.location.service.model.common.address.HomeAddress

import java.io.IOException

class AsyncTaskGeocoder
constructor(
    val context: Context?,// callback of Async tasks
    val onTaskCompleted: OnTaskCompleted?
) :
    AsyncTask<LatLng, Void, HomeAddress?>() {

    override fun doInBackground(vararg params: LatLng?): HomeAddress? {

        val latLng: LatLng? = params[0]
        // Starts as an empty HomeAddress, so a null context, null point or no match returns an
        // empty object, while an IOException returns null; callers can tell these outcomes apart.
        var HomeAddressObj: HomeAddress? = HomeAddress()

        if (context != null && latLng != null) {
            val geocoder = Geocoder(context)
            try {
                val addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1)

                if (addressList != null && !addressList.isEmpty()) {
                    HomeAddressObj = Utils.provideLocationModelFromAddress(addressList[0])
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
                HomeAddressObj = null
            }

        }

        return HomeAddressObj
    }

    override fun onPostExecute(options: HomeAddress?) {
        super.onPostExecute(options)
        // With no callback the result is dropped.
        if (onTaskCompleted != null)
            // Sends the fixed code RequestAction.ACTION_GEOCODE with the result.
            onTaskCompleted!!.onTaskCompleted(RequestAction.ACTION_GEOCODE, options)
    }
}

/*
 * Checks whether the user is at the centre for an order and reports the result to a host listener.
 * After the view is created, the order ID and centre coordinates are read from the arguments, and
 * the device location settings are checked. A successful check leads to the runtime permission
 * check, then to a single location fix, then to a distance report through TestOrderViewModel.
 * Callbacks from the settings client, the permission result, the activity-scoped locationAccess
 * LiveData and the button can all re-enter this chain. The chain shares isLocationSettingsEnabled
 * and the current text of the action button. The same views are reused for the detecting,
 * not-at-centre and enable-access states by changing their text and visibility.
 */
package com.valvilio.android.customer.location.view.ui

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.viewmodel.FragmentActivityViewModel
import com.valvilio.android.customer.constants.RuntimePermissionsConstants
import com.valvilio.android.customer.location.callbacks.CurrentLocationListener
import com.valvilio.android.customer.order.service.model.common.OrderDetail
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.MyRuntimePermissions
import com.valvilio.android.customer.utils.Utils

/**
 * Hosts must call setDetectAtCecListener before a location fix arrives, because the location
 * observer drops fixes while no listener is set.
 */
class DetectIamAtCentreBottomSheet : BottomSheetDialogFragment(), View.OnClickListener {

    companion object {

        /**
         * The bundle is read by extractArguments for the order ID and the centre's latitude and
         * longitude.
         */
        fun newInstance(args: Bundle?): DetectIamAtCentreBottomSheet {
            val fragment = DetectIamAtCentreBottomSheet()
            fragment.arguments = args
            return fragment
        }
    }

    // Callback for the result of detecting the user at the centre
    interface DetectAtCecListener {

        fun onDetectedAtCEC(orderDetailResponse : OrderDetail?)
    }

    /**
     * While this is null, location results are ignored after updates are removed, so the sheet
     * stays in the detecting state.
     */
    private var detectAtCecListener: DetectAtCecListener? = null

    fun setDetectAtCecListener(listener: DetectAtCecListener) {
        this.detectAtCecListener = listener
    }

    private var orderID: String? = null
    /**
     * This is set true when the settings check passes or when the activity reports location
     * access. While it is true, the enable-access button opens the app's details settings instead
     * of re-running the settings check.
     */
    private var isLocationSettingsEnabled = false
    /**
     * This stays null when no arguments were given, and then every location fix is treated as not
     * being at the centre.
     */
    private var selectedOrderCECLocation: Location? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This forces the Material sheet container fully open when shown, so the whole layout is
        // visible at once.
        dialog?.setOnShowListener {
            val d = dialog as BottomSheetDialog
            val bottomSheetInternal = d.findViewById<View>(R.id.design_bottom_sheet)
            BottomSheetBehavior.from(bottomSheetInternal!!)
                .state = BottomSheetBehavior.STATE_EXPANDED
        }
        return inflater.inflate(R.layout.bottom_sheet_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        extractArguments()
        initUI()
    }

    override fun onClick(view: View) {

        view.let {
            // Only btnAction registers this listener, and the action is chosen from its current
            // text, which the show methods set.
            if (it === requireView().findViewById<CustomTextView>(R.id.btnAction)) {
                val btnAction = requireView().findViewById<CustomTextView>(R.id.btnAction)
                btnAction?.text?.let { title ->
                    if (title == getString(R.string.try_again))
                        checkLocationSettings()
                    if (title == getString(R.string.enable_location_access)) {
                        // Settings are on, so location is still blocked on this app's permissions,
                        // and the app details screen is opened. The sheet dismisses itself, so
                        // returning from that screen does not resume this flow.
                        if (isLocationSettingsEnabled) {
                            Intent().apply {
                                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                data = Uri.fromParts("package", context?.packageName, null)
                                startActivity(this)
                            }
                            dismiss()
                        } else
                            checkLocationSettings()
                    }

                }

            }
        }
    }

    private fun extractArguments() {
        arguments.let {bundle->
            bundle?.let {
                orderID = it.getString("orderId")
                // getDouble returns 0.0 for a missing key, so a bundle without coordinates yields
                // a centre at 0.0.
                selectedOrderCECLocation = Location("").apply {
                    latitude = it.getDouble("latitude")
                    longitude = it.getDouble(" longitude")
                }
            }
        }
    }

    private fun initUI() {
        requireView().findViewById<CustomTextView>(R.id.btnAction).setOnClickListener(this)

        activity?.run {
            val viewModel = ViewModelProviders.of(this).get(FragmentActivityViewModel::class.java)
            // The view model is scoped to the activity, so a value posted there reaches this
            // sheet. A true value resumes the flow at the permission check, while false or null
            // only clears the flag.
            viewModel.locationAccess?.observe(this@DetectIamAtCentreBottomSheet, Observer {
                if (it != null && it) {
                    isLocationSettingsEnabled = true
                    checkPermissionstoFetchUserLocation()
                } else
                    isLocationSettingsEnabled = false

            })
        }
        // The first check starts as soon as the view exists, so the sheet opens in the detecting
        // state.
        checkLocationSettings()
    }


    /**
     * Failure state: its button text routes onClick to either the app settings or a new settings
     * check, depending on isLocationSettingsEnabled.
     */
    private fun showEnableLocationAccessUI() {
        hideLocationDetectingUI()
        requireView().findViewById<ImageView>(R.id.ivLocation)
            .setBackground(resources.getDrawable(R.drawable.ic_location_not_at_center))
        requireView().findViewById<CustomTextView>(R.id.tvTitle).text =
            getString(R.string.msg_failed_to_detect_location)
        requireView().findViewById<CustomTextView>(R.id.tvLocationDetectInfo).text =
            getString(R.string.msg_failed_to_detect_location_info)
        requireView().findViewById<CustomTextView>(R.id.btnAction).text =
            getString(R.string.enable_location_access)
        requireView().findViewById<CustomTextView>(R.id.tvTitle).visibility = View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.tvLocationDetectInfo).visibility =
            View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.btnAction).visibility = View.VISIBLE
    }


    private fun showIamNotAtCentreUI() {
        hideLocationDetectingUI()
        requireView().findViewById<ImageView>(R.id.ivLocation)
            .setBackground(resources.getDrawable(R.drawable.ic_location_not_at_center))
        requireView().findViewById<CustomTextView>(R.id.tvTitle).text =
        getString(R.string.msg_not_at_center)
        requireView().findViewById<CustomTextView>(R.id.tvLocationDetectInfo).text =
            getString(R.string.msg_not_at_center_info)
        requireView().findViewById<CustomTextView>(R.id.btnAction).text =
            getString(R.string.try_again)
        requireView().findViewById<CustomTextView>(R.id.tvTitle).visibility = View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.tvLocationDetectInfo).visibility =
            View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.btnAction).visibility = View.VISIBLE
        // The listener receives null so the host learns of the miss, while the sheet stays open
        // for a retry.
        detectAtCecListener?.onDetectedAtCEC(null)
    }

    private fun hideLocationDetectingUI() {
        requireView().findViewById<CustomTextView>(R.id.tvLocationDetectInfo)?.visibility =
            View.GONE
        requireView().findViewById<CustomTextView>(R.id.tvLocationDetect)?.visibility =
            View.GONE
    }

    private fun showDetectLocationUI() {
        requireView().findViewById<ImageView>(R.id.ivLocation)
            .setBackground(resources.getDrawable(R.drawable.ic_location_at_center))
        requireView().findViewById<CustomTextView>(R.id.tvLocationDetect).text =
            getString(R.string.wait_detecting_location)
        requireView().findViewById<CustomTextView>(R.id.tvLocationDetectInfo).text =
            getString(R.string.detect_location_info)
        requireView().findViewById<CustomTextView>(R.id.tvLocationDetectInfo).visibility =
            View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.tvLocationDetect).visibility = View.VISIBLE
        requireView().findViewById<CustomTextView>(R.id.tvTitle).visibility = View.GONE
        requireView().findViewById<CustomTextView>(R.id.tvInfo).visibility = View.GONE
        requireView().findViewById<CustomTextView>(R.id.btnAction).visibility = View.GONE
    }

    /**
     * The observer stops updates on its first emission, so each attempt uses exactly one fix.
     * Removing old observers first keeps repeated try-again taps from stacking observers.
     */
    private fun getUserCurrentLocation() {
        showDetectLocationUI()

        val locationListener = context?.let {
            CurrentLocationListener.getInstance(it)
        }
        val locationObserver = Observer<Location?> {
            locationListener?.removeLocationUpdates()
            if (detectAtCecListener == null)
                return@Observer
            if (it != null && selectedOrderCECLocation != null) {
                checkAtCentre(it)
            } else {
                showIamNotAtCentreUI()
            }
        }
        context?.let {
            locationListener?.removeObservers(this@DetectIamAtCentreBottomSheet)
            locationListener?.observe(this@DetectIamAtCentreBottomSheet, locationObserver)
        }

    }

    /**
     * The distance is truncated to an Int before sending, so 12.9 becomes 12. The sheet treats a
     * non-null first result in the response as being at the centre and a missing one as not.
     * orderID!! throws if the arguments had no orderId.
     */
    private fun checkAtCentre(currentLocation: Location) {
        val distance: Float =
            Utils.distanceBetweenLocation(currentLocation, selectedOrderCECLocation)
        val viewModel = activity?.run {
            ViewModelProviders.of(this).get(TestOrderViewModel::class.java)
        }
        viewModel?.apply {
            // Each call observes a newly returned LiveData, so every retry adds its own observer
            // bound to this fragment.
            updateReachedCentre(orderID!!, distance.toInt())?.observe(this@DetectIamAtCentreBottomSheet, Observer { response->
                if(response?.result?.getOrNull(0) == null) {
                    showIamNotAtCentreUI()
                } else {
                    if(detectAtCecListener!= null ) {
                        // On success the host gets the first OrderDetail and the sheet closes.
                        detectAtCecListener?.onDetectedAtCEC(response.result!![0])
                        dismiss()
                    }
                }
            })

        }
    }

    /**
     * The settings request uses the same LocationRequest that CurrentLocationListener provides.
     */
    private fun checkLocationSettings() {
        showDetectLocationUI()
        val locationRequest: LocationRequest = CurrentLocationListener.getLocationRequest()
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

        val task: Task<LocationSettingsResponse> =
            activity?.let {activy->
                LocationServices.getSettingsClient(activy).checkLocationSettings(builder.build())
            } as Task<LocationSettingsResponse>

        task.addOnSuccessListener() {
            checkPermissionstoFetchUserLocation()
        }
        // A resolvable failure shows the system dialog through the activity with request code 3,
        // and its outcome is not handled in this class. Any other failure shows the enable-access
        // state.
        task.addOnFailureListener { e ->
            if (e is ResolvableApiException) {
                try {
                    e.startResolutionForResult(activity, 3)
                } catch (sendEx: IntentSender.SendIntentException) {
                }
            } else {
                isLocationSettingsEnabled = false
                showEnableLocationAccessUI()
            }
        }
    }

    private fun checkPermissionstoFetchUserLocation() {
        // Reaching this method means location settings are on, whether it was called from the
        // settings success listener or the locationAccess observer.
        isLocationSettingsEnabled = true
        val locationRuntimePermissions = MyRuntimePermissions(activity)
        locationRuntimePermissions.apply {
            // When Play services are unavailable nothing further runs, and the sheet keeps showing
            // the detecting state.
            if (isPlayServiceAvailable()) {
                val permLst = checkMissingPermissions(
                    RuntimePermissionsConstants.LOCATION_PERMISSIONS
                )
                if (permLst != null && permLst.isNotEmpty()) {
                    val missingPermissions =
                        getMissingPermissions(permLst)
                    // The fragment's own requestPermissions is used so the result returns to
                    // onRequestPermissionsResult below with code 5.
                    this@DetectIamAtCentreBottomSheet.requestPermissions(
                        missingPermissions,
                        5
                    )
                } else {
                    getUserCurrentLocation()
                }
            }
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 5) {
            // The results are scanned from the last to the first, and the first denial found ends
            // the scan.
            var index = permissions.size - 1
            // Any denied permission switches to the enable-access UI. Only when every result is
            // granted does the location fetch start. If the arrays come back empty, the request
            // was interrupted and the enable-access UI is shown.
            if (grantResults.isEmpty()) {
                showEnableLocationAccessUI()
                return
            }
            while (index >= 0) {

                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    showEnableLocationAccessUI()
                    return
                }
                --index
            }
            getUserCurrentLocation()
        }
    }

}

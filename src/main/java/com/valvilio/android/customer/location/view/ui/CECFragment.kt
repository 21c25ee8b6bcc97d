/*
 * Lets the user choose a test centre. Cities come from a JSON string saved in prefs or from
 * CECViewModel and fill a spinner whose position 0 is a hint. Picking a city loads its centres
 * into a list shared with SelectCenterAdapter, and those centres get distances and are sorted once
 * currentLocation is set. The location button checks device settings and then permission, takes
 * one location fix, turns it into an address and a pincode lookup, and moves the spinner to the
 * returned city. Continue stores the chosen centre in the cart through TestOrderViewModel and then
 * routes by reqAction.
 */
package com.valvilio.android.customer.location.view.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.callbacks.FragmentActionListener
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.base.view.ui.BaseOrderFragment
import com.valvilio.android.customer.base.view.ui.HintSpinnerAdapter
import com.valvilio.android.customer.base.view.ui.LocationPermissionEnableBottomSheet
import com.valvilio.android.customer.base.viewmodel.FragmentActivityViewModel
import com.valvilio.android.customer.constants.RequestAction
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.constants.RuntimePermissionsConstants
import com.valvilio.android.customer.lab.service.model.common.TestDetail
import com.valvilio.android.customer.location.callbacks.CurrentLocationListener
import com.valvilio.android.customer.location.service.model.common.TestLocationModel
import com.valvilio.android.customer.location.service.model.common.address.CECModel
import com.valvilio.android.customer.location.service.model.common.address.HomeAddress
import com.valvilio.android.customer.location.service.model.response.AvailableCentreResponse
import com.valvilio.android.customer.location.service.model.response.CentreAvailable
import com.valvilio.android.customer.location.viewmodel.CECViewModel
import com.valvilio.android.customer.location.viewmodel.LocationViewModel
import com.valvilio.android.customer.order.service.model.response.cart.MyCartResponse
import com.valvilio.android.customer.order.service.model.response.cart.MyCartResponseStatus
import com.valvilio.android.customer.order.view.adapter.order.SelectCenterAdapter
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.AlertDialogUtils
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.MyRuntimePermissions
import com.valvilio.android.customer.utils.Prefs
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils

import kotlinx.android.synthetic.main.fragment_cec.*

class CECFragment : BaseOrderFragment(), View.OnClickListener {

    // Holds the observer registered in setSelectedLocation so that the same instance can be
    // removed from the cart LiveData once it has handled one response; each call to
    // setSelectedLocation replaces it.
    var cecAddressObserver: Observer<MyCartResponse>? = null

    // Id of the city whose centres are shown; setDefaultCity seeds it from the saved location or
    // the default, then spinner selections and the serviceability lookup overwrite it.
    private var selectedCityId: String? = null
    // Cities as last received; spinner position p maps to availableCentres[p - 1] because position
    // 0 is the hint.
    private var availableCentres: List<CentreAvailable>? = null
    // Given to SelectCenterAdapter when it is created and then cleared and refilled in place;
    // continueCentreSelection reads the adapter's selectedPosition as an index into this list.
    private val listTestCenters = ArrayList<CECModel>()

    companion object {
        // The bundle supplies reqAction and argExtraObject, which extractData reads, and
        // argTestDetails, which addToCart reads.
        fun newInstance(args: Bundle?): CECFragment {
            val fragment = CECFragment()
            fragment.arguments = args
            return fragment
        }
    }

    internal var mCECViewModel: CECViewModel? = null
    var mViewModelLocation: LocationViewModel? = null

    private var onFragmentActionListener: FragmentActionListener? = null
    private var reqObject: String? = null
    // Stays at ACTION_SET_LOCATION when the arguments carry no reqAction key.
    private var reqAction = RequestAction.ACTION_SET_LOCATION// RequestAction.ACTION_SET_LOCATION = finish with selection, RequestAction.ACTION_PLACE_NEW_ORDER = add test to cart, RequestAction.ACTION_OPEN_ORDER_FLOW = book appointment
    private var selectCenterAdapter: SelectCenterAdapter? = null

    // Last location fix. It is null until a fix arrives, and while it is null centres get no
    // computed distance and are not sorted.
    var currentLocation: Location? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cec, container, false)
    }

    override fun onClick(v: View?) {
        // Compares the clicked view by identity with the two synthetic views wired in
        // initComponents; any other view is ignored.
        when (v) {
            btnContinue -> continueCentreSelection()
            ImgBtnCurrentLocation -> startGPSFlow()
        }
    }

    // Nothing happens if initComponents created no adapter, which is the case when the fragment
    // had no activity at that time.
    private fun continueCentreSelection() {
        selectCenterAdapter?.let {
            val integer: Int? = it.selectedPosition
            // Rejects a negative position or one past the end, e.g. 3 when the list holds 3
            // centres.
            if (integer != null && integer >= 0 && integer < listTestCenters.size) {
                // if item is selected
                setSelectedLocation(listTestCenters[integer], false)
            } else if (TextUtils.isEmpty(testOrderViewModel?.selectedTestLocation)) {
                Utils.showErrorToast(context, getString(R.string.msg_select_location))
            } else {
                finishActivity()
            }
        }
    }

    // Missing keys leave the defaults in place, so reqAction stays ACTION_SET_LOCATION and
    // reqObject stays null.
    override fun extractData() {
        arguments?.let {
            if (it.containsKey("reqAction")) {
                this.reqAction = it.getInt("reqAction")
            }

            if (it.containsKey("argExtraObject")) {
                this.reqObject = it.getString("argExtraObject")
            }
        }
    }

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {}

    // testOrderViewModel and fragmentActivityViewModel are scoped to the activity, so they are
    // shared with other screens of that activity, while the CEC and location view models belong to
    // this fragment alone.
    override fun initComponents() {
        this.btnContinue.setOnClickListener(this)
        this.ImgBtnCurrentLocation.setOnClickListener(this)
        selectCenterAdapter =
            this.activity?.let { SelectCenterAdapter(it, listTestCenters) }

        rvTestCenter.adapter = selectCenterAdapter
        rvTestCenter.layoutManager = LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false)
        rvTestCenter.itemAnimator = null
        this.testOrderViewModel = this.activity?.run {
            ViewModelProviders.of(this).get(TestOrderViewModel::class.java)
        }
        this.mCECViewModel = ViewModelProviders.of(this).get(CECViewModel::class.java)
        this.mViewModelLocation = ViewModelProviders.of(this).get(LocationViewModel::class.java)

        // Registers for a location fix only if permission is already granted, without prompting. A
        // fix stored here is used for distances when the centre response is handled.
        updateCurrentLocation()
        getAvailableCentres()

        this.fragmentActivityViewModel = this.activity?.run {
            ViewModelProviders.of(this).get(FragmentActivityViewModel::class.java)
        }

        // Another component can post true on locationAccess to restart the location flow; the
        // isVisible check keeps a hidden instance from prompting for permission or fetching a
        // location.
        fragmentActivityViewModel?.locationAccess?.observe(this, Observer {
            if (it != null && it == true) {
                if (isVisible) {
                    getCurrentLocationOrRequestPermission()
                }
            }
        })
    }

    // Uses the city list saved in prefs under availableCities first; CECViewModel is asked only
    // when that string is empty or parses to a null or empty result.
    private fun getAvailableCentres() {
        // check if available Cities are available from previous API or not
        val availableCentresStr = Prefs.getPrefsString("availableCities")
        if (TextUtils.isNotEmpty(availableCentresStr)) {
            val availableCentreResponse =
                JsonUtils.objectify(
                    availableCentresStr,
                    AvailableCentreResponse::class.java
                ) as AvailableCentreResponse
            val result = availableCentreResponse.result
            if (result != null && result.isNotEmpty()) {
                updateUIForAvailableCentres(result)
                return
            }
        }
        // fetch available cities from view model
        mCECViewModel?.let {
            it.getAvailableCentres()?.observe(this, Observer { response ->
                if (response != null) updateUIForAvailableCentres(
                    response
                )
            })
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only the attaching context is checked, not a parent fragment.
        if (context is FragmentActionListener) {
            onFragmentActionListener = context
        }
    }

    override fun onResume() {
        super.onResume()
    }

    // Runs when the serviceability lookup returns the city already shown. Instead of refetching
    // centres, it re-registers for a fix, then recomputes distances for the centres in memory and
    // re-sorts them.
    private fun checkIfLocationAvailableUpdateCentres() {
        if (currentLocation != null) {
            updateCurrentLocation()
            updateDistanceInCentres()
        }
    }

    // Null or empty input returns before anything changes, so an existing spinner stays as it was;
    // setDefaultCity runs first so the loop below can find the preferred city.
    private fun updateUIForAvailableCentres(availableCentres: List<CentreAvailable>?) {
        if (availableCentres != null) {
            if (availableCentres.isEmpty())
                return
            setDefaultCity()
            this.availableCentres = availableCentres
        } else {
            return
        }

        // 0th spinner entry is the hint, so the first city is preselected unless a match is found
        var index = 1
        val availableCenters = ArrayList<String>()
        availableCenters.add(getString(R.string.select_city))
        // Example: cities [Pune, Delhi, Agra] with selectedCityId equal to Delhi's id give entries
        // [hint, Pune, Delhi, Agra] and index 2; with no match index stays 1 and Pune is
        // preselected.
        for (i in availableCentres.indices) {
            val cityModel = availableCentres[i]
            if (cityModel.id == selectedCityId) {
                // set default city
                index = i + 1
            }
            availableCenters.add(cityModel.name)
        }

        val adapter = context?.run {
            HintSpinnerAdapter(
                this, android.R.layout.simple_spinner_item, availableCenters
            )
        }
        adapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCity.adapter = adapter

        // Selection events go to showCentresFromAvailableCities, which loads the centres; a
        // selection of the hint at position 0 is ignored there.
        spinnerCity.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                showCentresFromAvailableCities(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }
        // index is at least 1 here, so a real city is selected, and the listener above then
        // requests that city's centres.
        if (index > 0) spinnerCity.setSelection(index)
    }

    // Maps a spinner position to a city: position 2 gives index 1, the second city. Position 0,
    // the hint, gives -1 and is ignored, as is any position past the list.
    private fun showCentresFromAvailableCities(position: Int) {
        // 0th index is hint
        val index = position - 1
        if (availableCentres != null && availableCentres?.isNotEmpty() == true) {
            val size = availableCentres?.size
            if (size != null && index >= 0 && size > index) {
                selectedCityId = availableCentres?.get(index)?.id

                requestTestCenterList()
            }
        }
    }

    // set default city from selected data, if not available then use configured one
    private fun setDefaultCity() {
        val testOrderViewModel =
            this.testOrderViewModel
        val prevSelectedLocation = testOrderViewModel?.selectedTestLocationModel
        val city = prevSelectedLocation?.cecModel?.city?.id

        // A city from the previously selected location wins, and the view model's default is used
        // only when there is none; if both are null, no city matches and the first one is
        // preselected.
        selectedCityId = city ?: testOrderViewModel?.defaultCityId

    }

    // request list of test centers for the selected city
    private fun requestTestCenterList() {
        if (mCECViewModel == null) return
        progressBar.visibility = View.VISIBLE
        val distanceLD = mCECViewModel?.getTestCenters(selectedCityId)
        // If the returned LiveData already has an active observer, no second one is added; that
        // existing observer handles the response and hides the progress bar.
        if (distanceLD == null || distanceLD.hasActiveObservers()) return
        distanceLD.observe(this, Observer { response ->
            if (response != null) handleCECListResponse(
                response
            )
            progressBar.visibility = View.GONE
        })
    }

    private fun startGPSFlow() {
        checkLocationSettings()
    }

    // check if location setting is available. If yes then get current address and check its serviceability
    private fun checkLocationSettings() {
        // Builds the settings check from the location request CurrentLocationListener provides, so
        // the device settings are checked against the request used for the fix.
        val locationSettingRequest =
            LocationSettingsRequest.Builder().addLocationRequest(CurrentLocationListener.getLocationRequest())
        val settingsClient = this.activity?.let { LocationServices.getSettingsClient(it) }
        val task = settingsClient?.checkLocationSettings(locationSettingRequest.build()) as Task<LocationSettingsResponse>
        // When the settings already satisfy the request, the flow goes on to the permission check
        // and the location fetch.
        task.addOnSuccessListener {
            getCurrentLocationOrRequestPermission()
        }
        // If the user can fix the settings, a system dialog starts on the activity with request
        // code 0X03, so its result goes to the activity, not to this fragment; other failures end
        // the flow here.
        task.addOnFailureListener { e ->
            if (e is ResolvableApiException) {
                try {
                    e.startResolutionForResult(this@CECFragment.activity, 0X03)
                } catch (sendEx: IntentSender.SendIntentException) {
                }

            }
        }
    }

    // An address without a pincode cannot be checked, so the flow stops and hides the progress bar
    // started earlier.
    private fun handleOnTaskCompleted(homeAddress: HomeAddress) {
        if (homeAddress.pincode == null) {
            progressBar.visibility = View.GONE
            return
        }

        isLocationServiceable(homeAddress)
    }

    /**
     * Fetch details about a location
     */
    private fun isLocationServiceable(homeAddress: HomeAddress) {
        progressBar.visibility = View.VISIBLE
        val pincode = homeAddress.pincode ?: return
        mViewModelLocation?.let {
            // The response's city id, if any, is matched against the spinner's cities; a response
            // without a city only hides the progress bar.
            it.getLocationServiceable(pincode)?.observe(this, Observer {serviceableStateModel ->
                serviceableStateModel?.city?.id?.let { cityId ->
                    showCurrentCityCentres(cityId)
                }
                progressBar.visibility = View.GONE
            })
        }
    }

    // based on PinCode API response, show city's centres
    private fun showCurrentCityCentres(cityId: String) {
        // City i sits at spinner position i + 1 because of the hint. Example: a city id matching
        // the third city (i = 2) selects position 3, or, if position 3 is already selected, only
        // refreshes distances; an id not in the list changes nothing.
        availableCentres?.let {
            val size = it.size
            for (i in 0 until size) {
                val cityModel = it[i]
                if (cityId == cityModel.id) {
                    if (spinnerCity.selectedItemPosition == i + 1)
                    // dont fetch if same city is selected and its same location
                        checkIfLocationAvailableUpdateCentres()
                    else
                        spinnerCity.setSelection(i + 1)
                    selectedCityId = cityId
                    break
                }
            }
        }

    }

    private fun provideAddressFromLatLntAndCheckServiceability(latlng: LatLng?) {
        // Returns while detached, because the observer below uses this fragment as its lifecycle
        // owner and the code touches its views.
        if (!isAdded) return
        progressBar.visibility = View.VISIBLE
        latlng ?: return

        mViewModelLocation?.let {
            it.getAddressFromLatLng(latlng)?.observe(this, Observer { addressResponse ->
                if (addressResponse != null && addressResponse is HomeAddress) {
                    this.handleOnTaskCompleted(addressResponse)
                } else
                    progressBar.visibility = View.GONE
            })
        }
    }

    // Counts permission as available below API level M; from M on, it needs Play services to be
    // available and no location permission to be missing.
    private fun isLocationPermissionAvailable(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // runtime permissions are not needed before marshmallow
            return true
        }

        val permissions: MyRuntimePermissions = MyRuntimePermissions(this.activity)
        if (!permissions.isPlayServiceAvailable()) {
            return false
        }
        val missingPermissionsList =
            permissions.checkMissingPermissions(RuntimePermissionsConstants.LOCATION_PERMISSIONS)
        if (!missingPermissionsList.isEmpty()) { // collection is not empty so some permissions are missing
            return false
        }

        return true
    }

    private fun showEnablePermissionBottomSheet() {
        Utils.showBottomSheet(
            LocationPermissionEnableBottomSheet.newInstance(
                null
            ) as BottomSheetDialogFragment, fragmentManager, RequestFragment.FRAG_ENABLE_LOCATION_PERMISSION
        )
    }

    private fun requestLocationPermission() {
        //first check if permission was denied before or not
        val testOrderViewModel =
            this.testOrderViewModel
        // The denied flag is set in onRequestPermissionsResult. When it is set, a bottom sheet is
        // shown instead of the system dialog; otherwise only the missing permissions are requested
        // with request code 5, which onRequestPermissionsResult matches.
        if (testOrderViewModel?.isLocationPermissionDenied() == true) {
            showEnablePermissionBottomSheet()
        } else {
            val permissions = MyRuntimePermissions(this.activity)
            val missingPermissionList =
                permissions.getMissingPermissions(
                    permissions.checkMissingPermissions(
                        RuntimePermissionsConstants.LOCATION_PERMISSIONS
                    )
                )
            requestPermissions(missingPermissionList, 5)
        }
    }

    // Shared entry for the settings success path, the locationAccess signal and the restart after
    // a permission grant.
    private fun getCurrentLocationOrRequestPermission() {
        if (isLocationPermissionAvailable()) {
            fetchCurrentLocation()
        } else {
            requestLocationPermission()
        }
    }

    // A quiet version of fetchCurrentLocation: it only stores the fix and looks up no address, so
    // it never moves the spinner. Without permission it does nothing.
    private fun updateCurrentLocation() {
        if (isLocationPermissionAvailable()) {
            // this performs when we have location permission
            val locationListener = this.context?.let { CurrentLocationListener.getInstance(it) }

            locationListener?.observe(this, Observer {
                progressBar.visibility = View.GONE
                if (it != null) {
                    this.currentLocation = it
                }
                // Updates are stopped after the first emission, whether or not it carried a
                // location.
                locationListener.removeLocationUpdates()
            })
        }
    }

    // Shows the progress bar, waits for a fix and chains into the address and serviceability
    // lookups; a null emission only hides the bar.
    private fun fetchCurrentLocation() {
        progressBar.visibility = View.VISIBLE

        val locationListener = this.context?.let { CurrentLocationListener.getInstance(it) }

        locationListener?.observe(this, Observer {
            progressBar.visibility = View.GONE
            if (it != null) {
                this.currentLocation = it

                // get current location's address and check serviceability
                val latLng = LatLng(it.latitude, it.longitude)
                provideAddressFromLatLntAndCheckServiceability(latLng)
            }
            locationListener.removeLocationUpdates()
        })
    }

    // Rebuilds listTestCenters from the response. Each centre gets a distance when a location is
    // known and is flagged selected when it matches the saved test location. The work inside the
    // try runs only while attached, but the sort, adapter update and scroll step below run either
    // way.
    private fun handleCECListResponse(listCEC: List<CECModel>) {
        try {
            if (isAdded) {
                if (listCEC != null) {
                    this.listTestCenters.clear()
                    for (i in listCEC.indices) {
                        val cecModel = listCEC[i]
                        calculateDistanceAndUpdateCentres(cecModel)
                        val itemSaved = isItemSaved(cecModel)
                        if (itemSaved) cecModel.isSelected = true
                        this.listTestCenters.add(cecModel)
                        // The scroll happens after sorting, using the saved centre's final index.

                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Test Centre's sorting is done only when current location is available to sort as per distance
        if (currentLocation != null) listTestCenters.sort()

        // The adapter receives the same list instance it already holds, now sorted by CECModel's
        // own ordering when a location is known.
        this.selectCenterAdapter?.updateCentres(this.listTestCenters)
        if (isAdded) {
            // indexOfFirst gives -1 when no centre matches the saved one, and then no scroll
            // happens.
            val savedIndex = listTestCenters.indexOfFirst { isItemSaved(it) }
            if (savedIndex >= 0) rvTestCenter.scrollToPosition(savedIndex)
        }
    }

    // calculate distance and update centres with updated distance
    private fun updateDistanceInCentres() {

        // update list test center by appending current distance
        val listTestCentersSize = this.listTestCenters.size
        // Recomputes distances in place for centres already loaded, with no new request, before
        // the re-sort and adapter refresh.
        for (i in 0 until listTestCentersSize) {
            val cecModel = this.listTestCenters[i] // get the model
            this.calculateDistanceAndUpdateCentres(cecModel)
        }


        // Test Centre's sorting is done only when current location is available to sort as per distance
        if (currentLocation != null) listTestCenters.sort()

        this.selectCenterAdapter?.updateCentres(this.listTestCenters)
    }

    // Leaves distanceFromCurrentLocation unchanged when there is no current location or no
    // geometry, or when both coordinates are 0.0 after nulls are read as 0.0. Otherwise it stores
    // the result of Utils.distanceBetweenLocation divided by 1000.
    private fun calculateDistanceAndUpdateCentres(cecModel: CECModel) {
        currentLocation?.let { targetLocation ->
            cecModel.addressModel?.geometry?.let { geometry ->
                // case when current location is available
                val destinationLoc = Location("")
                destinationLoc.latitude = geometry.lat ?: 0.0
                destinationLoc.longitude = geometry.lng ?: 0.0
                if (destinationLoc.latitude != 0.0 || destinationLoc.longitude != 0.0)
                    cecModel.distanceFromCurrentLocation =
                        Utils.distanceBetweenLocation(
                            targetLocation,
                            destinationLoc
                        ) / 1000
            }
        }
    }

    // Parses the saved test location JSON from CECViewModel on each call and compares its centre
    // id with the given one. A null model, an empty saved string, or a missing id on either side
    // gives false. CECViewModel's copy is updated in setSelectedLocation after a successful cart
    // call.
    private fun isItemSaved(cecModel: CECModel?): Boolean {
        cecModel?.let {
            val cecId = cecModel.id
            // compare with the centre of the saved test location

            val selectedTestLocation = this.mCECViewModel?.selectedTestLocation
            if (TextUtils.isNotEmpty(selectedTestLocation)) {
                val testLocationModel =
                        JsonUtils.objectify(
                            selectedTestLocation,
                            TestLocationModel::class.java
                        ) as TestLocationModel
                val savedCECModel = testLocationModel.cecModel
                if (savedCECModel != null) {
                    val savedCecId = savedCECModel.id
                    if (savedCecId != null && cecId != null)
                        return cecId == savedCecId
                }

            }
        }

        return false
    }

    // Turns the centre into a test location with Utils.getLocation; a centre without an id stops
    // here. If the centre is already the one in TestOrderViewModel's selected location, the cart
    // call is skipped and the flow moves on.
    private fun setSelectedLocation(cecModel: CECModel, forceUpdate: Boolean?) {
        val location = Utils.getLocation(false, cecModel)
        val selectedTestLocationModel = testOrderViewModel?.selectedTestLocationModel
        val cecId = location.cecModel?.id ?: return
        if(selectedTestLocationModel != null){
            val prevSelectedCentre = selectedTestLocationModel.cecModel
            if (prevSelectedCentre?.id.equals(cecId)) {
            // move next
            goToNextScreen()
            return
            }
        }

        // remove prev selected location and save this
        Utils.showLoader(this.activity)
        // forceUpdate is false for a normal choice and true when the user continues from the
        // conflict alert.
        val data = testOrderViewModel?.setTestCentreLocationInCart(cecId, forceUpdate)
        // create observer
        cecAddressObserver = Observer {
            Utils.hideLoader()
            val status = it.status
            // status code 2000: address already exists
            if (status != null && status.code == 2000) {
                // The conflict status carries the cart items involved, which the alert lists;
                // nothing is stored and no navigation happens.
                showLocationChangeAlert(cecModel, it.status)
            } else {
                // On success the choice is logged and copied into CECViewModel, which isItemSaved
                // reads, and then the flow continues by reqAction.
                logAnalytcsEventCentreSelected(cecModel.id!!)
                mCECViewModel?.let {
                    it.setSelectedTestLocation(location)
                }
                goToNextScreen()
            }
            data?.removeObserver(cecAddressObserver!!)
        }

        cecAddressObserver?.let {
            data?.observe(this, it)
        }
    }

    private fun showLocationChangeAlert(
        cecModel: CECModel,
        status: MyCartResponseStatus?
    ) {
        // Collects item names from the conflict status, skipping null names. The message gets
        // their count and the names joined by getCombinedStringList with ", "; e.g. two named
        // items give a count of 2.
        val list = ArrayList<String>()
        if (status?.data != null && status.data?.isNotEmpty() == true) {
            val size = status.data?.size ?: 0
            for (i in 0 until size) {
                status.data!![i].itemName?.let { list.add(it) }
            }
        }
        val labCount = list.size

        val comma = ", "
        val labNames = TextUtils.getCombinedStringList(list, comma, false)

        AlertDialogUtils.showCustomSubscriptionAlertDialog(
            this.activity,
            getString(R.string.msg_cart_alert_msg, labCount, labNames),
            getString(R.string.msg_alert_cart_remove),
            null,
            object : AlertDialogUtils.CustomDialogListener {
                // Opens the home address list only when the current selection's pickup type is at
                // home; otherwise this button does nothing more here.
                override fun positiveButtonClicked() {
                    val testLocationModel = testOrderViewModel?.selectedTestLocationModel
                    testLocationModel?.let {
                        if (it.orderPickUpType?.atHome != null && it.orderPickUpType?.atHome == true)
                            showHomeAddressList()
                    }
                }

                // Retries the same centre with forceUpdate true.
                override fun negativeButtonClicked() {
                    setSelectedLocation(cecModel, true)
                }
            },
            getString(R.string.alert_btn_remove_and_continue),
            getString(R.string.alert_select_available_location)
        )
    }

    private fun showHomeAddressList() {
        // Action code RequestAction.ACTION_OPEN_CEC is handled by the host activity through FragmentActionListener. Nothing
        // happens if the host does not implement it.
        onFragmentActionListener?.onFragmentActionListener(
            RequestAction.ACTION_OPEN_CEC,
            null,
            null
        )
    }

    // Logs center_selected with the centre id under the key cec, or with no parameters when the id
    // is null.
    internal fun logAnalytcsEventCentreSelected(cecId: String?) {
        if (cecId != null) {
            val params = Bundle()
            params.putString(
                "cec",
                cecId
            )
            // log centre selected event
            AnalyticsManager.getInstance()
                .logEvents(
                    "center_selected",
                    params
                )
        } else {
            AnalyticsManager.getInstance().logEvents("center_selected")
        }
    }

    internal fun goToNextScreen() {
        // Any other reqAction value does nothing, so the user stays on this screen.
        when (this.reqAction) {
            RequestAction.ACTION_SET_LOCATION -> // book lab test
                finishActivity()
            RequestAction.ACTION_PLACE_NEW_ORDER -> // add test to cart
                addToCart()
            // For RequestAction.ACTION_OPEN_ORDER_FLOW, the host activity must be a BaseFragmentActivity, or this cast throws.
            RequestAction.ACTION_OPEN_ORDER_FLOW -> (this.activity as BaseFragmentActivity).openOrderActivity(
                RequestFragment.FRAG_TESTS_PACKAGES,
                this.reqAction,
                R.anim.in_from_right,
                R.anim.out_to_left
            )
        }
    }

    // Needs a non-empty argTestDetails JSON string in the arguments; without one nothing happens,
    // not even the loader. The activity finishes only when the cart call reports true, after
    // add_to_cart and add_to_cart_empty_cart are both logged with type test; false or null only
    // hides the loader.
    private fun addToCart() {
        val testDetail: TestDetail
        if (arguments != null && arguments?.containsKey("argTestDetails") == true) {
            val testDetailStr = arguments?.getString("argTestDetails")
            if (TextUtils.isNotEmpty(testDetailStr)) {
                testDetail = JsonUtils.objectify(
                    testDetailStr,
                    TestDetail::class.java
                ) as TestDetail
                Utils.showLoader(this.context)

                val data = testOrderViewModel?.addItemToCart(testDetail)
                // create observer
                data?.observe(this, Observer { response ->
                    if (response != null && response) {
                        // send analytics event for added test
                        val params = Bundle()
                        params.putString("type", "test")
                        AnalyticsManager.getInstance().logEvents("add_to_cart", params)
                        AnalyticsManager.getInstance().logEvents("add_to_cart_empty_cart", params)

                        // close this activity
                        finishActivity()
                    }
                    Utils.hideLoader()
                })
            }

        }
    }

    // Handles only request code 5 from requestLocationPermission. Results are scanned from last to
    // first, and the first denied one ends handling when an activity is present. If no rationale
    // would be shown for fine location, the denial is recorded so later requests show the bottom
    // sheet. When no denial ends it and results are non-empty, the flow restarts.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            5 -> {
                //if permission granted then get current location and start flow
                for (i in permissions.indices.reversed()) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        this.activity?.let {
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                    it,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                )
                            ) {
                                // this means request permission was denied by user
                                testOrderViewModel?.setIsLocationPermissionDenied(true)
                            }
                            return
                        }
                    }
                }
                if (grantResults.isNotEmpty()) getCurrentLocationOrRequestPermission()
            }
        }

    }
}

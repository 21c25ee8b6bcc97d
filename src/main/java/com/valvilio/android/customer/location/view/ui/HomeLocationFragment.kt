/*
 * Runs the screen where the user picks a home address, in one of three views: saved addresses, a
 * map, or search predictions. toggleState switches between these views and tracks the current one
 * in mCurrentState. Every route to an address leads through the map camera. When the camera comes
 * to rest, its target is turned into an address, and that address's pincode is checked for
 * serviceability. A serviceable result is stored in homeAddress and shown in a panel.
 * setSelectedLocation writes the chosen address into the cart through TestOrderViewModel, and
 * goToNextScreen then acts on reqAction. The map must report ready through the isMapReady LiveData
 * before the GPS path runs for users who are not logged in.
 */
package com.valvilio.android.customer.location.view.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.base.callbacks.FragmentActionListener
import com.valvilio.android.customer.base.callbacks.RecyclerViewItemClickListener
import com.valvilio.android.customer.base.view.customviews.CustomButton
import com.valvilio.android.customer.base.view.customviews.CustomEditText
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.base.view.ui.BaseOrderFragment
import com.valvilio.android.customer.base.view.ui.LocationPermissionEnableBottomSheet
import com.valvilio.android.customer.base.viewmodel.FragmentActivityViewModel
import com.valvilio.android.customer.constants.RequestAction
import com.valvilio.android.customer.constants.RequestCodes
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.constants.RuntimePermissionsConstants
import com.valvilio.android.customer.home.view.adapter.SelectAddressAdapter
import com.valvilio.android.customer.lab.service.model.common.TestDetail
import com.valvilio.android.customer.location.callbacks.CurrentLocationListener
import com.valvilio.android.customer.location.service.model.common.ServiceableStateModel
import com.valvilio.android.customer.location.service.model.common.address.AddressModel
import com.valvilio.android.customer.location.service.model.common.address.HomeAddress
import com.valvilio.android.customer.location.view.adapter.LocationSearchAdapter
import com.valvilio.android.customer.location.viewmodel.LocationViewModel
import com.valvilio.android.customer.order.service.model.response.cart.MyCartResponse
import com.valvilio.android.customer.order.service.model.response.cart.MyCartResponseStatus
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.AlertDialogUtils
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.MyRuntimePermissions
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils

import java.util.ArrayList

/**
 * The fragment is its own click, text, map-camera and list-item listener, so the same instance is
 * passed to the views, the map and both adapters.
 */
class HomeLocationFragment : BaseOrderFragment(), View.OnClickListener, OnMapReadyCallback,
    GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener,
    GoogleMap.OnCameraMoveListener, TextWatcher, RecyclerViewItemClickListener,
    AdapterResponseListener {

    /**
     * Set in onAttach when the host implements the interface, or set later by
     * setFragmentActionListener; used only to send RequestAction.ACTION_OPEN_CEC.
     */
    private var onFragmentActionListener: FragmentActionListener? = null
    /**
     * Created in initComponents after Places.initialize; stays null without a context, and then
     * prediction and place-fetch calls silently do nothing.
     */
    var placesClient: PlacesClient? = null
    /**
     * Fragment-scoped model that supplies the login flag, saved addresses, reverse geocoding,
     * serviceability checks and the isMapReady flag shared with onMapReady.
     */
    var mViewModelLocation: LocationViewModel? = null
    /**
     * Assigned only in onMapReady; camera moves requested before then are dropped by the safe
     * calls.
     */
    private var mGoogleMap: GoogleMap? = null
    private var savedAddressAdapter: SelectAddressAdapter? = null
    private var locationSearchAdapter: LocationSearchAdapter? = null
    /**
     * Passed by reference to LocationSearchAdapter, so it is cleared and refilled in place and
     * each change is followed by notifyDataSetChanged.
     */
    private val listLocationSearch: MutableList<AddressModel> = ArrayList()
    /**
     * Shared by reference with SelectAddressAdapter; whether it is empty also decides if the map
     * view offers the saved-address button.
     */
    private val listSavedAddress: MutableList<HomeAddress> = ArrayList()
    /**
     * This defaults to RequestAction.ACTION_SET_LOCATION when the arguments carry no "reqAction".
     */
    var reqAction = RequestAction.ACTION_SET_LOCATION
        private set
    /**
     * Filled from the "argExtraObject" argument in extractData.
     */
    private var reqObject: String? = null
    /**
     * Text of the prediction the user picked. While set, it replaces the reverse-geocoded text in
     * handleServiceableResponse. It is cleared by a user drag on the map and when a GPS fix
     * arrives.
     */
    private var typedAddress: String? = null
    /**
     * The last address shown as serviceable, with city_id filled in; the serviceable Continue
     * button saves this address.
     */
    var homeAddress: HomeAddress? = null
    private var autocompletePredictionRequest: FindAutocompletePredictionsRequest? = null
    /**
     * Kept in a field so the observer can remove itself from the cart LiveData after its first
     * response.
     */
    var homeAddressObsever: Observer<MyCartResponse>? = null
    private val ZOOM_LEVEL = 17f
    /**
     * The three view-state codes only need to differ from each other and from the initial -1 in
     * mCurrentState, so the first toggleState call always applies.
     */
    private val STATE_SAVED_ADDRESS = 1000
    private val STATE_MAP = 2000
    private val STATE_SEARCH_PREDICTION = 3000
    private var mCurrentState = -1
    /**
     * Alias for this, handed to LocationSearchAdapter so that prediction taps reach onItemClick.
     */
    private val recyclerViewItemClickListener: RecyclerViewItemClickListener = this

    companion object {
        /**
         * The bundle becomes the fragment arguments, which are later read by extractData and
         * addToCart.
         */
        fun newInstance(args: Bundle?): HomeLocationFragment {
            val fragment = HomeLocationFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentActionListener) {
            onFragmentActionListener = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home_location, container, false)
    }

    /**
     * MapView needs its lifecycle forwarded by hand; onCreate here and the onResume, onPause,
     * onDestroy and onLowMemory overrides below do that.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MapView>(R.id.mapViewLocation)?.onCreate(savedInstanceState)
    }

    /**
     * No-op override of the base hook; setup happens in initComponents.
     */
    override fun inflateInitialViews(isVeryFirstRun: Boolean) {}
    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.mapViewLocation)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.mapViewLocation)?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        view?.findViewById<MapView>(R.id.mapViewLocation)?.onDestroy()
    }

    override fun onDestroyView() {
        // Runs before super so the view and its MapView can still be found.
        view?.findViewById<MapView>(R.id.mapViewLocation)?.onDestroy()
        super.onDestroyView()
    }

    override fun afterTextChanged(editable: Editable?) {}
    /**
     * Queries predictions only while the field has focus and holds at least two characters. For
     * example, typing "ab" sends a request and "a" does not. Text set by code while the field is
     * unfocused, as in the serviceable panels, therefore never starts a search. Each later
     * keystroke sends a new request.
     */
    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
        charSequence ?: return
        val length = charSequence.length
        if (requireView().findViewById<CustomEditText>(R.id.editTextLocation).isFocused && length > 1) {
            val query = charSequence.toString()
            requireView().findViewById<ImageView>(R.id.imageViewLocationClearText).visibility =
                View.VISIBLE
            requestLocationPredictions(query)
        }
    }

    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onClick(view: View?) {
        when (view?.id) {
            // Clears the search and returns to the map. The text watcher is added back because
            // handleOnPredictionClick removes it before it fills in the picked prediction.
            R.id.imageViewLocationClearText -> {
                requireView().findViewById<CustomEditText>(R.id.editTextLocation)?.setText("")
                requireView().findViewById<CustomEditText>(R.id.editTextLocation)?.requestFocus()
                requireView().findViewById<CustomEditText>(R.id.editTextLocation)?.addTextChangedListener(this)
                requireView().findViewById<ImageView>(R.id.imageViewLocationClearText)?.visibility =
                    View.GONE
                clearPredictionList()
                toggleState(STATE_MAP)
            }

            // Same reset as the clear button, but it returns to the saved-address list instead of
            // the map.
            R.id.imgBtnNavigateSavedAddress -> {
                requireView().findViewById<CustomEditText>(R.id.editTextLocation)?.setText("")
                requireView().findViewById<CustomEditText>(R.id.editTextLocation)?.requestFocus()
                requireView().findViewById<CustomEditText>(R.id.editTextLocation)?.addTextChangedListener(this)
                requireView().findViewById<ImageView>(R.id.imageViewLocationClearText)?.visibility =
                    View.GONE
                clearPredictionList()
                toggleState(STATE_SAVED_ADDRESS)
            }

            // Saves the address stored by showServiceableState as a partial address without
            // forcing a cart update; does nothing until a serviceable address has been shown.
            R.id.btnLocationServiceableContinue -> {
                homeAddress?.let { setSelectedLocation(it, true, false) }
            }

            // Focus is cleared before the text, so the empty text causes no search. The panels are
            // hidden here because toggleState skips all work when the map is already the current
            // view. The location-settings check then starts.
            R.id.btnLocationEditDetect -> {
                requireView().findViewById<CustomEditText>(R.id.editTextLocation)?.clearFocus()
                requireView().findViewById<CustomEditText>(R.id.editTextLocation)?.setText("")
                hideAllLayout()
                if (mCurrentState != STATE_MAP) {
                    toggleState(STATE_MAP)
                }
                startGPSFlow()
            }

            R.id.btnLocationEditSAContinue -> {
                // Saves the address selected in the saved-address list.
                setLocationFromSavedAddresses()
            }

            R.id.btnLocationNonServiceableContinue -> {
                showCECList()
            }

        }
    }

    /**
     * The null check and the safe call both guard a listener that may never have been set.
     */
    private fun showCECList() {
        // Action code RequestAction.ACTION_OPEN_CEC asks the host to show the list.
        if(onFragmentActionListener != null){
            onFragmentActionListener?.onFragmentActionListener(RequestAction.ACTION_OPEN_CEC,null,null)
        }
    }

    override fun onItemClick(tag: Int, position: Int, view: View?, args: Bundle?) {
        // Tag RequestCodes.LOCATION_PREDICTION_ADAPTER comes from the prediction list. Other tags are ignored.
        if (tag == RequestCodes.LOCATION_PREDICTION_ADAPTER) {
            handleOnPredictionClick(position)
        }
    }

    override fun onAdapterResponded(responseObj: Any?) {}

    fun setFragmentActionListener(onFragmentActionListener: FragmentActionListener) {
        this.onFragmentActionListener = onFragmentActionListener
    }

    /**
     * Overwrites reqAction and reqObject only when their keys are present, so missing arguments
     * keep the defaults.
     */
    override fun extractData() {
        arguments?.let {
            if (it.containsKey("reqAction")) {
                reqAction = it.getInt("reqAction")
            }
            if (it.containsKey("argExtraObject")) {
                reqObject = it.getString("argExtraObject")
            }
        }
    }

    /**
     * Needs the view to exist, because it uses requireView. Places must be initialized before
     * createClient. getMapAsync later calls onMapReady, which sets isMapReady; the observer below
     * then calls requestSavedAddressList again. The direct call at the end covers logged-in users
     * without waiting for the map.
     */
    override fun initComponents() {
        context?.run {
            Places.initialize(this, getString(R.string.android_google_api_key))
        }
        placesClient = context?.let { Places.createClient(it) }
        requireView().findViewById<MapView>(R.id.mapViewLocation)?.getMapAsync(this)
        val activity = activity
        testOrderViewModel = activity?.let {
            ViewModelProviders.of(it)
                .get(TestOrderViewModel::class.java)
        }
        mViewModelLocation = ViewModelProviders.of(this).get(LocationViewModel::class.java)
        fragmentActivityViewModel = activity?.let {
            ViewModelProviders.of(it).get(
                FragmentActivityViewModel::class.java
            )
        }
        // When the activity reports that location access is allowed and this fragment is visible,
        // the permission check and location fetch run.
        fragmentActivityViewModel?.let { model ->
            model.locationAccess.observe(this) { isLocationAccessAllowed: Boolean? ->
                if (isLocationAccessAllowed != null && isLocationAccessAllowed && isVisible) {
                    getCurrentLocation()
                }
            }
        }
        locationSearchAdapter =
            activity?.let { LocationSearchAdapter(it, listLocationSearch, recyclerViewItemClickListener) }
        val linearLayoutManager: RecyclerView.LayoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvLocationPrediction)
            .layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rvLocationPrediction)
            .adapter = locationSearchAdapter
        savedAddressAdapter =
            activity
                ?.let {
                    SelectAddressAdapter(
                        it,
                        this.listSavedAddress,
                        this
                    )
                }
        requireView().findViewById<RecyclerView>(R.id.rvLocationEditSA)
            .adapter = savedAddressAdapter
        // Saved addresses use a vertical list like the predictions.
        requireView().findViewById<RecyclerView>(R.id.rvLocationEditSA).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // With no item animator, the full rebinds after notifyDataSetChanged happen without item
        // animations.
        requireView().findViewById<RecyclerView>(R.id.rvLocationEditSA).itemAnimator = null
        // Only a true value reloads; the false written by getCurrentLocationOnMap is ignored here.
        mViewModelLocation?.isMapReady?.observe(this) { isMapReady: Boolean? ->
            if (isMapReady != null && isMapReady) {
                requestSavedAddressList()
            }
        }
        requestSavedAddressList()
        initializeOnClickListeners()
    }

    private fun initializeOnClickListeners() {
        requireView().findViewById<ImageView>(R.id.imageViewLocationClearText)?.setOnClickListener(this)
        requireView().findViewById<CustomButton>(R.id.btnLocationServiceableAdd)?.setOnClickListener(this)
        requireView().findViewById<CustomButton>(R.id.btnLocationServiceableContinue)?.setOnClickListener(this)
        requireView().findViewById<CustomTextView>(R.id.btnLocationEditDetect)?.setOnClickListener(this)
        requireView().findViewById<CustomButton>(R.id.btnLocationEditSAContinue)?.setOnClickListener(this)
        requireView().findViewById<CustomButton>(R.id.btnLocationNonServiceableContinue)?.setOnClickListener(this)
        requireView().findViewById<CustomEditText>(R.id.editTextLocation)?.addTextChangedListener(this)
        requireView().findViewById<ImageButton>(R.id.imgBtnNavigateSavedAddress)?.setOnClickListener(this)
    }

    /**
     * Does nothing when the login flag is null. Logged-in users see the edit container and a
     * spinner while saved addresses load, and every emission replaces the list. Other users go
     * straight to the map and location path.
     */
    private fun requestSavedAddressList() {
        if (!isAdded) {
            return
        }
        mViewModelLocation?.run {
            isLoggedIn?.let {
                if (it) {
                    requireView().findViewById<View>(R.id.clLocationEdit).visibility = View.VISIBLE
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    mViewModelLocation?.run {
                        getSavedAddress()?.observe(this@HomeLocationFragment) { addList ->
                            handleSavedAddressResponse(addList?.filterNotNull())
                            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =  View.GONE
                        }
                    }
                } else {
                    getCurrentLocationOnMap()
                }
            }
        }
    }

    /**
     * Uses the map-ready flag once. It returns while the value is still null, before onMapReady.
     * On true it fetches the location, or starts the settings check when permission is missing,
     * and shows the map. Writing false makes a later call a no-op until onMapReady sets true
     * again.
     */
    private fun getCurrentLocationOnMap() {
        val mapReadyLiveData = mViewModelLocation?.isMapReady
        if (mapReadyLiveData?.value == null) {
            return
        }
        val isMapReady = mapReadyLiveData.value
        if (isMapReady != null && isMapReady) {
            if (isLocationPermissionAvailable()) {
                fetchCurrentLocation()
            } else {
                startGPSFlow()
            }
            toggleState(STATE_MAP)
            mViewModelLocation?.isMapReady?.value = false
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        requireView().findViewById<MapView>(R.id.mapViewLocation)?.onLowMemory()
    }

    /**
     * Registers the camera listeners, then publishes readiness through the LiveData that
     * initComponents observes.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        if (googleMap == null) {
            return
        }
        mGoogleMap = googleMap
        googleMap.setOnCameraMoveListener(this)
        googleMap.setOnCameraMoveStartedListener(this)
        googleMap.setOnCameraIdleListener(this)
        mViewModelLocation?.isMapReady?.value = true
    }

    override fun onCameraMove() {}
    /**
     * Only user gestures clear the picked prediction text and the panels. Camera moves made by
     * code, such as moveCamera after a prediction or a GPS fix, keep typedAddress for the address
     * lookup that follows.
     */
    override fun onCameraMoveStarted(reason: Int) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            typedAddress = null
            hideAllLayout()
            requireView().findViewById<CustomEditText>(R.id.editTextLocation).setText("")
        }
    }

    /**
     * Runs after every camera movement, from code or by the user. The marker stays hidden while
     * the resting target is turned into an address.
     */
    override fun onCameraIdle() {
        val googleMap = mGoogleMap ?: return
        requireView().findViewById<ImageView>(R.id.mapMarker).visibility = View.GONE
        provideAddressFromLatLntAndCheckServiceability(googleMap.cameraPosition.target)
    }

    /**
     * Hides the keyboard using the fragment view's window token; skipped when the fragment is
     * detached.
     */
    private fun hideKeyboard() {
        if (!isAdded) {
            return
        }
        (context?.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager).hideSoftInputFromWindow(
            view?.windowToken,
            0
        )
    }

    /**
     * Serviceability is looked up by pincode, so an address without one ends the lookup: the
     * spinner stops, the marker returns and no panel opens.
     */
    private fun handleOnTaskCompleted(homeAddress: HomeAddress) {
        if (homeAddress.pincode != null) {
            isLocationServiceable(homeAddress)
        } else {
            requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.mapMarker).visibility = View.VISIBLE
        }
    }

    /*start of gps */
    private fun isLocationPermissionAvailable(): Boolean {
        // Before Android M there are no runtime permissions, so the answer is always true. Without
        // Play services it returns false, which sends callers to the permission request or the GPS
        // flow instead of fetching.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        val myRuntimePermissions = MyRuntimePermissions(activity)
        if (!myRuntimePermissions.isPlayServiceAvailable) {
            return false
        }
        val missingPermissions =
            myRuntimePermissions.checkMissingPermissions(RuntimePermissionsConstants.LOCATION_PERMISSIONS)
        return missingPermissions.isEmpty()
    }

    /**
     * Shown instead of the system prompt once location permission has been marked as permanently
     * denied.
     */
    private fun showEnablePermissionBottomSheet() {
        val locationPermissionEnableBottomSheet =
            LocationPermissionEnableBottomSheet.newInstance(null)
        Utils.showBottomSheet(
            locationPermissionEnableBottomSheet,
            fragmentManager,
            RequestFragment.FRAG_ENABLE_LOCATION_PERMISSION
        )
    }

    /**
     * After a permanent denial the system prompt no longer appears, so the bottom sheet is shown
     * instead. Otherwise only the missing permissions are requested, under request code 5, which
     * onRequestPermissionsResult checks for.
     */
    private fun requestLocationPermission() {
        if (testOrderViewModel?.isLocationPermissionDenied() == true) {
            showEnablePermissionBottomSheet()
            return
        }
        val runtimePermissions = MyRuntimePermissions(activity)
        val missingPermissions =
            runtimePermissions.checkMissingPermissions(RuntimePermissionsConstants.LOCATION_PERMISSIONS)
        requestPermissions(
            runtimePermissions.getMissingPermissions(missingPermissions),
            5
        )
    }

    private fun startGPSFlow() {
        checkLocationSettings()
    }

    /**
     * Checks device settings against the location request from CurrentLocationListener. On
     * success, getCurrentLocation checks permission before fetching. A resolvable failure opens
     * the system settings dialog through the activity with request code 3, so the dialog result is
     * delivered to the activity. Other failures are ignored.
     */
    private fun checkLocationSettings() {
        val mLocationRequest = CurrentLocationListener.getLocationRequest()
        val builder = LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest)
        val task = activity?.let {
            LocationServices.getSettingsClient(it).checkLocationSettings(builder.build())
        } as Task<LocationSettingsResponse>
        task.addOnSuccessListener {
            getCurrentLocation()
        }
        task.addOnFailureListener { e ->
            if (e is ResolvableApiException) {
                try {
                    e.startResolutionForResult(
                        activity,
                        3
                    )
                } catch (sendEx: IntentSender.SendIntentException) {
                    // the settings dialog could not be shown; nothing else to do
                }
            }
        }
    }

    /**
     * Fetches right away when permission is held; otherwise asks for it, and
     * onRequestPermissionsResult calls back here after a grant.
     */
    private fun getCurrentLocation() {
        if (isLocationPermissionAvailable()) {
            fetchCurrentLocation()
        } else {
            requestLocationPermission()
        }
    }

    /**
     * Shows the spinner and observes the shared location LiveData. The first emission hides the
     * spinner and stops updates. A non-null fix clears typedAddress and moves the camera, and
     * onCameraIdle then runs the address lookup and serviceability check.
     */
    private fun fetchCurrentLocation() {
        if (!isAdded) {
            return
        }
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar?.visibility = View.VISIBLE
        val locationListener =
            context?.let { CurrentLocationListener.getInstance(it) }
        locationListener?.observe(this){ lastLocObj ->
            requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            if (lastLocObj != null) {
                typedAddress = null
                val latLng = LatLng(lastLocObj.latitude, lastLocObj.longitude)
                navigateMapFromLatLng(latLng, ZOOM_LEVEL)
            }
            locationListener.removeLocationUpdates()
        }
    }
    /*
     * end of gps */
    /*This section controls the UI view visibility */
    private fun hideAllLayout() {
        // Hides only the serviceable and non-serviceable panels; the view containers are left to
        // the show methods.
        if (!isAdded) {
            return
        }
        hideServiceableState()
        hideNonServiceableState()
    }

    /**
     * Non-empty results mark as selected any address matching the current at-home selection and
     * open the saved list. Null or empty results fall back to the map. The location is fetched
     * there only when permission is already held, so this path never prompts.
     */
    private fun handleSavedAddressResponse(listSavedAddress: List<HomeAddress>?) {
        if (!isAdded) {
            return
        }
        this.listSavedAddress.clear()
        if (listSavedAddress != null && listSavedAddress.isNotEmpty()) {
            AnalyticsManager.getInstance().logEvents("address_listing_shown")
            for (homeAddress in listSavedAddress) {
                if (isItemSaved(homeAddress)) {
                    homeAddress.isSelected = true
                }
                this.listSavedAddress.add(homeAddress)
            }
            savedAddressAdapter?.notifyDataSetChanged()
            toggleState(STATE_SAVED_ADDRESS)
        } else {
            if (isLocationPermissionAvailable()) {
                fetchCurrentLocation()
            }
            toggleState(STATE_MAP)
        }
    }

    /**
     * True only when the current selection is an at-home pickup and its address id equals this
     * address's id. For example, with an at-home selection whose address id is 7, only the address
     * with id 7 matches. A pickup not at home matches nothing.
     */
    private fun isItemSaved(homeAddress: HomeAddress): Boolean {
        val homeAddressId = homeAddress.id
        val selectedLocationModel = mViewModelLocation?.selectedTestLocationModel
        val atHome = selectedLocationModel?.orderPickUpType?.atHome
        if (selectedLocationModel != null && atHome != null && atHome) {
            val locHomeAddress = selectedLocationModel.homeAddress
            return homeAddressId == locHomeAddress?.id
        }
        return false
    }

    /**
     * The spinner is shown before the pincode check. An observer is attached only when the
     * returned LiveData has no active observer, so the same LiveData returned again is not
     * observed twice. A null result is shown as non-serviceable.
     */
    private fun isLocationServiceable(homeAddress: HomeAddress) {
        if (!isAdded) {
            return
        }
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar?.visibility = View.VISIBLE
        val pincode = homeAddress.pincode ?: return
        val serviceableStateModelLiveData =
            mViewModelLocation?.getLocationServiceable(pincode) ?: return
        if (!serviceableStateModelLiveData.hasActiveObservers()) {
            serviceableStateModelLiveData.observe(this){ serviceableStateModel ->
                if (serviceableStateModel != null) {
                    handleServiceableResponse(serviceableStateModel, homeAddress)
                } else {
                    showNonServiceableState(homeAddress.addressModel?.formattedAddress)
                }
            }
        }
    }

    /**
     * Shows the map marker again after the lookup. A picked prediction's text replaces the
     * geocoded text on the address model before either panel shows it.
     */
    private fun handleServiceableResponse(
        serviceableStateModel: ServiceableStateModel,
        homeAddress: HomeAddress
    ) {
        requireView().findViewById<ImageView>(R.id.mapMarker).visibility = View.VISIBLE
        val isServiceable = serviceableStateModel.isServiceable
        if (typedAddress != null) {
            homeAddress.addressModel?.setFormattedAddress(typedAddress)
        }
        if (isServiceable) {
            showServiceableState(serviceableStateModel, homeAddress)
        } else {
            showNonServiceableState(homeAddress.addressModel?.formattedAddress)
        }
    }

    /**
     * Asks the model to turn the coordinates into an address. Only a HomeAddress result goes on to
     * the pincode step; any other result just stops the spinner.
     */
    private fun provideAddressFromLatLntAndCheckServiceability(latLng: LatLng?) {
        if (!isAdded) {
            return
        }
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar?.visibility = View.VISIBLE
        if (latLng == null) {
            return
        }
        val addressFromLatLngLiveData = mViewModelLocation?.getAddressFromLatLng(latLng) ?: return
        addressFromLatLngLiveData.observe(this) { responseType ->
            if (responseType != null && responseType is HomeAddress) {
                handleOnTaskCompleted(responseType)
            } else {
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
            }
        }
    }

    /* Start of Non Serviceable Section of Location Screen UI*/
    private fun showNonServiceableState(formattedAddress: String?) {
        // Both panels are hidden first, so the GONE check below always passes and the slide-up
        // animation plays on every call.
        if (!isAdded) {
            return
        }
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        hideServiceableState()
        hideNonServiceableState()
        if (requireView().findViewById<View>(R.id.layoutLocationNonServiceable).visibility == View.GONE) {
            requireView().findViewById<View>(R.id.layoutLocationNonServiceable).visibility = View.VISIBLE
            val animation = AnimationUtils.loadAnimation(activity, R.anim.slide_up)
            requireView().findViewById<View>(R.id.layoutLocationNonServiceable).startAnimation(animation)
            requireView().findViewById<CustomEditText>(R.id.editTextLocation).setText(formattedAddress)
        }
    }

    /* End of Non Serviceable Section of Location Screen UI*/
    /* Start of Serviceable Section of Location Screen UI*/
    private fun showServiceableState(
        serviceableStateModel: ServiceableStateModel,
        homeAddress: HomeAddress
    ) {
        // Unlike the non-serviceable path, the serviceable panel is not hidden first, so it
        // animates only when it was hidden. The city id from the response is copied onto the
        // address before it is stored for the Continue button.
        if (!isAdded) {
            return
        }
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        hideNonServiceableState()
        if (requireView().findViewById<View>(R.id.layoutLocationServiceable).visibility == View.GONE) {
            requireView().findViewById<View>(R.id.layoutLocationServiceable).visibility = View.VISIBLE
            val animation = AnimationUtils.loadAnimation(activity, R.anim.slide_up)
            requireView().findViewById<View>(R.id.layoutLocationServiceable).startAnimation(animation)
        }
        val city = serviceableStateModel.city
        homeAddress.city_id = city?.id
        this.homeAddress = homeAddress
        requireView().findViewById<ImageView>(R.id.imageViewLocationClearText).visibility =
            View.VISIBLE
        requireView().findViewById<CustomEditText>(R.id.editTextLocation)
            .setText(homeAddress.addressModel?.formattedAddress)
    }

    /* End of Serviceable Section of Location Screen UI*/
    /* Start of common state part of Location Screen UI*/
    private fun hideServiceableState() {
        if (!isAdded) {
            return
        }
        if (requireView().findViewById<View>(R.id.layoutLocationServiceable).visibility == View.VISIBLE) {
            requireView().findViewById<View>(R.id.layoutLocationServiceable).visibility = View.GONE
        }
    }

    /**
     * Same hide as hideServiceableState for the non-serviceable panel.
     */
    private fun hideNonServiceableState() {
        if (!isAdded) {
            return
        }
        if (requireView().findViewById<View>(R.id.layoutLocationNonServiceable).visibility == View.VISIBLE) {
            requireView().findViewById<View>(R.id.layoutLocationNonServiceable).visibility = View.GONE
        }
    }
    /*end of common state part of Location Screen UI*/
    /*end of location UI visibility logic */
    /*start of location search and select from list*/
    private fun handleAutoCompleteResponse(result: List<AutocompletePrediction>) {
        // Each prediction becomes an AddressModel holding its full text and place id. The list is
        // cleared and redrawn before refilling so stale rows are never bound. The caller passes
        // only non-empty lists, so an empty response keeps the previous predictions.
        if (!isAdded) {
            return
        }
        listLocationSearch.clear()
        locationSearchAdapter?.notifyDataSetChanged()
        for (item in result) {
            val fullText = item.getFullText(StyleSpan(Typeface.NORMAL)).toString()
            val placeId = item.placeId
            val addressModel = AddressModel()
            addressModel.setFormattedAddress(fullText)
            addressModel.setPlaceId(placeId)
            listLocationSearch.add(addressModel)
        }
        locationSearchAdapter?.notifyDataSetChanged()
        toggleState(STATE_SEARCH_PREDICTION)
    }

    /**
     * Empties the prediction list without changing the view state.
     */
    private fun clearPredictionList() {
        if (!isAdded) {
            return
        }
        listLocationSearch.clear()
        locationSearchAdapter?.notifyDataSetChanged()
    }

    /**
     * Calls for the current state return at once and do not hide the panels. For example,
     * STATE_MAP followed by STATE_MAP leaves any open panel visible. Otherwise both panels are
     * hidden and the matching container set is shown.
     */
    private fun toggleState(state: Int) {
        if (!isAdded) {
            return
        }
        if (mCurrentState == state) {
            return
        }
        mCurrentState = state
        hideAllLayout()
        if (state == STATE_MAP) {
            showMapState()
        } else if (state == STATE_SAVED_ADDRESS) {
            showSavedAddressState()
        } else if (state == STATE_SEARCH_PREDICTION) {
            showSearchPredictionState()
        }
    }

    /**
     * The saved-address shortcut appears only when at least one saved address was loaded.
     */
    private fun showMapState() {
        if (!isAdded) {
            return
        }
        if (listSavedAddress.isEmpty()) {
            requireView().findViewById<ImageButton>(R.id.imgBtnNavigateSavedAddress).visibility = View.GONE
        } else {
            requireView().findViewById<ImageButton>(R.id.imgBtnNavigateSavedAddress).visibility = View.VISIBLE
        }
        requireView().findViewById<ConstraintLayout>(R.id.autocompletePlacesContainer).visibility = View.GONE
        requireView().findViewById<View>(R.id.clLocationEdit).visibility = View.GONE
        requireView().findViewById<View>(R.id.clMapEdit).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.mapViewContainer).visibility = View.VISIBLE
        requireView().findViewById<CustomEditText>(R.id.editTextLocation).clearFocus()
    }

    /**
     * Shows only the saved-address list; the map, the search results and the map-edit bar are
     * hidden.
     */
    private fun showSavedAddressState() {
        if (!isAdded) {
            return
        }
        requireView().findViewById<ImageButton>(R.id.imgBtnNavigateSavedAddress).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.autocompletePlacesContainer).visibility = View.GONE
        requireView().findViewById<View>(R.id.clMapEdit)?.visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.mapViewContainer).visibility = View.GONE
        requireView().findViewById<CustomEditText>(R.id.editTextLocation).clearFocus()
        requireView().findViewById<View>(R.id.clLocationEdit).visibility = View.VISIBLE
    }

    /**
     * Keeps the map-edit bar with its search field and replaces the map with the prediction list.
     */
    private fun showSearchPredictionState() {
        if (!isAdded) {
            return
        }
        requireView().findViewById<View>(R.id.clLocationEdit).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.mapViewContainer).visibility = View.GONE
        requireView().findViewById<View>(R.id.clMapEdit).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.autocompletePlacesContainer).visibility = View.VISIBLE
    }

    /**
     * moveCamera jumps without animation. The resulting camera idle event starts the address and
     * serviceability lookup. Nothing happens before the map is ready.
     */
    private fun navigateMapFromLatLng(latLng: LatLng, zoomLevel: Float) {
        if (!isAdded) {
            return
        }
        mGoogleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel))
    }

    /* Start of google place prediction*/
    private fun requestLocationPredictions(query: String) {
        // Each call creates a new session token and request; the latest request is kept in
        // autocompletePredictionRequest.
        if (!isAdded) {
            return
        }
        val sessionToken = AutocompleteSessionToken.newInstance()
        autocompletePredictionRequest = getAutoCompletePredictionRequest(query, sessionToken)
        val task = autocompletePredictionRequest?.let { placesClient?.findAutocompletePredictions(it) }
        task?.addOnSuccessListener { response ->
            if (response.autocompletePredictions.isNotEmpty()) {
                handleAutoCompleteResponse(response.autocompletePredictions)
            }
        }
        task?.addOnFailureListener { exception: Exception? ->
            if (exception is ApiException) {
               exception.statusCode.toString()
            }
        }
    }

    /**
     * Predictions are limited to the country code "in" and tied to the given session token.
     */
    private fun getAutoCompletePredictionRequest(
        query: String,
        token: AutocompleteSessionToken
    ): FindAutocompletePredictionsRequest {
        return FindAutocompletePredictionsRequest.builder()
            .setCountry("in")
            .setSessionToken(token)
            .setQuery(query)
            .build()
    }

    /**
     * The bounds check drops taps on positions that no longer exist after the list changed. The
     * text watcher is removed before setText so that filling in the picked text sends no new
     * search. The clear and saved-address buttons add it back.
     */
    private fun handleOnPredictionClick(position: Int) {
        if (!isAdded) {
            return
        }
        if (position < listLocationSearch.size) {
            requireView().findViewById<CustomEditText>(R.id.editTextLocation).clearFocus()
            hideKeyboard()
            val addressResult = listLocationSearch[position]
            val placeId = addressResult.placeId
            typedAddress = addressResult.formattedAddress
            requireView().findViewById<CustomEditText>(R.id.editTextLocation).removeTextChangedListener(this)
            requireView().findViewById<CustomEditText>(R.id.editTextLocation).setText(typedAddress)
            getPlaceByPlaceIdAndCheckServiceablity(placeId!!)
        }
    }

    /**
     * Asks only for id, name and coordinates. With coordinates, it switches to the map and moves
     * the camera, so the camera idle event runs the lookup, and the picked text then replaces the
     * geocoded address.
     */
    private fun getPlaceByPlaceIdAndCheckServiceablity(placeId: String) {
        val placeFields = listOf(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG)
        val request = FetchPlaceRequest.builder(placeId, placeFields).build()
        placeId.let {
            val placeResponse = placesClient?.fetchPlace(request)
            placeResponse?.addOnSuccessListener { fetchPlaceResponse: FetchPlaceResponse ->
                val place = fetchPlaceResponse.place
                val latLng = place.latLng
                if (latLng != null) {
                    toggleState(STATE_MAP)
                    navigateMapFromLatLng(latLng, ZOOM_LEVEL)
                }
            }
            placeResponse?.addOnFailureListener { exception: Exception? ->
                if (exception is ApiException) {
                    exception.statusCode.toString()
                }
            }
        }
    }

    /* End of google place prediction*/
/* End of search from list */
/* Start to Save Home Location in Cart Model */
    private fun setLocationFromSavedAddresses() {
        // Does nothing without an adapter. A negative selection or an empty list shows an error
        // toast. An address without a pincode is silently skipped. Serviceability is checked again
        // before saving, and isPartialAddress is false so "address_selected" is logged.
        val selectedPosition = savedAddressAdapter?.selectedPosition ?: return
        if (selectedPosition < 0 || listSavedAddress.isEmpty()) {
            Utils.showErrorToast(
                activity,
                getString(R.string.error_select_test_location)
            )
            return
        }
        val address = listSavedAddress[selectedPosition]
        val pincode = address.pincode
        if (pincode != null) {
            Utils.showLoader(activity)
            mViewModelLocation?.getLocationServiceable(pincode)?.observe(this) { serviceableStateModel: ServiceableStateModel? ->
                Utils.hideLoader()
                if (serviceableStateModel == null || !serviceableStateModel.isServiceable) {
                    AlertDialogUtils.showCustomAlertDialog(
                        activity,
                        getString(R.string.alert_text),
                        getString(R.string.error_location_not_serviceable),
                        null,
                        getString(R.string.btn_okay)
                    )
                    return@observe
                }
                setSelectedLocation(address, false, false)
            }
        }
    }

    /**
     * Utils.getLocation builds the location, and only its homeAddress is sent to the cart with
     * forceUpdate. The observer removes itself after the first response, so later emissions cannot
     * repeat navigation. Status code 2000 opens the cart-conflict dialog. Any other status stores
     * the selection and moves on. A null response only hides the loader.
     */
    internal fun setSelectedLocation(
        homeAddress: HomeAddress,
        isPartialAddress: Boolean,
        forceUpdate: Boolean
    ) {
        val location = Utils.getLocation(true, homeAddress)
        val tempHomeAddress = location.homeAddress ?: return
        Utils.showLoader(activity)
        val homeAddressLiveData = testOrderViewModel?.setTestHomeLocationInCart(tempHomeAddress, forceUpdate)
        homeAddressObsever = Observer { myCartResponse: MyCartResponse? ->
            Utils.hideLoader()
            if (myCartResponse != null) {
                val status = myCartResponse.status
                if (status != null && status.code == 2000) {
                    showLocationChangeAlert(homeAddress, isPartialAddress, status)
                } else {
                    if (!isPartialAddress) {
                        AnalyticsManager.getInstance()
                            .logEvents("address_selected")
                    }
                    mViewModelLocation?.setSelectedTestLocation(location)
                    goToNextScreen()
                }
            }
            if (homeAddressLiveData != null) {
                homeAddressObsever?.let {
                    homeAddressLiveData.removeObserver(
                        it
                    )
                }
            }
        }
        homeAddressLiveData?.observe(this, homeAddressObsever!!)
    }

    /**
     * The count covers only items with a non-null name. For example, three cart items with one
     * unnamed give 2 and "A, B". The negative callback repeats the save with forceUpdate true.
     */
    internal fun showLocationChangeAlert(
        homeAddress: HomeAddress,
        isPartialAddress: Boolean,
        myCartResponseStatus: MyCartResponseStatus
    ) {
        val itemNames = ArrayList<String>()
        val cartItems = myCartResponseStatus.data
        if (cartItems != null && cartItems.isNotEmpty()) {
            for (cartItem in cartItems) {
                val itemName = cartItem.itemName
                if (itemName != null) {
                    itemNames.add(itemName)
                }
            }
        }
        val cartItemCount = itemNames.size
        val itemNamesString = TextUtils.getCombinedStringList(itemNames, ", ", false)
        AlertDialogUtils.showCustomSubscriptionAlertDialog(
            activity,
            getString(
                R.string.msg_cart_alert_msg,
                cartItemCount,
                itemNamesString
            ),
            getString(R.string.msg_alert_cart_remove),
            null,
            object : AlertDialogUtils.CustomDialogListener {
                // Opens the list through showCECList only when the current selection is not an
                // at-home pickup; otherwise nothing happens.
                override fun positiveButtonClicked() {
                    val selectedLocationModel = testOrderViewModel?.selectedTestLocationModel
                    if (selectedLocationModel != null && selectedLocationModel.orderPickUpType?.atHome == false) {
                        showCECList()
                    }
                }

                override fun negativeButtonClicked() {
                    setSelectedLocation(homeAddress, isPartialAddress, true)
                }
            },
            getString(R.string.alert_btn_remove_and_continue),
            getString(R.string.alert_select_available_location)
        )
    }

    /**
     * reqAction decides where the screen goes after a save. RequestAction.ACTION_SET_LOCATION finishes, RequestAction.ACTION_PLACE_NEW_ORDER adds the test to the
     * cart, RequestAction.ACTION_OPEN_ORDER_FLOW finishes and opens the order flow, and RequestAction.ACTION_CHOOSE_DIFFERENT_ORDER_LOCATION returns RESULT_OK. Any other value
     * stays on this screen.
     */
    internal fun goToNextScreen() {
        when (reqAction) {
            RequestAction.ACTION_SET_LOCATION -> {
                finishActivity()
            }

            RequestAction.ACTION_PLACE_NEW_ORDER -> {
                addToCart()
            }

            RequestAction.ACTION_OPEN_ORDER_FLOW -> {
                finishActivity()
                (activity as BaseFragmentActivity).openOrderActivity(
                    RequestFragment.FRAG_TESTS_PACKAGES,
                    RequestAction.ACTION_OPEN_ORDER_FLOW,
                    R.anim.in_from_right,
                    R.anim.out_to_left
                )
            }

            RequestAction.ACTION_CHOOSE_DIFFERENT_ORDER_LOCATION -> {
                activity?.setResult(Activity.RESULT_OK, null)
                activity?.finish()
            }

            else -> {}
        }
    }

    /**
     * Needs a non-empty "argTestDetails" JSON argument, which is read as a TestDetail; without it
     * the screen stays open. On a confirmed add, two analytics events are logged and the activity
     * finishes. The loader is hidden on every emission.
     */
    private fun addToCart() {
        if (arguments != null && requireArguments().containsKey("argTestDetails")) {
            val reqObj = requireArguments().getString("argTestDetails")
            if (TextUtils.isNotEmpty(reqObj)) {
                val testDetail = JsonUtils.objectify(
                    reqObj,
                    TestDetail::class.java
                ) as TestDetail
                Utils.showLoader(context)
                testOrderViewModel?.let {
                    it.addItemToCart(testDetail)?.observe(this) { isItemAdded: Boolean? ->
                        if (isItemAdded != null && isItemAdded) {
                            val eventBundle = Bundle()
                            eventBundle.putString("type", "test")
                            AnalyticsManager.getInstance()
                                .logEvents("add_to_cart", eventBundle)
                            AnalyticsManager.getInstance()
                                .logEvents(
                                    "add_to_cart_empty_cart",
                                    eventBundle
                                )
                            finishActivity()
                        }
                        Utils.hideLoader()
                    }
                }
            }
        }
    }

    /* End to Save Home Location in Cart Model */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only request code 5 is handled. Results are scanned from the end, and the first denial
        // stops processing. If no rationale should be shown for fine location, the denial is
        // recorded so the next request shows the bottom sheet. When nothing is denied, including
        // when the arrays are empty, getCurrentLocation runs and checks permission again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 5) {
            for (i in permissions.indices.reversed()) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    activity?.let {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                it,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            )
                        ) {
                            testOrderViewModel?.setIsLocationPermissionDenied(true)
                        }
                    }
                    return
                }
            }
            getCurrentLocation()
        }
    }
}

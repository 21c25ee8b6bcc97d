/*
 * Hosts the customer app's main screen: a bottom navigation bar that swaps Home, Tests, Profile
 * and Help fragments into one container, and a toolbar whose location, search, notification and
 * cart taps are posted as flow requests on the shared fragment activity view model. On creation it
 * sets up Firebase Remote Config, reads any in-app notification extra from the launching intent,
 * then wires view models, observers and listeners in initComponents. The cart LiveData drives the
 * badge, location label and empty state. A session-expiry observer registered with observeForever
 * restarts the app from the splash screen and must be removed by hand.
 */
package com.valvilio.android.customer.home.view.ui

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.service.model.AppRemoteConfig
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.constants.RequestAction
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.fcm.NotificationPayload
import com.valvilio.android.customer.lab.view.ui.TestsFragment
import com.valvilio.android.customer.lab.viewmodel.TestListViewModel
import com.valvilio.android.customer.order.service.model.response.cart.Cart
import com.valvilio.android.customer.order.view.ui.order.OrderDetailBottomSheet
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.profile.view.ui.login.LoginActivity
import com.valvilio.android.customer.profile.view.ui.login.LoginFragment
import com.valvilio.android.customer.profile.view.ui.profile.BasicProfileFragment
import com.valvilio.android.customer.profile.view.ui.profile.HelpFragment
import com.valvilio.android.customer.profile.viewmodel.LoginViewModel
import com.valvilio.android.customer.utils.AlertDialogUtils
import com.valvilio.android.customer.utils.Helper
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.MyRuntimePermissions
import com.valvilio.android.customer.utils.Prefs
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity :BaseFragmentActivity(),  BottomNavigationView.OnNavigationItemSelectedListener {

    private lateinit var testListViewModel: TestListViewModel
    // Stays null until initComponents runs; every use goes through a null-safe call, so calls made
    // earlier do nothing.
    private var testOrderViewModel: TestOrderViewModel? = null
    // Set by updateUI so the home fragment and toolbar listeners are set up at most once per call
    // path; onNewIntent clears it.
    private var isUIUpdated = false
    private lateinit var remoteConfig: FirebaseRemoteConfig

    // Reacts only to true. The view model flag is cleared and the observer removed before the
    // restart, so the same expiry is not handled twice; removal is manual because observeForever
    // is not tied to this activity's lifecycle.
    private val userSessionObserver: Observer<Boolean> = object : Observer<Boolean> {
        override fun onChanged(aBoolean: Boolean?) {
            if (aBoolean != null && aBoolean) {
                testOrderViewModel?.setUserSessionExpiration(false)
                removeSessionExpireObserver()
                setAppAlreadyRunning(false)
                startAppAgain()
            }
        }
    }

    private fun startAppAgain() {
        // NEW_TASK together with CLEAR_TASK drops this activity and the rest of its task, so the
        // splash screen starts a fresh stack.
        val goSplashScreen =
            Intent(this@MainActivity, SplashActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(goSplashScreen)
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The 3600-second minimum fetch interval means a fetch within an hour of the last one is
        // served from cache; the XML defaults apply until fetched values are activated.
        remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        fetchWelcome()

        // Set to true here and reset to false by removeSessionExpireObserver and the session
        // observer.
        setAppAlreadyRunning(true)
        extractData()
        initComponents()
    }

    // The listener is bound to this activity, so it is dropped when the activity stops. Only a
    // successful fetch leads to the version check; a failed one shows nothing.
    private fun fetchWelcome() {
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this, object : OnCompleteListener<Boolean?> {
                override fun onComplete(task: Task<Boolean?>) {
                    if (task.isSuccessful) {
                        showAppUpdateAlertDialog()
                    }
                }
            })
    }

    // The remote entry is a JSON string parsed into AppRemoteConfig. Example: installed
    // versionCode 41 and remote version_code "42" gives 42 > 41, so the alert path runs; "41" or
    // lower does nothing. An empty string or a null version_code skips the check, and a missing
    // force_update counts as false.
    private fun showAppUpdateAlertDialog() {
        try {
            val manager = packageManager
            val info: PackageInfo = manager.getPackageInfo(this.packageName, 0)
            val versionCode = info.versionCode
            val remoteConfigPackage = remoteConfig.getString("android_version_config")
            if (remoteConfigPackage.isNotEmpty()) {
                val config = JsonUtils.objectify(remoteConfigPackage,
                        AppRemoteConfig::class.java) as AppRemoteConfig
                config.version_code?.let {
                    val forceUpdate  = config.force_update ?: false
                    val versionCodeApp = it.toInt()
                    // Remote version newer than the installed one
                    if(versionCodeApp > versionCode){
                        showAppUpdateAlert(forceUpdate)
                    }

                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    // Only a forced update shows a dialog; a newer non-forced version produces no UI. The negative
    // button does nothing.
    private fun showAppUpdateAlert(forceUpdate: Boolean) {
        if (forceUpdate) {
            AlertDialogUtils.showForceUpdateAppDialog(this,
                object : AlertDialogUtils.CustomDialogListener {
                    override fun positiveButtonClicked() {
                        Helper.redirectToPlayStore(this@MainActivity)
                    }

                    override fun negativeButtonClicked() {

                    }
                })
        }
    }

    // From any other tab, back selects the home tab, which goes through onNavigationItemSelected
    // and loads a new HomeFragment; only on the home tab is the double-press exit check used.
    override fun navigateBack() {
        if (bottomNavigation.selectedItemId != R.id.tab_home) {
            bottomNavigation.selectedItemId = R.id.tab_home
        } else {
            estimateDoubleBackPress()
        }
    }

    // The observer is removed before super.onDestroy because observeForever would otherwise keep
    // it registered after the activity is gone.
    override fun onDestroy() {
        removeSessionExpireObserver()
        super.onDestroy()
    }

    // The finally block resets the running flag even if getting the LiveData or removing the
    // observer throws.
    private fun removeSessionExpireObserver() {
        try {
            if (testOrderViewModel != null) {
                val data = testOrderViewModel?.hasUserSessionExpired()
                data?.removeObserver(userSessionObserver)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            setAppAlreadyRunning(false)
        }
    }

    // Toolbar taps only post a RequestAction to newFlowRequest for whatever observes it; if the
    // view model or LiveData is null the tap is ignored. Retry reruns the cart load.
    override fun onClick(v: View?) {
        super.onClick(v)
        when (v) {
            tvHomeLocation -> {
                AnalyticsManager.getInstance().logEvents("choose_location_clicked")
                fragmentActivityViewModel?.newFlowRequest?.let {
                    it.value = RequestAction.ACTION_SET_LOCATION
                }
            }
            ivSearch -> {
                fragmentActivityViewModel?.newFlowRequest?.let {
                    it.value = RequestAction.ACTION_OPEN_SEARCH_FLOW
                }
            }
            ivNotification -> {
                fragmentActivityViewModel?.newFlowRequest?.let {
                    it.value = RequestAction.ACTION_OPEN_NOTIFICATION_FLOW
                }
            }
            flSearchCart -> {
                AnalyticsManager.getInstance().logEvents("clicked_cart_icon")
                fragmentActivityViewModel?.newFlowRequest?.let {
                    it.value = RequestAction.ACTION_OPEN_CART_FLOW
                }
            }
            btnRetry -> {
                getCartItemsAndUpdateUI()
            }
        }
    }

    // Runs for later intents delivered to this activity and, through extractData, for the
    // launching intent. containsKey never returns null, so the key's presence is the real test.
    // The extra is a JSON string parsed into a NotificationPayload.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        isUIUpdated = false
        if (intent?.extras != null && intent.extras?.containsKey("argInAppNotification") != null && intent.extras?.containsKey("argInAppNotification") as Boolean) {
            notificationPayload = JsonUtils.objectify(intent.extras?.getString("argInAppNotification"), NotificationPayload::class.java) as NotificationPayload
            showNotificationDetail(notificationPayload)
        }
    }
    // The payload id is passed as the order argument of the detail sheet. Dismissing it refreshes
    // the toolbar only while the home tab is selected. If fragmentManager is null the sheet is not
    // shown.
    private fun showNotificationDetail(notificationPayload: NotificationPayload?) {
        val args = Bundle()
        args.putString("argExtraObjectNotification", notificationPayload?.payloadId)
        val sheet = OrderDetailBottomSheet.newInstance(args).apply {
            setOrderOptionSelectionListener(object : OrderDetailBottomSheet.OrderOptionSelectionListener {
                override fun onOrderCancelSelected(source: Any?) {

                }

                override fun onDismiss() {
                    refreshBookingList()
                }
            })
        }
        fragmentManager?.let {
            sheet.show(it, RequestFragment.FRAG_BOOKING_DETAIL.toString())
        }
    }

    override fun extractData() {
        onNewIntent(intent)
    }

    // View models are fetched before any observer is attached, because the observers and
    // getCartItemsAndUpdateUI read testOrderViewModel. A stored "prefsOrderDetails" entry is
    // cleared on every run.
    override fun initComponents() {
        btnRetry.setOnClickListener(this@MainActivity)
        Prefs.removePref("prefsOrderDetails")
        testListViewModel = ViewModelProviders.of(this).get(TestListViewModel::class.java)
        testOrderViewModel = ViewModelProviders.of(this).get(TestOrderViewModel::class.java)

        // Any non-empty value switches the bar to the tests tab; the value itself is not passed
        // on.
        fragmentActivityViewModel?.exploreTestsAndPackagesLiveData?.observe(this,
                object:Observer<String>{
                    override fun onChanged(selectedTab:String?) {
                        showTestAndPackageScreen(selectedTab)
                    }
                })
        testOrderViewModel?.apply {
            hasUserSessionExpired().observeForever(userSessionObserver)
        }
        bottomNavigation.setOnNavigationItemSelectedListener(this)
        bottomNavigation.isItemHorizontalTranslationEnabled = false
        updateUI()
        getCartItemsAndUpdateUI()
        MyRuntimePermissions(this@MainActivity).isPlayServiceAvailable
        val loginViewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        // The flag is set before the login screen opens, so a second run against the same view
        // model does not open it again.
        if (!loginViewModel.onBoardingVisiblity) {
            loginViewModel.onBoardingVisiblity = true
            startLoginActivity()
        }
    }

    // The loader stays visible until the first cart emission. Each call, including each retry,
    // attaches another lifecycle-bound observer to cartItems.
    private fun getCartItemsAndUpdateUI() {

        if (testOrderViewModel != null) {
            loader.visibility = View.VISIBLE
            testOrderViewModel?.cartItems?.observe(this@MainActivity,
                    object : Observer<Cart> {
                        override fun onChanged(cartModel: Cart?) {
                            if (cartModel != null && cartModel.items != null) {
                                if (llEmptyState.visibility == View.VISIBLE) {
                                    llEmptyState.visibility = View.GONE
                                }
                                setTestLocationDetail()
                                // Badge counts items plus subscriptions: 2 items and 1
                                // subscription show 3.
                                val cartItemCount = cartModel.items.size + cartModel.subscriptions.size
                                Utils.updateCartCount(ivCart, tvCartCount, cartItemCount)
                            } else {
                                // A null cart or null item list shows the empty state instead of
                                // the badge.
                                llEmptyState.visibility = View.VISIBLE
                            }
                            loader.visibility = View.GONE
                        }
                    })
        }

    }

    // Called only from initComponents; the guard stops a second home fragment and duplicate
    // listener setup.
    private fun updateUI() {
        if (!isUIUpdated) {
            isUIUpdated = true
            initListeners()
            loadFragment(HomeFragment.newInstance(null))
        }
    }

    private fun initListeners() {
        tvHomeLocation.setOnClickListener(this@MainActivity)
        ivSearch.setOnClickListener(this@MainActivity)
        ivNotification.setOnClickListener(this@MainActivity)
        flSearchCart.setOnClickListener(this@MainActivity)
    }

    // Runs on every return to the screen, for example after login or the cart, so the label and
    // badge pick up changes made elsewhere, using the view model's cartCount rather than the cart
    // LiveData.
    override fun onResume() {
        super.onResume()
        refreshActivity()
    }

    private fun refreshBookingList() {
        if (bottomNavigation.selectedItemId == R.id.tab_home) {
            refreshActivity()
        }
    }

    private fun refreshActivity() {
        setTestLocationDetail()
        testOrderViewModel?.cartCount?.let {
            Utils.updateCartCount(ivCart, tvCartCount, it)
        }
    }

    private fun showTestAndPackageScreen(selectedTab: String?) {
        if (TextUtils.isNotEmpty(selectedTab)) {
            if (bottomNavigation != null) {
                bottomNavigation.selectedItemId = R.id.tab_tests
            }
        }
    }

    // Without a selected location the label shows the default city name. With one, a home pickup
    // uses the home address type as tag and the home address, and any other pickup uses the CEC
    // title string and the CEC address. A non-empty tag is uppercased on its own line above the
    // address, so a tag "home" becomes "HOME" followed by a newline and the formatted address. If
    // the pickup type or atHome is null, the label keeps its previous text.
    private fun setTestLocationDetail() {
        if (testOrderViewModel?.selectedTestLocationModel == null) {
            tvHomeLocation.text = testOrderViewModel?.defaultCityName
        } else {
            val testLocationModel = testOrderViewModel?.selectedTestLocationModel
            testLocationModel?.let {
                if(testLocationModel.orderPickUpType != null){
                    val atHome = testLocationModel.orderPickUpType?.atHome
                    if(atHome != null){
                        val tag: String?
                        val formattedAddress: String?
                        if (atHome) {
                            tag = testLocationModel.homeAddress?.addressType
                            formattedAddress = testLocationModel.homeAddress?.addressModel?.formattedAddress
                        } else {
                            tag = getString(R.string.title_location_cec)
                            formattedAddress = testLocationModel.cecModel?.addressModel?.formattedAddress
                        }
                        var text: String? = formattedAddress
                        if (tag?.isNotEmpty() == true)
                            text = "${tag.toUpperCase()}\n$formattedAddress"

                        tvHomeLocation.text = text
                    }
                }
            }
        }
    }

    // Returning true lets the bar highlight the tapped item. A logged-out profile tap returns
    // false, so the previous tab stays selected while login opens. Unknown ids also return false.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.tab_home -> {
                loadFragment(HomeFragment.newInstance(null))
                return true
            }
            R.id.tab_tests -> {
                loadFragment(TestsFragment.newInstance(null))
                return true
            }
            R.id.tab_profile -> {
                if (testOrderViewModel?.isLoggedIn == true) {
                    loadFragment(BasicProfileFragment.newInstance(null))
                } else {
                    startLoginActivity()
                    return false
                }

                return true
            }
            R.id.tab_help -> {
                loadFragment(HelpFragment.newInstance(null))
                return true
            }
            else -> {
            }
        }
        return false
    }

    // The request code ties the result to onActivityResult, where a successful login or sign-up
    // switches to the home tab.
    private fun startLoginActivity() {

        startActivityForResult(Intent(this@MainActivity, LoginActivity::class.java)
                .putExtra("sourceScreen", "profile")
                .putExtra("reqReqFragment", RequestFragment.FRAG_LOGIN)
                , LoginFragment.RESULT_LOGIN_OR_SIGNUP)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Setting selectedItemId goes through onNavigationItemSelected, so the home fragment is
        // reloaded rather than just highlighted.
        if (requestCode == LoginFragment.RESULT_LOGIN_OR_SIGNUP && resultCode == RESULT_OK) {
            bottomNavigation.selectedItemId = R.id.tab_home
        }
    }

    // Every tab load replaces the container and is pushed onto the back stack unnamed, so the
    // stack grows by one entry per tab switch.
    private fun loadFragment(fragment: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frame_container, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }
}

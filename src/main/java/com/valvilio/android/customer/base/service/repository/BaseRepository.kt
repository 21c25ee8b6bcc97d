/*
 * Keeps the app's session, cart, test-location and in-progress order state in Prefs, mostly as
 * JSON strings or string sets, and starts backend calls whose results come back as LiveData. Each
 * network method adds an APIController call, with this repository as listener, to
 * networkDisposable and returns a LiveData. The reply then reaches onSuccess or onError, which
 * pick a branch by request code, update that LiveData and persist related values. Subclasses must
 * set context and networkDisposable before any network call or clearRepository. Session expiry is
 * held in a companion LiveData, so every repository instance shares it.
 */
package com.valvilio.android.customer.base.service.repository

import android.content.Context
import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.firebase.iid.FirebaseInstanceId
import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.callbacks.APIResponseListener
import com.valvilio.android.customer.base.service.APIController
import com.valvilio.android.customer.location.service.model.common.TestLocationModel
import com.valvilio.android.customer.location.service.model.response.AvailableCentreResponse
import com.valvilio.android.customer.location.service.model.response.CentreAvailable
import com.valvilio.android.customer.order.service.model.request.OrderRequest
import com.valvilio.android.customer.order.service.model.response.cart.CartItem
import com.valvilio.android.customer.order.service.model.response.cart.CartSubscription
import com.valvilio.android.customer.profile.service.enitites.FamilyMember
import com.valvilio.android.customer.profile.service.enitites.User
import com.valvilio.android.customer.profile.service.model.response.file.FileUploadResponse
import com.valvilio.android.customer.profile.service.model.response.otp.FCMTokenSyncRequest
import com.valvilio.android.customer.profile.service.model.response.profile.relation.AppConfig
import com.valvilio.android.customer.profile.service.model.response.profile.relation.ConfigResponse
import com.valvilio.android.customer.utils.FileUtils
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.Prefs
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils

import io.reactivex.disposables.CompositeDisposable

/**
 * Implements the API listener itself, so every request started here reports back to the onSuccess
 * and onError of the same instance.
 */
abstract class BaseRepository : APIResponseListener<Any?> {
    var context: Context? = null
    /**
     * Must be assigned by the subclass before any method that adds to it, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var networkDisposable: CompositeDisposable

    private val availableCentres = MutableLiveData<List<CentreAvailable>?>()


    fun clearRepository() {
        // clear() cancels pending calls but keeps the container usable for later requests. The
        // isDisposed check skips the call once the container has been disposed.
        if (!networkDisposable.isDisposed)
            networkDisposable.clear()
    }

    fun getUser(): User? {
        val userDetail = Prefs.getPrefsString("prefs_user_detail")
        // Returns null when nothing is stored. The non-null assertion is only reached after the
        // emptiness check has passed.
        return if (TextUtils.isNotEmpty(userDetail)) JsonUtils.objectify(
                userDetail!!,
                User::class.java
            ) as User
        else null
    }

    val userId: String? get() {
        return Prefs.getPrefsString("prefs_user_id")
    }

    fun isLoggedIn(): Boolean {
        return Prefs.getPrefsBoolean("prefs_is_logged_in")
    }

    private var logoutLiveData = MutableLiveData<Boolean>()
    fun logout(): MutableLiveData<Boolean> {
        networkDisposable.add(
            APIController.getInstance(
                context,
                "/user-service/api/v1/user/"
            ).logout(this)
        )
        // Each call returns a new LiveData with no value. A new observer therefore does not
        // receive a true left over from an earlier logout, and the "logout" branches of onSuccess
        // and onError write to this latest instance.
        logoutLiveData = MutableLiveData()
        return logoutLiveData
    }

    fun clearLogoutData() {
        // Deletes every file in the storage location and wipes all prefs. Logout success, logout
        // failure and any 401 response all end here.
        FileUtils.deleteAllFiles(FileUtils.getStorageLoc(null))
        Prefs.clear()
    }


    fun hasUserSessionExpired(): MutableLiveData<Boolean> {
        return onUserSessionExpired
    }

    fun setUserSessionExpiration(hasExpired: Boolean) {
        // Uses setValue, so LiveData requires this to run on the main thread.
        onUserSessionExpired.value = hasExpired
    }

    /**
     * Common Models
     **/
    fun getSelectedTestLocation(): String {
        return Prefs.getPrefsString("prefsSelectedTestLocation")
    }

    fun getSelectedTestLocationModel(): TestLocationModel? {
        // Reads the same key as getSelectedTestLocation but parses it into a model, giving null
        // when the key is empty.
        return if (TextUtils.isNotEmpty(Prefs.getPrefsString("prefsSelectedTestLocation"))) {
            JsonUtils.objectify(
                Prefs.getPrefsString("prefsSelectedTestLocation"),
                TestLocationModel::class.java
            ) as TestLocationModel
        } else null
    }

    fun updateTestLocationForReviewOrder(detail: TestLocationModel) {
        // Besides replacing the stored location, it copies the pickup details into the persisted
        // in-progress order.
        Prefs.removePref("prefsSelectedTestLocation")
        Prefs.setPrefs("prefsSelectedTestLocation", JsonUtils.jsonify(detail))
        setInProcessOrderLocation(detail)
    }

    private fun updateTestLocation(detail: TestLocationModel?) {
        // A null detail removes the key instead of storing "null", so later readers see an empty
        // string and return null.
        if (detail == null) Prefs.removePref("prefsSelectedTestLocation") else
            Prefs.setPrefs("prefsSelectedTestLocation", JsonUtils.jsonify(detail))
    }

    fun setSelectedTestLocation(detail: TestLocationModel?) {
        updateTestLocation(detail)
    }

    /**
     * Loads the saved order JSON, or starts a new OrderRequest if none is stored. It copies the
     * pickup type and then fills fields depending on atHome. If atHome is null, only the pickup
     * type changes before the order is saved back.
     */
    private fun setInProcessOrderLocation(locationDetails: TestLocationModel) {
        var inProcessOrderRequest: OrderRequest?
        if (TextUtils.isNotEmpty(Prefs.getPrefsString("prefsOrderDetails"))) {
            inProcessOrderRequest = JsonUtils.objectify(
                Prefs.getPrefsString("prefsOrderDetails"),
                OrderRequest::class.java
            ) as OrderRequest
        } else {
            inProcessOrderRequest = OrderRequest()
        }

        inProcessOrderRequest.setPickUpType(locationDetails.orderPickUpType)

        inProcessOrderRequest.getPickUpType()?.atHome?.let {
            // When atHome is true, the home address is used and pincode and city are set. When it
            // is false, the centre address is used and the centre id goes onto the pickup type.
            inProcessOrderRequest.setLocation(if (it) locationDetails.homeAddress?.addressModel else locationDetails.cecModel?.addressModel)
            if (it) {
                inProcessOrderRequest.setPincode(locationDetails.homeAddress?.pincode)
                inProcessOrderRequest.setCity(locationDetails.homeAddress?.city_id)
            } else inProcessOrderRequest.getPickUpType()?.cecId = locationDetails.cecModel?.id
        }
        Prefs.setPrefs("prefsOrderDetails", JsonUtils.jsonify(inProcessOrderRequest))
    }


    /**
     * Only User and FamilyMember set a patient id. Any other object leaves the id as it was, but
     * the order is still written back.
     */
    fun setInProcessOrderPatient(patient: Any) {
        var inProcessOrderRequest: OrderRequest? = null
        if (TextUtils.isNotEmpty(Prefs.getPrefsString("prefsOrderDetails"))) {
            inProcessOrderRequest = JsonUtils.objectify(
                Prefs.getPrefsString("prefsOrderDetails"),
                OrderRequest::class.java
            ) as OrderRequest
        }

        if (inProcessOrderRequest == null)
            inProcessOrderRequest = OrderRequest()

        if (patient is User) {
            inProcessOrderRequest.setPatientId(patient.getLIMSId())
        } else if (patient is FamilyMember) {
            inProcessOrderRequest.setPatientId(patient.getLIMSId())
        }

        Prefs.setPrefs("prefsOrderDetails", JsonUtils.jsonify(inProcessOrderRequest))
    }

    fun resetInProcessOrderDetails() {
        // Cart item ids and the cart id are kept; only the order and the subscription ids are
        // removed.
        Prefs.removePref("prefsOrderDetails")
        Prefs.removePref("pref_cart_subscriptions")
    }


    fun updateCartID(cartId: String) {
        Prefs.setPrefs("prefs_cart_id", cartId)
    }

    val cartId: String get() = Prefs.getPrefsString("prefs_cart_id")

    /**
     * Fetches the application configuration
     */
    private val relationships = MutableLiveData<ConfigResponse?>()
    /**
     * Returns the same LiveData on every call. A successful reply posts the ConfigResponse there
     * and caches its result as JSON, which getDefaultCityId later reads.
     */
    fun fetchConfig(): MutableLiveData<ConfigResponse?> {
        networkDisposable.add(
            APIController.getInstance(context, "/catalog-service/api/v1/")
                .fetchConfig(this)
        )
        return relationships
    }

    fun removeConfigObserver() {
        // Changes the held response in place without setValue, so current observers are not
        // notified. Any observer that attaches later receives the value with a null result.
        relationships.value?.result = null
    }


    fun getCachedCartItemsIds(): MutableSet<String> {
        return Prefs.getStringSetPrefs("prefs_cart_items")
    }

    fun getCachedSubscriptionIds(): MutableSet<String> {
        return Prefs.getStringSetPrefs("pref_cart_subscriptions")
    }

    private fun clearCachedCartSubscriptionIds() {
        Prefs.setStringSetPrefs("pref_cart_subscriptions", null)
    }


    /**
     * Available  Centers Fetched from City Api
     **/
    fun getCentresAvailable(): LiveData<List<CentreAvailable>?> {
        // The reply arrives under "cities/list" and fills the shared availableCentres LiveData.
        networkDisposable.add(
            APIController.getInstance(context, "/logistic-service/api/v1/")
                .getAvailableCentres(this)
        )

        return availableCentres
    }

    fun getDefaultCityId(): String {
        // Stays the fallback when no config is cached or when the cached config has no
        // defaults.city.id. For example, a cached city id of "5" returns "5", and no cached config
        // returns "1".
        var cityId = "1"
        val appConfig = Prefs.getPrefsString("appConfigForValviLio")
        if (TextUtils.isNotEmpty(appConfig)
        ) {
            val configured = JsonUtils.objectify(
                appConfig,
                AppConfig::class.java
            ) as AppConfig
            cityId = configured.defaults?.city?.id ?: cityId
        }
        return cityId
    }


    fun cacheCartSubscriptions(cartSubscriptions: List<CartSubscription>?) {
        if (cartSubscriptions != null) {
            // A set removes duplicate ids. An empty list stores an empty set, while a null list
            // clears the key.
            val subscriptions: MutableSet<String> = HashSet()
            for (subscription in cartSubscriptions) {
                subscriptions.add(subscription.id)
            }
            Prefs.setStringSetPrefs("pref_cart_subscriptions", subscriptions)

        } else {
            clearCachedCartSubscriptionIds()
        }

    }

    fun cacheCartItemIds(cartItems: List<CartItem>?) {
        if (cartItems != null) {
            val orderItems: MutableSet<String> = HashSet()
            for (cartItem in cartItems) {
                // A null itemId throws here, before anything is stored, so the previous cached set
                // stays in place.
                orderItems.add(cartItem.itemId!!)
            }
            Prefs.setStringSetPrefs("prefs_cart_items", orderItems)

        } else {
            clearCachedCartItemIds()
        }

    }

    private fun clearCachedCartItemIds() {
        Prefs.setStringSetPrefs("prefs_cart_items", null)
    }


    /**
     * Upload all files in the list
     **/
    private var fileUploadResponse = MutableLiveData<FileUploadResponse>()
    fun uploadFiles(filePaths: List<String>): MutableLiveData<FileUploadResponse> {
        networkDisposable.add(
            APIController.getInstance(context, "/document-service/api/v1/")
                .uploadFiles("file", filePaths, this)
        )

        // A new LiveData on each call. "file-upload/" success posts the response and failure posts
        // null, so observers can tell the two outcomes apart.
        fileUploadResponse = MutableLiveData()
        return fileUploadResponse

    }


    /**
     * Locks on this instance. It can run twice: first with no token, where it starts the async
     * fetch and skips the sync block, and again from the listener once the token is stored.
     */
    @Synchronized
    fun syncFCMToken() {
        if (TextUtils.isEmpty(Prefs.getPrefsString("FCMToken"))
        ) {
            // Fetch the token first, then sync again once it is stored
            FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener { task ->
                    if (task.isSuccessful && task.result != null && TextUtils.isNotEmpty(
                            task.result?.getToken()
                        ))
                    {
                        Prefs.setPrefs(
                            "FCMToken",
                            task.result?.getToken()
                        )
                        // This re-entry reaches the sync block below now that a token exists.
                        syncFCMToken()
                    }
                }
        }

        // Syncs only once per stored token state. "devices/" success sets isFCMTokenSynced, and
        // later calls then skip the request.
        if (isLoggedIn() && !TextUtils.isEmpty(Prefs.getPrefsString("FCMToken")) &&
            !Prefs.getPrefsBoolean("isFCMTokenSynced")
        ) {
            val request = FCMTokenSyncRequest()
            request.setDeviceId(Utils.getDeviceId(context))
            request.setDeviceToken(Prefs.getPrefsString("FCMToken"))
            // FCMTokenSyncRequest is built from the device id, the stored token and a fixed device
            // type.
            request.setDeviceType(1)

            this.networkDisposable.add(
                APIController.getInstance(
                    context,
                    "/notification-service/api/v1/"
                ).syncFCMToken(request, this)
            )
        }

    }


    fun showErrorMessage(responseObject: String?) {
        // Shows the given text when it is non-empty. Otherwise it shows the generic error, but
        // only if a context is present.
        if (TextUtils.isNotEmpty(responseObject)) {
            Utils.showErrorToast(this.context, "" + responseObject)
        } else context?.let {
            Utils.showErrorToast(
                it,
                context?.getString(R.string.error_general)!!
            )
        }

    }

    fun handelError(endPoint: String, error: Throwable?) {
        // The throwable's message is used only for the analytics event. The user-facing onError
        // call below always gets the generic text.
        val errMsg = if (error != null && TextUtils.isNotEmpty(error.localizedMessage))
            error.localizedMessage
        else context?.getString(R.string.error_general)

        if(errMsg != null) {
            val param = Bundle()
            param.putString("error_msg", errMsg)
            param.putString("end_point", endPoint)
            AnalyticsManager.getInstance().logEvents("api_failed", param)
        }
        // Passes error code 0, which never matches the 401 branch, so thrown errors do not expire
        // the session.
        this.onError(
            endPoint,
            0,
            context?.getString(R.string.error_general)!!
        )
    }

    override fun onSuccess(reqCode: String?, responseObject: Any?) {
        // Request codes not listed here are ignored. The LiveData setValue calls assume this
        // callback runs on the main thread.
        when (reqCode) {
            "configurations/userapp/android" -> {
                if (responseObject != null) {
                    if (responseObject is ConfigResponse) {
                        relationships.value = responseObject
                        if (responseObject.result != null) {
                            Prefs.setPrefs(
                                "appConfigForValviLio",
                                JsonUtils.jsonify(responseObject.result!!)
                            )
                        }
                    }
                }
            }
            "logout" -> {
                clearLogoutData()
                logoutLiveData.value = true
            }
            "devices/" -> {
                Prefs.setPrefs("isFCMTokenSynced", true)
            }
            "file-upload/" -> {
                // The cast assumes the upload reply is always a FileUploadResponse.
                fileUploadResponse.value = responseObject as FileUploadResponse
            }

            "cities/list" -> {
                if (responseObject != null) {
                    if (responseObject is AvailableCentreResponse) {
                        // A null result is still posted to observers, but only a non-null one
                        // replaces the cached "availableCities" JSON, which stores the whole
                        // response.
                        availableCentres.value = (responseObject.result)
                        if (responseObject.result != null) {
                            Prefs.setPrefs(
                                "availableCities",
                                JsonUtils.jsonify(responseObject)
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onError(reqCode: String, errorCode: Int, errorMessage: String) {
        // The loader is hidden on every error. A 401 also shows the message, wipes local data and
        // flags expiry before the per-request handling below, so a 401 on logout clears data
        // twice.
        Utils.hideLoader()
        if (errorCode == 401) {
            Utils.showErrorToast(this.context, errorMessage)
            clearLogoutData()
            setUserSessionExpiration(true)
        }

        when (reqCode) {
            "logout" -> {
                // Log out locally even if the logout request fails
                clearLogoutData()
                logoutLiveData.value = true
            }

            "file-upload/" -> {
                fileUploadResponse.value = null
            }
        }
    }

    companion object {
        /**
         * Shared by every repository instance, so one repository setting expiry can be observed
         * through another's hasUserSessionExpired.
         */
        var onUserSessionExpired = MutableLiveData<Boolean>()

    }
}

/*
 * Base view model that forwards session, user, test-location and upload calls to a repository,
 * which subclasses supply through linkBaseRepository. It also stores location-permission and
 * onboarding flags in preferences directly. Until a repository is linked, the nullable getters
 * return null and the setters do nothing, while hasUserSessionExpired and uploadFiles throw
 * NullPointerException. onCleared calls the subclass's clearDisposable so each subclass can
 * release its own resources.
 */
package com.valvilio.android.customer.base.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.valvilio.android.customer.base.service.repository.BaseRepository
import com.valvilio.android.customer.location.service.model.common.TestLocationModel
import com.valvilio.android.customer.profile.service.enitites.User
import com.valvilio.android.customer.profile.service.model.response.file.FileUploadResponse
import com.valvilio.android.customer.utils.AppPrefs
import com.valvilio.android.customer.utils.Prefs

abstract class BaseViewModel(application: Application): AndroidViewModel(application) {

    private var repository: BaseRepository? = null

    override fun onCleared() {
        super.onCleared()
        clearDisposable()
    }

    /**
     * Replaces any previously linked repository, and subclasses call it from init so it is set
     * before other members are used.
     */
    fun <T : BaseRepository> linkBaseRepository(repository: T) {
        this.repository = repository
    }

    val context: Context get() {
        // Uses the application context, which outlives activities, so holding it does not tie the
        // view model to one screen.
        return getApplication<Application>().applicationContext
    }

    val user: User? get() {
        return repository?.getUser()
    }

    /**
     * Returns null rather than false when no repository is linked, so callers must handle null
     * separately.
     */
    val isLoggedIn: Boolean? get() {
        return repository?.isLoggedIn()
    }

    fun logout() : MutableLiveData<Boolean>? {
        return repository?.logout()
    }

    fun setIsLocationPermissionDenied(access: Boolean){
        // Shares its key with isLocationPermissionDenied, which returns whatever value was last
        // stored here.
        Prefs.setPrefs("locationPermissionAccess", access)
    }

    fun isLocationPermissionDenied(): Boolean{
        return Prefs.getPrefsBoolean("locationPermissionAccess")
    }

    fun hasUserSessionExpired(): MutableLiveData<Boolean>{
        return repository?.hasUserSessionExpired() ?: throw NullPointerException()
    }

    fun setUserSessionExpiration(hasExpired: Boolean){
        repository?.setUserSessionExpiration(hasExpired)
    }

    val selectedTestLocation: String? get() {
        return repository?.getSelectedTestLocation()
    }

    val selectedTestLocationModel: TestLocationModel? get() {
        return repository?.getSelectedTestLocationModel()
    }

    val defaultCityId: String? get() {
        return repository?.getDefaultCityId()
    }

    val defaultCityName: String get() {
        // A fixed value, unlike defaultCityId, which comes from the repository.
        return "Bengaluru"
    }

    fun setSelectedTestLocation(detail: TestLocationModel?){
        repository?.setSelectedTestLocation(detail)
    }

    fun updateTestLocationForReviewOrder(detail: TestLocationModel)  {
        repository?.updateTestLocationForReviewOrder(detail)
    }

    fun resetInProcessOrderDetails(){
        repository?.resetInProcessOrderDetails()
    }

    fun uploadFiles(filePaths: List<String>) : MutableLiveData<FileUploadResponse> {
        return repository?.uploadFiles(filePaths) ?: throw NullPointerException()
    }

    fun setOnBoardingVisiblity(visibility: Boolean){
        // Uses AppPrefs rather than Prefs, and getOnBoardingVisiblity reads the same key from the
        // same store.
        AppPrefs.setPrefs("onBoardingVisibility", visibility)
    }

    fun getOnBoardingVisiblity(): Boolean{
        return AppPrefs.getPrefsBoolean("onBoardingVisibility")
    }
    fun syncFCMToken(){
        repository?.syncFCMToken()
    }

    /**
     * Called from onCleared, so implementations release their own subscriptions here or leave the
     * body empty.
     */
    abstract fun clearDisposable()
}

/*
 * Exposes family-member operations to the UI by passing each call through to one FamilyRepository,
 * which is built with the application context and registered with the base view model during
 * construction. Results come back as LiveData supplied by the repository, so callers observe them
 * rather than receiving values directly.
 */
package com.valvilio.android.customer.profile.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.valvilio.android.customer.base.viewmodel.BaseViewModel
import com.valvilio.android.customer.profile.service.enitites.FamilyMember
import com.valvilio.android.customer.profile.service.model.response.profile.relation.ConfigResponse
import com.valvilio.android.customer.profile.service.repository.FamilyRepository

class FamilyViewModel(context: Application) : BaseViewModel(context) {
    private var repository: FamilyRepository? = FamilyRepository(this.context)

    init {
        // The !! holds because the property initializer above runs before this init block, so the
        // repository is already assigned.
        linkBaseRepository(repository!!)
    }

    fun addFamilyMember(request: FamilyMember): MutableLiveData<FamilyMember>? {
        return repository?.addFamilyMember(request)
    }

    fun updateFamilyMember(request: FamilyMember): MutableLiveData<FamilyMember>? {
        return repository?.updateFamilyMember(request)
    }

    fun fetchConfig(): MutableLiveData<ConfigResponse?>? {
        return repository?.fetchConfig()
    }

    /**
     * Counterpart to fetchConfig: the repository detaches whatever observer it registered for the
     * config LiveData.
     */
    fun removeConfigObserver() {
        repository?.removeConfigObserver()
    }

    fun getFamily(): LiveData<List<FamilyMember>>? {
        return repository?.getFamilyList()
    }

    fun getInProcessOrderDetails(): String? {
        return repository?.getInProcessOrderDetails()
    }

    /**
     * The patient is typed as Any and handed to the repository unchanged, so its concrete type is
     * left to setInProcessOrderPatient.
     */
    fun updateSelectedPatient(patient: Any) {
        repository?.setInProcessOrderPatient(patient)
    }

    override fun clearDisposable() {
    }
}

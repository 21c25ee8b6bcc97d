/*
 * Passes the screen's requests for test centres and available centres on to a CECRepository and
 * returns that repository's LiveData as it is. The repository is created when the view model is
 * constructed and handed to the base class, and clearDisposable later asks it to clear itself.
 */
package com.valvilio.android.customer.location.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData

import com.valvilio.android.customer.base.viewmodel.BaseViewModel
import com.valvilio.android.customer.location.service.model.common.address.CECModel
import com.valvilio.android.customer.location.service.model.response.CentreAvailable
import com.valvilio.android.customer.location.service.repository.CECRepository

class CECViewModel(application: Application) : BaseViewModel(application) {

    /**
     * The non-null assertion in init holds because this initialiser runs first, and nothing shown
     * ever sets the field to null.
     */
    private var cecRepository: CECRepository? = CECRepository(context)

    init {
        linkBaseRepository(cecRepository!!)
    }

    override fun clearDisposable() {
        cecRepository?.clearRepository()
    }

    fun getTestCenters(cityId: String?): LiveData<List<CECModel>>? {
        return cecRepository?.getTestCenters(cityId)
    }

    fun getAvailableCentres(): LiveData<List<CentreAvailable>?>? {
        return cecRepository?.getCentresAvailable()
    }
}

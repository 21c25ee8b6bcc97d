package com.valvilio.android.customer.search.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.valvilio.android.customer.base.viewmodel.BaseViewModel
import com.valvilio.android.customer.lab.service.model.response.TestListResponse
import com.valvilio.android.customer.search.service.repository.SearchListRepository

/**
 * SearchViewModel class extended from BaseViewModel.
 * This is the ViewModel associated with Search UI in the application.
 */
class SearchViewModel(application: Application): BaseViewModel(application)  {

    // Instance of SearchListRepository.
    private var searchRepository: SearchListRepository? = null

    /**
     * The repository is created once per view model and registered with BaseViewModel through
     * linkBaseRepository.
     */
    init {
        // Initialising SearchListRepository instance.
        searchRepository = SearchListRepository(application)

        // Linking the SearchListRepository to BaseViewModel.
        searchRepository?.let {
            linkBaseRepository(it)
        }
    }

    /**
     * Cleanup is passed to the repository. This is skipped if the repository is unset.
     */
    override fun clearDisposable() {
        // Clearing the repository.
        searchRepository?.clearRepository()
    }

    /**
     * Method to fetch the list of lab tests/packages based on the search query.
     *
     * @param searchQuery input text in the search box in UI.
     */
    fun getSearchResults(searchQuery: String): MutableLiveData<TestListResponse?>? {
        // Returns null only when searchRepository is unset, and init always assigns it.
        return searchRepository?.getSearchResultList(searchQuery)
    }

    // Fetches the trending auto suggestions from the repository.
    fun getTrendingSearchResults() : MutableLiveData<TestListResponse?>?{
        return searchRepository?.getTrendingAutoSuggest()
    }
}

/*
 * Concrete repository bound to a Context. Its init supplies the context and a new
 * CompositeDisposable that BaseRepository needs before any network call, and creates a
 * TestListRepository.
 */
package com.valvilio.android.customer.base.service.repository

import android.content.Context

import com.valvilio.android.customer.lab.service.repository.TestListRepository

import io.reactivex.disposables.CompositeDisposable

class FragmentActivityRepository(mContext: Context) :
    BaseRepository() {

    private val TAG = FragmentActivityRepository::class.java.simpleName
    private var testListRepository: TestListRepository

    init {
        this.context = mContext
        networkDisposable = CompositeDisposable()
        testListRepository = TestListRepository(mContext)

    }

}

/*
 * Sends the family-member calls of the user service and hands the results to callers through
 * LiveData. Each request method sets action, queues an APIController call on networkDisposable
 * with this repository as the callback, and then swaps in a fresh LiveData to return. onSuccess
 * routes each reply to the current field by its reqCode, its runtime type and action. A failure
 * posts nothing to any field.
 */
package com.valvilio.android.customer.profile.service.repository

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.valvilio.android.customer.base.service.APIController
import com.valvilio.android.customer.base.service.APIEndPoints
import com.valvilio.android.customer.base.service.repository.BaseRepository
import com.valvilio.android.customer.constants.ControllerActions
import com.valvilio.android.customer.order.service.repository.TestOrderRepository
import com.valvilio.android.customer.profile.service.enitites.FamilyMember
import com.valvilio.android.customer.profile.service.model.response.family.ResponseAddFamily
import com.valvilio.android.customer.profile.service.model.response.family.ResponseFamilyList
import com.valvilio.android.customer.utils.Utils

import io.reactivex.disposables.CompositeDisposable

class FamilyRepository(mContext: Context) : BaseRepository(), APIEndPoints, ControllerActions {

    /**
     * Sets the base-class fields that every request method needs: the disposable that holds queued
     * calls and the context passed to APIController.
     */
    init {
        networkDisposable = CompositeDisposable()
        context = mContext
    }

    private var familyMember = MutableLiveData<FamilyMember>()
    private var familyMembersLiveData = MutableLiveData<List<FamilyMember>>()
    private var familyMemberDeleted = MutableLiveData<Boolean>()

    // 1 = list, 2 = add, 3 = update, 4 = delete
    private var action = 0

    /**
     * The list request is queued before the field is replaced, so the result reaches the returned
     * LiveData only if the callback fires after this method returns.
     */
    fun getFamilyList(): LiveData<List<FamilyMember>> {
        requestFamilyList()
        familyMembersLiveData = MutableLiveData()
        return familyMembersLiveData
    }

    fun getInProcessOrderDetails(): String? {
        // Delegates to a new TestOrderRepository built on this context, and throws if context is
        // null.
        return TestOrderRepository(context!!).getInProcessOrderDetails()
    }

    fun addFamilyMember(request: FamilyMember): MutableLiveData<FamilyMember> {
        action = 2
        networkDisposable!!.add(
            APIController.getInstance(context, "/user-service/api/v1/user/")
                .addFamilyMember(request, userId, this)
        )
        // Each add or update swaps in a new LiveData, so the one an earlier caller holds stops
        // receiving results.
        familyMember = MutableLiveData()
        return familyMember
    }

    fun updateFamilyMember(request: FamilyMember): MutableLiveData<FamilyMember> {
        action = 3
        networkDisposable!!.add(
            APIController.getInstance(context, "/user-service/api/v1/user/")
                .updateFamilyMember(request, userId, this)
        )
        familyMember = MutableLiveData()
        return familyMember
    }

    /**
     * action is set to 4 here. onSuccess treats a member response as a delete only when
     * action is not 3.
     */
    fun deleteMember(memberId: String): MutableLiveData<Boolean> {
        action = 4
        networkDisposable!!.add(
            APIController.getInstance(context, "/user-service/api/v1/user/")
                .deleteMember(userId, memberId, this)
        )
        familyMemberDeleted = MutableLiveData()
        return familyMemberDeleted
    }

    /**
     * This does not replace familyMembersLiveData, so its result goes to whichever LiveData
     * getFamilyList last returned.
     */
    fun requestFamilyList() {
        action = 1
        networkDisposable!!.add(
            APIController.getInstance(context, "/user-service/api/v1/user/")
                .getFamilyList(userId, this)
        )
    }

    override fun onSuccess(reqCode: String?, responseObject: Any?) {
        super.onSuccess(reqCode, responseObject)

        // Add and list share this reqCode, so the response type decides which LiveData receives
        // the result.
        if (reqCode == "patient/{id}/family/" && responseObject is ResponseAddFamily) {
            familyMember.value = responseObject.result
        } else if (reqCode == "patient/{id}/family/") {
            if (responseObject is ResponseFamilyList) {
                familyMembersLiveData.value = responseObject.result
            }
        } else if (reqCode == "patient/{id}/family/{memberId}" && action == 3) {
            // Update replies are cast straight to ResponseAddFamily, so this branch requires that
            // type.
            familyMember.value = (responseObject as ResponseAddFamily).result
        } else if (reqCode == "patient/{id}/family/{memberId}") {
            // Any other action here, such as 4 from deleteMember, counts as a delete: the body is
            // ignored and true is posted.
            familyMemberDeleted.value = true
        }
    }

    override fun onError(reqCode: String, errorCode: Int, errorMessage: String) {
        // Errors post nothing to any LiveData. They only hide the loader and show the message.
        Utils.hideLoader()
        showErrorMessage(errorMessage)
    }
}

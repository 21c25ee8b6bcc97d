/*
 * Lets the user choose who a test order is for: either the signed-in user, shown in a fixed row,
 * or one of the family members listed by SelectPatientAdapter. The add and edit sheets reload the
 * list or the header row when they report a change. Both view models come from the activity, so
 * the user, family list, chosen patient and test location are shared with the screens opened next.
 * Self selection and member selection cancel each other through isSelfUserSelected and
 * selectedMember. Continue stores the chosen patient in FamilyViewModel, then either goes back or
 * opens the next step of the order flow.
 */
package com.valvilio.android.customer.order.view.ui.order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.view.customviews.CustomButton
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.ui.BaseFragment
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.order.view.adapter.order.SelectPatientAdapter
import com.valvilio.android.customer.order.view.adapter.order.SelectPatientAdapterResponseListener
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.profile.service.enitites.FamilyMember
import com.valvilio.android.customer.profile.view.ui.profile.EditFamilyMemberFragment
import com.valvilio.android.customer.profile.viewmodel.FamilyViewModel
import com.valvilio.android.customer.utils.ScreenUtils
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils

/**
 * Acts as its own click listener, adapter callback and global layout listener. onClick tells
 * buttons apart by comparing the clicked view with freshly looked-up views, so every id it checks
 * must exist in fragment_someone_else_form.
 */
class PatientSelectionFragment : BaseFragment(), SelectPatientAdapterResponseListener, View.OnClickListener,
    ViewTreeObserver.OnGlobalLayoutListener {

    private var viewModel: FamilyViewModel? = null
    private var testOrderViewModel: TestOrderViewModel? = null
    private var addPatientAdapter: SelectPatientAdapter? = null
    /**
     * Holds the last non-null list from getFamily(), so selectSelfUser can redraw the list without
     * a reload; it is null until the first emission.
     */
    private var familyMembers: List<FamilyMember?>? = null
    /**
     * Holds the member picked in the list. It is cleared whenever the self row is toggled, and it
     * is only sent on to the cart step when it has an id.
     */
    private var selectedMember: FamilyMember? = null
    private  var bundle: Bundle? = null
    private var addFamilyMemberLiveData: MutableLiveData<FamilyMember>? = null
    /**
     * True while the self row is chosen. selectedFamilyMember checks this first, so it takes
     * precedence over selectedMember, and onPatientSelected turns it off.
     */
    private var isSelfUserSelected = false
    /**
     * Set from the "argExtra1" argument; when true, Continue returns to the previous screen
     * instead of moving on in the order flow.
     */
    private var isEditable = false

    companion object {
        /**
         * Passes the bundle through unchanged as the fragment arguments, where extractData later
         * reads "argExtra1".
         */
        fun newInstance(bundle: Bundle?): PatientSelectionFragment {
            val patientSelectionFragment = PatientSelectionFragment()
            patientSelectionFragment.arguments = bundle
            return patientSelectionFragment
        }
    }

    override fun extractData() {
        bundle = arguments
        bundle?.let {
            // Both branches end with the stored value: a true flag yields true, and a false or
            // missing key yields false, so the result equals getBoolean("argExtra1").
            isEditable = if (it.getBoolean("argExtra1")) {
                it.getBoolean("argExtra1")
            } else {
                false
            }
        }

    }

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {

    }

    /**
     * Every view lookup uses view!!, so this must run after onCreateView has returned the layout.
     * If there is no context, the adapter stays null and the later updateList calls on it are
     * skipped.
     */
    override fun initComponents() {
        Utils.showKeyboard(activity, false)
        // Set Continue Button invisible by default
        isContinueButtonVisible(false)
        addPatientAdapter = context?.let { SelectPatientAdapter(it, this) }
        view!!.findViewById<RecyclerView>(R.id.rv_patient_list).adapter = addPatientAdapter
        view!!.findViewById<RecyclerView>(R.id.rv_patient_list).layoutManager = LinearLayoutManager(activity)

        view!!.findViewById<CustomButton>(R.id.btnContinue).setOnClickListener(this)
        view!!.findViewById<CardView>(R.id.cv_add_patient).setOnClickListener(this)
        view!!.findViewById<ConstraintLayout>(R.id.ll_select_patient).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.btn_select_patient).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.btnEditPatient).setOnClickListener(this)

        // Scoped to the activity rather than to this fragment, so the same instance is shared with
        // other fragments of that activity.
        viewModel = activity?.run {
            ViewModelProviders.of(this).get(FamilyViewModel::class.java)
        }

        testOrderViewModel = activity?.run {
            ViewModelProviders.of(this).get(TestOrderViewModel::class.java)
        }

        updateUserUI()
        // Because selectSelfUser() toggles, this turns the self user on and shows the Continue
        // button that was hidden just before. A later self-user update keeps the selection.
        selectSelfUser()

        // Runs last, after the adapter is attached, so the first emission can be drawn straight
        // into the list.
        getFamilyList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        addFamilyMemberLiveData?.removeObservers(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_someone_else_form, container, false)
    }

    override fun onClick(v: View?) {
        when {
            // The row and its check icon lead to the same toggle, so tapping either one a second
            // time deselects the self user and hides Continue again.
            v === view!!.findViewById<ConstraintLayout>(R.id.ll_select_patient) ||
                    v === view!!.findViewById<ImageView>(R.id.btn_select_patient) -> {
                selectSelfUser()
            }
            v === view!!.findViewById<ImageView>(R.id.btnEditPatient) -> {
                editSelfUser()
            }
            v === view!!.findViewById<CardView>(R.id.cv_add_patient) -> {
                showAddPatientDialog()
            }
            v === view!!.findViewById<CustomButton>(R.id.btnContinue) -> {
                Utils.showKeyboard(activity, false)
                selectedFamilyMember()
            }
        }
    }

    /**
     * Refreshes the list from the cached familyMembers with null entries dropped, redraws the self
     * row, and makes Continue follow the new state. For example, going from selected to not
     * selected hides Continue even though no member is chosen.
     */
    private fun selectSelfUser() {
        isSelfUserSelected = !isSelfUserSelected
        selectedMember = null
        familyMembers?.let {
            addPatientAdapter?.updateList(it.filterNotNull(), -1)
        }
        selectSelfUser(isSelfUserSelected)
        isContinueButtonVisible(isSelfUserSelected)
    }

    private fun editSelfUser() {
        // Does nothing while the view model has no user. The bundle marks the sheet as editing the
        // primary user and, unlike showEditPatientDialog, carries an email but no relation.
        val user = viewModel?.user
        if (user != null) {
            val bundle = Bundle()
            bundle.putString("firstName", user.firstName)
            bundle.putString("lastName", user.lastName)
            bundle.putString("argExtra2", user.dob)
            bundle.putString("gender", user.gender)
            bundle.putString("memberId", user.id)
            bundle.putString("email", user.user?.email)
            bundle.putBoolean("isInEditMode", true)
            bundle.putBoolean("isPrimaryUser", true)

            showEditFamilyMemeberDialog(bundle)
        }
    }

    private fun showAddPatientDialog() {
        AnalyticsManager.getInstance().logEvents("add_patient_clicked")
        val bundle = Bundle()
        // Only the mode flag is passed, so the sheet opens with no member data filled in.
        bundle.putBoolean("isInEditMode", false)
        showEditFamilyMemeberDialog(bundle)
    }

    private fun showEditPatientDialog(selectedMember: FamilyMember) {
        AnalyticsManager.getInstance().logEvents("edited_patient_clicked")

        val bundle = Bundle()
        bundle.putString("firstName", selectedMember.firstName)
        bundle.putString("lastName", selectedMember.lastName)
        bundle.putString("argExtra2", selectedMember.dob)
        bundle.putString("relation", selectedMember.relation)
        bundle.putString("gender", selectedMember.gender)
        bundle.putString("memberId", selectedMember.id)
        bundle.putBoolean("isInEditMode", true)
        bundle.putBoolean("isPrimaryUser", false)

        showEditFamilyMemeberDialog(bundle)
    }

    private fun showEditFamilyMemeberDialog(bundle: Bundle?) {
        val sheetDialog = EditFamilyMemberFragment.newInstance(bundle)
        sheetDialog.setOnPatientUpdateListener(object : EditFamilyMemberFragment.PatientUpdateListener {
            override fun onPatientUpdated(isPatientUpdated: Boolean) {
                // Empties the list before reloading it, so old entries are not shown while the
                // loader runs.
                addPatientAdapter?.updateList(java.util.ArrayList(), -1)
                getFamilyList()
            }

            // A self-user change only needs the header row redrawn; the list and the current
            // selection are left as they are.
            override fun onSelfUserUpdated(isPatientUpdated: Boolean) {
                updateUserUI()
            }

        })
        Utils.showBottomSheet(sheetDialog, fragmentManager, RequestFragment.FRAG_EDIT_FAMILY)
    }

    private fun updateUserUI() {
        val user = viewModel?.user
        // The age and gender text is set even when the user is null, with nulls passed to
        // TextUtils; the name is only written when a user exists.
        view!!.findViewById<CustomTextView>(R.id.tvAgeGender).text = TextUtils.getAgeAndGender(
            user?.dob,
            user?.gender
        )
        user?.let {
            view!!.findViewById<CustomTextView>(R.id.tvName).text = user.firstName + " " + user.lastName
        }
    }

    private fun getFamilyList() {
        view!!.findViewById<View>(R.id.loader).visibility = View.VISIBLE
        // Observed with the view as owner; every emission hides the loader, even when the list
        // is null and the adapter is left unchanged.
        val familyLiveData = viewModel?.getFamily()
        // Clears earlier observers on this LiveData so that repeated calls, one after each saved
        // patient, do not stack callbacks that each redraw the list.
        familyLiveData?.removeObservers(viewLifecycleOwner)
        familyLiveData?.observe(viewLifecycleOwner, object : Observer<List<FamilyMember?>?> {
            override fun onChanged(familyMembers: List<FamilyMember?>?) {
                familyMembers?.let {
                    this@PatientSelectionFragment.familyMembers = it
                    updateFamilyList(it)
                }
                view!!.findViewById<View>(R.id.loader).visibility = View.GONE
            }
        })
    }

    private fun updateFamilyList(familyList: List<FamilyMember?>) {
        addPatientAdapter?.updateList(familyList.filterNotNull(), -1)
    }

    /**
     * Only restyles the self row; it changes neither isSelfUserSelected nor the Continue bar.
     */
    private fun selectSelfUser(isSelected: Boolean) {
        if (isSelected) {
            view!!.findViewById<ImageView>(R.id.btn_select_patient)
                .setImageResource(R.drawable.ic_check_green_background)
            view!!.findViewById<ConstraintLayout>(R.id.ll_select_patient)
                .setBackgroundResource(R.drawable.drawable_background_white_border_green_regular_rounded_corner)
        } else {
            view!!.findViewById<ImageView>(R.id.btn_select_patient)
                .setImageResource(R.drawable.ic_check_grey_background)
            view!!.findViewById<ConstraintLayout>(R.id.ll_select_patient)
                .setBackgroundResource(R.drawable.drawable_background_white_border_grey_regular_rounded_corner)
        }
    }

    /**
     * Continue is hidden while the keyboard is open and shown when it is closed, whether or not a
     * patient is selected. The isAdded and activity checks skip the update when the fragment is
     * not attached.
     */
    override fun onGlobalLayout() {
        if (isAdded && view!!.findViewById<LinearLayout>(R.id.layout_continue) != null) {
            if (activity != null) {
                if (ScreenUtils.isKeyboardOpen(activity!!)) {
                    isContinueButtonVisible(false)
                } else {
                    isContinueButtonVisible(true)
                }
            }
        }
    }

    /**
     * A null pick is ignored. Picking a member turns the self row off if it was on, so Continue
     * will send this member.
     */
    override fun onPatientSelected(familyMember: FamilyMember?) {
        familyMember?.let {
            if (isSelfUserSelected) {
                isSelfUserSelected = !isSelfUserSelected
                selectSelfUser(isSelfUserSelected)
            }
            selectedMember = it
            isContinueButtonVisible(true)
        }
    }

    override fun onEditPatient(familyMember: FamilyMember?) {
        familyMember?.let {
            showEditPatientDialog(it)
        }
    }

    /**
     * The self path goes on only when the view model has a user. The member path stores any chosen
     * member but moves on only if it has an id. With nothing chosen, the tap does nothing.
     */
    private fun selectedFamilyMember() {
        if (isSelfUserSelected) {
            viewModel?.user?.let {
                viewModel?.updateSelectedPatient(it)
                updatePatientInCart()
            }
        } else {
            selectedMember?.let { viewModel?.updateSelectedPatient(it) }
            if (selectedMember != null && selectedMember!!.id != null) {
                updatePatientInCart()
            }
        }

    }

    /**
     * Checks run in order: editing goes back, a subscription order opens the order review, and
     * otherwise the saved test location picks the step. If there is no location or its at-home
     * flag is null, nothing opens.
     */
    private fun updatePatientInCart() {
        if (isEditable) {
            navigateBack()
        } else {
            // RequestFragment.FRAG_ORDER_REVIEW is the screen opened for subscription orders; the flag must be non-null here.
            if (testOrderViewModel?.isSubscriptionOrder!!) {
                openFragment(RequestFragment.FRAG_ORDER_REVIEW, null,false)
                return
            }

            val testLocationModel = viewModel?.selectedTestLocationModel
            if (testLocationModel != null) {
                viewModel?.updateTestLocationForReviewOrder(testLocationModel)
                val atHome = testLocationModel.orderPickUpType?.atHome
                if (atHome != null) {
                    // At-home test without a saved address
                    if (atHome) {
                        if (TextUtils.isEmpty(testLocationModel.homeAddress?.id)) {
                            openFragment(RequestFragment.FRAG_FULL_ADDRESS, null)
                            return
                        }
                    }
                    // Reached for an at-home test that has a saved address id, and for any test
                    // that is not at home.
                    openFragment(RequestFragment.FRAG_SELECT_SLOT, null)
                }
            }
        }
    }


    /**
     * Uses GONE rather than INVISIBLE, so the hidden bar takes no space in the layout.
     */
    private fun isContinueButtonVisible(enable: Boolean) {
        if (enable) {
            view!!.findViewById<LinearLayout>(R.id.layout_continue).visibility = View.VISIBLE
        } else {
            view!!.findViewById<LinearLayout>(R.id.layout_continue).visibility = View.GONE
        }
    }
}

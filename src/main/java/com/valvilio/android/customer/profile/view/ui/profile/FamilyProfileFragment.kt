/*
 * Shows the user's family members in a pull-to-refresh list and opens a bottom-sheet editor,
 * either to add a member or to edit the one tapped. initComponents sets up the refresh gesture,
 * the adapter and the add button, then loads the list once. Every load goes through
 * getFamilyMembers, which swaps the observed LiveData so only the latest request updates the view.
 * Taps in the adapter come back through onAdapterResponded, and a saved edit clears the list and
 * reloads it.
 */
package com.valvilio.android.customer.profile.view.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.base.view.ui.BaseFragment
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.profile.service.enitites.FamilyMember
import com.valvilio.android.customer.profile.view.adapter.FamilyProfileAdapter
import com.valvilio.android.customer.profile.viewmodel.FamilyViewModel
import com.valvilio.android.customer.utils.Utils
import kotlinx.android.synthetic.main.fragment_family_profile.*

class FamilyProfileFragment : BaseFragment(), AdapterResponseListener {

    private var viewModel: FamilyViewModel? = null
    private var familyProfileAdapter: FamilyProfileAdapter? = null
    // Holds the LiveData observed last, so the next load can detach its observers first; a star
    // projection is enough because it is only used for removeObservers.
    private var familyLiveData: LiveData<*>? = null

    companion object {

        fun newInstance(args: Bundle?): FamilyProfileFragment {

            val fragment = FamilyProfileFragment()
            fragment.arguments = args

            return fragment
        }
    }

    // Only FamilyMember responses open the editor, and any other type from the adapter is ignored.
    // The member's fields are copied under these keys, with date of birth stored as "argExtra2",
    // and isInEditMode is set to true.
    override fun onAdapterResponded(response: Any?) {
        if (response is FamilyMember) {
            val bundle = Bundle()
            val familyMember: FamilyMember = response
            bundle.putString("firstName", familyMember.firstName)
            bundle.putString("lastName", familyMember.lastName)
            bundle.putString("argExtra2", familyMember.DOB)
            bundle.putString("relation", familyMember.relation)
            bundle.putString("gender", familyMember.gender)
            bundle.putString("memberId", familyMember.id)
            bundle.putBoolean("isInEditMode", true)
            showEditFamilyMemeberDialog(bundle)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_family_profile, container, false)
    }

    override fun extractData() {

    }

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {

    }

    override fun initComponents() {
        // A pull gesture turns the spinner on and loads again; the observer in getFamilyMembers
        // turns the spinner off when data arrives.
        swipeRefreshLayout.setOnRefreshListener {
            if (!swipeRefreshLayout.isRefreshing)
                swipeRefreshLayout.isRefreshing = true
            getFamilyMembers()
        }
        // If the fragment is not attached, activity is null and the adapter stays null, so the
        // later safe calls to updateList do nothing.
        familyProfileAdapter = activity?.let { FamilyProfileAdapter(it, this) }
        rvFamily.setAdapter(familyProfileAdapter)

        rvFamily.layoutManager = LinearLayoutManager(activity)

        // viewModel must be set before getFamilyMembers runs; if it were null, no LiveData would
        // be observed and the spinner would stay on.
        viewModel = ViewModelProviders.of(this).get(FamilyViewModel::class.java)

        getFamilyMembers()
        btnContinue.text = getString(R.string.add_person)
        // Adding a member opens the same editor with isInEditMode false and no member fields.
        btnContinue.setOnClickListener {
            val bundle = Bundle()
            bundle.putBoolean("isInEditMode", false)
            showEditFamilyMemeberDialog(bundle)
        }
    }

    // After a save, the list is emptied before the reload, so old rows are not shown while the new
    // request runs; self-user updates are ignored here.
    private fun showEditFamilyMemeberDialog(args: Bundle) {
        val fragment = EditFamilyMemberFragment.newInstance(args)
        fragment.setOnPatientUpdateListener(object : EditFamilyMemberFragment.PatientUpdateListener {
            override fun onPatientUpdated(patientUpdated: Boolean) {
                familyProfileAdapter?.updateList(ArrayList())
                getFamilyMembers()
            }

            override fun onSelfUserUpdated(isPatientUpdated: Boolean) {

            }

        })

        Utils.showBottomSheet(fragment, fragmentManager, RequestFragment.FRAG_EDIT_FAMILY)
    }

    // Each call gets a fresh LiveData from the view model and removes this fragment's observers
    // from the previous one, so repeated refreshes do not stack observers that would each update
    // the adapter.
    private fun getFamilyMembers() {
        if (!swipeRefreshLayout.isRefreshing)
            swipeRefreshLayout.isRefreshing = true
        val family = viewModel?.getFamily()
        familyLiveData?.removeObservers(this)
        familyLiveData = family
        family?.observe(this, Observer {
            // The spinner is cleared on every emission, even null. A null list leaves the current
            // rows and the empty state unchanged, an empty list shows the empty state, and
            // otherwise the rows are replaced with a mutable copy.
            if (swipeRefreshLayout.isRefreshing)
                swipeRefreshLayout.isRefreshing = false
            if (it != null) {
                if (it.isNotEmpty()) {
                    showEmptyView(false)
                    familyProfileAdapter?.updateList(it.toMutableList())
                } else {
                    showEmptyView(true)
                }
            }
        })
    }

    // The empty branch hides the list but does not touch btnContinue, so the add button keeps its
    // current visibility; the non-empty branch makes it visible.
    private fun showEmptyView(showEmptyView: Boolean) {
        if (showEmptyView) {
            llEmptyState.visibility = View.VISIBLE
            rvFamily.visibility = View.GONE
            ivEmptyStateImage.setImageResource(R.drawable.ic_family_empty_state)
            tvEmptyStateText.text = activity?.getString(R.string.empty_state_family_text)
        } else {
            rvFamily.visibility = View.VISIBLE
            btnContinue.visibility = View.VISIBLE
            llEmptyState.visibility = View.GONE
        }
    }
}

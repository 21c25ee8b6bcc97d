package com.valvilio.android.customer.profile.view.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.base.view.customviews.CustomButton
import com.valvilio.android.customer.base.view.ui.BaseFragment
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.order.view.ui.subscription.SubscriptionListBottomSheet
import com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription.UserSubscriptionDetail
import com.valvilio.android.customer.profile.view.adapter.MySubscriptionAdapter
import com.valvilio.android.customer.profile.viewmodel.ProfileViewModel

class MysubscriptionFragment : BaseFragment(), AdapterResponseListener, View.OnClickListener {
    private var profileViewModel: ProfileViewModel? = null

    companion object {
        fun newInstance(args: Bundle?): MysubscriptionFragment {
            val argFragment = MysubscriptionFragment()
            argFragment.arguments = args
            return argFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_my_subscription, container, false)

        return view
    }

    override fun onClick(v: View?) {
        if (v != null) {
            // Matches by identity against the view found for btnBuyNewubscription, so any other
            // clicked view is ignored.
            if (v == requireView().findViewById<CustomButton>(R.id.btnBuyNewubscription)) {
                // Show subscription list dialog
                val bundle = Bundle()
                // The subscription list sheet opens under code RequestFragment.FRAG_USER_UBSCRIPTION_LIST with an empty bundle.
                openBottomSheet(
                    RequestFragment.FRAG_USER_UBSCRIPTION_LIST,
                    SubscriptionListBottomSheet.Companion.newInstance(bundle)
                )
            }
        }
    }


    override fun extractData() {
        // Fetch the extras from bundle if needed
    }

    override fun initComponents() {
        requireView().findViewById<CustomButton>(R.id.btnBuyNewubscription).setOnClickListener(this)
        // Init swipe to refresh layout
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    getUserSubscriptions()
                }
            })

        // Attached the adapter to recycler view
        mySubscriptionListAdapter = activity?.let { MySubscriptionAdapter(it, this) }
        // The adapter is null when the fragment has no activity, and the list then has no adapter.
        requireView().findViewById<RecyclerView>(R.id.rvMySubscriptions).setAdapter(mySubscriptionListAdapter)
        requireView().findViewById<RecyclerView>(R.id.rvMySubscriptions).setLayoutManager(LinearLayoutManager(activity))

        // Init view model
        profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)

        // Fetch the user subscriptions
        getUserSubscriptions()
    }

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {
    }



    /**
     * Fetch the user subscriptions from the server using the ProfileViewModel's userSubscriptions
     */
    private fun getUserSubscriptions() {
        // Start the loading indicator
        if (!requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing()) {
            // The indicator is only switched on if it is not already showing, so a pull-to-refresh
            // that set it is left alone.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(true)
        }

        // Fetch the data from the server using the profileviewmodel
        profileViewModel?.getUserSubscriptions()?.observe(this,
            object : Observer<List<UserSubscriptionDetail>?> {
                // A null list leaves the adapter's current items in place, but the indicator is
                // stopped either way. This observe only runs once profileViewModel is set, so
                // initComponents assigns it before the first fetch.
                override fun onChanged(userSubscriptionDetails: List<UserSubscriptionDetail>?) {

                    // Attach the data to the view
                    if (userSubscriptionDetails != null) {
                        mySubscriptionListAdapter?.updateList(userSubscriptionDetails)
                    }

                    // Stop the loading indicator
                    if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing()) {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(false)
                    }
                }
            })
    }

    override fun onAdapterResponded(response: Any?) {
        // The adapter must pass a Bundle. Any other value, or null, makes this cast throw. The
        // bundle goes unchanged to the detail sheet under code RequestFragment.FRAG_USER_SUBSCRIPTION_DETAIL.
        val bundle = response as Bundle
        openBottomSheet(
            RequestFragment.FRAG_USER_SUBSCRIPTION_DETAIL,
            UsersubscriptionDetailbottomsheet.newInstance(bundle)
        )

    }
    private var mySubscriptionListAdapter: MySubscriptionAdapter? = null
}

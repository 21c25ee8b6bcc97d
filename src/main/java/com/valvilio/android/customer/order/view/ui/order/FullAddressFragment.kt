/*
 * Lets the user pick the delivery address for a test order, either by choosing one of their saved
 * addresses or by typing a new one on top of the location already held in TestOrderViewModel.
 * Saved addresses come from LocationViewModel into the full list `addresses`. The adapter shows
 * the shorter list `savedAddresses`. The adapter's selectedPosition and the first address field
 * clear each other, so only one source is active at a time. On Continue, a typed address is posted
 * with addAddress and then set in the cart, while a saved one is first checked for serviceability
 * by pincode. Both paths end by storing the selected location and opening the next screen.
 * initComponents must run before any click, because it creates the view models and the adapter
 * that every later step uses.
 */
package com.valvilio.android.customer.order.view.ui.order

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.base.view.ui.BaseOrderFragment
import com.valvilio.android.customer.constants.RequestAction
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.home.view.adapter.SelectAddressAdapter
import com.valvilio.android.customer.location.service.model.common.ServiceableStateModel
import com.valvilio.android.customer.location.service.model.common.address.HomeAddress
import com.valvilio.android.customer.location.viewmodel.LocationViewModel
import com.valvilio.android.customer.order.service.model.response.cart.MyCartResponse
import com.valvilio.android.customer.order.service.model.response.cart.MyCartResponseStatus
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.profile.view.ui.profile.ProfileActivity
import com.valvilio.android.customer.utils.AlertDialogUtils
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils

import kotlinx.android.synthetic.main.fragment_full_address.*

class FullAddressFragment : BaseOrderFragment(), View.OnClickListener, RadioGroup.OnCheckedChangeListener,
    AdapterResponseListener {
    // Copied from the selected test location in initComponents. postAddressToServer edits this
    // object in place and sends it, so when it is null a typed address is never posted.
    private var homeAddress: HomeAddress? = null
    // Request code for the ProfileActivity launch; onActivityResult reacts only to this code.
    private val CHOOSE_DIFFERENT_LOCATION_REQ_CODE: Int = 4005

    // Kept in a field so the observer built in setSelectedLocation can refer to itself and remove
    // itself after its first response.
    var homeAddressObsever: Observer<MyCartResponse>? = null

    // The same list instance is handed to SelectAddressAdapter, so it is changed in place and then
    // notifyDataSetChanged is called. It holds either only the first address or all of them.
    private val savedAddresses: MutableList<HomeAddress> = mutableListOf<HomeAddress>()
    // Full saved-address list from the server; handleSavedAddressResponse only ever appends to it.
    private val addresses: MutableList<HomeAddress> = mutableListOf<HomeAddress>()
    // True means the next tap on the toggle expands the list; it starts true because only the
    // first address is shown at first.
    private var isViewAllSavedAddressesSelected = true
    private var savedAddressAdapter: SelectAddressAdapter? = null

    companion object {
        fun newInstance(args: Bundle?): FullAddressFragment {
            val fullAddressFragment = FullAddressFragment()
            fullAddressFragment.arguments = args
            return fullAddressFragment
        }
    }

    private var mViewModelLocation: LocationViewModel? = null

    override fun extractData() {}

    // The nickname field is shown only for the Others option, and postAddressToServer reads it
    // only in that case.
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        when (checkedId) {
            R.id.rbHomeAddress -> etNickNameAddressType.visibility = View.GONE
            R.id.rbOthersAddress -> etNickNameAddressType.visibility = View.VISIBLE
            R.id.rbWorkAddress -> etNickNameAddressType.visibility = View.GONE


        }
    }

    // Picking a saved address clears the typed new address
    override fun onAdapterResponded(response: Any?) {
        // The adapter reports a row index; -1 means nothing is selected, so the typed text is
        // kept.
        if (response is Int && response != -1)
            etLSAddressLineOne.text?.clear()
    }

    override fun onClick(v: View?) {
        when (v) {
            tvViewAllSavedAddresses -> viewAllSavedAddress()
            btnContinue -> postAddressToServer()
            // Opens ProfileActivity with the action and fragment extras; a RESULT_OK coming back
            // is handled in onActivityResult.
            btnChooseDifferentLocation -> {
                var reqAdditionalInfo: Bundle = Bundle()
                reqAdditionalInfo.putInt("reqAction", RequestAction.ACTION_CHOOSE_DIFFERENT_ORDER_LOCATION)
                reqAdditionalInfo.putInt("reqReqFragment", RequestFragment.FRAG_HOME_LOCATION)
                var intent = Intent(
                    context, ProfileActivity::class.java
                ).putExtras(reqAdditionalInfo)
                startActivityForResult(intent, CHOOSE_DIFFERENT_LOCATION_REQ_CODE)
            }
        }
    }


    // Rebuilds the shown list from `addresses`. With 3 saved addresses, expanding shows all 3 and
    // collapsing shows addresses[0]. The adapter's selection is not reset here;
    // setLocationFromSavedAddresses later checks it against this list's size.
    private fun viewAllSavedAddress() {
        savedAddresses.clear()
        if (isViewAllSavedAddressesSelected) {
            savedAddresses.addAll(addresses)
            savedAddressAdapter?.notifyDataSetChanged()
            tvViewAllSavedAddresses.text = getString(R.string.view_less)
            tvViewAllSavedAddresses.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_arrow_up_green, 0
            );
        } else {
            // With no saved addresses the collapsed list stays empty, but the label and icon still
            // switch.
            if (!addresses.isNullOrEmpty()) {
                savedAddresses.add(addresses[0])
                savedAddressAdapter?.notifyDataSetChanged()
            }
            tvViewAllSavedAddresses.text = getString(R.string.view_all)
            tvViewAllSavedAddresses.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.ic_dropdown_green, 0
            );
        }
        // Flipped last, so the branch above used the state from before the tap.
        isViewAllSavedAddressesSelected = !isViewAllSavedAddressesSelected
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_full_address, container, false)
        return view
    }

    private fun logAnalyticsEvents() {
        AnalyticsManager.getInstance().logEvents("checkout_address_selection_shown")
    }

    // Order matters: the adapter must exist before requestSavedAddressList, because its response
    // notifies the adapter. TestOrderViewModel is scoped to the activity, so other fragments of
    // that activity get the same instance, while LocationViewModel is scoped to this fragment.
    override fun initComponents() {
        logAnalyticsEvents()
        btnContinue.setOnClickListener(this)
        btnChooseDifferentLocation.setOnClickListener(this)
        rgAddresstType.setOnCheckedChangeListener(this)
        tvViewAllSavedAddresses.setOnClickListener(this)
        mViewModelLocation = ViewModelProviders.of(this).get(LocationViewModel::class.java)
        testOrderViewModel = activity?.let { ViewModelProviders.of(it).get(TestOrderViewModel::class.java) }
        testOrderViewModel?.let {
            val selectedTestLocationModel = it.selectedTestLocationModel
            this.homeAddress = selectedTestLocationModel?.homeAddress;
            // Prefills the read-only third line with the formatted address, and the pincode only
            // when it is not empty.
            homeAddress?.apply {
                tvLSAddressLineThree.text = this.addressModel?.formattedAddress
                if (TextUtils.isNotEmpty(this.pincode))
                    etPinCode.text = this.pincode

            }
        }

        // Passing `this` routes row selections to onAdapterResponded.
        savedAddressAdapter = activity?.let { SelectAddressAdapter(it, savedAddresses, this) }
        rvLocationEditSA.adapter = savedAddressAdapter
        rvLocationEditSA.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        requestSavedAddressList()
        // Typing a new address clears the saved address selection
        etLSAddressLineOne.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if ((s != null) && (s.isNotEmpty())) {
                    // Acts only when a row is selected: the position is set to -1 and only the old
                    // row is refreshed through updateItem.
                    if ((savedAddressAdapter != null) && (savedAddressAdapter?.selectedPosition != -1)) {
                        var oldSelectedIndex = savedAddressAdapter?.selectedPosition ?: -1
                        savedAddressAdapter?.selectedPosition = -1
                        savedAddressAdapter?.updateItem(oldSelectedIndex)
                    }
                }


            }

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }


        })

    }


    // Runs only for a logged-in user; otherwise no list is loaded and the saved-address section is
    // never revealed by handleSavedAddressResponse.
    private fun requestSavedAddressList() {
        if (mViewModelLocation?.isLoggedIn == true) {
            Utils.showLoader(context)
            // The loader shown above is hidden on each emission, after the list has been handled.
            mViewModelLocation?.getSavedAddress()?.observe(this,
                object : Observer<List<HomeAddress?>?> {
                    override fun onChanged(listSavedAddress: List<HomeAddress?>?) {
                        // Null entries are dropped before the list reaches the fragment's lists.
                        handleSavedAddressResponse(listSavedAddress?.filterNotNull())
                        Utils.hideLoader()
                    }
                }

            )

        }

    }

    // A null or empty list changes nothing. Otherwise the addresses are appended, the first one is
    // shown, and the saved-address views are made visible. A second emission would append again.
    private fun handleSavedAddressResponse(listSavedAddress: List<HomeAddress>?) {
        listSavedAddress?.apply {
            if (!listSavedAddress.isNullOrEmpty()) {
                addresses.addAll(listSavedAddress)
                savedAddresses.add(listSavedAddress[0])
                savedAddressAdapter?.notifyDataSetChanged()
                viewSavedAddress.visibility = View.VISIBLE
                rvLocationEditSA.visibility = View.VISIBLE
                dividerView.visibility = View.VISIBLE
            }
        }
    }

    // An empty first line sends the flow down the saved-address path or shows an error toast, and
    // then always returns. A non-empty first line posts a new address built from the fields.
    private fun postAddressToServer() {
        var tempAddressLineOne = etLSAddressLineOne.text.toString().trim()
        var tempAddressLineTwo = etLSAddressLineTwo.text.toString().trim()
        var tempAddressLineThree = tvLSAddressLineThree.text.toString().trim()

        var addressStringList: ArrayList<String>? = arrayListOf<String>()
        if (TextUtils.isEmpty(tempAddressLineOne)) {
            if (isAddressSelectedFromSavedAddress()) {
                AnalyticsManager.getInstance()
                    .logEvents("checkout_saved_address_selected")
                setLocationFromSavedAddresses()
            } else
                Utils.showErrorToast(context, context?.getString(R.string.error_incomplete_new_address))
            return;
        } else {
            AnalyticsManager.getInstance()
                .logEvents("checkout_filled_new_address")
        }

        // The formatted address is built from line one, line three and the pincode, in that order,
        // joined by getCombinedStringList with ", ". Line two goes only into landmark.
        homeAddress?.let {
            addressStringList?.add(tempAddressLineOne)
            addressStringList?.add(tempAddressLineThree)
            it.pincode?.let { addressStringList?.add(it) }
            val combinedTestAddress = TextUtils.getCombinedStringList(addressStringList, ", ", false)
            it.addressModel?.formattedAddress = combinedTestAddress
            it.addressModel?.landmark = tempAddressLineTwo
            // Takes the first checked option: Home gives "Home", Work gives "Office", and anything
            // else, including no option checked, gives "Other".
            val tempAddressType = when (true) {
                rbHomeAddress.isChecked -> "Home"
                rbWorkAddress.isChecked -> "Office"
                else -> "Other"
            }
            it.addressType = tempAddressType
            // The address is sent as not default and with city_id cleared.
            it.isDefault = false
            it.city_id = null;
            // "Other" is replaced by the trimmed nickname only if one was typed; a blank nickname
            // leaves "Other".
            if (it.addressType == "Other") {
                if (TextUtils.isNotEmpty(etNickNameAddressType.text.toString().trim())) {
                    it.addressType = etNickNameAddressType.text.toString().trim()
                }
            }
            testOrderViewModel?.isLoggedIn
            Utils.showLoader(context)
            // The response is handled in handlePostAddressResponse, which first hides the loader
            // shown here.
            val homeAddressObserver = testOrderViewModel?.addAddress(homeAddress!!);
            homeAddressObserver?.observe(this,
                object : Observer<HomeAddress> {
                    override fun onChanged(t: HomeAddress?) {
                        handlePostAddressResponse(t)
                    }
                })


        }
    }

    // A null response only hides the loader. A saved address is set in the cart with forceUpdate
    // false, and any non-null cart response then moves on. This path does not check the status
    // code.
    private fun handlePostAddressResponse(homeAddress: HomeAddress?) {
        Utils.hideLoader()
        homeAddress?.let {
            Utils.showLoader(activity)
            testOrderViewModel?.setTestHomeLocationInCart(it, false)
                ?.observe(this, object : Observer<MyCartResponse> {
                    override fun onChanged(cartResponse: MyCartResponse?) {
                        cartResponse?.apply {
                            // The location is built from the address the server returned, not from
                            // the edited field.
                            val location = Utils.getLocation(true, homeAddress)
                            testOrderViewModel?.setSelectedTestLocation(location)
                            goToNextScreen()
                        }
                        Utils.hideLoader()
                    }
                })

        }

    }

    // Only RESULT_OK for CHOOSE_DIFFERENT_LOCATION_REQ_CODE acts, by asking the host activity,
    // cast to BaseFragmentActivity, to open the cart.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ((requestCode == CHOOSE_DIFFERENT_LOCATION_REQ_CODE) && (resultCode == Activity.RESULT_OK)) {
            (activity as BaseFragmentActivity).openCart()
        }

    }


    // Checks only for a selection of at least 0 and a non-empty list; the upper bound is checked
    // in setLocationFromSavedAddresses.
    private fun isAddressSelectedFromSavedAddress(): Boolean {
        if ((savedAddressAdapter != null) && (savedAddressAdapter?.selectedPosition ?: -1) >= 0 && !savedAddresses.isNullOrEmpty()) {
            return true
        }
        return false
    }

    // A position outside savedAddresses, such as 2 after collapsing to one row, shows an error
    // toast. A selected address with a null pincode does nothing at all. Otherwise serviceability
    // is checked, and only a serviceable result goes on to setSelectedLocation with no partial
    // flag and no forced update.
    private fun setLocationFromSavedAddresses() {
        savedAddressAdapter?.let {
            val selectedPosition = it.selectedPosition;
            if ((selectedPosition >= 0) && (selectedPosition < savedAddresses.size) && !savedAddresses.isNullOrEmpty()) {
                val tempSavedAddress: HomeAddress = savedAddresses.get(selectedPosition)
                val tempPincode = tempSavedAddress.pincode

                if (tempPincode != null) {
                    Utils.showLoader(activity)
                    mViewModelLocation?.let {
                        it.getLocationServiceable(tempPincode)?.observe(this,
                            object : Observer<ServiceableStateModel> {
                                override fun onChanged(serviceableModel: ServiceableStateModel?) {
                                    if ((serviceableModel != null) && serviceableModel.isServiceable) {
                                        setSelectedLocation(tempSavedAddress, false, false)
                                    } else {
                                        // The loader from the check is hidden here; in the
                                        // serviceable branch, setSelectedLocation shows its own
                                        // loader and hides it on response.
                                        Utils.hideLoader()
                                        AlertDialogUtils.showCustomAlertDialog(
                                            activity,
                                            getString(R.string.alert_text),
                                            getString(R.string.error_location_not_serviceable),
                                            null,
                                            getString(R.string.btn_okay)
                                        )
                                    }

                                }
                            }
                        )
                    }
                }
            } else {
                Utils.showErrorToast(activity, getString(R.string.error_select_or_add_test_location))
            }
        }

    }

    fun goToNextScreen() {
        // Subscription orders open RequestFragment.FRAG_ORDER_REVIEW and the others open RequestFragment.FRAG_SELECT_SLOT. testOrderViewModel must be
        // set, because of the !! here.
        if (testOrderViewModel?.isSubscriptionOrder!!)
            openFragment(RequestFragment.FRAG_ORDER_REVIEW, null, false)
        else
            openFragment(RequestFragment.FRAG_SELECT_SLOT, null, false)
    }

    // Nothing happens when Utils.getLocation yields no homeAddress. The observer removes itself
    // after handling one response, so later emissions of the same LiveData do not rerun the flow.
    fun setSelectedLocation(homeAddress: HomeAddress?, isPartialAddress: Boolean, forceUpdate: Boolean) {
        val location = Utils.getLocation(true, homeAddress)
        location.homeAddress?.let {
            Utils.showLoader(activity)
            var homeAddressObservers = testOrderViewModel?.setTestHomeLocationInCart(it, forceUpdate)
            homeAddressObsever = object : Observer<MyCartResponse> {
                override fun onChanged(cartResponse: MyCartResponse?) {
                    Utils.hideLoader()
                    cartResponse?.apply {
                        // Code 2000: the cart holds items that are unavailable at the new location
                        if (status != null && status!!.code == 2000) {
                            // The alert passes isPartialAddress through, so its retry keeps the
                            // same flag.
                            showLocationChangeAlert(homeAddress, isPartialAddress, status!!)
                        } else {
                            // The analytics event is logged only for full addresses; every call
                            // from this fragment passes false.
                            if (!isPartialAddress)
                                AnalyticsManager.getInstance().logEvents("address_selected")
                            testOrderViewModel?.setSelectedTestLocation(location)
                            goToNextScreen()
                        }

                    }
                    // Removal comes after handling, so the single response is still processed.
                    homeAddressObservers?.let { it.removeObserver(homeAddressObsever!!) }
                }

            }
            homeAddressObservers?.let {
                it.observe(this, homeAddressObsever!!)
            }
        }
    }


    // Collects the non-null itemName of each entry in status.data. With items "A" and "B", the
    // message gets the count 2 and the names passed through getCombinedStringList with ", ".
    fun showLocationChangeAlert(
        homeAddress: HomeAddress?,
        isPartialAddress: Boolean,
        status: MyCartResponseStatus
    ) {
        val messageListArray = arrayListOf<String>()
        status.data?.let {
            if (!status.data.isNullOrEmpty()) {
                for (item in it) {
                    item.itemName?.let { messageListArray.add(it) };
                }
            }

        }
        val alertMsgCount = messageListArray.size
        val combinedAlertMsgText = TextUtils.getCombinedStringList(messageListArray, ", ", false)
        AlertDialogUtils.showCustomSubscriptionAlertDialog(
            activity,
            getString(R.string.msg_cart_alert_msg, alertMsgCount, combinedAlertMsgText),
            getString(R.string.msg_alert_cart_remove),
            null,
            object : AlertDialogUtils.CustomDialogListener {
                // The negative button calls setSelectedLocation again with forceUpdate true, which
                // is the only place a forced update is requested.
                override fun negativeButtonClicked() {
                    setSelectedLocation(homeAddress, isPartialAddress, true)
                }

                // The positive button has no action here.
                override fun positiveButtonClicked() {

                }

            },
            getString(R.string.alert_btn_remove_and_continue),
            getString(R.string.alert_select_available_location)
        )
    }


}

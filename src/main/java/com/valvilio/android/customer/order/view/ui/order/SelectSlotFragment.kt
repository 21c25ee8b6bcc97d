/*
 * Lets the customer pick a delivery day and time slot during checkout, then stores that slot in
 * the in-progress order. initComponents calls setupObservers first, because that is where
 * testOrderViewModel is assigned. It then builds a horizontal date list and a three-column time
 * grid, and loads the in-progress order. When the view model's timeSlot data arrives, the first
 * day is shown. Tapping a date reports its index through onAdapterResponded, which clears the
 * chosen time and reloads the grid. Tapping a time calls selectedTime. Continue works only once a
 * time is chosen; it writes the slot into the order, saves the order in the view model and opens
 * the review screen.
 */
package com.valvilio.android.customer.order.view.ui.order

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.cardview.widget.CardView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.base.view.customviews.CustomButton
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.ui.BaseOrderFragment
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.order.service.model.common.TimeSlot
import com.valvilio.android.customer.order.service.model.request.OrderRequest
import com.valvilio.android.customer.order.service.model.slots.SlotAvailabilityModel
import com.valvilio.android.customer.order.service.model.slots.SlotsModel
import com.valvilio.android.customer.order.service.model.slots.SlotsWrapper
import com.valvilio.android.customer.order.view.adapter.order.SlotDateAdapter
import com.valvilio.android.customer.order.view.adapter.order.SlotTimeAdapter
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.TimeUtils
import com.valvilio.android.customer.utils.Utils

import java.util.ArrayList

class SelectSlotFragment : BaseOrderFragment(), View.OnClickListener, AdapterResponseListener, SlotTimeAdapter.OnTimeSelected {
    private var selectedOrderDetail: OrderRequest? = null
    /**
     * The order being built. It is parsed from the view model in initComponents, or a fresh
     * OrderRequest if that gives null, and receives the chosen slot in proceedToNextScreen.
     */
    private var orderDetail: OrderRequest? = null

    private var serverDateIst: String? = null
    private var serverCurrentTimeStampIst: String? = null
    private var serverCurrentTimeStampUtc: String? = null

    private var otherDaySlotDateAdapter: SlotDateAdapter? = null
    private var otherDaySlotTimeAdapter: SlotTimeAdapter? = null

    /**
     * Backing list handed to SlotTimeAdapter when it is created. It starts empty and is filled
     * later through updatelist.
     */
    private val otherDayTimeSlots = ArrayList<SlotsModel>()
    /**
     * Availability per day. The index reported by the date adapter is used directly as a position
     * in this list.
     */
    private var slotResultList: List<SlotAvailabilityModel>? = null

    private var slotsMutableLiveData: MutableLiveData<SlotsWrapper>? = null

    /**
     * Null means no time is picked. Continue is refused while null, and the value is cleared on a
     * date change and when the view is destroyed.
     */
    private var selectedTimeSlot: SlotsModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_select_slot, container, false)
    }

    companion object {
        /**
         * The bundle is kept as the fragment arguments; extractData reads the "argExtra1" entry
         * from it as a JSON OrderRequest.
         */
        fun newInstance(args: Bundle?): SelectSlotFragment {
            val selectSlotFragment = SelectSlotFragment()
            selectSlotFragment.arguments = args
            return selectSlotFragment
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Observers are bound to the fragment's lifecycle, not the view's. Removing them here
        // stops the callback from calling requireView() after the view is gone.
        selectedTimeSlot=null
        slotsMutableLiveData?.removeObservers(this)
    }

    override fun selectedTime(data: Any) {
        // The time adapter must pass a SlotsModel; any other type throws ClassCastException here.
        selectedTimeSlot = data as SlotsModel
        selectedTimeSlot?.let{
            // Converts the 24-hour "kk:mm" value to 12-hour form with a marker, so "14:30" becomes
            // "02:30 PM".
            val startTime = TimeUtils.getTime(it.startTime, "kk:mm", "hh:mm aaa")
            val endTime = TimeUtils.getTime(it.endTime, "kk:mm", "hh:mm aaa")

            requireView().findViewById<CustomTextView>(R.id.tvSelectedTime)
                .text =
                Html.fromHtml(getString(R.string.label_selected_slot, startTime, endTime))
        }
    }

    override fun onClick(view: View?) {
        when (view) {
            // Matches the clicked view against the Continue button instance; no other view has a
            // branch.
            requireView().findViewById<CustomButton>(R.id.btnContinue) -> {
                if (selectedTimeSlot != null) {
                    proceedToNextScreen()
                } else {
                    Utils.showErrorToast(activity, getString(R.string.select_a_slot))
                }
            }
        }
    }

    override fun onAdapterResponded(response: Any?) {
        when (response) {
            is Int -> {
                // Negative positions are ignored. A non-negative position past the end of
                // slotResultList would throw in the lookup below.
                if (response >= 0) {
                    // A time chosen for the previous date no longer applies, so the label goes
                    // back to its prompt text.
                    selectedTimeSlot = null
                    requireView().findViewById<CustomTextView>(R.id.tvSelectedTime).text =
                        getString(R.string.msg_select_slot)
                    slotResultList?.let {
                        val slotAvailabilityModel = it[response]
                        slotAvailabilityModel?.let { model ->
                            model.date?.let{date->
                                setDay(date)
                            }
                            // The cast throws if slots is null or not an ArrayList.
                            otherDaySlotTimeAdapter?.updatelist(model.slots as ArrayList<SlotsModel>, -1)

                        }
                    }
                }
            }
        }
    }

    /**
     * Date strings are "MM/dd/yyyy". Today and tomorrow use their own labels with the "dd MMMM"
     * day; any other date shows the weekday too, as "EEEE, dd MMMM".
     */
    private fun setDay(date: String) {
        if (TimeUtils.isToday(date, "MM/dd/yyyy")) {
            requireView().findViewById<CustomTextView>(R.id.tvDayAndMonth).text =
                resources.getString(
                    R.string.slot_today,
                    TimeUtils.convertDateFormat(date, "MM/dd/yyyy", "dd MMMM")
                )
        } else if (TimeUtils.isTomorrow(date, "MM/dd/yyyy")) {
            requireView().findViewById<CustomTextView>(R.id.tvDayAndMonth).text =
                resources.getString(
                    R.string.slot_tomorrow,
                    TimeUtils.convertDateFormat(date, "MM/dd/yyyy", "dd MMMM")
                )
        } else {
            requireView().findViewById<CustomTextView>(R.id.tvDayAndMonth).text =
                TimeUtils.convertDateFormat(date, "MM/dd/yyyy", "EEEE, dd MMMM")
        }
    }

    override fun extractData() {
        arguments?.getString("argExtra1")?.let { orderDetail ->
            if (TextUtils.isNotEmpty(orderDetail)) {
                // Runs only for a non-empty argument string; the parsed result is cast to
                // OrderRequest.
                selectedOrderDetail = JsonUtils.objectify(orderDetail, OrderRequest::class.java) as OrderRequest
            }
        }
    }

    private fun logAnalyticsEvent() {
        AnalyticsManager.getInstance().logEvents("checkout_slot_selection_shown")
    }

    override fun initComponents() {
        logAnalyticsEvent()
        requireView().findViewById<LinearLayout>(R.id.ll_other_day_slot).setOnClickListener(this)
        requireView().findViewById<CustomButton>(R.id.btnContinue).setOnClickListener(this)

        // Must come before the adapters are built, since it assigns testOrderViewModel, which is
        // read below. If data arrived before the adapters existed, the null-safe calls in the
        // observer would skip the list updates.
        setupObservers()

        otherDaySlotDateAdapter = activity?.let {
            SlotDateAdapter(
                it,
                this
            )
        }
        requireView().findViewById<RecyclerView>(R.id.rv_other_day_slot_date).adapter =
            otherDaySlotDateAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_other_day_slot_date).layoutManager =
            LinearLayoutManager(
                activity,
                LinearLayoutManager.HORIZONTAL,
                false
            )

        otherDaySlotTimeAdapter = activity?.let {
            SlotTimeAdapter(
                it,
                otherDayTimeSlots,
                this
            )
        }
        requireView().findViewById<RecyclerView>(R.id.rv_other_day_slot_time).adapter =
            otherDaySlotTimeAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_other_day_slot_time).layoutManager =
            GridLayoutManager(context, 3)

        // The view model holds the in-progress order; a null result falls back to an empty order.
        orderDetail = JsonUtils.objectify(
            testOrderViewModel?.inProcessOrderDetails,
            OrderRequest::class.java
        )
        if (orderDetail == null) {
            orderDetail = OrderRequest()
        }
    }

    private fun setupObservers() {
        // ViewModelProviders.of(this) scopes the view model to this fragment instance.
        testOrderViewModel = ViewModelProviders.of(this)[TestOrderViewModel::class.java]
        // The loader stays up until the first emission. Any emission hides it, even one whose
        // wrapper is null.
        Utils.showLoader(activity)
        slotsMutableLiveData = testOrderViewModel!!.timeSlot
        slotsMutableLiveData!!.observe(this, object : Observer<SlotsWrapper> {
            override fun onChanged(slotsWrapper: SlotsWrapper?) {
                Utils.hideLoader()
                // Only a non-empty result makes the two cards and the Continue button visible
                // below.
                slotResultList = slotsWrapper?.result as MutableList<SlotAvailabilityModel>?
                if (!slotResultList.isNullOrEmpty()) {
                    requireView().findViewById<CardView>(R.id.cv_date_time_slot)
                        .visibility = View.VISIBLE
                    requireView().findViewById<CardView>(R.id.cv_time_slot)
                        .visibility = View.VISIBLE
                    requireView().findViewById<CustomButton>(R.id.btnContinue).visibility =
                        View.VISIBLE
                    slotResultList?.let{
                        // The first day's entry also carries the server's current timestamp.
                        serverCurrentTimeStampUtc = it[0].currentTime
                        serverCurrentTimeStampIst = TimeUtils.getTime(
                            it[0].currentTime,
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
                        )
                        serverDateIst = TimeUtils.convertDateFormat(
                            serverCurrentTimeStampIst,
                            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                            "MM/dd/yyyy"
                        )
                        it[0].date?.let { date ->
                            setDay(date)
                        }
                        // The date list starts at position 0, matching the first day's slots
                        // loaded into the time grid on the next line.
                        otherDaySlotDateAdapter?.updateList(it,0)
                        otherDaySlotTimeAdapter?.updatelist(it[0].slots as ArrayList<SlotsModel>, -1)

                    }
                }
            }
        })
    }

    private fun proceedToNextScreen() {
        AnalyticsManager.getInstance().logEvents("checkout_slot_selected")
        // Copies the slot's from and to fields, not the startTime and endTime values shown in the
        // label.
        val timeSlot = TimeSlot()
         timeSlot.from = selectedTimeSlot?.from
         timeSlot.to = selectedTimeSlot?.to
        orderDetail?.let {
            it.timeSlot = timeSlot
        }
        // Stores the order, now carrying the slot, back into the view model before navigating.
        testOrderViewModel?.let{
            it.setInProcessOrderDetails(orderDetail)
        }
        // RequestFragment.FRAG_ORDER_REVIEW identifies the next checkout screen
        openFragment(RequestFragment.FRAG_ORDER_REVIEW, null, false)
    }
}

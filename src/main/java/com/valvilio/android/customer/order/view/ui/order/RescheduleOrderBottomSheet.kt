/*
 * A bottom-sheet dialog that lets the user choose a new date and time slot for an order and submit
 * it as a reschedule request. After the view is created it reads the order id, sets up a
 * horizontal date list and a three-column time grid, then observes the view model's slot data.
 * When slots arrive the first date is shown. Picking a date comes back through onAdapterResponded
 * and picking a time through selectedTime. The Continue button builds the request from the chosen
 * slot, and the first returned order (or a failure) goes to the registered listener before the
 * sheet closes.
 */
package com.valvilio.android.customer.order.view.ui.order

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.base.view.customviews.CustomButton
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.order.service.model.common.OrderDetail
import com.valvilio.android.customer.order.service.model.common.TimeSlot
import com.valvilio.android.customer.order.service.model.response.RescheduleOrderRequest
import com.valvilio.android.customer.order.service.model.slots.SlotAvailabilityModel
import com.valvilio.android.customer.order.service.model.slots.SlotsModel
import com.valvilio.android.customer.order.service.model.slots.SlotsWrapper
import com.valvilio.android.customer.order.view.adapter.order.RescheduleSlotDateAdapter
import com.valvilio.android.customer.order.view.adapter.order.RescheduleSlotTimeAdapter
import com.valvilio.android.customer.order.view.adapter.order.RescheduleSlotTimeAdapter.OnTimeSelected
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.TimeUtils
import com.valvilio.android.customer.utils.Utils

/**
 * Acts as the listener for the date adapter, the time adapter and both buttons, so every user
 * choice ends up in one of this class's callbacks.
 */
class RescheduleOrderBottomSheet : BottomSheetDialogFragment(),
    AdapterResponseListener,
    OnTimeSelected,
    View.OnClickListener {

    /**
     * One entry per available date, in the order the view model supplied. An index from the date
     * adapter is used directly as a position in this list.
     */
    private var slotResultList: List<SlotAvailabilityModel>? = null
    private var testOrderViewModel: TestOrderViewModel? = null
    /**
     * Stays null until a time is tapped, and is reset whenever a different date is picked.
     * Continue refuses to proceed while it is null.
     */
    private var selectedTimeSlot: SlotsModel? = null
    private var otherDaySlotDateAdapter: RescheduleSlotDateAdapter? = null
    private var otherDaySlotTimeAdapter: RescheduleSlotTimeAdapter? = null
    /**
     * Starting (empty) list given to the time adapter; real slots replace it through updatelist.
     */
    private var slotList = ArrayList<SlotsModel>()
    /**
     * Set only through setRescheduleOrderListener. If it is never set, the reschedule result is
     * dropped silently.
     */
    private var listener: RescheduleOrderListener? = null
    /**
     * Must be present by the time Continue is pressed, because proceedToNextScreen dereferences it
     * with !!.
     */
    private var orderId: String? = null

    companion object {
        /**
         * Callers should put an "orderId" string in the bundle; extractArguments reads nothing
         * else.
         */
        fun newInstance(arguments: Bundle?): RescheduleOrderBottomSheet {
            val fragment = RescheduleOrderBottomSheet()
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied in onCreate, before the dialog exists, so the theme takes effect when the dialog
        // is built.
        setStyle(
            STYLE_NORMAL,
            R.style.CustomBottomSheetDialogTheme
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Expand the sheet fully once the dialog is shown
        dialog?.setOnShowListener {
            // Runs on every show. It forces the sheet to STATE_EXPANDED so the date row and time
            // grid are not cut off at the peek height.
            val d = dialog as BottomSheetDialog
            val bottomSheet = d.findViewById<View>(R.id.design_bottom_sheet) as View
            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        val view = inflater.inflate(R.layout.reschedule_order_bottom_sheet, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        extractArguments()
        initComponents()
    }

    /**
     * Called by the time adapter with the tapped SlotsModel. Its times are "kk:mm" strings that
     * are reformatted for display, e.g. "14:30" becomes "02:30 PM".
     */
    override fun selectedTime(data: Any) {
        selectedTimeSlot = data as SlotsModel

        selectedTimeSlot?.let {
            val startTime = TimeUtils.getTime(it.startTime,"kk:mm","hh:mm aaa")
            val endTime = TimeUtils.getTime(it.endTime,"kk:mm","hh:mm aaa")
            // The label string holds HTML markup, so it is parsed with Html.fromHtml rather than
            // set as plain text.
            requireView().findViewById<CustomTextView>(R.id.tvSelectedTime).text = Html.fromHtml(getString(R.string.label_selected_slot, startTime, endTime))
        }
    }

    /**
     * Receives the index of the tapped date. Null, non-Int and negative values are ignored.
     */
    override fun onAdapterResponded(response: Any?) {

        if (response != null && response is Int && response.toInt() >= 0) {
            Utils.showLoader(activity)

            // Clears the earlier choice so a time picked under another date cannot be submitted
            // after switching days.
            selectedTimeSlot = null
            requireView().findViewById<CustomTextView>(R.id.tvSelectedTime).text = getString(R.string.msg_select_slot)

            slotResultList?.get(response)?.let {

                it.date?.let { data ->
                    setDay(data)
                }

                // The time grid is refilled with this date's slots and scrolled back to the top,
                // since the new list may be shorter than the old scroll position.
                otherDaySlotTimeAdapter?.updatelist(it.slots as ArrayList<SlotsModel>,-1)
                requireView().findViewById<RecyclerView>(R.id.rv_other_day_slot_time)?.scrollToPosition(0)
            }

            Utils.hideLoader()
        }
    }

    /**
     * Takes a "MM/dd/yyyy" string. Today and tomorrow get their own labels around a "dd MMMM"
     * form; any other day shows the weekday name, as in "EEEE, dd MMMM".
     */
    private fun setDay(day: String) {

        if (TimeUtils.isToday(day,"MM/dd/yyyy")) {
            requireView().findViewById<CustomTextView>(R.id.tvDayAndMonth).text = resources.getString(R.string.slot_today, TimeUtils.convertDateFormat(day,"MM/dd/yyyy","dd MMMM"))

        } else if (TimeUtils.isTomorrow(day,"MM/dd/yyyy")) {
            requireView().findViewById<CustomTextView>(R.id.tvDayAndMonth).text = resources.getString(R.string.slot_tomorrow, TimeUtils.convertDateFormat(day,"MM/dd/yyyy","dd MMMM"))

        } else {
            requireView().findViewById<CustomTextView>(R.id.tvDayAndMonth).text = TimeUtils.convertDateFormat(day,"MM/dd/yyyy","EEEE, dd MMMM")
        }
    }

    override fun onClick(v: View?) {
        // Identifies the clicked view by comparing it with a fresh lookup of each button.
        if (v == requireView().findViewById<CustomButton>(R.id.btnContinue)) {
            if (selectedTimeSlot != null) {
                proceedToNextScreen()
            } else {
                Utils.showErrorToast(activity,getString(R.string.select_a_slot))
            }

        } else if (v == requireView().findViewById<ImageView>(R.id.ivDismiss)) {
            dismiss()
        }
    }

    private fun extractArguments() {
        // A missing bundle or key leaves orderId null.
        arguments?.let {
            if (it.containsKey("orderId")) {
                orderId = it.getString("orderId")
            }
        }
    }

    /**
     * The adapters have to exist before setupObservers runs, because the observer may deliver data
     * right away and extractCurrentTimeSlot writes into them. If activity is null, both adapters
     * stay null and are skipped.
     */
    private fun initComponents() {
        requireView().findViewById<CustomButton>(R.id.btnContinue)?.setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivDismiss)?.setOnClickListener(this)
        requireView().findViewById<CustomButton>(R.id.btnContinue)?.text = getString(R.string.confirm_slot)

        otherDaySlotDateAdapter = activity?.let {
            RescheduleSlotDateAdapter(it, this)
        }

        requireView().findViewById<RecyclerView>(R.id.rv_other_day_slot_date)?.adapter = otherDaySlotDateAdapter
        //date slots scroll horizontally
        requireView().findViewById<RecyclerView>(R.id.rv_other_day_slot_date)?.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL, false)

        otherDaySlotTimeAdapter = activity?.let { RescheduleSlotTimeAdapter(it, slotList, this) }
        requireView().findViewById<RecyclerView>(R.id.rv_other_day_slot_time)?.adapter = otherDaySlotTimeAdapter

        // Time slots are laid out three per row.
        val layoutManager = GridLayoutManager(context,3)
        requireView().findViewById<RecyclerView>(R.id.rv_other_day_slot_time).layoutManager = layoutManager
        setupObservers()
    }

    private fun setupObservers() {
        // The view model is scoped to this fragment, so it lives as long as the sheet.
        testOrderViewModel = ViewModelProviders.of(this).get(TestOrderViewModel::class.java)

        // The header stays hidden and a loader is shown until the first slot data arrives.
        requireView().findViewById<RelativeLayout>(R.id.rlHeader).visibility = View.GONE
        Utils.showLoader(activity)
        testOrderViewModel?.timeSlot?.observe(this, object : Observer<SlotsWrapper?> {
            override fun onChanged(slotsModelList: SlotsWrapper?) {
                // A null wrapper or result still hides the loader and reveals the header, but the
                // lists keep their previous contents.
                slotResultList = slotsModelList?.result
                extractCurrentTimeSlot()
                Utils.hideLoader()
                requireView().findViewById<RelativeLayout>(R.id.rlHeader).visibility = View.VISIBLE
        }
        })
    }

    /**
     * Selects the first date (index 0) and fills the time grid from it. With no dates, nothing is
     * updated.
     */
    private fun extractCurrentTimeSlot() {
            if (slotResultList != null && (slotResultList?.size ?: 0) > 0) {
                otherDaySlotDateAdapter?.updateList(slotResultList, 0)
                slotResultList?.get(0)?.date?.let {
                    setDay(it)
                }
                otherDaySlotTimeAdapter?.updatelist(slotResultList?.get(0)?.slots as ArrayList<SlotsModel>, -1)
            }
    }

    private fun proceedToNextScreen() {
        if (selectedTimeSlot == null) {
            Utils.showErrorToast(activity, "Select a slot")
        } else {

            // The request carries only the from/to values of the selected slot, wrapped as the new
            // time.
            val timeSlot = TimeSlot()
            timeSlot.from = selectedTimeSlot?.from
            timeSlot.to = selectedTimeSlot?.to

            val request = RescheduleOrderRequest()
            request.newTime = timeSlot

            Utils.showLoader(context)
            // The result LiveData is observed with this fragment as owner, so a result that
            // arrives after the view is gone is not delivered.
            testOrderViewModel?.requestRescheduleOrder(request, orderId!!)
                ?.observe(this, object : Observer<List<OrderDetail>?> {
                    override fun onChanged(orderList: List<OrderDetail>?) {

                        // A non-empty list counts as success and only its first order is passed
                        // on. Null or empty is reported as failure.
                        if (orderList != null && orderList.isNotEmpty()) {
                            listener?.onOrderRescheduleSuccess(orderList[0])
                        } else {
                            listener?.onOrderRescheduleFailure()
                        }
                        Utils.hideLoader()

                        // The sheet closes after either outcome, once the loader is hidden.
                        dismiss()
                    }
                })
        }
    }

    /**
     * The listener is kept only in a field, so it must be set on the instance after newInstance
     * and before a reschedule can finish.
     */
    fun setRescheduleOrderListener(listener: RescheduleOrderListener) {
        this.listener = listener
    }

    /**
     * Exactly one of these two methods is called for each submitted request.
     */
    interface RescheduleOrderListener {
        fun onOrderRescheduleSuccess(orderDetails: OrderDetail)
        fun onOrderRescheduleFailure()
    }

}

/*
 * Collects a rating and, for a bad rating, reasons, then submits them through TestListViewModel.
 * Both adapters report back through onAdapterResponded, which updates rating and selectedReasons
 * and shows or hides the reason list. submitFeedback chooses the phlebo or booking request by
 * feedbackType and shows a loader. When the response arrives, it hides the loader, tells listener
 * whether a result came back, and dismisses the sheet.
 */
package com.valvilio.android.customer.order.view.ui.order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterResponseListener
import com.valvilio.android.customer.base.view.customviews.CustomButton
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.constants.FeedbackType
import com.valvilio.android.customer.lab.viewmodel.TestListViewModel
import com.valvilio.android.customer.order.service.model.request.FeedbackRequest
import com.valvilio.android.customer.order.service.model.request.PhleboFeedbackRequest
import com.valvilio.android.customer.order.service.model.response.OrderFeedback
import com.valvilio.android.customer.order.service.model.response.OrderFeedbackResponse
import com.valvilio.android.customer.order.service.model.response.order.FeedbackTags
import com.valvilio.android.customer.order.view.adapter.order.BadFeedbackReasonAdapter
import com.valvilio.android.customer.order.view.adapter.order.SelectFeedbackEmojiAdapter
import com.valvilio.android.customer.utils.Utils

/**
 * Rates an order, passed in as "orderId", "shortOrderId" and the Serializable FeedbackType under
 * "feedbackType". PHLEBO sends phlebo feedback; any other type sends booking feedback. Reasons
 * are offered only for a bad or very bad rating.
 */
class FeedbackBottomSheetDialog : BottomSheetDialogFragment(), AdapterResponseListener,
    View.OnClickListener {

    private var testListViewModel: TestListViewModel? = null
    private var badFeedbackReasonAdapter: BadFeedbackReasonAdapter? = null
    private var orderId: String? = null
    private var shortOrderId: String? = null
    private var feedbackType: FeedbackType? = null
    /**
     * Stays NO_RATING until the emoji adapter reports a pick; submitFeedback refuses to send while
     * it does.
     */
    private var rating: Int = SelectFeedbackEmojiAdapter.NO_RATING
    /**
     * Replaced whole on each report from the reason adapter, never appended to.
     */
    private var selectedReasons: List<String> = ArrayList()

    /**
     * Receives true when the response carried a result, and false when the response or its result
     * was null.
     */
    interface OnFeedbackSubmittedListner {
        fun onFeedbackSubmitted(isFeedbackSubmitted: Boolean)
    }

    /**
     * Optional. With none set, a submit still closes the sheet but reports the outcome to no one.
     */
    private var listener: OnFeedbackSubmittedListner? = null

    fun setOnFeedbackSubmittedListener(listener: OnFeedbackSubmittedListner) {
        this.listener = listener
    }

    companion object {
        fun newInstance(data: Bundle): FeedbackBottomSheetDialog {
            val fragment = FeedbackBottomSheetDialog()
            fragment.arguments = data
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_feedback, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // extractArguments must run first, because initComponents reads shortOrderId and
        // feedbackType.
        extractArguments()
        initComponents()
    }

    private fun extractArguments() {
        arguments?.let {
            orderId = it.getString("orderId")
            shortOrderId = it.getString("shortOrderId")
            // A missing key gives null, which selects booking feedback and booking tags. A value
            // of another Serializable type throws ClassCastException here.
            feedbackType = it.getSerializable("feedbackType") as FeedbackType?
        }
    }

    private fun initComponents() {
        requireView().findViewById<CustomTextView>(R.id.tvOrderId)?.text = shortOrderId
        requireView().findViewById<ImageView>(R.id.ivDismiss)?.setOnClickListener(this)
        requireView().findViewById<CustomButton>(R.id.btnSubmitFeedback)?.setOnClickListener(this)

        requireView().findViewById<RecyclerView>(R.id.rvFeedbackEmoji)?.let {
            it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            // Starts with no rating preselected, matching the initial value of rating.
            it.adapter =
                SelectFeedbackEmojiAdapter(requireContext(), SelectFeedbackEmojiAdapter.NO_RATING, this)
        }

        badFeedbackReasonAdapter = BadFeedbackReasonAdapter(requireContext(), this)
        requireView().findViewById<RecyclerView>(R.id.rvBadFeedbackReasons)?.let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = badFeedbackReasonAdapter
        }

        // Scoped to this sheet. Phlebo feedback takes the patient feedback tags; any other type
        // takes the booking tags.
        testListViewModel = ViewModelProviders.of(this).get(TestListViewModel::class.java)
        val feedbackTags = if (feedbackType == FeedbackType.PHLEBO)
            testListViewModel?.getPatientFeedbackTags()
        else
            testListViewModel?.getFeedbackTags("booking")
        feedbackTags?.observe(this, Observer<FeedbackTags?> {
            // Null tags leave the reason list as it was.
            it?.tags?.let { tags -> badFeedbackReasonAdapter?.updateList(tags) }
        })
    }

    /**
     * The emoji adapter reports the 1-based rating as an Int; the reason adapter reports the
     * selected reasons as a list.
     */
    override fun onAdapterResponded(data: Any?) {
        // An Int comes from the emoji adapter and any List from the reason adapter; data of any
        // other type is ignored.
        if (data is Int) {
            rating = data
            // Recomputed on every rating change. For example, moving from very bad to a good
            // rating hides the reason list.
            requireView().findViewById<RecyclerView>(R.id.rvBadFeedbackReasons)?.visibility =
                if (isBadRating()) View.VISIBLE else View.GONE
        } else if (data is List<*>) {
            // Entries that are not Strings are dropped.
            selectedReasons = data.filterIsInstance<String>()
        }
    }

    private fun isBadRating(): Boolean {
        // Any rating at or below OrderFeedback.RATING_BAD counts as bad, so with 1-based ratings
        // every value from 1 up to that constant shows reasons.
        return rating <= OrderFeedback.RATING_BAD
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivDismiss -> dismiss()
            R.id.btnSubmitFeedback -> submitFeedback()
        }
    }

    private fun submitFeedback() {
        // Checked before the loader starts, so this path shows only the error and sends nothing.
        if (rating == SelectFeedbackEmojiAdapter.NO_RATING) {
            Utils.showErrorToast(context, "Please select a rating!")
            return
        }
        // Reasons picked under a bad rating are dropped once the rating is changed to a better one.
        val tags = if (isBadRating()) selectedReasons else ArrayList()
        // Hidden only in the observer below, once the response LiveData emits.
        Utils.showLoader(context)
        // Both branches send the same rating and tags; only the request type and its field names
        // differ.
        val feedbackResponse = if (feedbackType == FeedbackType.PHLEBO) {
            val request = PhleboFeedbackRequest()
            request.orderId = orderId
            request.phleborating = rating
            request.phlebotags = tags
            testListViewModel?.submitPhleboFeedback(request)
        } else {
            val request = FeedbackRequest()
            request.orderId = orderId
            request.rating = rating
            request.tags = tags
            testListViewModel?.submitFeedback(request)
        }
        feedbackResponse?.observe(this, Observer<OrderFeedbackResponse?> {
            Utils.hideLoader()
            // A failed submit still closes the sheet, because dismiss runs whatever the response
            // was.
            listener?.onFeedbackSubmitted(it?.result != null)
            dismiss()
        })
    }
}

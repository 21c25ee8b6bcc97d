/*
 * Shows the extra charges of an order review in a bottom sheet. newInstance stores the bundle as
 * arguments. onViewCreated then decodes the JSON into extraCharges and afterwards builds the list,
 * so initComponents always reads the already-decoded value. The adapter is filled once, when the
 * view is created.
 */
package com.valvilio.android.customer.order.view.ui.cart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.order.service.model.response.review_order.Extracharges
import com.valvilio.android.customer.order.view.adapter.order.ExtraChargesIncludedAdapter
import com.valvilio.android.customer.utils.JsonUtils

/**
 * Lists the extra charges of an order review, passed in as Extracharges JSON under
 * "argExtraObject".
 */
class ExtraCostBottomSheet : BottomSheetDialogFragment() {

    private var extraCharges: Extracharges? = null

    companion object {
        fun newInstance(bundle: Bundle): ExtraCostBottomSheet {
            val fragment = ExtraCostBottomSheet()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog is built, so the custom bottom-sheet theme applies to
        // it.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_extra_cost, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        extractArguments()
        initComponents()
    }

    private fun extractArguments() {
        arguments?.let {
            // Without the key, extraCharges stays null and the adapter is later given null.
            if (it.containsKey("argExtraObject")) {
                extraCharges = JsonUtils.objectify(
                    it.getString("argExtraObject"),
                    Extracharges::class.java
                )
            }
        }
    }

    private fun initComponents() {
        // The dismiss icon closes the sheet with no other effect.
        requireView().findViewById<ImageView>(R.id.ivDismiss)?.setOnClickListener { dismiss() }

        val adapter = ExtraChargesIncludedAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.rvExtraCosts)?.let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }
        // toMutableList hands the adapter a new list of its own rather than the parsed one. A null
        // Extracharges or null charges passes null instead.
        adapter.updateList(extraCharges?.charges?.toMutableList())
    }
}

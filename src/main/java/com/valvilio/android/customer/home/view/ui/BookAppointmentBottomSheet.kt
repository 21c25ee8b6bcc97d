/*
 * Offers a bottom sheet with two choices, home or CEC, plus a close icon. A tap on either card
 * reports the choice to the listener set through setActionListener. Every tap, including close,
 * then dismisses the sheet. The listener is kept in a plain field, so when it is null a tap only
 * dismisses.
 */
package com.valvilio.android.customer.home.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.cardview.widget.CardView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R

class BookAppointmentBottomSheet  : BottomSheetDialogFragment(), View.OnClickListener {

    private var listener: OnAppointmentOptionSelectionListener? = null

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param args Arguments.
         * @return A new instance of fragment BookAppointmentBottomSheet.
         */
        fun newInstance(args: Bundle?) = BookAppointmentBottomSheet().apply {
            arguments = args
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setStyle must be called before the dialog is created, which is why it is called in
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Expands the sheet fully once it is shown by finding the design_bottom_sheet container
        // inside the dialog. Without this the sheet may open only partly.
        dialog?.setOnShowListener { _ ->
            val bottomSheetDialog = dialog as BottomSheetDialog
            val bottomSheetInternal = bottomSheetDialog.findViewById<View>(com.valvilio.android.customer.R.id.design_bottom_sheet)
            BottomSheetBehavior.from(bottomSheetInternal!!).state = BottomSheetBehavior.STATE_EXPANDED
        }
        return inflater.inflate(R.layout.bottom_sheet_book_appointment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getView() is non-null only after onCreateView returns, so listeners are attached here
        // and not earlier.
        initComponents()
    }

    override fun onClick(view: View) {
        // Finds which card was tapped by comparing the tapped view with each card looked up by id.
        // The close icon matches neither card, so it falls through to dismiss.
        if (view == getView()!!.findViewById<CardView>(R.id.cvBAHome)) {
            listener?.onHomeSelected()
        }
        else if (view == getView()!!.findViewById<CardView>(R.id.cvBACEC)) {
            listener?.onCECSelected()
        }
        dismiss()
    }

    private fun initComponents() {
        getView()!!.findViewById<ImageView>(R.id.ivBAClose).setOnClickListener(this)
        getView()!!.findViewById<CardView>(R.id.cvBAHome).setOnClickListener(this)
        getView()!!.findViewById<CardView>(R.id.cvBACEC).setOnClickListener(this)
    }

    /**
     * Call this after newInstance and before the sheet is shown. Otherwise taps are not reported.
     */
    fun setActionListener(listener: OnAppointmentOptionSelectionListener) {
        this.listener = listener
    }

    interface OnAppointmentOptionSelectionListener {
        fun onHomeSelected()
        fun onCECSelected()
    }
}

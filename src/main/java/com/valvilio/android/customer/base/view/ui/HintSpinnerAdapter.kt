/*
 * Spinner adapter that treats the first item as a hint. Its drop-down row is drawn gray and cannot
 * be selected, while every other row is black and enabled.
 */
package com.valvilio.android.customer.base.view.ui

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class HintSpinnerAdapter : ArrayAdapter<String> {

    constructor(context: Context, textViewResourceId: Int, items : List<String>) : super(context, textViewResourceId, items)


    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getDropDownView(position, convertView, parent)

        // The cast requires the row layout passed as textViewResourceId to be a plain TextView, or
        // it throws ClassCastException.
        val tv = v as TextView
        if (position == 0) {
            // Set the hint text color gray
            tv.setTextColor(Color.GRAY)
        } else {
            // Rows are recycled, so non-hint rows must reset a gray color a reused hint view may
            // still carry.
            tv.setTextColor(Color.BLACK)
        }
        return v
    }

    override fun isEnabled(position: Int): Boolean {
        return position != 0

    }
}

/*
 * Bottom sheet that sends the user to this app's system settings page so they can grant location
 * access. onCreateView inflates the layout, and onViewCreated then registers this fragment as the
 * action button's click listener. onClick acts only when that button's current text equals the
 * enable-location-access string: it opens settings and dismisses the sheet.
 */
package com.valvilio.android.customer.base.view.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.customviews.CustomTextView

class LocationPermissionEnableBottomSheet : BottomSheetDialogFragment(),
    View.OnClickListener {

    companion object {
        /**
         * Builds the sheet and attaches the given bundle, which may be null, as its fragment
         * arguments so the framework keeps them across recreation.
         */
        fun newInstance(args: Bundle?): LocationPermissionEnableBottomSheet {
            val bottomSheetDialogFragment = LocationPermissionEnableBottomSheet()
            bottomSheetDialogFragment.arguments = args
            return bottomSheetDialogFragment
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.bottom_sheet_enable_permission, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        extractArguments()
        initUI()
    }

    override fun onClick(v: View?) {
        when (v) {
            // Matches the clicked view by reference against the button looked up in the inflated
            // layout, so clicks from any other view do nothing.
            requireView().findViewById<CustomTextView>(R.id.btnAction) -> {
                requireView().findViewById<CustomTextView>(R.id.btnAction).let {
                    it.text.let { text ->
                        when (text) {
                            // The action is chosen by the button's displayed text, so any other
                            // label falls through to the empty branch.
                            getString(R.string.enable_location_access) -> {
                                val intent = Intent()
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                // A package URI built from this app's package name makes the
                                // settings screen open this app's own details page.
                                intent.data = Uri.fromParts("package", context?.packageName, null)
                                startActivity(intent)
                                // Dismissed right after launching, so the sheet is gone when the
                                // user returns from settings.
                                dismiss()
                            }
                            else -> {

                            }
                        }
                    }
                }
            }
        }
    }

    private fun initUI() {
        // Must run after onCreateView, because requireView throws while no view exists, which is
        // why onViewCreated calls it.
        requireView().findViewById<CustomTextView>(R.id.btnAction).setOnClickListener(this)
    }

    private fun extractArguments() {

    }

}

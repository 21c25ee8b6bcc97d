package com.valvilio.android.customer.profile.view.ui.profile

import android.os.Bundle
import android.widget.LinearLayout
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.constants.RequestFragment

class ProfileActivity : BaseFragmentActivity() {
    var screenSource: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set the main content of the layout
        setContentView(R.layout.activity_fragment_container_with_custom_toolbar)

        // Do the common activity stuff
        extractData()
        // extractData must run first, because initComponents uses the fragReqCode and fragReqData
        // it fills in.
        initComponents()
    }

    /**
     * Without a "reqReqFragment" extra the fragment code falls back to RequestFragment.FRAG_BASIC_PROFILE. fragReqData is null
     * when the intent has no extras.
     */
    override fun extractData() {
        // screenSource stays null when there is no "sourceScreen" extra.
        if ((intent.extras != null) && intent.extras!!.containsKey("sourceScreen")) {
            screenSource = intent.getStringExtra("sourceScreen")
        }
        // Retrieve the extra data from intent bundle
        fragReqData = intent.extras
        // Retrieve the requested fragment code
        fragReqCode = intent.getIntExtra(
            "reqReqFragment",
            RequestFragment.FRAG_BASIC_PROFILE
        )
    }

    override fun initComponents() {
        // Set on back & close click listeners
        findViewById<LinearLayout>(R.id.viewToolbarBack).setOnClickListener(this)
        findViewById<CustomTextView>(R.id.viewToolbarClose).setOnClickListener(this)

        // Render the component view
        onFragmentSelected(fragReqCode, fragReqData)
    }
}

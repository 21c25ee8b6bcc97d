/*
 * Hosts the login flow. It reads the fragment code, the fragment data and the source screen from
 * the launching intent, then wires the cancel and toolbar back controls. Finally it opens the
 * chosen fragment through onFragmentSelected. LoginFragment reads the stored screenSource to pick
 * its analytics event.
 */
package com.valvilio.android.customer.profile.view.ui.login

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.ui.BaseFragmentActivity
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.utils.Utils

class LoginActivity : BaseFragmentActivity() {

    override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.IbCancel) {
            // Hides the soft keyboard before closing the screen.
            Utils.showKeyboard(this, false)
            finish()
        } else if (id == R.id.viewToolbarBack) {
            navigateBack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // extractData must run before initComponents, because initComponents opens the fragment
        // chosen from fragReqCode and fragReqData.
        extractData()
        initComponents()
    }

    override fun extractData() {
        val intent = intent
        val bundle = intent.extras
        if (bundle != null) {
            if (bundle.containsKey("sourceScreen")) {
                screenSource = intent.getStringExtra("sourceScreen")
            }
        }
        fragReqData = intent.extras
        // Without "reqReqFragment" the screen opens fragment code RequestFragment.FRAG_BASIC_PROFILE. All intent extras are
        // handed to that fragment.
        fragReqCode = intent.getIntExtra("reqReqFragment", RequestFragment.FRAG_BASIC_PROFILE)
    }

    override fun initComponents() {
        val IbCancel = findViewById<ImageButton>(R.id.IbCancel)
        IbCancel.setOnClickListener(this)
        val viewToolbarBack = findViewById<LinearLayout>(R.id.viewToolbarBack)
        viewToolbarBack.setOnClickListener(this)
        onFragmentSelected(fragReqCode, fragReqData)
    }

    /**
     * Null unless the intent carries "sourceScreen". LoginFragment compares it with "checkout" and
     * "profile".
     */
    var screenSource: String? = null
}

/*
 * Lets a user ask for a password reset by entering an email address or a phone number. The field
 * is prefilled from the "argExtra1" argument read in extractData. The confirm button runs
 * getPasswordResetLink, which trims and checks the text before getForgotPasswordLink builds the
 * request. That request goes through the LoginViewModel shared with the host activity, and a
 * loader stays up until the observed response arrives. A response with a success value closes the
 * activity, and other responses show the server message.
 */
package com.valvilio.android.customer.profile.view.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.customviews.CustomButton
import com.valvilio.android.customer.base.view.customviews.CustomEditText
import com.valvilio.android.customer.base.view.ui.BaseFragment
import com.valvilio.android.customer.profile.service.model.request.RequestForgotPassword
import com.valvilio.android.customer.profile.service.model.response.ResponseForgotPassword
import com.valvilio.android.customer.profile.viewmodel.LoginViewModel
import com.valvilio.android.customer.utils.Utils

class ForgotPasswordFragment : BaseFragment(), View.OnClickListener {

    /**
     * The button is looked up on every click and compared by reference, so only clicks on the
     * confirm button start a reset.
     */
    override fun onClick(v: View?) {
        val btnContinue = requireView().findViewById<CustomButton>(R.id.btnContinue)
        if (v == btnContinue)
            getPasswordResetLink()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_forgot_password, container, false)

    override fun initComponents() {
        // Scoping the view model to the activity gives this fragment the same LoginViewModel
        // instance as other fragments of that activity. With no activity attached it stays null,
        // and the later forgotPassword call is skipped.
        viewModel = activity?.run {
            ViewModelProviders.of(this).get(LoginViewModel::class.java)
        }
        val btnContinue = requireView().findViewById<CustomButton>(R.id.btnContinue)
        btnContinue.setText(getString(R.string.confirm))
        requireView().findViewById<CustomButton>(R.id.btnContinue).setOnClickListener(this)

        val etEmailOrPhone = requireView().findViewById<CustomEditText>(R.id.etEmailOrPhone)
        // Relies on extractData having run first; a missing argument leaves the field empty.
        emailOrPhone?.let {
            etEmailOrPhone.setText(it)
        }
    }

    private fun getPasswordResetLink() {
        val etEmailOrPhone = requireView().findViewById<CustomEditText>(R.id.etEmailOrPhone)
        val inputText = etEmailOrPhone.text.toString()
        val emailOrPhone = inputText.trim()
        // Input made only of whitespace trims to empty and is rejected here, before the format
        // checks run.
        if (emailOrPhone.isEmpty()) {
            invalidEmailOrPhone()
            return
        }
        if (!Utils.isValidPhoneNumber(emailOrPhone) && !Utils.isValidEmail(emailOrPhone)) {
            invalidEmailOrPhone()
            return
        }
        getForgotPasswordLink(emailOrPhone)
    }

    private fun invalidEmailOrPhone() {
        Utils.showErrorToast(context, "Please Enter the valid email or mobile number!")
    }

    private fun getForgotPasswordLink(emailOrPhone: String) {
        val forgotPasswordRequest = RequestForgotPassword()
        // The same text is sent as the phone when it passes the phone check, and as the email
        // otherwise. For example, input accepted only by isValidEmail goes into setEmail.
        if (Utils.isValidPhoneNumber(emailOrPhone))
            forgotPasswordRequest.setPhone(emailOrPhone)
        else
            forgotPasswordRequest.setEmail(emailOrPhone)

        forgotPasswordRequest.setUserType("patient")
        Utils.showLoader(context)

        viewModel?.forgotPassword(forgotPasswordRequest)
            ?.observe(this,
                Observer<ResponseForgotPassword> {
                    Utils.hideLoader()
                    if (it != null) {
                        // Any non-null success field counts as done: the reset-link message is
                        // shown and the host activity is closed.
                        if (it.result?.success != null) {
                            Utils.showToast(
                                context,
                                getString(R.string.msg_reset_password_link)
                            )
                            finishActivity()
                        } else showErrorToast(it.getMessage())
                    } else showErrorToast(it?.getMessage())
                })
    }

    private fun showErrorToast(msg: String?) {
        msg?.let { Utils.showErrorToast(context, it) }
    }

    override fun extractData() {
        // Null when the fragment was created without arguments or without this key.
        emailOrPhone = arguments?.getString("argExtra1")
    }

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {}

    var viewModel: LoginViewModel? = null
    var emailOrPhone: String? = null

    companion object {
        /**
         * Attaches the given bundle as arguments, so extractData can read "argExtra1" from it
         * later.
         */
        fun newInstance(args: Bundle?): ForgotPasswordFragment {
            val mDashboardFragment = ForgotPasswordFragment()
            mDashboardFragment.arguments = args
            return mDashboardFragment
        }
    }
}

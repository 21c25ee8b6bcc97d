/*
 * Runs the first login step, where the user enters a mobile number or an email address to request
 * a one-time code. A label toggles between the two input modes, and each switch resets the field's
 * hint, keyboard type, length limit and text. The continue button logs an analytics event chosen
 * by the host's screenSource, then checks the text against the current mode. It then sends an OTP
 * request through the activity-scoped LoginViewModel. The observed response opens either the
 * signup screen or the OTP verification screen, and both receive the entered text as "argExtra1".
 */
package com.valvilio.android.customer.profile.view.ui.login

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.view.customviews.CustomButton
import com.valvilio.android.customer.base.view.customviews.CustomEditText
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.ui.BaseFragment
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.profile.service.model.request.RequestOTP
import com.valvilio.android.customer.profile.service.model.response.otp.ResponseOTPRequestWrapper
import com.valvilio.android.customer.profile.viewmodel.LoginViewModel
import com.valvilio.android.customer.utils.Utils

class LoginFragment : BaseFragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_login, container, false)

    /**
     * Both targets are looked up and compared by reference on every click. A click on the mode
     * label flips the mode, for example from mobile to email.
     */
    override fun onClick(v: View?) {
        val tvLoginMode = requireView().findViewById<CustomTextView>(R.id.tvLoginMode)
        if (v == tvLoginMode) {
            if (isLoginModeMobile) setInputTypeEmail()
            else setInputTypeMobile()
        } else if (v == requireView().findViewById<CustomButton>(R.id.btnContinue)) {
            // Any other screenSource, including null, logs nothing but still goes on to the login
            // request.
            if ((activity as LoginActivity).screenSource == "checkout")
                AnalyticsManager.getInstance()
                    .logEvents("checkout_login_clicked")
            else if ((activity as LoginActivity).screenSource == "profile")
                AnalyticsManager.getInstance()
                    .logEvents("profile_login_clicked")
            loginOrSignup()
        }
    }

    /**
     * Does nothing when the check fails. The check also stores the trimmed text in the
     * emailOrPhone field, which registerNewUser reads later.
     */
    private fun loginOrSignup() {
        if (checkInputValidation()) {
            Utils.showKeyboard(activity, false)
            val requestSendOTP = RequestOTP()
            val etEmailOrPhone = requireView().findViewById<CustomEditText>(R.id.etEmailOrPhone)
            val inputText = etEmailOrPhone.text.toString()
            val emailOrPhone = inputText.trim()
            // The phone check on the text decides which request field is filled, not the current
            // mode. Text that fails the check is sent as the username.
            if (Utils.isValidPhoneNumber(emailOrPhone))
                requestSendOTP.setPhone(emailOrPhone)
            else requestSendOTP.setUsername(emailOrPhone)
            requestSendOTP.setUserType("patient")

            viewModel?.requestOTP(requestSendOTP)?.observe(this,
                Observer<ResponseOTPRequestWrapper?> {
                    if (it != null) {
                        val code = it.getErrorCode()?.code
                        // 2001: no account exists for this user yet
                        if (code != null && code == 2001) {
                            registerNewUser()
                        } else if (it.result != null) {
                            val bundle = Bundle()
                            bundle.putString("argExtra1", emailOrPhone)
                            bundle.putString("user_action_otp", "login")
                            openFragment(
                                RequestFragment.FRAG_VERIFY_OTP,
                                bundle,
                                true
                            )
                        }
                    }
                })
        }
    }

    private fun setInputTypeEmail() {
        val etEmailOrPhone = requireView().findViewById<CustomEditText>(R.id.etEmailOrPhone)
        etEmailOrPhone.setHint(getString(R.string.hint_email))
        etEmailOrPhone.setInputType(InputType.TYPE_CLASS_TEXT)
        // Clearing the text on every switch stops a value typed in one mode from being checked by
        // the other mode's rule.
        etEmailOrPhone.setText("")
        val tvLoginMode = requireView().findViewById<CustomTextView>(R.id.tvLoginMode)
        tvLoginMode.setText(getString(R.string.label_use_mobile_no_login))
        // A limit of Int.MAX_VALUE in effect lifts the 10-character cap that mobile mode sets.
        etEmailOrPhone.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(Int.MAX_VALUE)))
        isLoginModeMobile = false
    }

    private fun setInputTypeMobile() {
        val etEmailOrPhone = requireView().findViewById<CustomEditText>(R.id.etEmailOrPhone)
        etEmailOrPhone.setHint(getString(R.string.hint_phone))
        etEmailOrPhone.setInputType(InputType.TYPE_CLASS_NUMBER)
        val tvLoginMode = requireView().findViewById<CustomTextView>(R.id.tvLoginMode)
        tvLoginMode.setText(getString(R.string.label_use_email_login))
        etEmailOrPhone.setText("")
        // Caps input at 10 characters; isValidPhoneNumber still decides whether those characters
        // are accepted.
        etEmailOrPhone.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(10)))
        isLoginModeMobile = true
    }

    /**
     * Used when the OTP request returns code 2001. It reads the emailOrPhone field that
     * checkInputValidation fills.
     */
    private fun registerNewUser() {
        val bundle = Bundle()
        bundle.putString("argExtra1", emailOrPhone)
        bundle.putString("user_action_otp", "login")
        openFragment(RequestFragment.FRAG_SIGNUP, bundle, true)
    }

    override fun extractData() {
        //nothing data to extract in for login/Sign up fragment
    }

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {}

    override fun initComponents() {
        logAnalyticsEvent()

        // The cast throws if the host is not a LoginActivity. This screen shows the logo and hides
        // the toolbar back control in that activity.
        val activity = (activity as LoginActivity)
        val ivLogo = activity.findViewById<ImageView>(R.id.hhLogoIv)
        ivLogo.visibility = View.VISIBLE
        val flToolbarBack = activity.findViewById<LinearLayout>(R.id.viewToolbarBack)
        flToolbarBack.visibility = View.GONE

        // Activity-scoped, so every fragment of this activity that asks for LoginViewModel gets
        // the same instance.
        viewModel = activity?.run {
            ViewModelProviders.of(this).get(LoginViewModel::class.java)
        }
        val btnContinue = requireView().findViewById<CustomButton>(R.id.btnContinue)
        btnContinue.setText(getString(R.string.btn_proceed))
        val btnProceed = requireView().findViewById<CustomButton>(R.id.btnContinue)
        btnProceed.setOnClickListener(this@LoginFragment)

        val tvLoginMode = requireView().findViewById<CustomTextView>(R.id.tvLoginMode)
        tvLoginMode.setOnClickListener(this@LoginFragment)
        val etEmailOrPhone = requireView().findViewById<CustomEditText>(R.id.etEmailOrPhone)
        etEmailOrPhone.requestFocus()
        // The screen always starts in mobile mode, which also empties the field and applies the
        // 10-character limit.
        setInputTypeMobile()
    }

    private fun logAnalyticsEvent() {
        // Logs this same event name each time the components are set up, whatever the screenSource
        // is.
        AnalyticsManager.getInstance()
            .logEvents("checkout_login_shown")
    }

    /**
     * Checks the trimmed text only against the current mode's format and returns true only when it
     * passes. For example, an email typed in mobile mode fails the phone check and shows the phone
     * error.
     */
    private fun checkInputValidation(): Boolean {
        val etEmailOrPhone = requireView().findViewById<CustomEditText>(R.id.etEmailOrPhone)
        val inputText = etEmailOrPhone.text.toString()
        emailOrPhone = inputText.trim()
        if (isLoginModeMobile) {
            if (!Utils.isValidPhoneNumber(emailOrPhone)) {
                Utils.showErrorToast(activity, getString(R.string.error_phone_invalid))
                return false
            }
        } else {
            if (!Utils.isValidEmail(emailOrPhone)) {
                Utils.showErrorToast(activity, getString(R.string.error_email_invalid))
                return false
            }
        }
        return true
    }

    var viewModel: LoginViewModel? = null
    var emailOrPhone: String = ""
    /**
     * True means mobile mode. initComponents always sets it back to true through
     * setInputTypeMobile.
     */
    private var isLoginModeMobile = true

    companion object {
        val RESULT_LOGIN_OR_SIGNUP = 100

        fun newInstance(args: Bundle?): LoginFragment {
            val mDashboardFragment = LoginFragment()
            mDashboardFragment.arguments = args
            return mDashboardFragment
        }
    }
}

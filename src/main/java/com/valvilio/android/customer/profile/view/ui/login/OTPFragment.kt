/*
 * Verifies a one-time code, or a password, for the email or phone passed in the arguments, to log
 * in or sign up, then loads the cart and closes the activity with RESULT_OK. initComponents wires
 * the listeners and starts a 30-second countdown, after which a resend option appears. Typing into
 * et_otp copies each digit into four separate text views and clicks continue automatically once
 * four characters are entered. onClick picks an action by comparing each button's current label,
 * so the show*UI methods, by relabelling buttons, decide what a click does. Every successful
 * response runs processLoginSignup, then getCart, then openNextScreen, and the shared cTimer is
 * cancelled on success, on restart and when the view is destroyed.
 */
package com.valvilio.android.customer.profile.view.ui.login

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.ui.BaseFragment
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.profile.service.model.request.RequestOTP
import com.valvilio.android.customer.profile.viewmodel.LoginViewModel
import com.valvilio.android.customer.utils.CustomTextWatcher
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils

import kotlinx.android.synthetic.main.fragment_otp.*

class OTPFragment : BaseFragment(), View.OnClickListener {

    companion object {
        /**
         * Attaches the bundle unchanged; this fragment later reads the keys "argExtra1",
         * "user_action_otp" and "sign_up_temp_id" from it.
         */
        fun newInstance(args: Bundle?): OTPFragment {
            val fragment = OTPFragment()
            fragment.arguments = args
            return fragment
        }
    }

    // At most one countdown runs, because startOtpTimer cancels the old timer before replacing it.
    private var cTimer: CountDownTimer? = null
    // Filled by extractData from "argExtra1" and sent as either phone or username, depending on
    // Utils.isValidPhoneNumber.
    private var emailOrPhone: String? = null
    private var viewModel: LoginViewModel? = null
    // Set by checkInputValidations, so validation must run before signupUserWithOTP or
    // loginUserViaOTP parse it with toInt.
    private var otp: String? = null
    // Sets the input length filter, the number of digit views filled, the auto-submit trigger and
    // the length check.
    private val OTP_LIMIT = 4
    // Seconds; startOtpTimer multiplies this by 1000, giving a 30000 ms countdown.
    private val OTP_TIMER = 30

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_otp, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the countdown so onTick and onFinish do not touch views that no longer exist.
        cTimer?.cancel()
    }

    override fun onClick(v: View) {
        // Each branch compares the view's current text with string resources; a label that matches
        // none of them makes the click do nothing.
        when (v) {
            btnContinue -> {
                val buttonText = (v as Button).text
                when {
                    buttonText == getString(R.string.btn_verify_otp) -> loginOrSignupWithOTP()
                    buttonText == getString(R.string.label_login) -> loginWithPassword()
                }
            }

            tvLeftBtn -> {
                val text = (v as TextView).text
                when {
                    text == getString(R.string.msg_login_with_password) -> showLoginWithPasswordUI()
                    text == getString(R.string.label_login_with_otp) -> showLoginWithOTPUI()
                }
            }

            tvRightBtn -> {
                val text = (v as TextView).text
                when {
                    text == getString(R.string.message_resend_otp) -> {
                        // Hides the resend button and restarts the countdown before asking for a
                        // new code.
                        showResendOption(false)
                        requestOTP()
                    }
                    text == getString(R.string.label_forgot_password) -> openForgotPasswordUI()
                }
            }

            // Shown only after a null cart result, so this retries only the cart load and not the
            // login.
            btnRetry -> getCart()

        }
    }

    private fun openForgotPasswordUI() {
        val bundle = Bundle()
        // Passes the identifier on under the same key that extractData reads, so the next screen
        // can read it the same way.
        bundle.putString("argExtra1", emailOrPhone)
        openFragment(RequestFragment.FRAG_FORGOT_PASSWORD, bundle, true)
    }

    private fun loginOrSignupWithOTP() {
        // checkInputValidations also stores the entered code in otp, which the signup and login
        // calls then use.
        if (isAdded && checkInputValidations()) {
            Utils.showKeyboard(activity, false, et_otp)
            arguments?.let {
                val userActionType = it.getString("user_action_otp")
                // A missing or unknown action does nothing: no request is made and no loader is
                // shown.
                when (userActionType) {
                    "signup" -> signupUserWithOTP()
                    "login" -> loginUserViaOTP()
                }
            }
        }
    }

    private fun showLoginWithPasswordUI() {
        footerBtns.visibility = View.GONE
        // Labels and focus change at once, so the next click already runs the password actions,
        // while the view swap waits for the 300 ms fade to end.
        viewOTP.animate().alpha(0f)
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    viewOTP.visibility = View.GONE
                    tvTitle.visibility = View.GONE
                    // Restores full opacity, because showLoginWithOTPUI fades this layout to 0.
                    etPasswordLayout.alpha = 1f
                    etPasswordLayout.visibility = View.VISIBLE

                }
            })

        etPassword.requestFocus()
        tvRightBtn.visibility = View.VISIBLE
        tvLeftBtn.text = getString(R.string.label_login_with_otp)
        tvRightBtn.text = getString(R.string.label_forgot_password)
        btnContinue.text = getString(R.string.label_login)

        footerBtns.visibility = View.VISIBLE

    }

    private fun showLoginWithOTPUI() {
        footerBtns.visibility = View.GONE
        etPasswordLayout.animate().alpha(0f)
            .setDuration(300)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    etPasswordLayout.visibility = View.GONE
                    // The title string is rendered as HTML markup.
                    tvTitle.text = Html.fromHtml(getString(R.string.otp_title))
                    tvTitle.visibility = View.VISIBLE
                    // Restores full opacity, because showLoginWithPasswordUI fades the OTP view to
                    // 0.
                    viewOTP.alpha = 1f
                    viewOTP.visibility = View.VISIBLE
                }
            })

        tvLeftBtn.text = getString(R.string.msg_login_with_password)
        tvRightBtn.text = getString(R.string.message_resend_otp)
        btnContinue.text = getString(R.string.btn_verify_otp)
        et_otp?.requestFocus()

        footerBtns.visibility = View.VISIBLE

    }

    private fun showSignupUI() {
        // Signup offers no password mode, so the left button that switches modes is removed.
        etPasswordLayout.visibility = View.GONE
        tvLeftBtn.visibility = View.GONE
        tvRightBtn.text = getString(R.string.message_resend_otp)
    }

    private fun signupUserWithOTP() {
        val request = RequestOTP()
        // The code becomes an Int, so leading zeros are lost; for example, "0123" is sent as 123.
        request.otp = otp?.toInt()
        // The temporary signup id is added only when the arguments contain it.
        if (arguments != null && arguments?.containsKey("sign_up_temp_id")!!) {
            request.id = arguments?.getString("sign_up_temp_id")
        }
        Utils.showLoader(activity)
        viewModel?.verifyOTPSignup(request)
            ?.observe(this,
                Observer {
                    // Only a non-null result continues; the loader is hidden later, in
                    // processLoginSignup.
                    it?.let {
                        AnalyticsManager.getInstance().logSignupFabricEvent()
                        logSignupEvent()
                        processLoginSignup()
                    }
                })
    }

    private fun logSignupEvent() {
        // Assumes the host is LoginActivity; any screenSource other than "checkout" or "profile"
        // logs nothing.
        if ((activity as LoginActivity).screenSource == "checkout")
            AnalyticsManager.getInstance().logEvents("checkout_signup_success")
        else if ((activity as LoginActivity).screenSource == "profile")
            AnalyticsManager.getInstance().logEvents("profile_signup_success")
    }

    private fun loginUserViaOTP() {
        val request = RequestOTP()
        request.otp = otp?.toInt()
        // Sends the identifier as phone when it passes the phone check, and as username otherwise.
        if (Utils.isValidPhoneNumber(emailOrPhone))
            request.phone = emailOrPhone
        else
            request.username = emailOrPhone
        request.userType = "patient"
        Utils.showLoader(activity)
        viewModel?.verifyOTP(request)?.observe(this,
            Observer {
                it?.let {
                    AnalyticsManager.getInstance().logLoginFabricEvent()
                    logLoginEvent()
                    processLoginSignup()
                    viewModel?.verifyOTPStopObserver()
                }
            })
    }

    private fun logLoginEvent() {
        if ((activity as LoginActivity).screenSource == "checkout")
            AnalyticsManager.getInstance().logEvents("checkout_login_success")
        else if ((activity as LoginActivity).screenSource == "profile")
            AnalyticsManager.getInstance().logEvents("profile_login_success")
    }

    private fun loginWithPassword() {
        // Trimmed first, so a password of only spaces counts as empty.
        val password = etPassword.text.toString().trim()
        if (password.isEmpty()) {
            Utils.showErrorToast(context, "Please enter the password!")
            return
        }

        val request = RequestOTP()
        request.password = password
        if (Utils.isValidPhoneNumber(emailOrPhone))
            request.phone = emailOrPhone
        else
            request.username = emailOrPhone
        request.userType = "patient"
        request.action = "login"

        Utils.showLoader(activity)
        viewModel?.loginWithPassword(request)?.observe(this,
            Observer {
                it?.let {
                    showKeyboard(false)

                    AnalyticsManager.getInstance().logLoginFabricEvent()
                    logLoginEvent()
                    processLoginSignup()
                    viewModel?.verifyOTPStopObserver()
                }
            })
    }

    private fun processLoginSignup() {
        // Cancels the countdown and hides the loader from the request; getCart then shows its own
        // loader.
        cTimer?.cancel()
        Utils.hideLoader()
        getCart()
    }

    private fun getCart() {
        Utils.showLoader(context)
        // TestOrderViewModel is scoped to this fragment. A null cart shows llEmptyState and leaves
        // the loader up; a non-null cart hides the loader and finishes the activity.
        ViewModelProviders.of(this).get(TestOrderViewModel::class.java).cartItems?.observe(
            this,
            Observer {
                if (it != null) {
                    llEmptyState?.visibility = View.GONE
                    Utils.hideLoader()
                    openNextScreen()
                } else
                    llEmptyState?.visibility = View.VISIBLE
            })
    }

    private fun openNextScreen() {
        // Tells the calling screen that login or signup succeeded.
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
    }

    fun showResendOption(showResend: Boolean) {
        // true means the countdown has ended, so the resend option is shown; false starts a new
        // countdown and hides the resend option.
        if (showResend) {
            tv_resend_otp_intro.visibility = View.VISIBLE
            tv_resend_otp_timer.visibility = View.GONE
            tvRightBtn.visibility = View.VISIBLE
        } else {
            startOtpTimer()
            tv_resend_otp_intro.visibility = View.GONE
            tv_resend_otp_timer.visibility = View.VISIBLE
            tvRightBtn.visibility = View.GONE
        }
    }

    private fun requestOTP() {
        Utils.showLoader(activity)
        val request = RequestOTP()
        if (Utils.isValidPhoneNumber(emailOrPhone))
            request.phone = emailOrPhone
        else
            request.username = emailOrPhone
        // The loader is hidden when the result arrives.
        viewModel?.requestOTP(request)?.observe(this, Observer { Utils.hideLoader() })
    }

    override fun extractData() {
        // Runs before the requests are built, because every request uses emailOrPhone.
        emailOrPhone = arguments?.getString("argExtra1")
    }

    override fun initComponents() {
        // Taken from the activity's scope, not the fragment's, so the LoginViewModel outlives this
        // fragment.
        viewModel = activity?.let { ViewModelProviders.of(it).get(LoginViewModel::class.java) }
        // Limits input to OTP_LIMIT characters, so the auto-submit check below is met on the
        // fourth character.
        et_otp.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(OTP_LIMIT))

        val loginActivity = activity as LoginActivity
        loginActivity.findViewById<ImageView>(R.id.hhLogoIv).visibility = View.GONE
        loginActivity.findViewById<LinearLayout>(R.id.viewToolbarBack).visibility = View.VISIBLE
        btnContinue.setText(R.string.btn_verify_otp)
        tvLeftBtn.setOnClickListener(this)
        tvRightBtn.setOnClickListener(this)

        startOtpTimer()
        et_otp.requestFocus()
        Utils.showKeyboard(activity, true)
        // performClick goes through onClick, so auto-submit verifies the code only while the
        // button reads the verify label; in password mode it runs a password login instead.
        et_otp.addTextChangedListener(object : CustomTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                setOTPEnteredByUser()
                if (et_otp?.text.toString().length == OTP_LIMIT) {
                    btnContinue.performClick()
                }
            }
        })
        tv_otp_1.setOnClickListener(otpTextViewClickListener)
        tv_otp_2.setOnClickListener(otpTextViewClickListener)
        tv_otp_3.setOnClickListener(otpTextViewClickListener)
        tv_otp_4.setOnClickListener(otpTextViewClickListener)
        btnContinue.setOnClickListener(this)
        btnRetry.setOnClickListener(this)

        // Signup mode hides the password option and the mode switch.
        if (arguments?.getString("user_action_otp") == "signup")
            showSignupUI()
    }


    private fun startOtpTimer() {
        cTimer?.cancel()
        // Ticks every 1000 ms. For example, 9500 ms left gives 9 and "00:09", while 15000 ms gives
        // 15 and "00:15"; onFinish then shows the resend option.
        cTimer = object : CountDownTimer((OTP_TIMER * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val strSeconds = "00:0${millisUntilFinished / 1000}"
                val strSecondsWithZero = "00:${millisUntilFinished / 1000}"
                tv_resend_otp_timer.text =
                    if (millisUntilFinished / 1000 >= 10) strSecondsWithZero else strSeconds
            }

            override fun onFinish() {
                showResendOption(true)
            }
        }.start()
    }

    private fun setOTPEnteredByUser() {
        // Refreshes all four digit views on each change, so deleted digits become empty strings.
        for (otpIndex in 0 until OTP_LIMIT) {
            getOTPTextViewByIndex(otpIndex).text = getOTPTextByIndex(otpIndex)
        }
    }

    private fun getOTPTextByIndex(otpIndex: Int): String {
        // Uses the trimmed input; for "12", index 0 gives "1", index 1 gives "2", and indexes 2
        // and 3 give "".
        val strOTP =
            if (TextUtils.isNotEmpty(et_otp.text.toString().trim())) et_otp.text.toString().trim()
                .toCharArray() else null
        return if (strOTP != null && strOTP.size > otpIndex) strOTP[otpIndex].toString() else ""
    }

    private fun getOTPTextViewByIndex(index: Int): CustomTextView {
        // Any index other than 1, 2 or 3, including 0, maps to tv_otp_1.
        return when (index) {
            1 -> tv_otp_2
            2 -> tv_otp_3
            3 -> tv_otp_4
            else -> tv_otp_1
        }
    }

    private fun getIndexByOTPTextView(tvOTP: TextView): Int {
        // The inverse of getOTPTextViewByIndex; any view not listed counts as index 0.
        return when (tvOTP) {
            tv_otp_2 -> 1
            tv_otp_3 -> 2
            tv_otp_4 -> 3
            else -> 0
        }
    }

    private val otpTextViewClickListener = object : View.OnClickListener {
        override fun onClick(tvOTP: View?) {
            setEditTextSelectedPos(getIndexByOTPTextView(tvOTP as TextView))
        }
    }

    private fun setEditTextSelectedPos(pos: Int) {
        val strOTP = et_otp.text.toString().trim()
        et_otp.requestFocus()
        // Puts the cursor after the tapped digit, or at the end if that digit is empty; with "12",
        // tapping the first view gives 1 and tapping the fourth gives 2.
        et_otp.setSelection(if (pos < strOTP.length) pos + 1 else strOTP.length)
        if (isAdded) {
            Utils.showKeyboard(activity, true, et_otp)
        }
    }

    // Checks for empty input first, then for exact length; for example, "123" fails the second
    // check and returns false with a toast.
    private fun checkInputValidations(): Boolean {
        otp = et_otp.text.toString()
        if (!TextUtils.isNotEmpty(otp)) {
            Utils.showErrorToast(activity, getString(R.string.error_otp))
            return false
        } else if (otp?.length != OTP_LIMIT) {
            Utils.showErrorToast(activity, "OTP should be of 4 digits")
            return false
        }
        return true
    }

}

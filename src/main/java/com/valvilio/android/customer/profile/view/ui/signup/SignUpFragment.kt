/*
 * Collects sign-up details in a form, checks them locally and sends them through the
 * activity-scoped LoginViewModel. It opens OTP verification when the server reports that an OTP
 * was sent. An email or phone from the arguments pre-fills and locks the matching field. The date
 * of birth comes back from DatePickerHelper through onDateSelected, and gender comes from the two
 * radio buttons. The other values are read from the text fields when Sign Up is tapped.
 * initComponents reads phoneOrEmail, so extractData must have set it first, or no field gets
 * pre-filled.
 */
package com.valvilio.android.customer.profile.view.ui.signup

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import com.valvilio.android.customer.R
import com.valvilio.android.customer.analytics.AnalyticsManager
import com.valvilio.android.customer.base.callbacks.DatePickerListener
import com.valvilio.android.customer.base.view.ui.BaseOrderFragment
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.profile.service.model.common.PasswordValidation
import com.valvilio.android.customer.profile.service.model.request.SignupRequest
import com.valvilio.android.customer.profile.service.model.response.signup.SignupResponse
import com.valvilio.android.customer.profile.view.adapter.PasswordValidationAdapter
import com.valvilio.android.customer.profile.view.ui.login.LoginActivity
import com.valvilio.android.customer.profile.view.ui.profile.ProfileActivity
import com.valvilio.android.customer.profile.viewmodel.LoginViewModel
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils
import kotlinx.android.synthetic.main.fragment_signup.*

class SignUpFragment : BaseOrderFragment(), View.OnClickListener, DatePickerListener {

    //region Init Data
    companion object {

        /**
         * The bundle may carry the user's phone or email under argExtra1. A null bundle leaves
         * both fields empty and editable.
         */
        fun newInstance(args: Bundle?): SignUpFragment {
            val fragment = SignUpFragment()
            fragment.arguments = args
            return fragment
        }
    }

    // Stays null if the fragment has no activity when initComponents runs. In that case signup
    // still validates but sends no request.
    private var viewModel: LoginViewModel? = null

    private var phoneOrEmail = ""

    private var email = ""
    private var phone = ""
    // Set only by onDateSelected in year-month-day form, such as "2020-03-05". While empty,
    // validation blocks sign-up.
    private var dob = ""
    // Holds male or female once a radio button is checked, and stays empty until then.
    private var gender = ""
    private var firstName = ""
    private var lastName = ""
    private val male = "m"
    private val female = "f"
    // Becomes null when the field is blank, so the request is built with no password.
    private var password: String? = null

    private var passwordValidationAdapter: PasswordValidationAdapter? = null

    // updatePasswordValidations writes to these items by index 0 to 4. Reordering or adding items
    // must be matched there. The items are changed in place, and the same list is given to the
    // adapter.
    private val passwordValidation: List<PasswordValidation> = listOf(
        PasswordValidation("Minimum 8 characters", false),
        PasswordValidation("1 numeric character", false),
        PasswordValidation("1 lowercase character", false),
        PasswordValidation("1 uppercase character", false),
        PasswordValidation("1 special character", false)
    )

    //endregion

    //region Override Base

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_signup, container, false)
    }

    override fun extractData() {
        val bundle: Bundle? = arguments
        if (bundle != null) {
            if (bundle.containsKey("argExtra1")) {
                phoneOrEmail = bundle.getString("argExtra1", "")
            }
        }
    }

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {

    }

    override fun initComponents() {
        btnSignUp.setOnClickListener(this)
        tvDOB.setOnClickListener(this)
        tvTermsConditions.setOnClickListener(this)
        // This fragment must be hosted by LoginActivity, because the cast fails with any other
        // host. It hides that activity's logo and shows its back bar.
        val loginActivity: LoginActivity = activity as LoginActivity
        loginActivity.findViewById<ImageView>(R.id.hhLogoIv).visibility = View.GONE
        loginActivity.findViewById<LinearLayout>(R.id.viewToolbarBack).visibility = View.VISIBLE
        val activity = activity
        viewModel = if (activity != null) {
            // Scoping to the activity means every fragment of that activity gets the same
            // LoginViewModel instance.
            ViewModelProviders.of(activity).get(LoginViewModel::class.java)
        } else null

        // Email is checked first, so a value that passes both checks fills only the email field.
        // Disabling the field keeps the identifier the user came with.
        if (Utils.isValidEmail(phoneOrEmail)) {
            etEmail.setText(phoneOrEmail)
            etEmail.isEnabled = false
        } else if (Utils.isValidPhoneNumber(phoneOrEmail)) {
            etPhone.setText(phoneOrEmail)
            etPhone.isEnabled = false
        }
        genderSelecterListener()

        val mActivity = activity
        if (mActivity != null) passwordValidationAdapter = PasswordValidationAdapter(mActivity)

        // Without an activity the adapter is never created, and the rule list stays empty.
        if (passwordValidationAdapter != null) {
            rvPasswordValidation.adapter = passwordValidationAdapter
            rvPasswordValidation.layoutManager = GridLayoutManager(context, 2)
        }
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Every keystroke checks all five rules again against the whole text.
                if (s != null) updatePasswordValidations(s.toString())
            }

        })
        // Shows all five rules as unmet before anything is typed.
        updatePasswordValidator()
    }

    override fun onClick(v: View) {
        if (v == tvTermsConditions) {
            openTermsandConditionsPage()
        } else if (v == btnSignUp) {
            signup()
        } else if (v == tvDOB) {
            showDatePicker()
        }
    }

    /**
     * Open Terms and Conditions Page
     */
    private fun openTermsandConditionsPage() {
        // The page address goes under argExtra1 and the web-view screen code under reqReqFragment.
        // Both are passed to ProfileActivity as intent extras.
        val data = Bundle()
        data.putString(
            "argExtra1",
            "https://www.healthcare-app.example/terms-of-use/?source=app"
        )
        data.putInt(
            "reqReqFragment",
            RequestFragment.FRAG_WEB_VIEW
        )
        goToProfileActivity(data)
    }

    private fun goToProfileActivity(data: Bundle) {
        val act = Intent(activity, ProfileActivity::class.java)
        act.putExtras(data)
        startActivity(act)
        // Called after startActivity so the slide animation applies to the launch just made.
        activity?.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left)
    }
    //endregion

    //region Common Functions
    override fun onDateSelected(date: String?) {

        // A null date keeps any earlier choice.
        if (date != null) {
            dob = date
        }
    }

    private fun updatePasswordValidator() {
        passwordValidationAdapter?.updateList(passwordValidation)
    }

    private fun updatePasswordValidations(password: String) {
        // Each line matches one index of passwordValidation. For example, "abc123" has length 6,
        // so item 0 becomes false.
        passwordValidation[0].isValid = password.length >= 8
        passwordValidation[1].isValid = Utils.isPasswordHasDigit(password)
        passwordValidation[2].isValid = Utils.isPasswordHasLowerCase(password)
        passwordValidation[3].isValid = Utils.isPasswordHasUpperCase(password)
        passwordValidation[4].isValid = Utils.isPasswordHasSpecialCase(password)
        // The items were changed in place, so a notify is enough and updateList is not needed
        // again.
        passwordValidationAdapter?.notifyDataSetChanged()
    }

    // Each listener stores its code only when checked. Unchecking changes nothing.
    private fun genderSelecterListener() {
        rbFemale.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) gender = female
        }
        rbMale.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) gender = male
        }
    }

    // Every check runs even after one fails, so several error toasts can appear together. The
    // trimmed values are stored in fields that signup then puts into the request.
    private fun checkInputValidationsForSignUp(): Boolean {
        var isValid = true
        firstName = etFirstName.text.toString().trim()
        lastName = etLastName.text.toString().trim()
        password = etPassword.text.toString().trim()
        // Trimming means a password of only spaces counts as blank. A blank password is allowed
        // and becomes null, and only a non-empty one must pass isValidPassword.
        if (password.isNullOrEmpty()) {
            password = null
        } else if (!Utils.isValidPassword(password)) {
            Utils.showErrorToast(activity, getString(R.string.error_invalid_password))
            isValid = false
        }
        if (TextUtils.isEmpty(firstName)) {
            Utils.showErrorToast(activity, getString(R.string.error_name))
            isValid = false
        }
        if (TextUtils.isEmpty(dob)) {
            Utils.showErrorToast(activity, getString(R.string.error_dob))
            isValid = false
        }
        if (TextUtils.isEmpty(gender)) {
            Utils.showErrorToast(activity, getString(R.string.error_select_gender))
            isValid = false
        }
        // Both email and phone must pass their checks, whichever one came in the arguments.
        email = etEmail.text.toString().trim()
        if (!Utils.isValidEmail(email)) {
            Utils.showErrorToast(activity, getString(R.string.error_email_invalid))
            isValid = false
        }
        phone = etPhone.text.toString().trim()
        if (!Utils.isValidPhoneNumber(phone)) {
            Utils.showErrorToast(activity, getString(R.string.error_phone_invalid))
            isValid = false
        }
        return isValid
    }

    private fun signup() {

        // screenSource picks the analytics event, and other values log nothing. The event is
        // logged on every tap, before validation.
        val loginActivity = activity as LoginActivity
        if (loginActivity.screenSource.equals("checkout")) {
            AnalyticsManager.getInstance().logEvents("checkout_signup_clicked")
        } else if ((activity as LoginActivity).screenSource.equals("profile")) {
            AnalyticsManager.getInstance().logEvents("profile_signup_clicked")
        }

        if (checkInputValidationsForSignUp()) {
            Utils.showLoader(context)
            val request =
                SignupRequest(email, phone, dob, firstName, lastName, gender, password)
            // Each valid tap calls requestSignup again and observes what it returns, tied to this
            // fragment's lifecycle.
            viewModel?.requestSignup(request)
                ?.observe(this, Observer<SignupResponse> { response ->
                    Utils.hideLoader()
                    validateResponse(response)
                })
        }
    }

    private fun validateResponse(response: SignupResponse?) {
        // Any server message is shown as an error toast, even next to a successful result.
        if (response?.message != null) Utils.showErrorToast(context, response.message)
        // Moving on needs both otpSent true and a non-null id. Otherwise the user stays on this
        // form.
        if (response?.result?.otpSent == true) {
            if (response.result?.id != null) {
                val bundle = Bundle()
                // The OTP screen gets the phone from the field, the action "signup" and the
                // server's temporary id.
                bundle.putString("argExtra1", etPhone.text.toString().trim())
                bundle.putString("user_action_otp", "signup")
                bundle.putString("sign_up_temp_id", response.result?.id)
                openFragment(RequestFragment.FRAG_VERIFY_OTP, bundle, true)
            }
        }
    }
    //endregion

    //region UI actions
    private fun showDatePicker() {

        // Passing this as the listener sends the chosen date to onDateSelected, while tvDOB gets
        // the display label.
        val activity = activity
        if (activity != null) {
            val datePickerHelper = DatePickerHelper()
            datePickerHelper.showDatePicker(activity, this, tvDOB)
        }
    }
    //endregion

}

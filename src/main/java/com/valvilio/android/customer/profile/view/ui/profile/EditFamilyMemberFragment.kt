/*
 * Shows a bottom sheet that edits either the signed-in user's own profile or a family member, and
 * for a family member it can either add or edit. The choice comes from argument flags. onCreate
 * sets the sheet style, and onCreateView inflates the layout and expands the sheet once it is
 * shown. onViewCreated then copies the arguments into fields, wires the views, loads the relation
 * list and fills the form. The private fields are the shared state: the arguments, radio listeners
 * and date picker callback write to them, and save reads them. On save, the input fields are
 * validated and copied into those fields, then sent through ProfileViewModel or FamilyViewModel,
 * and a non-null result notifies the listener and closes the sheet.
 */
package com.valvilio.android.customer.profile.view.ui.profile

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.DatePickerListener
import com.valvilio.android.customer.base.view.customviews.CustomButton
import com.valvilio.android.customer.base.view.customviews.CustomEditText
import com.valvilio.android.customer.base.view.ui.HintSpinnerAdapter
import com.valvilio.android.customer.profile.service.enitites.FamilyMember
import com.valvilio.android.customer.profile.service.enitites.User
import com.valvilio.android.customer.profile.service.model.request.RequestProfileUpdate
import com.valvilio.android.customer.profile.service.model.response.profile.relation.AppConfig
import com.valvilio.android.customer.profile.service.model.response.profile.relation.ConfigResponse
import com.valvilio.android.customer.profile.view.ui.signup.DatePickerHelper
import com.valvilio.android.customer.profile.viewmodel.FamilyViewModel
import com.valvilio.android.customer.profile.viewmodel.ProfileViewModel
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.Prefs
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.TimeUtils
import com.valvilio.android.customer.utils.Utils

import java.util.ArrayList

/**
 * Acts as the click listener for the save button and as the DatePickerListener that receives the
 * chosen birth date.
 */
class EditFamilyMemberFragment : BottomSheetDialogFragment(),
    View.OnClickListener, DatePickerListener {
    /**
     * Optional callback set by the caller; all calls on it are null-safe, so without one the sheet
     * still saves and closes but nobody is told.
     */
    private var listener: PatientUpdateListener? = null
    /**
     * Comes from the arguments and is used to preselect the spinner; checkInputValidations
     * overwrites it with any real spinner choice.
     */
    private var relation = ""
    private var firstName = ""
    private var lastName = ""
    /**
     * Holds the date string exactly as received from the arguments or the date picker, and is sent
     * unchanged on save.
     */
    private var dob = ""
    private var gender = ""
    private var memberId = ""
    /**
     * Both defaults only survive when no arguments bundle is given; when a bundle exists,
     * extractData defaults isPrimaryUser to false instead.
     */
    private var isInEditMode = true
    private var isPrimaryUser = true
    /**
     * Gender codes compared against the gender argument and sent in both request types.
     */
    private val male = "m"
    private val female = "f"
    private var viewModel: FamilyViewModel? = null
    /**
     * After setRelationshipAdapter runs, index 0 holds the hint text, which validation treats as
     * "no relation chosen".
     */
    private val relationList = ArrayList<String>()
    private var profileViewModel: ProfileViewModel? = null
    /**
     * Filled from the arguments in setValue (primary user only) and refreshed from etEmail during
     * validation.
     */
    private var email = ""

    companion object {
        /**
         * Creates a new instance of this fragment with the given arguments.
         */
        fun newInstance(args: Bundle?): EditFamilyMemberFragment {
            val fragment = EditFamilyMemberFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Must be set before a save completes for onPatientUpdated or onSelfUserUpdated to reach the
     * caller.
     */
    fun setOnPatientUpdateListener(listener: PatientUpdateListener) {
        this.listener = listener
    }

    /**
     * A null date keeps the previous dob, so cancelling or failing selection does not clear an
     * existing value.
     */
    override fun onDateSelected(date: String?) {
        if (date != null) {
            dob = date
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // expand the bottom sheet and resize it for the soft keyboard once shown
        dialog?.setOnShowListener { dialog1: DialogInterface? ->
            val d = dialog as BottomSheetDialog
            // ADJUST_RESIZE shrinks the window when the keyboard opens so the lower fields stay
            // reachable.
            val window: Window? = d.window
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            }
            // Relies on the BottomSheetDialog layout having design_bottom_sheet; forcing
            // STATE_EXPANDED shows the whole form instead of the peek height.
            val bottomSheet: FrameLayout? = d.findViewById(R.id.design_bottom_sheet)
            BottomSheetBehavior.from(bottomSheet!!).state =
                BottomSheetBehavior.STATE_EXPANDED
        }
        return inflater.inflate(R.layout.fragment_edit_member, container, false)
    }


    /**
     * btnContinue is the only view registered with this listener, so any other view passed in is
     * ignored.
     */
    override fun onClick(v: View?) {
        if (v == requireView().findViewById<CustomButton>(R.id.btnContinue))
            save()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // extractData must run first because initComponents reads isPrimaryUser and isInEditMode
        // to decide visibility and whether to prefill.
        extractData()
        initComponents()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the theme applies before the dialog is created.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    private fun save() {
        // Validation also copies the trimmed names and email into the fields, so it must run
        // before they are read below.
        if (checkInputValidations()) {
            Utils.showLoader(context)
            // The primary path takes gender from whichever radio is checked; if neither is
            // checked, no gender is put on the request.
            if (isPrimaryUser) {
                val update = RequestProfileUpdate()
                if (TextUtils.isNotEmpty(dob))
                    update.setDOB(dob)
                update.setFirstName(firstName)
                update.setLastName(lastName)
                update.setEmail(email)

                requireView().findViewById<RadioGroup>(R.id.rgSex).apply {
                    val selectedId = checkedRadioButtonId
                    when (selectedId) {
                        requireView().findViewById<AppCompatRadioButton>(R.id.rbMale).id -> {
                            update.setGender(male)

                        }
                        requireView().findViewById<AppCompatRadioButton>(R.id.rbFemale).id -> {
                            update.setGender(female)
                        }
                    }
                }

                updateProfile(update)
            } else {
                val familyMember = FamilyMember()
                familyMember.setFirstName(firstName)
                familyMember.setLastName(lastName)
                familyMember.setDOB(dob)
                // Validation has already rejected position 0, so this cast reads a real relation
                // name rather than the hint.
                familyMember.setRelation(requireView().findViewById<Spinner>(R.id.spinnerRelations).selectedItem as String)
                familyMember.setGender(gender)
                // In add mode memberId stays an empty string unless the arguments supplied one.
                familyMember.setId(memberId)
                familyMemberApi(familyMember)
            }
        }
    }

    private fun familyMemberApi(familyMember: FamilyMember) {
        if (isInEditMode) editApi(familyMember)
        else addApi(familyMember)
    }

    /**
     * The fragment is the lifecycle owner, so the result is dropped once the fragment is
     * destroyed; a null result hides the loader and keeps the sheet open.
     */
    private fun editApi(familyMember: FamilyMember) {
        viewModel?.updateFamilyMember(familyMember)
            ?.observe(this, object : Observer<FamilyMember> {
                override fun onChanged(profile: FamilyMember?) {
                    Utils.hideLoader()
                    if (profile != null) {
                        Utils.showToast(
                            context,
                            getString(R.string.member_updated)
                        )
                        listener?.onPatientUpdated(true)
                        dismiss()
                    }
                }
            })
    }

    private fun updateProfile(user: RequestProfileUpdate) {
        // Scoped to the activity, so this ViewModel instance is shared with other fragments of
        // that activity; with no activity it is null and nothing is sent.
        activity?.let { ViewModelProviders.of(it).get(ProfileViewModel::class.java) }
            .also { this.profileViewModel = it }
        Utils.showLoader(activity)
        profileViewModel?.updateProfile(user)?.observe(this, object : Observer<User> {
            override fun onChanged(profile: User?) {
                Utils.hideLoader()
                // A failed update (null) keeps the sheet open with the edits.
                if (profile != null) {
                    // Also pushes the new user into FamilyViewModel as the selected patient so
                    // screens sharing that model see the change.
                    viewModel?.updateSelectedPatient(profile)
                    Utils.showToast(context, getString(R.string.msg_profile_updated))
                    listener?.onSelfUserUpdated(true)
                    dismiss()
                }
            }
        })
    }

    /**
     * Mirrors editApi but calls addFamilyMember and shows the member_added message instead.
     */
    private fun addApi(familyMember: FamilyMember) {
        viewModel?.addFamilyMember(familyMember)
            ?.observe(this, object : Observer<FamilyMember?> {
                override fun onChanged(profile: FamilyMember?) {
                    Utils.hideLoader()
                    if (profile != null) {
                        Utils.showToast(
                            context,
                            getString(R.string.member_added)
                        )
                        listener?.onPatientUpdated(true)
                        dismiss()
                    }
                }
            })
    }

    /**
     * The birth date is read from the "argExtra2" key. Any missing key falls back to an empty
     * string, to edit mode, or to a non-primary user.
     */
    fun extractData() {
        val arguments = arguments
        if (arguments != null) {
            firstName = arguments.getString("firstName", "")
            lastName = arguments.getString("lastName", "")
            dob = arguments.getString("argExtra2", "")
            relation = arguments.getString("relation", "")
            gender = arguments.getString("gender", "")
            memberId = arguments.getString("memberId", "")
            isInEditMode = arguments.getBoolean("isInEditMode", true)
            isPrimaryUser = arguments.getBoolean("isPrimaryUser", false)
        }
    }

    /**
     * Order matters: setAddEditCommons sets visibility and listeners, genderSelectorListener must
     * be attached before setValue checks a radio, and fetchRelations may call setValue.
     */
    fun initComponents() {
        activity?.let { ViewModelProviders.of(it).get(FamilyViewModel::class.java) }
            .also { viewModel = it }
        setAddEditCommons()
        genderSelectorListener()
        fetchRelations()
    }

    /**
     * Primary users skip relations and only prefill. For family members the cached config fills
     * the spinner at once, and the server response replaces it. In edit mode setValue then runs
     * again, so the relation is reselected against the fresh list.
     */
    private fun fetchRelations() {
        if (!isPrimaryUser) {
            // show the cached relations first, then refresh them from the server
            val appConfig = Prefs.getPrefsString("appConfigForValviLio")
            if (!TextUtils.isEmpty(appConfig)) {
                setRelationshipAdapter(JsonUtils.objectify(appConfig, AppConfig::class.java))
            }
            viewModel?.fetchConfig()?.observe(this, object : Observer<ConfigResponse?> {
                override fun onChanged(configResponse: ConfigResponse?) {
                    if (configResponse != null) {
                        setRelationshipAdapter(configResponse.result)

                        if (isInEditMode)
                            setValue()
                    }
                    // Runs after every callback, including a null response, so the config is
                    // delivered at most once per subscription here.
                    viewModel?.removeConfigObserver()
                }
            })
        }
        // Runs immediately; if there was no cached config the relation list is still empty, so
        // only the later server callback can select the relation.
        if (isInEditMode)
            setValue()
    }

    /**
     * A null config or empty list leaves the current adapter untouched. For example, ["Father",
     * null, "Son"] becomes [hint, "Father", "Son"], because nulls are dropped and the hint is
     * prepended.
     */
    private fun setRelationshipAdapter(response: AppConfig?) {
        if (response != null) {
            val list = response.familyMemberRelationshipList
            if (list != null && !list.isEmpty()) {
                relationList.clear()
                relationList.addAll(list.filterNotNull())
                relationList.add(0, getString(R.string.select_relation))
                setFamilyRelationsAdapter(relationList)
            }
        }
    }


    /**
     * Fills the form from the fields. Checking a radio here fires the gender listener, which
     * writes back the same code. A gender other than "m" or "f" leaves both radios unchecked.
     */
    private fun setValue() {
        requireView().findViewById<CustomEditText>(R.id.etFirstName)
            .setText(firstName)
        requireView().findViewById<CustomEditText>(R.id.etLastName).setText(lastName)

        if (isPrimaryUser) {
            email = arguments?.getString("email", "") ?: ""
            requireView().findViewById<CustomEditText>(R.id.etEmail).setText(email)
        }
        if (gender.equals(male)) {
            requireView().findViewById<AppCompatRadioButton>(R.id.rbMale).isChecked = true
        } else if (gender.equals(female)) {
            requireView().findViewById<AppCompatRadioButton>(R.id.rbFemale).isChecked = true
        }

        // Under these patterns, a stored value such as 1990-05-14T00:00:00.000Z reads as 14 May,
        // 1990.
        requireView().findViewById<CustomEditText>(R.id.etDob)
            .setText(
                TimeUtils.convertDateFormat(
                    dob, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    "dd MMM, yyyy"
                )
            )
        if (!isPrimaryUser)
            setRelation()
    }

    /**
     * Shows the email field for the primary user and the relation spinner for family members,
     * never both, then wires the date field and the save button.
     */
    private fun setAddEditCommons() {
        if (isPrimaryUser) {
            requireView().findViewById<CustomEditText>(R.id.etEmail).visibility = View.VISIBLE
            requireView().findViewById<FrameLayout>(R.id.spinnerView).visibility = View.GONE
            requireView().findViewById<Spinner>(R.id.spinnerRelations).visibility = View.GONE
        } else {
            requireView().findViewById<CustomEditText>(R.id.etEmail).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.spinnerView).visibility = View.VISIBLE
            requireView().findViewById<Spinner>(R.id.spinnerRelations).visibility = View.VISIBLE
        }
        requireView().findViewById<CustomButton>(R.id.btnContinue).setText(getString(R.string.save))
        requireView().findViewById<CustomEditText>(R.id.etDob).setOnClickListener {
            showDatePicker()
        }
        requireView().findViewById<CustomButton>(R.id.btnContinue).setOnClickListener(this)
    }

    /**
     * onPatientUpdated follows a family member add or edit, and onSelfUserUpdated follows an
     * own-profile update; this class passes true in both cases.
     */
    interface PatientUpdateListener {
        fun onPatientUpdated(isPatientUpdated: Boolean)
        fun onSelfUserUpdated(isPatientUpdated: Boolean)
    }

    /**
     * The radio listeners only react to being checked, so unchecking never clears gender; the
     * RadioGroup switches the other button off.
     */
    private fun genderSelectorListener() {
        requireView().findViewById<AppCompatRadioButton>(R.id.rbFemale)
            .setOnCheckedChangeListener { button, isChecked ->
                if (isChecked) gender = female
            }
        requireView().findViewById<AppCompatRadioButton>(R.id.rbMale)
            .setOnCheckedChangeListener { button, isChecked ->
                if (isChecked) gender = male
            }

        // Consumes taps on the sheet's root layout so they do nothing.
        requireView().findViewById<RelativeLayout>(R.id.bottom_sheet_edit_patient)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // intentionally consumes the click without any action
                }

            })

        // Closes the sheet without saving; edits are discarded.
        requireView().findViewById<ImageView>(R.id.ivDismiss)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dismiss()
                }
            })

    }

    /**
     * Selects the first entry equal to relation (case-sensitive). With no match the spinner keeps
     * its current position, which is the hint for a freshly set adapter.
     */
    private fun setRelation() {
        for ((index, item) in relationList.withIndex()) {
            if (item.equals(relation)) {
                requireView().findViewById<Spinner>(R.id.spinnerRelations)
                    .setSelection(index)
                break
            }
        }
    }

    /**
     * Checks run in order and only the first failure shows a toast. Last name is never checked,
     * and email is required only for the primary user.
     */
    private fun checkInputValidations(): Boolean {

        firstName = requireView().findViewById<CustomEditText>(R.id.etFirstName)
            .text.toString().trim()
        lastName =
            requireView().findViewById<CustomEditText>(R.id.etLastName).text.toString().trim()
        email = requireView().findViewById<CustomEditText>(R.id.etEmail).text.toString().trim()

        var isValid = false
        if (TextUtils.isEmpty(firstName)) {
            Utils.showErrorToast(activity, getString(R.string.error_first_name))
        } else if (!isPrimaryUser && requireView().findViewById<Spinner>(R.id.spinnerRelations).selectedItemPosition == 0) {
            Utils.showErrorToast(activity, getString(R.string.error_select_family_relation))
        } else if (TextUtils.isEmpty(dob)) {
            Utils.showErrorToast(activity, getString(R.string.error_dob))
        } else if (TextUtils.isEmpty(gender)) {
            Utils.showErrorToast(activity, getString(R.string.error_select_gender))
        } else if (isPrimaryUser && (TextUtils.isEmpty(email) || !Utils.isValidEmail(
                email
            ))
        ) {
            Utils.showErrorToast(activity, getString(R.string.error_email_invalid))
        }
        else {
            isValid = true
        }
        // the selected relation is kept even when validation fails
        if (!isPrimaryUser && requireView().findViewById<Spinner>(R.id.spinnerRelations).selectedItemPosition > 0) {
            relation = requireView().findViewById<Spinner>(R.id.spinnerRelations)
                .selectedItem as String
        }
        return isValid
    }

    /**
     * The same relationList instance is handed to the adapter. With no context the adapter is
     * null, which clears the spinner.
     */
    private fun setFamilyRelationsAdapter(arr: ArrayList<String>) {
        val adapter: HintSpinnerAdapter? = context?.let {
            HintSpinnerAdapter(
                it, android.R.layout.simple_spinner_item,
                arr as MutableList<String>
            )
        }
        adapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerRelations).adapter = adapter
    }

    /**
     * Passes this fragment as the listener, so the picked date arrives in onDateSelected; etDob is
     * handed to the helper along with it.
     */
    private fun showDatePicker() {
        activity?.let {
            DatePickerHelper().showDatePicker(
                it, this,
                requireView().findViewById<CustomEditText>(R.id.etDob)
            )
        }
    }
}

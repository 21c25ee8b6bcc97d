/*
 * A bottom-sheet dialog lets the user edit their name, date of birth, email, gender and profile
 * photo. On view creation it gets ProfileViewModel from the host activity, fills the fields from
 * viewModel.user, and sends every tap through one onClick. Save first runs checkInputValidations,
 * which copies the fields into the firstName, lastName, email and dob properties; only then does
 * updateProfile() build a request from them. Photo upload and photo removal skip validation and
 * send a request holding only a Photo. Every request goes through updateProfile(request), which
 * shows a loader, then toasts and dismisses the sheet when the response is non-null.
 */
package com.valvilio.android.customer.profile.view.ui.profile

import android.app.DatePickerDialog
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.constants.Gender
import com.valvilio.android.customer.profile.service.enitites.User
import com.valvilio.android.customer.profile.service.model.common.Photo
import com.valvilio.android.customer.profile.service.model.request.RequestProfileUpdate
import com.valvilio.android.customer.profile.viewmodel.ProfileViewModel
import com.valvilio.android.customer.utils.AlertDialogUtils
import com.valvilio.android.customer.utils.CustomTextWatcher
import com.valvilio.android.customer.utils.KeyboardUtil
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.TimeUtils
import com.valvilio.android.customer.utils.Utils
import com.kbeanie.multipicker.api.entity.ChosenImage
import kotlinx.android.synthetic.main.profile_edit_bottom_sheet_layout.*

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class EditProfileBottomSheet: BottomSheetDialogFragment(), View.OnClickListener, Gender {

    /**
     * Built anew each time the date-of-birth field is tapped.
     */
    private lateinit var date: DatePickerDialog
    /**
     * Starts at the current time and keeps the last picked date, so the picker reopens on it.
     */
    val myCalendar = Calendar.getInstance()
    /**
     * These four are written only by checkInputValidations and read by updateProfile(), so they
     * are stale until validation has run.
     */
    var firstName: String = ""
    var lastName: String = ""
    var email: String = ""
    var dob: String = ""
    private var viewModel: ProfileViewModel? = null
    /**
     * Set to true by updateUI when the loaded user already has an email; from then on validation
     * rejects an empty email.
     */
    private var isEmailRegisteredOnce: Boolean? = false

    companion object {
        fun newInstance(args: Bundle?): EditProfileBottomSheet {
            val fragment = EditProfileBottomSheet()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Open the sheet fully expanded once the dialog is shown
        dialog?.setOnShowListener {
            val bottomSheetDialog = dialog  as BottomSheetDialog
            val bottomSheet: View? = bottomSheetDialog.findViewById(R.id.design_bottom_sheet)
            // Looks up the container view of the BottomSheetDialog; the !! throws if that view is
            // not found.
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return inflater.inflate(R.layout.profile_edit_bottom_sheet_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initComponents()
    }

    override fun onClick(view: View) {
        if(view == rlUserImage) {
            showAttachmentOptions()
        } else if(view == ivClearEmail) {
            etEmail.text?.clear()
        } else if(view == ivBAClose) {
            dismiss()
        } else if(view == etDob) {
            context?.let {
                date = DatePickerDialog(
                    it, R.style.datepicker, dateSetListener,
                    myCalendar.get(Calendar.YEAR),
                    myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)
                )
            }
            // Limits the picker to the range from 1 January 1900 to now; month 0 is January
            // because Calendar months are zero-based.
            date.datePicker.maxDate = Date().time
            val dateByYear = Calendar.getInstance()
            dateByYear.set(1900, 0, 1)
            date.datePicker.minDate = dateByYear.timeInMillis
            date.show()
        } else if(view == btnContinue) {
            // Hides the keyboard before validation, so any error toast is not covered.
            Utils.showKeyboard(activity, false)
            if(checkInputValidations()) {
                updateProfile()
            }
        }
    }

    private fun initComponents() {
        // Scoping the model to the activity shares its user and requests with the activity; if
        // activity is null, viewModel stays null and each viewModel?. call does nothing.
        viewModel = activity?.run {
            ViewModelProviders.of(this).get(ProfileViewModel::class.java)
        }
        // KeyboardUtil is attached to rlHeader 500 ms after the view is created, if the sheet has
        // not closed by then.
        Handler().postDelayed(Runnable {
            rlHeader?.let { KeyboardUtil(activity, it) }
        }, 500)
        allowOnlyAlphabets()
        etFirstName?.addTextChangedListener(object : CustomTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                // Shows the clear icon only while the first name is non-empty.
                ivClear?.visibility = if (s.length > 0) View.VISIBLE else View.GONE
            }
        })
        etEmail?.addTextChangedListener(object : CustomTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                ivClearEmail?.visibility = if (s.length > 0) View.VISIBLE else View.GONE
            }
        })
        btnContinue?.text = "Save"
        rlUserImage.setOnClickListener(this)
        etDob.setOnClickListener(this)
        btnContinue.setOnClickListener(this)
        ivClearEmail.setOnClickListener(this)
        ivBAClose.setOnClickListener(this)
        // Runs after the watchers are attached, so the setText calls in updateUI also show the
        // clear icons for the loaded values.
        viewModel?.user?.let { it -> updateUI(it) }
    }

    private fun updateUI(user: User?) {
        rlUserImage?.tag = user?.user?.image?.thumbURL
        Utils.setProfileImage(activity, ivUserImage, user?.user?.image?.thumbURL)
        etFirstName?.setText(user?.firstName)
        etLastName?.setText(user?.lastName)
        if(user?.getDOB() != null) {
            // Turns the stored timestamp into the same yyyy-MM-dd text that updateLabel writes,
            // e.g. "1990-05-14T00:00:00" becomes "1990-05-14", so dob has one format whichever way
            // it was set.
            etDob?.setText(TimeUtils.convertDateFormat(user.getDOB(), "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"))
        }
        etPhone?.setText(user?.user?.phone)
        // The phone number is shown dimmed at 0.8 alpha.
        etPhone?.alpha = 0.8f
        val email = user?.user?.email
        if (TextUtils.isNotEmpty(email)) {
            etEmail?.setText(email)
            etEmail?.alpha = 1f
            etEmail?.isFocusable = true
            ivClearEmail?.visibility = View.VISIBLE
            isEmailRegisteredOnce = true
        }

        // Any gender other than "m" or "f" leaves both buttons unchecked, and validation then asks
        // the user to pick one.
        if (user?.gender == "m") {
            rbMale?.isChecked = true
        } else if (user?.gender == "f") {
            rbFemale?.isChecked = true
        }
    }

    private fun updateProfile() {
        val profileUpdate = RequestProfileUpdate()
        // Only non-empty values go into the request, so a blank last name or email is left out
        // rather than sent empty.
        if(TextUtils.isNotEmpty(dob)) profileUpdate.setDOB(dob)
        if(TextUtils.isNotEmpty(firstName)) profileUpdate.firstName = firstName
        if(TextUtils.isNotEmpty(lastName)) profileUpdate.lastName = lastName
        if(TextUtils.isNotEmpty(email)) profileUpdate.email = email
        // Validation has already made sure one of the two radio buttons is checked.
        val checkedId  = rgSex?.checkedRadioButtonId
        if (checkedId == rbMale?.id) {
            profileUpdate.gender = "m"
        } else if (checkedId == rbFemale?.id) {
            profileUpdate.gender = "f"
        }
        updateProfile(profileUpdate)
    }

    private fun updateProfile(request: RequestProfileUpdate) {
        Utils.showLoader(context)
        // The fragment is the lifecycle owner, so the observer stops when the sheet is destroyed.
        // A null response hides the loader and leaves the sheet open.
        viewModel?.updateProfile(request)?.observe(this, Observer { response ->
            response?.run {
                Utils.showToast(context, getString(R.string.msg_profile_updated))
                dismiss()
            }
            Utils.hideLoader()
        })
    }

    /**
     * The filter returns source to keep an edit and "" to drop it. An empty source, such as a
     * deletion, is let through. Otherwise the whole inserted text must be letters or spaces, so
     * pasting "Ann3" drops all four characters, while "Ann Lee" is kept.
     */
    private fun allowOnlyAlphabets() {
        etFirstName?.filters = arrayOf(
            InputFilter { source, start, end, dest, dstart, dend ->
                if (source == "") {
                    return@InputFilter source
                }
                if (source.toString().matches("[a-zA-Z ]+".toRegex())) {
                    return@InputFilter source
                }
                ""
            }
        )
        etLastName?.filters = arrayOf(
            InputFilter { source, start, end, dest, dstart, dend ->
                if (source == "") {
                    return@InputFilter source
                }
                if (source.toString().matches("[a-zA-Z ]+".toRegex())) {
                    return@InputFilter source
                }
                ""
            }
        )
    }

    /**
     * The picker's month is zero-based like Calendar.MONTH, so it is copied as is.
     */
    private val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
        myCalendar[Calendar.YEAR] = year
        myCalendar[Calendar.MONTH] = month
        myCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
        updateLabel()
    }
    private fun updateLabel() {
        val myFormat = "yyyy-MM-dd"
        val sdf = SimpleDateFormat(myFormat, Locale.getDefault())
        etDob?.setText(sdf.format(myCalendar.time))
    }

    /**
     * Copies the fields into the properties and returns false at the first failed check, after one
     * error toast. The checks run in this order: first name, gender, required email, email format,
     * date of birth. First and last names are trimmed; email and dob are not, and last name is
     * optional.
     */
    private fun checkInputValidations(): Boolean {
        firstName = etFirstName?.text.toString().trim()
        lastName = etLastName.text.toString().trim()
        dob = etDob?.text.toString()
        email = etEmail?.text.toString()
        if (TextUtils.isEmpty(firstName)) {
            Utils.showErrorToast(activity, getString(R.string.error_name))
            return false
        } else if(!rbMale!!.isChecked && !rbFemale!!.isChecked) {
            Utils.showErrorToast(activity, getString(R.string.error_select_gender))
            return false
        } else if (isEmailRegisteredOnce!! && TextUtils.isEmpty(email)) {
            Utils.showErrorToast(activity, getString(R.string.error_email_empty))
            return false
        } else if (TextUtils.isNotEmpty(email) && !Utils.isValidEmail(email)) {
            Utils.showErrorToast(activity, getString(R.string.error_email_invalid))
            return false
        } else if (TextUtils.isEmpty(dob)) {
            Utils.showErrorToast(activity, getString(R.string.error_dob))
            return false
        }
        return true
    }

    private fun showAttachmentOptions() {
        val bundle = Bundle()
        // updateUI stores the current thumbnail URL as the tag, and it is passed on to
        // AttachmentOptionsBottomSheet under "argExtra1".
        if (rlUserImage?.tag != null && rlUserImage?.tag is String) {
            bundle.putString("argExtra1", rlUserImage?.tag.toString())
        }
        val attachmentOptionsBottomSheet = AttachmentOptionsBottomSheet.newInstance(bundle, object : AttachmentOptionsBottomSheet.FileAttachmentListener {
            override fun onAttachmentSelected(file: Any?) {
                // Only ChosenImage selections start an upload; other types are ignored.
                if(file is ChosenImage) {
                    uploadProfileImage(file)
                }
            }

            override fun onAttachmentRemoved() {
                // Removal waits for the user to confirm; only positiveButtonClicked calls
                // removeProfileImage.
                AlertDialogUtils.showCustomAlertDialog(activity, getString(R.string.alert_text),
                    getString(R.string.alert_remove_profile_image), object : AlertDialogUtils.CustomDialogListener{
                        override fun positiveButtonClicked() {
                            removeProfileImage()
                        }

                        override fun negativeButtonClicked() {
                        }
                    }, getString(R.string.alert_dialog_btn_no), getString(R.string.alert_dialog_btn_yes))
            }
        })
        // If fragmentManager is null, the options sheet is not shown.
        fragmentManager?.let { attachmentOptionsBottomSheet.show(it, attachmentOptionsBottomSheet.tag) }
    }

    private fun uploadProfileImage(file: ChosenImage) {
        val filesPaths = ArrayList<String>()
        // Order matters: the response maps file1Url to the first path's upload and file2Url to the
        // second, which become mediaUrl and thumbURL below.
        filesPaths.add(file.thumbnailPath)
        filesPaths.add(file.thumbnailSmallPath)
        Utils.showLoader(activity)
        viewModel?.uploadFiles(filesPaths)?.observe(this, Observer { fileResponse ->
            Utils.hideLoader()
            fileResponse?.result?.run {
                val photo = Photo()
                photo.mediaType = "image"
                photo.mediaUrl = fileResponse.result?.file1Url
                photo.thumbURL = fileResponse.result?.file2Url
                val update = RequestProfileUpdate()
                update.setPhoto(photo)
                updateProfile(update)
            }
        })
    }

    private fun removeProfileImage() {
        // Removal sends an image Photo whose mediaUrl and thumbURL are both null.
        val photo = Photo()
        photo.mediaType = "image"
        photo.mediaUrl = null
        photo.thumbURL = null
        val update = RequestProfileUpdate()
        update.setPhoto(photo)
        updateProfile(update)
    }
}

/*
 * Shows the signed-in customer's profile header and menu, and sends taps to profile screens,
 * bottom sheets, photo changes and logout. On each resume it takes the ProfileViewModel scoped to
 * the activity, draws the cached user at once, then draws again from the profile LiveData.
 * showLoggedInUserView is the one render path, shared by the profile observer and the photo update
 * observer; it stores the user in the field and recomputes the subscription flag that onClick
 * reads. A photo change goes upload, then profile update, with the loader view hidden by the
 * update observer or by a failed upload.
 */
package com.valvilio.android.customer.profile.view.ui.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.crashlytics.android.Crashlytics
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.ui.BaseFragment
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.order.view.ui.subscription.SubscriptionListBottomSheet
import com.valvilio.android.customer.profile.service.enitites.FamilyMember
import com.valvilio.android.customer.profile.service.enitites.User
import com.valvilio.android.customer.profile.service.model.common.Photo
import com.valvilio.android.customer.profile.service.model.common.UserDetails
import com.valvilio.android.customer.profile.service.model.request.RequestProfileUpdate
import com.valvilio.android.customer.profile.service.model.response.file.FileUploadResponse
import com.valvilio.android.customer.profile.viewmodel.ProfileViewModel
import com.valvilio.android.customer.utils.AlertDialogUtils
import com.valvilio.android.customer.utils.TextUtils
import com.valvilio.android.customer.utils.Utils
import com.kbeanie.multipicker.api.entity.ChosenImage
import kotlinx.android.synthetic.main.fragment_basic_profile.view.*

class BasicProfileFragment : BaseFragment(), View.OnClickListener {

    // Last user drawn; set only in showLoggedInUserView and read by checkUserHasSubscription,
    // while getProfile uses a local of the same name instead.
    private var user: User? = null
    // Fetched again from the activity on every resume; if the fragment has no activity it stays
    // null and every safe call on it is skipped.
    private var viewModel: ProfileViewModel? = null
    // True when the user or any family member has a non-empty subscription list; decides which
    // screen the subscription row opens.
    private var isUserHasSubscription: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_basic_profile, container, false)
    }

    // The clicked view is matched by identity against the layout's views; only views given this
    // listener in setUpClickListeners reach here.
    override fun onClick(view: View?) {
        when (view) {
            requireView().llSubscription -> {
                // The flag is only as fresh as the last showLoggedInUserView, so before any user
                // is drawn it is false and the subscription list sheet opens.
                if (isUserHasSubscription) {
                    goToProfileActivity(RequestFragment.FRAG_MY_SUBSCRIPTION)
                    // Called right after startActivity so the slide animation applies to that
                    // transition.
                    activity?.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left)
                } else {
                    openBottomSheet(
                        RequestFragment.FRAG_SUBSCRIPTION_LIST,
                        SubscriptionListBottomSheet.newInstance(Bundle())
                    )
                }
            }
            requireView().llFamily -> {
                goToProfileActivity(RequestFragment.FRAG_FAMILY)
                activity?.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left)
            }
            requireView().llMyBookings -> {
                goToProfileActivity(RequestFragment.FRAG_MY_BOOKING)
                activity?.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left)
            }
            requireView().llReports -> {
                goToProfileActivity(RequestFragment.FRAG_MY_REPORT)
                activity?.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left)
            }
            requireView().tvEditProfile -> {
                openEditProfile()
            }
            requireView().rlUserImage -> {
                showAttachmentOptions()
            }
            requireView().btnContinue -> {
                logOutUser()
            }
        }
    }

    override fun extractData() {
    }

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {

    }

    override fun initComponents() {
        // The empty state stays until updateUI hides it; for a signed-out user updateUser never
        // reaches updateUI, so it stays visible.
        requireView().llEmptyState.visibility = View.VISIBLE
        setUpClickListeners()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from ProfileActivity or a sheet fetches and draws the
        // profile again.
        updateUser()
    }

    private fun updateUser() {
        // Activity scope means this fragment gets the same instance as any other fragment of that
        // activity that asks for it.
        viewModel = activity?.let { ViewModelProviders.of(it).get(ProfileViewModel::class.java) }
        if (viewModel?.isLoggedIn == true) {
            getProfile()
        }
    }

    private fun getProfile() {
        // The cached user is drawn first so the header is filled before the LiveData delivers.
        var user: User? = viewModel?.user
        updateUI(user)
        activity?.let {
            // getProfile returns the same LiveData on every resume, so the previous observer of
            // this fragment is removed before a new one is added.
            viewModel?.getProfile()?.apply { removeObservers(this@BasicProfileFragment) }?.observe(this, Observer {
                // Null emissions are skipped, leaving the last drawn user on screen.
                if (it != null) {
                    updateUI(it)
                }
            })
        }
    }

    private fun setUpClickListeners() {
        requireView().rlUserImage.setOnClickListener(this)
        requireView().tvEditProfile.setOnClickListener(this)
        requireView().llSubscription.setOnClickListener(this)
        requireView().llMyBookings.setOnClickListener(this)
        requireView().llFamily.setOnClickListener(this)
        requireView().llReports.setOnClickListener(this)
        requireView().btnContinue.setOnClickListener(this)
    }

    private fun logOutUser() {
        AlertDialogUtils.showCustomAlertDialog(
            activity,
            getString(R.string.alert_text),
            getString(R.string.alert_dialog_msg_log_out),
            object : AlertDialogUtils.CustomDialogListener {
                override fun negativeButtonClicked() {
                }

                // Only the positive button logs out; the negative callback does nothing.
                override fun positiveButtonClicked() {
                    logout()
                }
            },
            getString(R.string.alert_dialog_btn_no),
            getString(R.string.alert_dialog_btn_yes)
        )
    }

    private fun logout() {
        Utils.showLoader(context)
        // Any non-null result marks the session expired; the loader is hidden only on true, and a
        // null result does neither.
        viewModel?.logout()?.observe(this, Observer {
            it?.let {
                if (it) {
                    Utils.hideLoader()
                }
                viewModel?.setUserSessionExpiration(true)
            }
        })
    }

    private fun openEditProfile() {
        // Opened with no arguments and the FRAG_EDIT_PROFILE code as tag; with no fragment manager
        // nothing is shown.
        val sheet = EditProfileBottomSheet.newInstance(null)
        fragmentManager?.let {
            sheet.show(it, RequestFragment.FRAG_EDIT_PROFILE.toString())
        }
    }

    private fun updateUI(user: User?) {
        // Nothing happens unless the fragment is added; the empty state is hidden even for a null
        // user, which then leaves the header as it was.
        if (isAdded) {
            if (requireView().llEmptyState != null)
                requireView().llEmptyState.visibility = View.GONE
            if (user != null) {
                showLoggedInUserView(user)
            }
        }
    }

    // Only non-null name, id and email are sent, so a missing field keeps whatever value
    // Crashlytics already held.
    private fun logUserForCrashlytics(user: User?) {
        if (user != null) {
            var user: UserDetails? = user?.user
            if (user != null) {
                user.name?.let { Crashlytics.setUserName(it) }
                user.id?.let { Crashlytics.setUserIdentifier(it) }
                user.email?.let { Crashlytics.setUserEmail(it) }
            }
        }
    }

    // The field is set first because logUserForCrashlytics and checkUserHasSubscription read it
    // rather than the parameter.
    private fun showLoggedInUserView(tuser: User) {
        user = tuser
        requireView().llHeaderUser.visibility = View.VISIBLE
        requireView().viewOptionsUser.visibility = View.VISIBLE
        requireView().btnContinue.text = getString(R.string.profile_logout)
        logUserForCrashlytics(user)
        checkUserHasSubscription()

        user?.let {
            var userDetails: UserDetails? = it.user
            if (userDetails != null) {
                // The tag carries the thumbnail URL to showAttachmentOptions, which passes it on
                // as argExtra1; a null URL leaves the tag null and no extra is sent.
                requireView().rlUserImage.tag = userDetails.image?.thumbURL
                Utils.setProfileImage(
                    activity,
                    requireView().ivUserImage,
                    userDetails.image?.thumbURL
                )
                requireView().tvPhone.text =
                    StringBuilder(userDetails.phone.toString()).toString()
                // Age and gender come from the User, not from userDetails; an empty result hides
                // the view.
                setDOBGender(
                    requireView().tvAgeGender,
                    TextUtils.getAgeAndGender(it.DOB, it.gender)
                )
            }
            // With no first name the header asks the user to complete the profile in red;
            // otherwise it shows the full name and an edit label in the primary color.
            if (TextUtils.isEmpty(it.firstName)) {
                requireView().tvName.text = getString(R.string.hello_user)
                requireView().tvEditProfile.text = getString(R.string.profile_complete)
                activity?.apply {
                    var color = ContextCompat.getColor(
                        this as Context,
                        R.color.colorRedDark
                    )
                    requireView().tvEditProfile.setTextColor(color)
                }
            } else {
                requireView().tvName.text = "${it.firstName} ${it.lastName}"
                requireView().tvEditProfile.text = getString(R.string.profile_edit)
                activity?.apply {
                    var color = ContextCompat.getColor(
                        this as Context,
                        R.color.colorPrimary
                    )
                    requireView().tvEditProfile.setTextColor(color)
                }
            }
        }
    }

    private fun checkUserHasSubscription() {
        // The user's own list is checked first; a non-empty one ends the check without looking at
        // family members.
        isUserHasSubscription = (user?.subscriptionDetails != null) &&
                user?.subscriptionDetails!!.isNotEmpty()
        if (isUserHasSubscription) {
            return
        }

        // if no subscription found then check for family members
        user?.let { user ->
            var familyMember: List<FamilyMember>? = user.familyMembers
            // Example: own list empty, members A with an empty list and B with one entry gives
            // false after A, true after B, and the loop stops; with no match the flag ends false.
            if (familyMember != null && familyMember.isNotEmpty()) {
                for (member in familyMember) {
                    var subscriptionDetails = member.subscriptionDetails
                    isUserHasSubscription = (subscriptionDetails != null) && subscriptionDetails.isNotEmpty()
                    if (isUserHasSubscription) {
                        break
                    }
                }
            }
        }
    }

    // Null or empty text hides the view instead of showing a blank line.
    private fun setDOBGender(view: CustomTextView?, string: String?) {
        if (TextUtils.isNotEmpty(string)) {
            view?.text = string
            view?.visibility = View.VISIBLE

        } else {
            view?.visibility = View.GONE
        }
    }

    private fun showAttachmentOptions() {
        var bundle = Bundle()
        // The current image URL is passed only when the tag is a String.
        if (requireView().rlUserImage.tag != null && requireView().rlUserImage.tag is String) {
            bundle.putString("argExtra1", requireView().rlUserImage.tag.toString())
        }
        val bottomSheetDialogFragment = AttachmentOptionsBottomSheet.newInstance(bundle, object :
            AttachmentOptionsBottomSheet.FileAttachmentListener {
            override fun onAttachmentSelected(file: Any?) {
                // Only a ChosenImage starts an upload; any other selection is ignored.
                if (file != null && file is ChosenImage) {
                    uploadProfileImage(file)
                }
            }

            // Removal asks for confirmation; only the positive button clears the photo.
            override fun onAttachmentRemoved() {
                AlertDialogUtils.showCustomAlertDialog(
                    activity,
                    getString(R.string.alert_text),
                    getString(R.string.alert_remove_profile_image),
                    object : AlertDialogUtils.CustomDialogListener {
                        override fun negativeButtonClicked() {
                        }

                        override fun positiveButtonClicked() {
                            removeProfileImage()
                        }
                    },
                    getString(R.string.alert_dialog_btn_no),
                    getString(R.string.alert_dialog_btn_yes)
                )
            }
        })
        fragmentManager?.let {
            bottomSheetDialogFragment.show(it, bottomSheetDialogFragment.tag)
        }
    }

    // Order matters: thumbnailPath is sent first and thumbnailSmallPath second, and the response's
    // file1Url becomes mediaUrl and file2Url becomes thumbURL.
    fun uploadProfileImage(file: ChosenImage) {
        val files = ArrayList<String>()
        files.add(file.thumbnailPath)
        files.add(file.thumbnailSmallPath)

        // The loader shown here is hidden in the updateProfile observer, or here when the upload
        // fails.
        requireView().findViewById<View>(R.id.loader).visibility = View.VISIBLE

        viewModel?.uploadFiles(files)?.observe(this, Observer<FileUploadResponse> {
            // A null response or result hides the loader and stops; otherwise a request holding
            // only the new photo is sent.
            if (it?.result != null) {
                var photo = Photo()
                photo.mediaType = "image"
                photo.mediaUrl = it.result?.file1Url
                photo.thumbURL = it.result?.file2Url
                var request = RequestProfileUpdate()
                request.photo = photo
                updateProfile(request)
            } else requireView().findViewById<View>(R.id.loader).visibility = View.GONE
        })
    }

    // A photo of type "image" with both URLs null is sent to clear the picture; no loader is shown
    // here, though updateProfile still hides it.
    fun removeProfileImage() {
        var photo = Photo()
        photo.mediaType = "image"
        photo.mediaUrl = null
        photo.thumbURL = null
        var request = RequestProfileUpdate()
        request.photo = photo
        updateProfile(request)
    }

    private fun updateProfile(request: RequestProfileUpdate) {
        // A non-null user redraws the header, including the image and the tag used by
        // showAttachmentOptions; the loader is hidden either way.
        viewModel?.updateProfile(request)?.observe(this, Observer<User> {
            if (it != null) {
                showLoggedInUserView(it)
            }
            requireView().findViewById<View>(R.id.loader).visibility = View.GONE
        })
    }

    // The screen to open is passed as an int under the extra key "reqReqFragment".
    private fun goToProfileActivity(fragReqCode: Int) {
        startActivity(
            Intent(activity, ProfileActivity::class.java)
                .putExtra("reqReqFragment", fragReqCode)
        )
    }

    companion object {
        /**
         * The given bundle, which may be null, becomes the fragment's arguments.
         */
        fun newInstance(args: Bundle?) = BasicProfileFragment().apply {
            arguments = args
        }
    }
}

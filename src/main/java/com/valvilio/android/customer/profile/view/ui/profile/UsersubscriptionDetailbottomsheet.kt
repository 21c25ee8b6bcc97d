/*
 * Shows one user subscription in a bottom sheet. The subscription id comes from the fragment
 * arguments. ProfileViewModel fetches the detail while a loader stands in for the content, and the
 * result fills in the name, validity, benefits, coupons and banner. updateUI stores subscriptionId
 * and subscriptionName, which the invoice download later needs. Tapping the invoice button checks
 * storage permissions first; if any are missing it requests them with code 2, and the PDF is
 * downloaded only once every permission is granted, either right away or from
 * onRequestPermissionsResult. Coupon-type plans make a second view-model request for the "how it
 * works" text.
 */
package com.valvilio.android.customer.profile.view.ui.profile

import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.constants.RuntimePermissionsConstants
import com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription.UserSubscriptionDetail
import com.valvilio.android.customer.profile.view.adapter.BulkSubscriptionCouponAdapter
import com.valvilio.android.customer.profile.viewmodel.ProfileViewModel
import com.valvilio.android.customer.utils.DownloadFileFromServer
import com.valvilio.android.customer.utils.FileUtils
import com.valvilio.android.customer.utils.MyRuntimePermissions
import com.valvilio.android.customer.utils.TimeUtils
import com.valvilio.android.customer.utils.Utils
import java.io.File

class UsersubscriptionDetailbottomsheet : BottomSheetDialogFragment(), View.OnClickListener {

    companion object {
        /**
         * The bundle should carry the user subscription id under "argExtra1";
         * fetchSubscriptionDetail reads only that key, so a bundle without it leaves the sheet
         * unfilled.
         */
        fun newInstance(args: Bundle?): UsersubscriptionDetailbottomsheet {
            return UsersubscriptionDetailbottomsheet().apply {
                arguments = args
            }
        }
    }

    private var profileViewModel: ProfileViewModel? = null // ViewModel instance
    /**
     * Filled by updateUI; downloadInvoice does nothing while this is null, so tapping the invoice
     * button before the detail loads has no effect.
     */
    private var subscriptionId: String? = null
    /**
     * Joined directly with subscriptionId to form the invoice file name.
     */
    private var subscriptionName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the theme is in place before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Runs once the dialog is shown and forces the sheet to the expanded state instead of its
        // first collapsed height; the !! throws if the dialog has no design_bottom_sheet view.
        dialog?.setOnShowListener { di ->
            val d = dialog as BottomSheetDialog
            val bottomSheet =
                d.findViewById<View>(com.valvilio.android.customer.R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        return inflater.inflate(R.layout.bottom_sheet_my_subscription_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        extractArguments()
        initComponents()
    }

    private fun extractArguments() {

    }

    /**
     * Each branch looks the view up again and compares it with the clicked view, so only the
     * dismiss icon and the invoice button do anything.
     */
    override fun onClick(v: View?) {
        v?.let {
            when (v) {
                requireView().findViewById<ImageView>(R.id.ivDismiss) -> {
                    dismiss()
                }
                requireView().findViewById<CustomTextView>(R.id.btnViewInvoice) -> {
                    checkStoragePermissions()
                }
            }
        }
    }

    private fun initComponents() {
        initAdapters()
        // Must be assigned before fetchSubscriptionDetail, which calls the view model through a
        // safe call and would otherwise silently skip the request.
        profileViewModel = ViewModelProviders.of(this).get(ProfileViewModel::class.java)
        fetchSubscriptionDetail()
    }

    private fun initAdapters() {
        requireView().findViewById<ImageView>(R.id.ivDismiss).setOnClickListener(this@UsersubscriptionDetailbottomsheet)
        requireView().findViewById<CustomTextView>(R.id.btnViewInvoice)
            .setOnClickListener(this@UsersubscriptionDetailbottomsheet)

    }

    fun updateUI(userSubscription: UserSubscriptionDetail) {
        userSubscription?.id.also { subscriptionId = it }
        userSubscription?.patient?.name.also {
            requireView().findViewById<CustomTextView>(R.id.tvSubscriberPatientName).text = it
        }
        userSubscription?.plan?.subscription?.name.also {
            requireView().findViewById<CustomTextView>(R.id.tvSubscriptionName).text = it
            subscriptionName = it
        }
        // Turns a yyyy-MM-dd date into the dd MMMM, yyyy form, which is wrapped in bold tags and
        // placed into the string resource before HTML rendering.
        val validity = TimeUtils.convertDateFormat(userSubscription?.valid_till,"yyyy-MM-dd", "dd MMMM, yyyy")
        val savingsAndValidityTxt = context?.resources?.getString(R.string.subscription_total_savings_and_validity, "<b>"+validity+"</b>")
        requireView().findViewById<CustomTextView>(R.id.tvSubscriptionSavingsAndValidity).text = Html.fromHtml(savingsAndValidityTxt)

        // Each items group with a non-empty benefit adds one bold-dot line ended by a line break,
        // so three groups with benefits render as three bullet lines, and no groups leaves the
        // view with empty text.
        val benefitsDisplayText = StringBuilder("")
        userSubscription?.plan?.items_group?.let {
            for (itemsGroup in it) {
                if (itemsGroup.benefit.isNotEmpty()) {
                    benefitsDisplayText.append("<b> . </b> ${itemsGroup.benefit} <br>")
                }
            }
        }
        requireView().findViewById<CustomTextView>(R.id.tvSubscriptionBenefits).text = Html.fromHtml(benefitsDisplayText.toString())

        // "coupon".lowercase() is just "coupon", so subscription_type must match it exactly in
        // lower case.
        if (userSubscription?.plan?.subscription?.subscription_type == "coupon".lowercase()) {
            userSubscription.coupons?.let {
                if (it.isNotEmpty()) {
                    // "How it works" is requested only when the coupon list is non-empty;
                    // otherwise those two views keep whatever visibility the layout gives them.
                    getHowItWorks(userSubscription.plan.subscription.id)
                }
            }

            requireView().findViewById<RecyclerView>(R.id.rvCoupons).visibility = View.VISIBLE
            // The adapter is null when the fragment has no context, in which case the list gets no
            // adapter and updateList is skipped.
            val adapter = context?.let { BulkSubscriptionCouponAdapter(it) }
            requireView().findViewById<RecyclerView>(R.id.rvCoupons).adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.rvCoupons).layoutManager =
                LinearLayoutManager(activity)
            adapter?.updateList(userSubscription?.coupons?.toMutableList())
        } else {
            // Non-coupon plans hide the coupon list and both "how it works" views.
            requireView().findViewById<RecyclerView>(R.id.rvCoupons).visibility = View.GONE
            requireView().findViewById<CustomTextView>(R.id.labelHowItworks).visibility = View.GONE
            requireView().findViewById<CustomTextView>(R.id.tvHiwDescription).visibility = View.GONE
        }

        userSubscription?.plan?.let {
            // The first asset with device_type ua_android and asset_type banner wins; the break
            // stops the search there, and no match or an empty URL leaves ivBenefits unchanged.
            var bannerUrl: String? = null
            userSubscription.plan.subscription?.assets?.let {
                for (asset in it) {
                    if (asset.device_type == "ua_android" && asset.asset_type == "banner") {
                        bannerUrl = asset.asset
                        break
                    }
                }
            }
            bannerUrl?.let {
                if (it.isNotEmpty()) {
                    // Load banner image
                    context?.let { Glide.with(it).load(bannerUrl).into(requireView().findViewById<ImageView>(R.id.ivBenefits)) }
                }
            }

        }
    }

    /**
     * The id is already an Int, so toInt changes nothing; a null id skips the request. When the
     * result arrives, the title is set, the content is rendered as HTML and both views are made
     * visible.
     */
    private fun getHowItWorks(id: Int?) {
        id?.toInt()?.let {
            profileViewModel?.getSubscriptionHowItWorks(it)
                ?.observe(this@UsersubscriptionDetailbottomsheet, Observer { subscriptionHowItWorks ->
                    subscriptionHowItWorks?.result?.let {
                        requireView().findViewById<CustomTextView>(R.id.labelHowItworks).text = it.title
                        requireView().findViewById<CustomTextView>(R.id.tvHiwDescription).text = Html.fromHtml(it.content)
                        requireView().findViewById<CustomTextView>(R.id.labelHowItworks).visibility = View.VISIBLE
                        requireView().findViewById<CustomTextView>(R.id.tvHiwDescription).visibility = View.VISIBLE
                    }
                })
        }
    }


    private fun fetchSubscriptionDetail() {
        // The content container is hidden and the loader shown until the observer fires. A
        // non-null detail reverses this and calls updateUI; a null detail closes the sheet.
        arguments?.let { args ->
            if (args.containsKey("argExtra1")) {
                val userSubscriptionId = args.getString("argExtra1")
                userSubscriptionId?.let {
                    requireView().findViewById<LinearLayout>(R.id.cvContainer).visibility =
                        View.GONE
                    requireView().findViewById<View>(R.id.loader).visibility = View.VISIBLE
                    profileViewModel?.getUserSubscriptionDetail(it)
                        ?.observe(this@UsersubscriptionDetailbottomsheet,
                            Observer { userSubscriptionDetail ->
                                if (userSubscriptionDetail != null) {
                                    requireView().findViewById<LinearLayout>(R.id.cvContainer).visibility =
                                        View.VISIBLE
                                    requireView().findViewById<View>(R.id.loader).visibility =
                                        View.GONE
                                    updateUI(userSubscriptionDetail)
                                } else {
                                    dismiss()
                                    requireView().findViewById<View>(R.id.loader).visibility =
                                        View.GONE
                                }
                            })
                }
            }
        }
    }


    /**
     * A null or empty list of missing permissions counts as all granted.
     */
    private fun checkStoragePermissions() {
        val runtimePermissions = MyRuntimePermissions(activity)
        val deniedPermissions = runtimePermissions.checkMissingPermissions(
            RuntimePermissionsConstants.EXTERNAL_STORAGE_PERMISSIONS
        )
        if (deniedPermissions == null || deniedPermissions.isEmpty()) // necessary permissions are all granted
        {
            downloadInvoice()
        } else {
            // The request code 2 must match the branch in onRequestPermissionsResult, or the
            // download never starts after the user grants access.
            requestPermissions(
                runtimePermissions.getMissingPermissions(
                    deniedPermissions
                ),
                2
            )
        }
    }

    private fun downloadInvoice() {
        // The loader is shown before the request. Inside the callback, isAdded guards every step,
        // so a download that finishes after the sheet is gone touches no views.
        subscriptionId?.let {
            Utils.showLoader(activity)
            // The arguments give the file type "pdf", a name made of subscriptionName followed by
            // subscriptionId, and "indi_invoice"; the URL passes the id as subscription_order_id.
            DownloadFileFromServer(
                object : DownloadFileFromServer.FileDownloadListener {
                    override fun onDownloadComplete(downloadedFile: File?) {
                        if (isAdded) {
                            // A missing or zero-length file hides the loader and returns early,
                            // with a toast when there is no connection. Otherwise the loader is
                            // hidden and the downloaded file is opened.
                            if (downloadedFile == null || downloadedFile.length() <= 0) {
                                Utils.hideLoader()
                                // Check Internet connection
                                if (!Utils.isInternetConnected(activity)) {
                                    Utils.showErrorToast(
                                        activity, getString(R.string.error_internet)
                                    )
                                }
                                return
                            }
                            Utils.hideLoader()
                            FileUtils.openFile(activity, downloadedFile)
                        }
                    }

                    // Progress updates are ignored; only the loader signals that work is ongoing.
                    override fun downloadProgress(progress: Int) {
                    }
                },
                "pdf",
                "$subscriptionName$subscriptionId",
                "indi_invoice"
            ).execute(
                "${com.valvilio.android.customer.BuildConfig.base_url}/catalog-service/api/v1/order/order-invoice?subscription_order_id=${subscriptionId}"
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            2 -> {
                // The loop walks the results from last to first, so with several denials the toast
                // names the last denied permission, and the return stops the download. An empty
                // permissions array skips the loop and goes straight to downloadInvoice.
                for (i in permissions.indices.reversed()) // check if all permissions are granted
                {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Utils.showErrorToast(
                            activity,
                            permissions[i] + " permission needed, please allow in App Settings for additional functionality."
                        )
                        return
                    }
                }
                downloadInvoice()
            }
        }
    }
}

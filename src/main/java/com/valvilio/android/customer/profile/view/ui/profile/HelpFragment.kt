/*
 * Shows the help screen, with links to the policy and about pages, an email report and a phone
 * call. onClick sends web entries to ProfileActivity with a URL, hands the email entry to
 * sendEmail and routes call taps through checkCallPermission. The call path always ends in
 * onRequestPermissionsResult with request code 9. It gets there either after the system permission
 * dialog or directly with built granted results when nothing is missing. callContact runs only
 * when every result is granted.
 */
package com.valvilio.android.customer.profile.view.ui.profile

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.view.ui.BaseFragment
import com.valvilio.android.customer.constants.RequestFragment
import com.valvilio.android.customer.constants.RuntimePermissionsConstants
import com.valvilio.android.customer.utils.MyRuntimePermissions
import com.valvilio.android.customer.utils.Utils
import kotlinx.android.synthetic.main.fragment_help.*
import java.util.Arrays

class HelpFragment : BaseFragment(), View.OnClickListener {

    companion object {
        fun newInstance(args: Bundle?): HelpFragment {
            val fragment = HelpFragment()
            fragment.arguments = args
            return fragment
        }

        const val privacyPolicyUrl: String = "https://www.healthapp.example/privacy-policy/?source=app"
        const val refundPolicyUrl: String = "https://www.healthapp.example/refund-policy/?source=app"
        const val termsAndConditionsUrl: String = "https://www.healthapp.example/terms-of-use/?source=app"
        const val aboutUsUrl: String = "https://www.healthapp.example/aboutus/?source=app"
        const val email: String = "care@healthapp.example"
        const val phoneNumber: String = "5550100100"
        /**
         * mailTo is put in front of email to form the URI in sendEmail, and emailSubject gets the
         * version literal appended.
         */
        const val mailTo: String = "mailto:"
        const val emailSubject: String = "Report Issue | HealthApp - Android | "

        private const val source: String = "/?source=app"
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_help, container, false)
    }

    /**
     * Only request code 9 is handled. Results are checked from last to first, and the first denied
     * one shows a toast naming that permission and returns without calling. If all are granted,
     * callContact runs only while an activity is attached.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            9 -> {
                for (i in permissions.size - 1 downTo 0) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        val errrorMsg = (permissions[i]
                                + " permission needed, please allow in App Settings for additional functionality.")
                        Utils.showErrorToast(activity, errrorMsg)
                        return
                    }
                }
                activity?.let {
                    callContact(it, HelpFragment.phoneNumber)
                }
            }
        }
    }

    override fun extractData() {

    }

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {

    }

    /**
     * All six views share onClick, which tells them apart by identity.
     */
    override fun initComponents() {
        ivKnowUsMore.setOnClickListener(this)
        llPrivacyPolicy.setOnClickListener(this)
        llRefundPolicy.setOnClickListener(this)
        llTermsAndConditions.setOnClickListener(this)
        llCall.setOnClickListener(this)
        llEmail.setOnClickListener(this)
    }

    /**
     * Each web entry passes its URL as "argExtra1" and RequestFragment.FRAG_WEB_VIEW as "reqReqFragment" to
     * ProfileActivity.
     */
    override fun onClick(v: View?) {
        // One bundle is built per click; the email and call branches leave it unused.
        val bundle = Bundle()
        when (v) {
            llPrivacyPolicy -> {
                bundle.putString("argExtra1", HelpFragment.privacyPolicyUrl)
                bundle.putInt("reqReqFragment", RequestFragment.FRAG_WEB_VIEW)
                goToProfileActivity(bundle)
            }
            llRefundPolicy -> {
                bundle.putString("argExtra1", HelpFragment.refundPolicyUrl)
                bundle.putInt("reqReqFragment", RequestFragment.FRAG_WEB_VIEW)
                goToProfileActivity(bundle)
            }
            llTermsAndConditions -> {
                bundle.putString("argExtra1", HelpFragment.termsAndConditionsUrl)
                bundle.putInt("reqReqFragment", RequestFragment.FRAG_WEB_VIEW)
                goToProfileActivity(bundle)
            }
            llEmail -> {
                sendEmail()
            }
            llCall -> {
                checkCallPermission()
            }
            ivKnowUsMore -> {
                bundle.putString("argExtra1", HelpFragment.aboutUsUrl)
                bundle.putInt("reqReqFragment", RequestFragment.FRAG_WEB_VIEW)
                goToProfileActivity(bundle)
            }
        }
    }

    /**
     * The slide animation is applied only when activity is non-null, and it must come after
     * startActivity to affect that transition.
     */
    private fun goToProfileActivity(data: Bundle) {
        val intent = Intent(activity, ProfileActivity::class.java)
        intent.putExtras(data)
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left)
    }

    private fun sendEmail() {
        // Device details go into the email body so that reports carry make, model and Android
        // release. The same version literal is also appended to the subject, so both must change
        // together.
        val deviceInformation = ("\n\nPhone make & model: "
                + Build.MANUFACTURER
                + " "
                + Build.MODEL
                + "\nAndroid version: "
                + Build.VERSION.RELEASE
                + "\nApp version: "
                + "1.1.8")

        val addressee = arrayOf(HelpFragment.email)

        // ACTION_SENDTO with a mailto URI targets email apps; setting data after the type clears
        // the type, so matching relies on the mailto scheme.
        val intentEmail = Intent(Intent.ACTION_SENDTO)
        intentEmail.type = "text/plain"
        intentEmail.data = Uri.parse(HelpFragment.mailTo + addressee[0]) // only email apps should handle this

        intentEmail.putExtra(Intent.EXTRA_SUBJECT, HelpFragment.emailSubject + "1.1.8")
        intentEmail.putExtra(Intent.EXTRA_TEXT, deviceInformation)

        // An ActivityNotFoundException from starting the chooser is caught and shown as a toast.
        try {
            activity?.startActivity(Intent.createChooser(intentEmail, "Report Issue via email"))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            Utils.showErrorToast(activity, "There are no email clients installed!")
        }
    }

    /**
     * ACTION_CALL dials directly and needs CALL_PHONE. When checkPermissionForCallPhone returns
     * false, both inner paths end without starting anything.
     */
    private fun callContact(context: Activity, num: String) {
        val intentPhone = Intent(Intent.ACTION_CALL)
        intentPhone.data = Uri.parse("tel:$num")

        if (MyRuntimePermissions(context).checkPermissionForCallPhone()) {
            context.startActivity(intentPhone)
        } else {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return
            }
        }
    }

    /**
     * If checkMissingPermissions returns null or an empty list, a result array the size of
     * PHONE_CALL_PERMISSIONS is filled with PERMISSION_GRANTED and passed straight to
     * onRequestPermissionsResult, so the granted case reuses the dialog's result handling.
     * Otherwise only the missing permissions are requested under code 9.
     */
    private fun checkCallPermission() {
        val runtimePermissions = MyRuntimePermissions(activity)
        val missingPermissions = runtimePermissions.checkMissingPermissions(RuntimePermissionsConstants.PHONE_CALL_PERMISSIONS)
        if (missingPermissions != null && missingPermissions.isNotEmpty()) {
            //Requesting the permission
            val permissions = runtimePermissions.getMissingPermissions(missingPermissions)
            requestPermissions(permissions, 9)
        } else {
            val grantResults = IntArray(RuntimePermissionsConstants.PHONE_CALL_PERMISSIONS.size)
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED)
            onRequestPermissionsResult(
                9,
                RuntimePermissionsConstants.PHONE_CALL_PERMISSIONS,
                grantResults
            )
        }
    }
}

/*
 * Shows the report details of one order. It reads an order id from the arguments, observes
 * TestOrderViewModel for that order, and fills the patient, collection time, order id and
 * report-status views, plus a list adapter of tests. A tap on the full-report row or a tap
 * reported by the adapter sets reportType (and testId for one test), then goes through
 * checkStoragePermissions. That method either downloads at once or requests permissions with code
 * 2, and onRequestPermissionsResult resumes the download when every permission is granted.
 * Downloads run through DownloadFileFromServer, and the result is opened with FileUtils.
 */
package com.valvilio.android.customer.profile.view.ui.booking

import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvilio.android.customer.R
import com.valvilio.android.customer.base.callbacks.AdapterTypeResponseListener
import com.valvilio.android.customer.base.view.customviews.CustomTextView
import com.valvilio.android.customer.base.view.customviews.DividerItemDecorator
import com.valvilio.android.customer.base.view.ui.BaseFragment
import com.valvilio.android.customer.constants.RuntimePermissionsConstants
import com.valvilio.android.customer.order.service.model.common.OrderDetail
import com.valvilio.android.customer.order.service.model.response.order.OrderDetailResponse
import com.valvilio.android.customer.order.view.adapter.order.ReportDetailAdapter
import com.valvilio.android.customer.order.viewmodel.TestOrderViewModel
import com.valvilio.android.customer.utils.DownloadFileFromServer
import com.valvilio.android.customer.utils.FileUtils
import com.valvilio.android.customer.utils.MyRuntimePermissions
import com.valvilio.android.customer.utils.TimeUtils
import com.valvilio.android.customer.utils.Utils
import java.io.File

/**
 * The fields below are state shared between the observer, the click handlers and the permission
 * callback, so whatever a click writes is what a later permission result acts on.
 */
class MyReportDetailFragment : BaseFragment(), AdapterTypeResponseListener {

    /**
     * Set only from the "argExtra1" argument; while null, no details are loaded and both download
     * methods return at once.
     */
    private var orderId: String? = null
    private var reportDetailAdapter: ReportDetailAdapter? = null
    private var orderDetail: OrderDetail? = null
    private var testOrderViewModel: TestOrderViewModel? = null
    /**
     * Holds the choice of the last tap and is read by downloadReportByReportType, which may run
     * later from onRequestPermissionsResult, so it must be set before checkStoragePermissions is
     * called.
     */
    private var reportType = "con_report"
    /**
     * Written by the adapter callback and used in the individual-report URL and download
     * arguments.
     */
    private var testId : String? = null

    companion object {
        /**
         * The bundle becomes the arguments unchanged; extractData looks in it for "argExtra1".
         */
        fun newInstance(args : Bundle?): MyReportDetailFragment {
            val myReportDetailFragment = MyReportDetailFragment()
            myReportDetailFragment.arguments = args
            return myReportDetailFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_report_details, container, false)
    }

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {
    }

    /**
     * Without the key, orderId stays null and the screen shows no order data.
     */
    override fun extractData() {
        arguments?.let {
            if(it.containsKey("argExtra1"))
                orderId = it.getString("argExtra1")
        }
    }

    override fun initComponents() {
        initAdapter()
    }

    /**
     * The adapter exists only if an activity is attached; if it is null, the list gets no adapter
     * and later updateList calls are skipped by the safe call.
     */
    private fun initAdapter() {
        reportDetailAdapter = activity?.let { ReportDetailAdapter(it, this) }
        var recyclerView: RecyclerView? = view?.findViewById(R.id.rvtest_and_package)
        recyclerView?.let {
            it.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            activity?.let { fragmentActivity ->
                ContextCompat.getDrawable(fragmentActivity, R.drawable.drawable_line_grey)?.let { drawable ->
                    val itemDecorator = DividerItemDecorator(drawable)
                    it.addItemDecoration(itemDecorator)
                }

            }
            it.adapter = reportDetailAdapter
            it.isNestedScrollingEnabled = true
        }
        // Scoped to this fragment, so the same view model instance is returned for the fragment's
        // lifetime.
        testOrderViewModel = ViewModelProviders.of(this).get(TestOrderViewModel::class.java)
        this@MyReportDetailFragment.orderId?.let {
            Utils.showLoader(activity)
            // The loader is shown before the request and hidden on each emission. A null response
            // or result sets orderDetail to null, so showBookingOrderDetails then changes nothing.
            testOrderViewModel?.getOrderDetails(it)?.observe(this, Observer<OrderDetailResponse> { orderDetailResponse ->
                orderDetail = orderDetailResponse?.result
                showBookingOrderDetails()
                Utils.hideLoader()
            })
        }
    }

    /**
     * Fills the header views and the list from orderDetail. The full-report row and the status
     * text depend on whether every report is ready.
     */
    private fun showBookingOrderDetails() {
        orderDetail?.let {
            view?.findViewById<CustomTextView>(R.id.tvPatientName)?.text = it.patient?.name
            it.sample_collected_at?.let {
                    // The input pattern has no zone part. The outputs are a day with the full
                    // month name and year, and a 12-hour time with an AM/PM marker.
                    var sampleCollectedAtDay = TimeUtils.getTime(it, "yyyy-MM-dd'T'HH:mm:ss", "dd MMMM yyyy")
                    var sampleCollectedAtTime = TimeUtils.getTime(it, "yyyy-MM-dd'T'HH:mm:ss", "hh:mm a")
                    view?.findViewById<CustomTextView>(R.id.tvOrderSlot)?.text = Html.fromHtml("Collected at <b>$sampleCollectedAtTime, $sampleCollectedAtDay</b>")
                }
            orderDetail?.shortId?.let {
                view?.findViewById<CustomTextView>(R.id.tvOrderId)?.text = "ID: ${orderDetail?.shortId}"
            }

            // With total 5 and pending 2, ready is 3, so the status shows partialReportCount and
            // the full-report row is hidden. With pending 0, ready is 5, so the status is hidden
            // and the row is shown.
            var reportReadyCount =  it.total_report_count -  it.reports_pending_count
            if(reportReadyCount == it.total_report_count){
                view?.findViewById<CustomTextView>(R.id.tvReportStatus)?.visibility = View.GONE
            }else{
                view?.findViewById<CustomTextView>(R.id.tvReportStatus)?.text = "${it.partialReportCount} Reports Ready"
            }



            if(reportReadyCount == it.total_report_count){ //All reports ready
                view?.findViewById<RelativeLayout>(R.id.rlCOnsolidateReport)?.visibility = View.VISIBLE
                view?.findViewById<CustomTextView>(R.id.con_textView)?.text = "Full Report Available"

                // The tap listener is attached only when a sent time exists; otherwise the row is
                // visible but this code gives it no click action.
                it.max_report_sent_at?.let {
                    var reportReceivedAtDay = TimeUtils.getTime(it,"yyyy-MM-dd'T'HH:mm:ss", "dd MMMM yyyy")
                    var reportReceivedAtTime = TimeUtils.getTime(it,"yyyy-MM-dd'T'HH:mm:ss", "hh:mm a")

                    view?.findViewById<CustomTextView>(R.id.tvTestDuration_new)?.text = Html.fromHtml("Received at <b>$reportReceivedAtTime, $reportReceivedAtDay</b>")
                    view?.findViewById<CustomTextView>(R.id.order_tv_status)?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Reset because an earlier list tap may have left reportType as
                            // "indi_report".
                            reportType = "con_report"
                            if (this@MyReportDetailFragment.orderId != null) {
                                checkStoragePermissions()
                            }
                        }
                    })
                }
            } else{
                view?.findViewById<RelativeLayout>(R.id.rlCOnsolidateReport)?.visibility = View.GONE
            }

            // The same readiness test as above, passed to the adapter. The list is updated only
            // when the order has an id.
            var isFullReportReady = reportReadyCount == it.total_report_count
            it.id?.let { id ->
                reportDetailAdapter?.updateList(it.testsAndPackages, id, isFullReportReady)
            }
        }
    }

    /**
     * If nothing is missing (null or empty), the download starts now. Otherwise only the missing
     * permissions are requested, under code 2, which onRequestPermissionsResult matches.
     */
    private fun checkStoragePermissions() {
        val prd = MyRuntimePermissions(activity)
        var missingPermissions = prd.checkMissingPermissions(RuntimePermissionsConstants.EXTERNAL_STORAGE_PERMISSIONS)
        if (missingPermissions == null || missingPermissions.isEmpty()) {
            downloadReportByReportType()
        } else {
            var permissions = prd.getMissingPermissions(missingPermissions)
            requestPermissions(permissions, 2)
        }
    }

    /**
     * Any value other than "con_report" takes the single-test path.
     */
    private fun downloadReportByReportType() {
        if (reportType == "con_report") {
            downloadConSolidateReport()
        } else {
            downloadReport()
        }
    }

    /**
     * Downloads the report of one test, identified by orderId and testId. The loader shown here is
     * hidden in the completion callback.
     */
    private fun downloadReport() {
        var url: String?
        var indi_report = "indi_report"
        if(this@MyReportDetailFragment.orderId == null)
            return

        Utils.showLoader(activity)
        // The base address comes from the system property app.base_url, with a built-in fallback.
        // The query carries the order id and the test code.
        url = "${System.getProperty("app.base_url", "https://api.diagnostics.example")}/catalog-service/api/v1/order/test-report?order_id=${this@MyReportDetailFragment.orderId}&test_cd=${testId}"
        var downloadFileFromServer: DownloadFileFromServer? = null
        downloadFileFromServer = DownloadFileFromServer(object : DownloadFileFromServer.FileDownloadListener{
            override fun downloadProgress(percentage: Int) {

            }

            override fun onDownloadComplete(downloadedFile: File?) {
                // Completion can arrive after the fragment is detached; then the UI work is
                // skipped.
                if (isAdded) {
                    // The internet error is shown only when the file is missing or empty and the
                    // device is also offline. A missing or empty file is never passed to openFile;
                    // otherwise the loader is hidden and the file is opened.
                    if (downloadedFile == null || downloadedFile.length() <= 0) {
                        if (!Utils.isInternetConnected(activity))
                            Utils.showErrorToast(activity, getString(R.string.error_internet))
                        Utils.hideLoader()
                        return
                    }
                    Utils.hideLoader()
                    FileUtils.openFile(activity, downloadedFile)
                }
            }
        },"pdf",this@MyReportDetailFragment.orderDetail?.shortId,testId,indi_report)

        url?.let {
            // The download starts only here, after the listener and arguments are set up.
            downloadFileFromServer.execute(it)
        }

    }

    /**
     * Downloads the consolidated report for the whole order. Its URL has no test code, and no
     * testId is passed to the downloader.
     */
    private fun downloadConSolidateReport() {
        if(this@MyReportDetailFragment.orderId == null)
            return

        Utils.showLoader(activity)

        var url: String?
        var indi_report = "con_report"

        url = "${System.getProperty("app.base_url", "https://api.diagnostics.example")}/catalog-service/api/v1/order/test-report?order_id=${this@MyReportDetailFragment.orderId}"
        var downloadFileFromServer: DownloadFileFromServer? = null
        downloadFileFromServer = DownloadFileFromServer(object : DownloadFileFromServer.FileDownloadListener{
            override fun downloadProgress(percentage: Int) {

            }

            // Handles a missing, empty or valid file in the same way as the single-test download.
            override fun onDownloadComplete(downloadedFile: File?) {
                if (isAdded) {
                    if (downloadedFile == null || downloadedFile.length() <= 0) {
                        if (!Utils.isInternetConnected(activity))
                            Utils.showErrorToast(activity, getString(R.string.error_internet))
                        Utils.hideLoader()
                        return
                    }
                    Utils.hideLoader()
                    FileUtils.openFile(activity, downloadedFile)
                }
            }
        },"pdf",this@MyReportDetailFragment.orderDetail?.shortId,indi_report)

        url?.let {
            downloadFileFromServer.execute(it)
        }

    }

    /**
     * The three-argument callback is not used by this screen.
     */
    override fun OnAdapterTypeResponseListener(response: Any?, orderId: String?, from: Int) {

    }

    /**
     * A tap on a test in the list records its id and switches to the single-test path before the
     * shared permission check.
     */
    override fun OnAdapterTypeResponseListener(response: Any?, id: String?) {
        testId = id
        reportType =  "indi_report"
        checkStoragePermissions()
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            2 -> {
                // An empty result, as when the request is interrupted, leaves the screen unchanged
                // with no download and no message.
                if (grantResults.isEmpty()) {
                    return
                }
                // A single denied permission shows the storage error and stops. Only when all are
                // granted does the download of the current reportType run.
                for (r in grantResults.indices) {
                    if (grantResults[r] != PackageManager.PERMISSION_GRANTED) {
                        Utils.showErrorToast(activity, this.getString(R.string.error_msg_storage_permission))
                        return
                    }
                }
                downloadReportByReportType()
            }
        }
    }

}

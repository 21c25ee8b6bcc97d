package com.valvilio.android.customer.base.view.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import com.valvilio.android.customer.R

/**
 * Shows the page whose URL arrives as "argExtra1" (terms, privacy and help pages).
 */
class WebViewFragment : BaseFragment() {

    private var url: String? = null

    companion object {
        fun newInstance(args: Bundle?): WebViewFragment {
            val fragment = WebViewFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    override fun extractData() {
        url = arguments?.getString("argExtra1")
    }

    override fun initComponents() {
        // Links on the page open inside this view rather than in a browser.
        requireView().findViewById<WebView>(R.id.webView)?.webViewClient = WebViewClient()
    }

    override fun inflateInitialViews(isVeryFirstRun: Boolean) {
        // Without a URL the view stays blank.
        url?.let {
            requireView().findViewById<WebView>(R.id.webView)?.loadUrl(it)
        }
    }
}

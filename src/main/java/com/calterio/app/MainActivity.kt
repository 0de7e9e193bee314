/*
 * Shows the web dashboard in a WebView with pull-to-refresh and an offline panel, and schedules
 * notification polling in the background. After each finished page load, the WebView's cookies for
 * the service's base URL are copied into shared preferences under NotificationPollingWorker's
 * auth-cookie key. The first URL comes from the launching intent's data, which is how a tapped
 * notification opens its page.
 */
package com.calterio.app

import android.Manifest
import android.app.Activity
import android.os.*
import android.view.View
import android.webkit.*

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.*

import java.util.concurrent.TimeUnit

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val webView = findViewById<WebView>(R.id.webview)!!
        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)!!
        val offlineView = findViewById<View>(R.id.offline_view)!!
        webView.settings.apply { javaScriptEnabled = true; domStorageEnabled = true }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                swipeRefresh.isRefreshing = false
                // When no cookie is set, getCookie gives null, and putString with null removes the
                // stored entry.
                val cookies = CookieManager.getInstance().getCookie(NotificationPollingWorker.BASE_URL)
                getSharedPreferences(NotificationPollingWorker.PREFS_NAME, MODE_PRIVATE).edit()
                    .putString(NotificationPollingWorker.KEY_AUTH_COOKIES, cookies).apply()
            }

            // Called for main-frame errors only.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                // Only the retry button below hides the panel again.
                offlineView.visibility = View.VISIBLE
            }
        }
        swipeRefresh.setOnRefreshListener { webView.reload() }
        findViewById<View>(R.id.btn_retry)!!.setOnClickListener {
            offlineView.visibility = View.GONE
            webView.reload()
        }
        // Without intent data, as on a normal launcher start, the dashboard is loaded.
        webView.loadUrl(intent.dataString ?: "${NotificationPollingWorker.BASE_URL}/dashboard/")

        // Fifteen minutes is WorkManager's shortest periodic interval. KEEP leaves already queued
        // work untouched, so each activity start does not reset its schedule.
        val request = PeriodicWorkRequestBuilder<NotificationPollingWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(NotificationPollingWorker.WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        // The notification permission exists only from API 33. The request's result is not handled
        // here.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
    }
}

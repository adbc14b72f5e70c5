/*
 * A dialog fragment whose whole view is a WebView created in code, loading the achievement page
 * URL supplied by InitializerService.
 */
package com.taptap.sdk.achievement.web

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.servicemanager.ServiceManager

/** The achievement web page, shown over the game when the TapTap client is not installed. */
@Suppress("DEPRECATION")
internal class AchievementWebFragment : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        WebView(inflater.context).apply {
            // Setting a WebViewClient keeps link navigation inside this WebView instead of handing
            // it to an external browser.
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
            // The URL comes from InitializerService.getAchievementUrl with the argument "url".
            loadUrl((ServiceManager.getService(InitializerService::class.java) as InitializerService).getAchievementUrl("url"))
        }
}

/*
 * Mirrors WebView load progress and page title into Compose state that the browser screen reads.
 */
package com.example.ui.screens

import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BuiltInLinkBrowserChromeClient(
    private val loadProgressDelegate: MutableIntState,
    private val isLoadingDelegate: MutableState<Boolean>,
    private val pageTitleDelegate: MutableState<String>,
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        loadProgressDelegate.intValue = newProgress
        // Loading is true only strictly between 0 and 100, so 45 sets it true while 0 or 100 set
        // it false.
        isLoadingDelegate.value = newProgress in 1..99
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        // Null or blank titles are ignored, so the previous title stays shown.
        if (!title.isNullOrBlank()) {
            pageTitleDelegate.value = title
        }
    }
}

/*
 * Keeps the browser screen's URL, loading and back/forward state in step with WebView navigation.
 * Each page start and finish writes the URL into both the current-URL and the input-field state
 * and refreshes the history flags. On finish it also stores the URL and injects a script that
 * scans the page for media. The script keeps at most the first 20 URLs, with videos and sources
 * ahead of images. It reports them through an object named OzaraBridge, and any script error,
 * including a missing bridge, is caught and dropped.
 */
package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import com.example.data.LocalLinkBrowserStore

internal class BuiltInLinkBrowserWebViewClient(
    private val currentUrlDelegate: MutableState<String>,
    private val urlInputDelegate: MutableState<String>,
    private val isLoadingDelegate: MutableState<Boolean>,
    private val canGoBackDelegate: MutableState<Boolean>,
    private val canGoForwardDelegate: MutableState<Boolean>,
    private val ctx: Context,
) : WebViewClient() {

    // Only http(s) links load inside the WebView; other schemes are swallowed.
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // A null request or URL becomes an empty string, which matches neither scheme and so falls
        // to the blocking branch.
        val next = request?.url?.toString().orEmpty()
        return when {
            next.startsWith("http://") || next.startsWith("https://") -> {
                currentUrlDelegate.value = next
                urlInputDelegate.value = next
                // Returning false lets the WebView load the URL itself, while true in the other
                // branch cancels the load without opening anything.
                false
            }
            else -> true
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        url?.takeIf { it.isNotBlank() }?.let {
            currentUrlDelegate.value = it
            urlInputDelegate.value = it
        }
        isLoadingDelegate.value = true
        // History flags are read at start as well as at finish, and a null view yields false for
        // both.
        canGoBackDelegate.value = view?.canGoBack() == true
        canGoForwardDelegate.value = view?.canGoForward() == true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoadingDelegate.value = false
        url?.takeIf { it.isNotBlank() }?.let {
            currentUrlDelegate.value = it
            urlInputDelegate.value = it
            // Only URLs reported at page finish are saved as the last visited page; URLs seen at
            // page start are not saved.
            LocalLinkBrowserStore.setLastVisitedUrl(ctx, it)
        }
        canGoBackDelegate.value = view?.canGoBack() == true
        canGoForwardDelegate.value = view?.canGoForward() == true
        // Collects video sources and larger images from the page and reports them to the JS bridge.
        view?.evaluateJavascript(
            "(function() {\n  try {\n    var out = [];\n    document.querySelectorAll('video,source').forEach(function(el) {\n      if (el.src) out.push(el.src);\n    });\n    document.querySelectorAll('img').forEach(function(el) {\n      if (el.src && (el.naturalWidth >= 200 || el.src.indexOf('.jpg') !== -1 || el.src.indexOf('.png') !== -1)) {\n        out.push(el.src);\n      }\n    });\n    OzaraBridge.reportPageMedia(JSON.stringify(out.slice(0, 20)));\n  } catch(e) {}\n})();",
            null,
        )
    }
}

/*
 * Result of a DisposableEffect that, on dispose, stops whatever page the referenced WebView is
 * loading.
 */
package com.example.ui.screens

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class StopWebViewOnDispose(
    private val disposableEffectScope: DisposableEffectScope,
    private val webViewRefDelegate: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        with(disposableEffectScope) {
            // runCatching discards any exception from stopLoading, and a null reference makes the
            // call a no-op.
            runCatching { webViewRefDelegate.value?.stopLoading() }
        }
    }
}

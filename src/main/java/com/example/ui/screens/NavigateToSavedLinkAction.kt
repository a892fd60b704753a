/*
 * Wraps a saved link as a no-argument click callback that opens its URL through
 * navigateToInputUrl. It hands over the context plus the URL input, current URL, selected tab and
 * WebView reference state, so that shared helper can update all of them.
 */
package com.example.ui.screens

import android.content.Context
import android.webkit.WebView

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.example.data.LocalSavedLink

internal class NavigateToSavedLinkAction(
    private val item: LocalSavedLink,
    private val context: Context,
    private val urlInputDelegate: MutableState<String>,
    private val currentUrlDelegate: MutableState<String>,
    private val selectedTabDelegate: MutableIntState,
    private val webViewRefDelegate: MutableState<WebView?>,
) : () -> Unit {
    override fun invoke() {
        navigateToInputUrl(
            context,
            urlInputDelegate,
            currentUrlDelegate,
            selectedTabDelegate,
            webViewRefDelegate,
            item.url,
        )
    }
}

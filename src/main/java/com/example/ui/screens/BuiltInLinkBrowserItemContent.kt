/*
 * Renders one row of a lazy list of saved links by picking the link at the given index, wrapping
 * it in a rounded, outlined card and handing it to SavedLinkItemContent. The class holds
 * the list, callbacks and shared state holders once, so each row call needs only its scope and
 * index. Because the MutableState holders are shared objects, a write made from any row is seen by
 * the whole screen.
 */
package com.example.ui.screens

import android.webkit.WebView

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The state holders are passed by reference, so the entry content can write urlInput, currentUrl,
 * selectedTab, webViewRef and the TV dialog fields that the enclosing screen reads.
 */
internal class BuiltInLinkBrowserItemContent(
    private val items: List<com.example.data.LocalSavedLink>,
    private val onDeleteSavedLink: (com.example.data.LocalSavedLink) -> Unit,
    private val context: android.content.Context,
    private val onShowMessage: (String) -> Unit,
    private val onApplyLinkAsWallpaper: (String, (Boolean) -> Unit) -> Unit,
    private val onBack: () -> Unit,
    private val urlInput: androidx.compose.runtime.MutableState<String>,
    private val currentUrl: androidx.compose.runtime.MutableState<String>,
    private val selectedTab: androidx.compose.runtime.MutableIntState,
    private val webViewRef: androidx.compose.runtime.MutableState<WebView?>,
    private val tvChannelUrl: androidx.compose.runtime.MutableState<String>,
    private val tvChannelName: androidx.compose.runtime.MutableState<String>,
    private val showAddTvDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    /**
     * As an operator invoke, an instance can be called like a function with a scope and an index,
     * which matches the shape of a lazy list item lambda.
     */
    @Composable operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
            // The index must be within the bounds of items, or this throws
            // IndexOutOfBoundsException, so the list's item count has to equal items.size.
            val link = items[index]
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                // Every dependency is forwarded unchanged, and only link differs from one row to
                // the next.
                SavedLinkItemContent(
                    item = link,
                    onDeleteSavedLink = onDeleteSavedLink,
                    context = context,
                    onShowMessage = onShowMessage,
                    onApplyLinkAsWallpaper = onApplyLinkAsWallpaper,
                    onBack = onBack,
                    urlInput = urlInput,
                    currentUrl = currentUrl,
                    selectedTab = selectedTab,
                    webViewRef = webViewRef,
                    tvChannelUrl = tvChannelUrl,
                    tvChannelName = tvChannelName,
                    showAddTvDialog = showAddTvDialog
                )
            }
        
    }
}

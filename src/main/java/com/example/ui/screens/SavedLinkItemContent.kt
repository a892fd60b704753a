/*
 * Renders one saved link as a card: a category icon, a bold title, a "label • url" line and a
 * delete button on top, then a sideways-scrolling row of four action buttons. The composable holds
 * no state of its own. It receives the caller's MutableState holders and callbacks and hands them
 * on unchanged to the four action helpers, which decide which holders each action touches.
 */
package com.example.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.LocalLinkCategory
import com.example.data.LocalSavedLink
import com.example.ui.theme.WhatsAppGreen

/**
 * The context is used only by the Open and Share actions. The tvChannel and showAddTvDialog
 * holders reach only the Add to TV action.
 */
@Composable
fun SavedLinkItemContent(
    item: LocalSavedLink,
    onDeleteSavedLink: (LocalSavedLink) -> Unit,
    context: Context,
    onShowMessage: (String) -> Unit,
    onApplyLinkAsWallpaper: (String, (Boolean) -> Unit) -> Unit,
    onBack: () -> Unit,
    urlInput: MutableState<String>,
    currentUrl: MutableState<String>,
    selectedTab: MutableIntState,
    webViewRef: MutableState<WebView?>,
    tvChannelUrl: MutableState<String>,
    tvChannelName: MutableState<String>,
    showAddTvDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(
                imageVector = when (item.category) {
                    LocalLinkCategory.TV_STREAM -> Icons.Filled.LiveTv
                    LocalLinkCategory.WALLPAPER -> Icons.Filled.Wallpaper
                    else -> Icons.Filled.Link
                },
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = WhatsAppGreen
            )
            // The weight(1f) lets this column take all width left between the icon and the delete
            // button, so a long title cannot push the button off the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(text = item.title, fontSize = 14.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The category label, a bullet and the full url are joined into one string. It is
                // cut to a single line with an ellipsis, so long urls show only their start.
                Text(text = item.category.label + " • " + item.url, fontSize = 11.5.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // The whole item is passed to the delete callback at once, with no confirmation step
            // in this composable.
            IconButton(onClick = { onDeleteSavedLink(item) }) {
                Icon(Icons.Filled.Delete, contentDescription = "Delete", tint = MaterialTheme.colorScheme.error)
            }
        }

        // Action buttons for link
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The button row sits inside horizontalScroll with a remembered scroll state, so the
            // four buttons keep their natural width on narrow screens and the scroll position
            // survives recomposition. Open is the only action given the url, tab and WebView
            // holders together with the context.
            OutlinedButton(
                onClick = {
                    NavigateToSavedLinkAction(item, context, urlInput, currentUrl, selectedTab, webViewRef)()
                }
            ) {
                Text("📂 Open")
            }
            
            // Share gets the item, the context and the message callback, so any result text goes
            // back through onShowMessage.
            OutlinedButton(
                onClick = {
                    CopySavedLinkAction(item, context, onShowMessage)()
                }
            ) {
                Text("📤 Share")
            }

            // Add to TV receives only the item and the three dialog holders, with no context or
            // callbacks.
            OutlinedButton(
                onClick = {
                    ShowAddTvDialogAction(item, tvChannelUrl, tvChannelName, showAddTvDialog)()
                }
            ) {
                Text("📺 Add to TV")
            }

            // Wallpaper passes onBack along with the apply callback, so whether and when the
            // screen navigates back is decided inside applyLinkAsWallpaper.
            OutlinedButton(
                onClick = {
                    ApplyLinkAsWallpaperAction(onApplyLinkAsWallpaper, item, onBack)()
                }
            ) {
                Text("🖼️ Wallpaper")
            }
        }
    }
}

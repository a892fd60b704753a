/*
 * The Updates tab: my status row, then the contacts' statuses grouped by author, once as the
 * status strip (StatusStripItem) and once as the story reel (StoryReelItem). Seen flags live in
 * the preferences that the status viewer writes.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import com.example.data.StatusUpdate
import com.example.data.UiState
import com.example.data.UserPublic
import com.example.data.remainingExpiryLabel
import com.example.ui.MobiChatViewModel
import com.example.ui.components.UserAvatar

/** "#RRGGBB" or "#AARRGGBB" to a colour; anything else gives the default status green. */
fun parseStatusBgColor(hex: String?): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color(0xFF075E54))

/** Body of a story reel card: the image (or video thumbnail), else the caption on its colour. */
@Composable
fun StoryReelCard(tone: Color, update: StatusUpdate, bitmapState: State<ImageBitmap?>, author: UserPublic?, hasUnseen: Boolean) {
    // The tone fills the card, so it shows behind the caption and also while the bitmap is still
    // null.
    Box(Modifier.fillMaxSize().background(tone)) {
        // Reading the state inside the card means the card redraws when the bitmap arrives. Until
        // then the text branch is shown.
        val bitmap = bitmapState.value
        if (bitmap != null) {
            Image(bitmap, contentDescription = update.caption, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // A blank caption falls back to the feeling. If both are blank, the text is empty and
            // only the tone shows.
            Text(
                update.caption.ifBlank { update.feeling },
                modifier = Modifier.align(Alignment.Center).padding(8.dp),
                color = Color.White, fontSize = 13.sp, textAlign = TextAlign.Center, maxLines = 4, overflow = TextOverflow.Ellipsis
            )
        }
        Row(Modifier.align(Alignment.BottomStart).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The author may be missing from the directory. In that case the avatar gets no image
            // data and online is false, because the check is == true. The border marks unseen
            // updates.
            UserAvatar(update.displayName, author?.avatarData, author?.online == true, size = 22.dp, avatarUrl = author?.avatarUrl, showBorder = hasUnseen)
            Text(
                update.displayName.substringBefore(" "),
                modifier = Modifier.padding(start = 4.dp),
                color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1
            )
        }
    }
}

/**
 * Builds the tab from three view-model flows: the profile, the visible statuses and the directory.
 * Opening a status goes through onOpenStatusViewer, and the new-status button goes through
 * onOpenComposer.
 */
@Composable
fun StatusTabScreen(
    viewModel: MobiChatViewModel,
    onOpenStatusViewer: (StatusUpdate) -> Unit,
    onOpenComposer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val myProfile = (viewModel.myPublicProfile.collectAsState().value as? UiState.Success)?.data
    val statuses by viewModel.visibleStatuses.collectAsState()
    val directory by viewModel.directoryUsers.collectAsState()
    // Keyed on Unit, so it runs once each time the tab enters composition and asks for a refresh
    // only if the data is stale.
    LaunchedEffect(Unit) { viewModel.refreshStatusesIfStale(false) }
    // associateBy keeps the last user for a repeated userId. The map is rebuilt only when the
    // directory list changes.
    val userMap = remember(directory) { directory.associateBy { it.userId } }
    // Own statuses newest first, so firstOrNull below picks the latest. The key includes viewModel
    // because currentUserId is read from it.
    val mine = remember(statuses, viewModel) {
        statuses.filter { it.userId == viewModel.currentUserId }.sortedByDescending { it.createdAt }
    }
    // One group an author, newest author first; each group runs oldest to newest.
    val groups = remember(statuses, viewModel) {
        statuses.filter { it.userId != viewModel.currentUserId }
            .groupBy { it.userId }.values
            .map { g -> g.sortedBy { it.createdAt } }
            .sortedByDescending { g -> g.last().createdAt }
    }
    // Passes the viewer callback the first matching status in the unsorted flow order, not
    // necessarily the oldest. If the author has no status, nothing happens.
    val openAuthor: (String) -> Unit = { uid -> statuses.firstOrNull { it.userId == uid }?.let(onOpenStatusViewer) }
    // The file name and its "st_<status id>" keys must match what StatusViewerScreen writes, or
    // seen flags will never appear here. Keying on the user id keeps each account's flags apart.
    val seenPrefs = remember(viewModel.currentUserId) {
        context.getSharedPreferences("mobichat_local_views_${viewModel.currentUserId}", android.content.Context.MODE_PRIVATE)
    }
    Box(modifier.fillMaxSize().testTag("status_tab_screen")) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            val latest = mine.firstOrNull()
            Row(
                Modifier.fillMaxWidth()
                    .clickable(onClick = if (latest != null) openLatestStatus(openAuthor, latest) else onOpenComposer)
                    .padding(16.dp)
                    .testTag("my_status_row"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                UserAvatar(myProfile?.displayName.orEmpty(), myProfile?.avatarData, size = 52.dp, avatarUrl = myProfile?.avatarUrl)
                Column(Modifier.padding(start = 12.dp)) {
                    Text("My status", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                    // Example: three own statuses show "3 update(s) • " followed by the newest
                    // one's remaining-expiry label.
                    Text(
                        if (latest == null) "Tap to add status update"
                        else "${mine.size} update(s) \u2022 ${latest.remainingExpiryLabel()}",
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            Text("Recent updates", Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
            if (groups.isEmpty()) {
                Text("No updates from your contacts", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // The strip needs the profile and is skipped until it loads. The reel below does
                // not need it and is always shown when groups exist.
                if (myProfile != null) {
                    val stripState = rememberLazyListState()
                    // The item builder is remembered on the data it closes over, so it is rebuilt
                    // when groups, users, profile or callback change. stripState is created first
                    // so it can be handed in.
                    val strip = remember(groups, userMap, myProfile, onOpenStatusViewer) {
                        StatusStripItem(groups, userMap, myProfile, stripState, onOpenStatusViewer, context)
                    }
                    LazyRow(state = stripState, contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Lazy keys must be unique within a row. Each key comes from the userId of
                        // the group's first status, which is unique because groupBy makes one
                        // group per author.
                        items(
                            groups.size,
                            key = OzaraHomeTabItemsKey({ "status_user_${((it as List<*>).first() as StatusUpdate).userId}" }, groups),
                            contentType = OzaraHomeTabItemsContentType({ null }, groups),
                        ) { strip(this, it) }
                    }
                }
                val reelState = rememberLazyListState()
                // Built like the strip but with the seen preferences instead of the profile, so
                // the reel can tell which authors have unseen statuses.
                val reel = remember(groups, userMap, onOpenStatusViewer) { StoryReelItem(groups, userMap, reelState, onOpenStatusViewer, seenPrefs) }
                LazyRow(state = reelState, contentPadding = PaddingValues(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(
                        groups.size,
                        key = OzaraHomeTabItemsKey({ "reel_${((it as List<*>).first() as StatusUpdate).userId}" }, groups),
                        contentType = OzaraHomeTabItemsContentType({ null }, groups),
                    ) { reel(this, it) }
                }
            }
        }
        // The button always opens the composer, even when the user already has statuses.
        FloatingActionButton(
            onClick = onOpenComposer,
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp).clip(RoundedCornerShape(16.dp)).testTag("new_status_button")
        ) { Icon(Icons.Default.Add, contentDescription = "New status") }
    }
}

/*
 * Shows one author's statuses in turn (a tap moves on, after the last one it closes): image,
 * video or text on its colour, with the song, mute, like and reply for others' statuses, and the
 * viewers, delete and save for one's own. Viewing another's status records the view and sets its
 * seen flag for the status tab.
 */
package com.example.ui.screens

import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.data.StatusUpdate
import com.example.data.UiState
import com.example.data.remainingExpiryLabel
import com.example.data.resolveStatusViewers
import com.example.ui.MobiChatViewModel
import com.example.ui.components.UserAvatar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the statuses of authorUid oldest first. The status at index is displayed, and taps,
 * deletes and list changes move or clamp that index. The callbacks passed in handle like, delete,
 * save and chat.
 */
@Composable
fun StatusViewerScreen(
    viewModel: MobiChatViewModel,
    authorUid: String,
    onBack: () -> Unit,
    onOpenChat: () -> Unit,
    onToggleLikeStatus: (String, Boolean) -> Unit,
    onDeleteStatus: (String) -> Unit,
    onSaveStatusMedia: (StatusUpdate) -> Unit,
    onSaveStatusSong: (StatusUpdate) -> Unit,
) {
    val context = LocalContext.current
    val myProfile = (viewModel.myPublicProfile.collectAsState().value as? UiState.Success)?.data
    val statuses by viewModel.visibleStatuses.collectAsState()
    val directory by viewModel.directoryUsers.collectAsState()
    // Recomputed whenever the status flow changes, so statuses that expire or are deleted drop out
    // while the screen is open.
    val group = remember(statuses, authorUid) { statuses.filter { it.userId == authorUid }.sortedBy { it.createdAt } }
    // The position resets to the first status whenever a different author is shown.
    var index by remember(authorUid) { mutableIntStateOf(0) }
    // One mute flag is shared by the video and song players, so a single toggle silences both.
    val isMuted = remember { mutableStateOf(false) }
    val showViewers = remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(Color.Black).testTag("status_viewer_screen")) {
        // The clamp covers a group that shrinks under the current index. For example, index 2 with
        // two statuses left shows index 1. An empty group gives getOrNull(-1), which is null.
        val status = group.getOrNull(index.coerceAtMost(group.lastIndex))
        if (status == null) {
            Text("No status updates", Modifier.align(Alignment.Center), color = Color.White)
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }
            // Returning from the Box skips the rest of the screen once the author has nothing left
            // to show.
            return@Box
        }
        val isMine = status.userId == viewModel.currentUserId
        // Keyed on the status id, so this runs once per displayed status. Own statuses refresh the
        // viewer list. Others record the view and set the "st_<id>" flag that the status tab
        // reads.
        LaunchedEffect(status.id) {
            if (isMine) viewModel.refreshStatusViewersNow() else {
                viewModel.markStatusViewed(status)
                context.getSharedPreferences("mobichat_local_views_${viewModel.currentUserId}", android.content.Context.MODE_PRIVATE)
                    .edit().putBoolean("st_${status.id}", true).apply()
            }
        }
        // A tap anywhere on the content advances, and on the last status it closes the viewer.
        Box(
            Modifier.fillMaxSize().clickable { if (index < group.lastIndex) index++ else onBack() }.testTag("status_content"),
            contentAlignment = Alignment.Center
        ) {
            when (status.mediaType) {
                "IMAGE" -> {
                    val bitmap by produceState<ImageBitmap?>(null, status.id) { loadStatusBitmap(status) }
                    bitmap?.let { Image(it, status.caption, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
                }
                "VIDEO" -> StatusVideo(status, isMuted)
                else -> Column(
                    Modifier.fillMaxSize().background(parseStatusBgColor(status.bgColorHex)).padding(24.dp),
                    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(status.caption, color = Color.White, fontSize = 26.sp, textAlign = TextAlign.Center)
                    if (status.feeling.isNotBlank()) Text(status.feeling, color = Color.White, fontSize = 16.sp)
                }
            }
            // Media statuses show the caption as an overlay. The 96dp bottom padding keeps it
            // above the bottom bar.
            if (status.mediaType != "TEXT" && status.caption.isNotBlank()) {
                Text(
                    status.caption, Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp).background(Color(0x88000000)).padding(8.dp),
                    color = Color.White
                )
            }
        }
        Column(Modifier.fillMaxWidth().align(Alignment.TopCenter)) {
            // One segment per status. Segments up to and including the current index are white, so
            // with 3 statuses at index 1 the first two are white.
            Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                group.forEachIndexed { i, _ ->
                    Box(Modifier.weight(1f).height(3.dp).background(if (i <= index) Color.White else Color.Gray))
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }
                val author = directory.find { it.userId == status.userId }
                UserAvatar(status.displayName, author?.avatarData, size = 36.dp, avatarUrl = author?.avatarUrl)
                Column(Modifier.weight(1f).padding(start = 8.dp)) {
                    Text(if (isMine) "My status" else status.displayName, color = Color.White, fontWeight = FontWeight.Bold)
                    Text(status.remainingExpiryLabel(), color = Color.LightGray, fontSize = 12.sp)
                }
                // Mute is offered only when something is playing sound: a video or an attached
                // song.
                if (status.mediaType == "VIDEO" || status.songTitle != null) {
                    IconButton(onClick = { isMuted.value = !isMuted.value }, Modifier.testTag("status_mute")) {
                        Icon(if (isMuted.value) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp, "Mute", tint = Color.White)
                    }
                }
                if (status.mediaType != "TEXT") {
                    IconButton(onClick = { onSaveStatusMedia(status) }, Modifier.testTag("status_save_media")) {
                        Icon(Icons.Default.Download, "Save media", tint = Color.White)
                    }
                }
                if (isMine) {
                    // With one status the viewer closes. On the last status the index steps back
                    // so it stays in range. Otherwise the index stays where it is, so if the
                    // deleted status then leaves the group, the next one shows in its place.
                    IconButton(onClick = {
                        onDeleteStatus(status.id)
                        if (group.size == 1) onBack() else if (index == group.lastIndex) index--
                    }, Modifier.testTag("status_delete")) { Icon(Icons.Default.Delete, "Delete status", tint = Color.White) }
                }
            }
            // StatusSong has no visible UI; it only plays. The button below carries the title and
            // the save action.
            status.songTitle?.let { title ->
                StatusSong(status, isMuted)
                TextButton(onClick = { onSaveStatusSong(status) }, Modifier.testTag("status_save_song")) {
                    Icon(Icons.Default.MusicNote, null, tint = Color.White)
                    // Example: " Title – Artist  •  Save song". A null artist drops the dash part.
                    Text(" $title${status.songArtist?.let { " \u2013 $it" }.orEmpty()}  \u2022  Save song", color = Color.White)
                }
            }
        }
        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xAA000000)).padding(8.dp)) {
            if (isMine) {
                TextButton(onClick = { showViewers.value = true }, Modifier.testTag("status_viewers_button")) {
                    Icon(Icons.Default.Visibility, null, tint = Color.White)
                    // The views count is the number of viewers resolved against the directory, the
                    // same list the sheet shows.
                    Text(" ${status.resolveStatusViewers(directory).size} views \u2022 ${status.likeCount} likes", color = Color.White)
                }
            } else {
                // The current liked state is passed to the callback, which decides whether this
                // tap likes or unlikes.
                val liked = viewModel.currentUserId in status.likedByUids
                // Keyed on the status id, so a draft reply is cleared when moving to the next
                // status.
                var reply by remember(status.id) { mutableStateOf("") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { onToggleLikeStatus(status.id, liked) }, Modifier.testTag("status_like")) {
                        Icon(if (liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder, if (liked) "Unlike" else "Like", tint = Color(0xFFFE2C55))
                    }
                    OutlinedTextField(reply, { reply = it }, Modifier.weight(1f).testTag("status_reply_field"), placeholder = { Text("Reply\u2026") }, singleLine = true)
                    // The reply is sent only when the profile is loaded, but the field is cleared
                    // either way.
                    IconButton(onClick = {
                        myProfile?.let { viewModel.replyToStatus(it, status, reply) }
                        reply = ""
                    }, Modifier.testTag("status_reply_send")) { Icon(Icons.AutoMirrored.Filled.Send, "Send reply", tint = Color.White) }
                }
            }
        }
        // The sheet is drawn over the bottom bar and stays open until Close is tapped or a viewer
        // row changes it through showViewers.
        if (showViewers.value) {
            val viewers = status.resolveStatusViewers(directory)
            Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth().heightIn(max = 420.dp).testTag("status_viewers_sheet"), shape = MaterialTheme.shapes.large) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Viewed by ${viewers.size}", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        TextButton(onClick = { showViewers.value = false }) { Text("Close") }
                    }
                    LazyColumn {
                        // Keys come from each viewer entry's userId and must be unique within the
                        // list.
                        items(
                            viewers.size,
                            key = StatusViewerItemKey({ (it as com.example.data.StatusViewerEntry).userId }, viewers),
                            contentType = StatusViewerContentType({ null }, viewers),
                        ) { i ->
                            StatusViewerItem(viewers, i, { user -> viewModel.openDirectChat(user) { onOpenChat() } }, showViewers)
                        }
                    }
                }
            }
        }
    }
}

/** Plays the status video from its cache file, looping, with the mute toggle. */
@Composable
private fun StatusVideo(status: StatusUpdate, isMuted: MutableState<Boolean>) {
    val context = LocalContext.current
    // A new player is built for each status id. REPEAT_MODE_ONE loops the single video.
    val player = remember(status.id) { ExoPlayer.Builder(context).build().apply { repeatMode = Player.REPEAT_MODE_ONE } }
    // Keyed on player, so each new player gets its own disposer when it is replaced or the screen
    // leaves.
    DisposableEffect(player) { VideoPlayerDisposer(player) }
    // The cache file is written off the main thread. If the writer returns anything other than a
    // File, the result is null and nothing plays.
    val file by produceState<File?>(null, status.id) { value = withContext(Dispatchers.IO, StatusVideoCacheWriter(context, status)) as? File }
    // Playback starts only once the file exists and restarts if a different file or player
    // arrives.
    LaunchedEffect(player, file) { file?.let { player.play(Uri.fromFile(it)) } }
    // Reruns on each mute change so the player's volume follows the shared flag.
    LaunchedEffect(player, isMuted.value, block = StatusViewerVolumeSync(player, isMuted))
    // Built-in controls are hidden, so the mute toggle is the only control over playback.
    AndroidView({ PlayerView(it).apply { useController = false; this.player = player } }, Modifier.fillMaxSize())
}

/** Plays the status song: its own audio when it has some, else the preview link. */
@Composable
private fun StatusSong(status: StatusUpdate, isMuted: MutableState<Boolean>) {
    val context = LocalContext.current
    // Built without a repeat mode, so under ExoPlayer's default the song plays once rather than
    // looping.
    val player = remember(status.id) { ExoPlayer.Builder(context).build() }
    DisposableEffect(player) { SongPlayerDisposer(player) }
    val uri by produceState<Uri?>(null, status.id) {
        // Embedded audio is decoded into a per-status cache file. If decoding or writing fails,
        // the result is null and the elvis falls back to the preview link. With neither, uri stays
        // null and nothing plays.
        value = status.songAudioB64?.let { b64 ->
            withContext(Dispatchers.IO) {
                runCatching { Uri.fromFile(File(context.cacheDir, "status_song_${status.id}").apply { writeBytes(Base64.decode(b64, Base64.NO_WRAP)) }) }.getOrNull()
            }
        } ?: status.songPreviewUrl?.let(Uri::parse)
    }
    // Starts when the uri is ready, and again if the uri or player changes.
    LaunchedEffect(player, uri) { uri?.let { player.play(it) } }
    LaunchedEffect(player, isMuted.value, block = StatusViewerVolumeSync(player, isMuted))
}

/**
 * The media item is set before prepare, which must come first. The final no-argument play() is the
 * player's own method, not this overload.
 */
private fun ExoPlayer.play(uri: Uri) {
    setMediaItem(MediaItem.fromUri(uri))
    prepare()
    play()
}

/*
 * Live TV (LiveTvScreen): the player (JavaTvPlayerView: the native stream, else its web fallback)
 * with full screen and picture in picture, recording of the playing channel (TvStreamRecorder),
 * the channels by category with search, watch parties to watch together (the open one on its
 * channel: join or leave, comments, the host's playback that the others follow, the host ends it),
 * and the saved TV recordings to play, share or delete. Its constant icons and labels are the
 * lambdas of LiveTvPieces.
 */
package com.example.ui.screens

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.DeleteSavedMediaFunction
import com.example.data.TvCategory
import com.example.data.TvChannel
import com.example.data.UserPublic
import com.example.data.WatchParty
import com.example.storage.SavedMediaManager
import com.example.tv.JavaTvPlayerView
import com.example.tv.TvStreamRecorder
import com.example.ui.MobiChatViewModel
import com.example.ui.theme.LiveCrimson
import com.example.ui.theme.OliLightGreen
import kotlinx.coroutines.launch

/**
 * Short alias so every icon, label and list-item slot below is written as tv.x and passed straight
 * in as composable content.
 */
private val tv = LiveTvPieces

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity, so it also
 * works when LocalContext is a wrapper rather than the Activity itself; a chain that ends in a
 * plain Context gives null.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Builds the whole Live TV screen from three view-model flows (channels, active parties, saved
 * recordings), the shared recorder state and local UI state. Selecting a channel, by tapping it or
 * through the open party's channel, drives the player, the record row and the "Start" button. The
 * open party is looked up by partyId, which starts from openPartyId and changes when a party row
 * is tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveTvScreen(viewModel: MobiChatViewModel, myProfile: UserPublic, openPartyId: String?, onBack: () -> Unit, onOpenLinkBrowser: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val channels by viewModel.tvChannels.collectAsState()
    val parties by viewModel.activeWatchParties.collectAsState()
    // The recordings flow is given an empty initial list, so the "no recordings" item shows until
    // it first emits.
    val recordings by viewModel.savedTvRecordings.collectAsState(emptyList())
    // Recorder state comes from the TvStreamRecorder object, not from the selected channel, so the
    // REC row below reflects whatever recording is running even after another channel is picked.
    val recording by TvStreamRecorder.state.collectAsState()
    val deleteSavedMedia = DeleteSavedMediaFunction(viewModel)
    var category by remember { mutableStateOf(TvCategory.ALL) }
    var query by remember { mutableStateOf("") }
    var selected by remember { mutableStateOf<TvChannel?>(null) }
    var fullscreen by remember { mutableStateOf(false) }
    // The open watch party (from the Chats tab, or its row here) and its comments; it plays its channel.
    var partyId by remember { mutableStateOf(openPartyId) }
    // The flow is rebuilt whenever partyId changes, because remember is keyed on it. A null id is
    // passed as an empty string, and party stays null until the flow emits.
    val party by remember(partyId) { viewModel.liveRepository.observeWatchParty(partyId.orEmpty()) }.collectAsState(null)
    // Keyed the same way as party, so switching parties swaps the comment stream and starts again
    // from an empty list.
    val comments by remember(partyId) { viewModel.liveRepository.observeWatchPartyComments(partyId.orEmpty()) }.collectAsState(emptyList())
    var comment by remember { mutableStateOf("") }
    // Re-runs when the party's channel id or the channel list changes, so a party opened before
    // the channels load still selects its channel once they arrive. The selection is left alone
    // when no channel has that id.
    LaunchedEffect(party?.channelId, channels) { channels.firstOrNull { it.id == party?.channelId }?.let { selected = it } }
    // Any exception from entering picture in picture is caught and dropped. A context with no
    // Activity behind it makes the call do nothing.
    val pictureInPicture = { runCatching { context.findActivity()?.enterPictureInPictureMode(PictureInPictureParams.Builder().build()) } }
    // A channel passes when the category is ALL or matches, and when the query is blank or its
    // trimmed text is found, ignoring case, in the name or the country. For example, " uk "
    // matches a channel whose country is "UK".
    val shown = channels.filter { ch ->
        (category == TvCategory.ALL || ch.category == category) &&
            (query.isBlank() || ch.name.contains(query.trim(), true) || ch.country.contains(query.trim(), true))
    }
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        if (!fullscreen) {
            // Hidden in fullscreen. Its fullscreen action only turns fullscreen on when a channel
            // is selected, so fullscreen never shows a black screen with no player.
            TopAppBar(
                title = { Text("Live TV", color = Color.White) },
                navigationIcon = { IconButton(onClick = onBack, content = tv.backIcon) },
                actions = {
                    IconButton(onClick = onOpenLinkBrowser, content = tv.linkBrowserIcon)
                    IconButton(onClick = { pictureInPicture() }, content = tv.pipIcon)
                    IconButton(onClick = { fullscreen = selected != null }, content = tv.fullscreenIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black),
            )
        }
        // The party is handed to the player only when it is on this same channel. onSync is
        // non-null only when this user is the party's host; that lambda pushes paused and position
        // to the repository, while guests get null and follow instead.
        selected?.let { channel ->
            LiveTvPlayer(
                channel, fullscreen,
                if (fullscreen) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                onFullscreen = { fullscreen = it }, onPictureInPicture = { pictureInPicture() },
                party = party?.takeIf { it.channelId == channel.id },
                onSync = if (party?.hostId == myProfile.userId) { paused, positionMs ->
                    party?.let { p -> scope.launch { viewModel.liveRepository.syncWatchPartyPlayback(p.id, paused, positionMs) } }
                } else null,
            )
        }
        // In fullscreen only the player is drawn; the record row and the list below are skipped.
        if (fullscreen) return@Column
        selected?.let { channel ->
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(channel.name, Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold)
                when {
                    // isRecording is checked before isSaving, so Stop & Save shows for as long as
                    // a recording runs.
                    recording.isRecording -> {
                        // elapsedSec 125 shows as 2:05; fileBytes 3,500,000 shows as 3417 KB after
                        // integer division by 1024.
                        Text("REC %d:%02d • %d KB".format(recording.elapsedSec / 60, recording.elapsedSec % 60, recording.fileBytes / 1024), color = LiveCrimson, fontSize = 12.sp)
                        Button(
                            onClick = { TvStreamRecorder.stopRecording(context, onMessage = viewModel::showFeedback) },
                            colors = ButtonDefaults.buttonColors(containerColor = LiveCrimson),
                        ) { Text("Stop & Save") }
                    }
                    // While a recording is being saved neither button is shown, so a new recording
                    // cannot start until saving ends.
                    recording.isSaving -> Text("Saving…", color = Color.White, fontSize = 12.sp)
                    else -> OutlinedButton(onClick = { TvStreamRecorder.startRecording(context, channel, viewModel::showFeedback) }) { Text("Record", color = Color.White) }
                }
            }
        }
        // The list order is: the open party card, search, category chips, filtered channels, Watch
        // Together with the active parties, then the TV recordings.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The card shows whenever the observed party exists, even when none of the loaded
            // channels matches its channel.
            party?.let { p ->
                item {
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color(0xFF132229)) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Membership is read from the party's watchingUids, so the button
                            // label and the join flag passed below both follow the server copy,
                            // not a local toggle.
                            val watching = myProfile.userId in p.watchingUids
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(p.title, color = Color.White, fontWeight = FontWeight.SemiBold)
                                    Text("Hosted by ${p.hostName} • ${p.watchingUids.size} watching", color = Color(0xFFD4D4D8), fontSize = 12.sp)
                                }
                                OutlinedButton(onClick = { scope.launch { viewModel.liveRepository.joinOrLeaveWatchParty(p, myProfile, !watching) } }) {
                                    Text(if (watching) "Leave" else "Join", color = Color.White)
                                }
                                // Only the host sees End; guests can only leave.
                                if (p.hostId == myProfile.userId) Button(
                                    onClick = { scope.launch { viewModel.liveRepository.endWatchParty(p.id) } },
                                    colors = ButtonDefaults.buttonColors(containerColor = LiveCrimson),
                                ) { Text("End") }
                            }
                            // All comments are drawn inside this single list item, in the order
                            // the flow delivers them.
                            comments.forEach { Text("${it.authorName}: ${it.text}", color = Color.White, fontSize = 13.sp) }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(comment, { comment = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("Comment") })
                                // The text is copied before the field is cleared, so the coroutine
                                // sends what was typed while the field empties at once. The button
                                // is disabled for blank input.
                                TextButton(enabled = comment.isNotBlank(), onClick = {
                                    val text = comment
                                    comment = ""
                                    scope.launch { viewModel.liveRepository.sendWatchPartyComment(p.id, myProfile, text) }
                                }) { Text("Send", color = OliLightGreen) }
                            }
                        }
                    }
                }
            }
            item {
                // The clear icon shows for any non-empty query, including one of only spaces,
                // which the filter treats as blank.
                OutlinedTextField(
                    query, { query = it }, Modifier.fillMaxWidth(), singleLine = true,
                    placeholder = tv.searchPlaceholder, leadingIcon = tv.searchIcon,
                    trailingIcon = if (query.isEmpty()) null else ({ IconButton(onClick = { query = "" }, content = tv.clearSearchIcon) }),
                )
            }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chips cover every TvCategory entry, including ALL, which turns the
                    // category filter off.
                    items(TvCategory.entries) { FilterChip(selected = category == it, onClick = { category = it }, label = { Text(it.label) }) }
                }
            }
            // Keys are prefixed with ch_, wp_ and rec_ so ids from the three lists cannot collide;
            // LazyColumn keys must be unique. A row is highlighted when its id equals the selected
            // channel's id.
            items(shown, key = { "ch_" + it.id }) { channel ->
                Surface(
                    Modifier.fillMaxWidth().clickable { selected = channel },
                    shape = RoundedCornerShape(12.dp),
                    color = if (channel.id == selected?.id) Color(0xFF0D2818) else Color(0xFF121212),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(channel.name, color = Color.White, fontWeight = FontWeight.SemiBold)
                        Text("${channel.country} • ${channel.category.label}", color = Color(0xFFD4D4D8), fontSize = 12.sp)
                    }
                }
            }
            item { Text("Watch Together", color = Color.White, fontWeight = FontWeight.Bold) }
            item {
                // Disabled with no selection. The click re-reads selected and returns if it is
                // null. The party is started as TV_CHANNEL with the stream uri, the channel id,
                // and "embed" or "hls" taken from isEmbed.
                Button(
                    enabled = selected != null,
                    onClick = {
                        val ch = selected ?: return@Button
                        scope.launch {
                            viewModel.liveRepository.startWatchParty(myProfile, ch.name, "TV_CHANNEL", ch.streamUri, ch.id, if (ch.isEmbed) "embed" else "hls")
                        }
                    },
                    content = tv.startWatchTogetherLabel,
                )
            }
            // The placeholder item is added only when no parties are active; the items call below
            // then adds nothing.
            if (parties.isEmpty()) item(content = tv.noWatchPartiesItem)
            // The row's party parameter shadows the open party of the screen.
            items(parties, key = { "wp_" + it.id }) { party ->
                Surface(
                    Modifier.fillMaxWidth().clickable {
                        // Selects the party's channel when it is loaded, makes this the open party
                        // (which re-keys the party and comment flows), and joins it straight away.
                        channels.firstOrNull { it.id == party.channelId }?.let { selected = it }
                        partyId = party.id
                        scope.launch { viewModel.liveRepository.joinOrLeaveWatchParty(party, myProfile, true) }
                    },
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFF132229),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Text(party.title, color = Color.White, fontWeight = FontWeight.SemiBold)
                        Text("Hosted by ${party.hostName} • ${party.watchingUids.size} watching", color = Color(0xFFD4D4D8), fontSize = 12.sp)
                    }
                }
            }
            item { Text("TV Recordings", color = Color.White, fontWeight = FontWeight.Bold) }
            // The banner is always shown, with or without recordings.
            item(content = tv.recordingsBannerItem)
            if (recordings.isEmpty()) item(content = tv.noRecordingsItem)
            items(recordings, key = { "rec_" + it.id }) { entry ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(entry.title, color = Color.White, fontSize = 13.sp)
                        Text(entry.subtitle, color = Color(0xFFD4D4D8), fontSize = 11.sp)
                    }
                    // Play and share both hand the entry's local path and mime type to
                    // SavedMediaManager; shareMode picks sharing instead of opening.
                    IconButton(onClick = { SavedMediaManager.openOrShareSavedFile(context, entry.localPath, entry.mimeType) }, content = tv.playRecordingIcon)
                    IconButton(onClick = { SavedMediaManager.openOrShareSavedFile(context, entry.localPath, entry.mimeType, shareMode = true) }, content = tv.shareRecordingIcon)
                    // Deletion goes through the view model by recording id.
                    IconButton(onClick = { deleteSavedMedia(entry.id) }, content = tv.deleteRecordingIcon)
                }
            }
        }
    }
}

/**
 * The player of [channel] with its badges; a tap on the error retries. In the watch [party] on this
 * channel the host's player sends its position whenever it starts or stops playing ([onSync]); the
 * others' players go to that position and pause or play with the host.
 */
@Composable
private fun LiveTvPlayer(
    channel: TvChannel,
    fullscreen: Boolean,
    modifier: Modifier,
    onFullscreen: (Boolean) -> Unit,
    onPictureInPicture: () -> Unit,
    party: WatchParty?,
    onSync: ((paused: Boolean, positionMs: Long) -> Unit)?,
) {
    // The three flags are keyed on channel.id, so picking another channel resets them to loading,
    // not playing and no error.
    var loading by remember(channel.id) { mutableStateOf(true) }
    var playing by remember(channel.id) { mutableStateOf(false) }
    var error by remember(channel.id) { mutableStateOf<String?>(null) }
    // Not keyed on the channel: it keeps the one view created by the factory, which is reused
    // across channel changes.
    var player by remember { mutableStateOf<JavaTvPlayerView?>(null) }
    if (party != null) {
        // Fires on entering a party and on each play or pause change. Only the host's onSync is
        // non-null, so guests send nothing. Before the view exists the position is sent as 0.
        LaunchedEffect(party.id, playing) { onSync?.invoke(!playing, player?.exoPlayer?.currentPosition ?: 0L) }
        // Guests jump to the host's last position and follow its paused flag each time either
        // value changes, including on first show, so a guest who opens the party catches up. The
        // host skips this so its own sync does not echo back. Nothing happens while the player is
        // null.
        LaunchedEffect(party.positionMs, party.paused) {
            if (onSync == null) player?.exoPlayer?.run { seekTo(party.positionMs); playWhenReady = !party.paused }
        }
    }
    Box(modifier.background(Color.Black)) {
        // onRelease frees the player when the view leaves the composition. Each time update runs
        // it registers a fresh listener and calls loadChannel with the current channel's url,
        // embedUrl and isEmbed.
        AndroidView(
            factory = { ctx -> JavaTvPlayerView(ctx).also { player = it } },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.releasePlayer() },
            update = { view ->
                view.setOnTvPlayerListener(object : JavaTvPlayerView.OnTvPlayerListener {
                    // A new load clears the old error, so after a retry the spinner replaces the
                    // message.
                    override fun onLoadingChanged(isLoading: Boolean) { loading = isLoading; if (isLoading) error = null }
                    override fun onPlayingChanged(isPlaying: Boolean) { playing = isPlaying }
                    override fun onSingleError(message: String) { error = message }
                })
                view.loadChannel(channel.url, channel.embedUrl, channel.isEmbed)
            },
        )
        Row(Modifier.align(Alignment.TopStart).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The live badge shows only while the player reports playing.
            if (playing) Surface(color = LiveCrimson, shape = RoundedCornerShape(4.dp), content = tv.liveBadge)
            Surface(color = OliLightGreen.copy(alpha = 0.85f), shape = RoundedCornerShape(4.dp), content = tv.brandBadge)
        }
        // The spinner is hidden once an error is set, even if loading is still true.
        if (loading && error == null) CircularProgressIndicator(Modifier.align(Alignment.Center), color = OliLightGreen)
        error?.let {
            // Tapping the error text asks the current view to retry the channel.
            Text(it, Modifier.align(Alignment.Center).clickable { player?.retryChannel() }.padding(16.dp), color = Color.White)
        }
        // In fullscreen the overlay offers exit at top end and bottom end plus picture in picture.
        // Otherwise it shows the 480p label and a button that enters fullscreen.
        if (fullscreen) {
            IconButton(onClick = { onFullscreen(false) }, Modifier.align(Alignment.TopEnd), content = tv.exitFullscreenCloseIcon)
            Row(Modifier.align(Alignment.BottomEnd)) {
                IconButton(onClick = onPictureInPicture, content = tv.pipIconOverlay)
                IconButton(onClick = { onFullscreen(false) }, content = tv.exitFullscreenIcon)
            }
        } else {
            Surface(Modifier.align(Alignment.BottomStart).padding(8.dp), color = Color(0x99000000), contentColor = Color.White, shape = RoundedCornerShape(4.dp)) {
                Box(Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) { tv.quality480pLabel() }
            }
            IconButton(onClick = { onFullscreen(true) }, Modifier.align(Alignment.BottomEnd), content = tv.fullscreenIconSmall)
        }
    }
}

/*
 * Creates a status: text on a chosen background with a feeling, or a picked photo, a picked video
 * or a recorded one (branded before it is attached); an optional song, found by a search (the
 * internet's songs, else the app's own catalog) and savable to My Music, and the expiry.
 */
package com.example.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.example.SaveInternetSongToMyMusicFunction
import com.example.SearchInternetSongsFunction
import com.example.data.InternetSong
import com.example.data.UiState
import com.example.ui.MobiChatViewModel
import java.io.File
import kotlinx.coroutines.launch

/**
 * Background choices as "#RRGGBB" strings, each turned into a colour by parseStatusBgColor. The
 * first entry is the initial bgHex and is the same value parseStatusBgColor falls back to.
 */
private val statusBackgrounds = listOf("#075E54", "#128C7E", "#6A1B9A", "#C62828", "#EF6C00", "#1565C0")
/**
 * Each feeling is stored and posted as the whole chip label, emoji included, so the chip
 * comparison at the chip row matches on the full string.
 */
private val statusFeelings = listOf("\uD83D\uDE0A Happy", "\uD83D\uDE0E Cool", "\uD83D\uDE0D Loved", "\uD83D\uDE22 Sad", "\uD83C\uDF89 Celebrating")
/**
 * Expiry options in hours. The default of 24 set for expiryHours is in this list, so one chip
 * starts selected.
 */
private val statusExpiryHours = listOf(6, 12, 24, 48)

/**
 * Keeps the whole draft in local Compose state, runs media work in coroutines tied to this
 * composition, and hands everything to viewModel.postStatus only when Post is tapped.
 */
@Composable
fun StatusComposerScreen(viewModel: MobiChatViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the profile state is Success. While it is null, Post stays disabled and a
    // finished recording is silently dropped.
    val myProfile = (viewModel.myPublicProfile.collectAsState().value as? UiState.Success)?.data
    val songs by viewModel.songSearchResults.collectAsState()
    // Keyed on viewModel, so one function object is reused across recompositions and replaced only
    // when a different view model is passed in.
    val searchSongs = remember(viewModel) { SearchInternetSongsFunction(viewModel) }
    val saveSongToMyMusic = remember(viewModel) { SaveInternetSongToMyMusicFunction(viewModel) }
    // Seeded once from the view model's last query when first composed. After that, typing only
    // changes this local value until a search is run with it.
    var songQuery by remember { mutableStateOf(viewModel.songSearchQuery.value) }
    val onShowMessage: (String) -> Unit = viewModel::showFeedback
    var caption by remember { mutableStateOf("") }
    var bgHex by remember { mutableStateOf(statusBackgrounds.first()) }
    var feeling by remember { mutableStateOf("") }
    var song by remember { mutableStateOf<InternetSong?>(null) }
    var expiryHours by remember { mutableIntStateOf(24) }
    // These are held as MutableState objects rather than delegated vars, so the media helpers can
    // write them from their coroutines. mediaType "TEXT" means nothing is attached.
    val isProcessingMedia = remember { mutableStateOf(false) }
    val mediaB64 = remember { mutableStateOf<String?>(null) }
    val videoB64 = remember { mutableStateOf<String?>(null) }
    val mediaType = remember { mutableStateOf("TEXT") }
    val rawRecording = remember { mutableStateOf<File?>(null) }

    // GetContent hands back null when the picker is cancelled, and the let skips that case. The
    // coroutine belongs to the composition scope, so it is cancelled if the screen leaves
    // composition.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { handlePickedImage(onShowMessage, isProcessingMedia, context, it, mediaB64, videoB64, mediaType) } }
    }
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { attachPickedVideo(onShowMessage, isProcessingMedia, context, it, mediaB64, videoB64, mediaType) } }
    }
    // CaptureVideo only reports success. The written file is the one stored in rawRecording by the
    // Record button before launch, and branding also needs the loaded profile.
    val recordVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        val raw = rawRecording.value
        if (ok && raw != null && myProfile != null) {
            scope.launch { recordStatusVideo(onShowMessage, context, myProfile, raw, isProcessingMedia, mediaB64, videoB64, mediaType) }
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp).testTag("status_composer_screen")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text("New status", fontWeight = FontWeight.Bold)
        }
        // The chosen background is drawn even when media is attached. It then shows through only
        // where the preview bitmap is missing or still loading.
        Box(
            Modifier.fillMaxWidth().height(220.dp).background(parseStatusBgColor(bgHex)),
            contentAlignment = Alignment.Center
        ) {
            // Keyed on the encoded media, so the preview is reloaded whenever a helper replaces
            // it. It stays null until loadMediaBitmap sets a value.
            val preview by produceState<ImageBitmap?>(null, mediaB64.value) { loadMediaBitmap(mediaB64.value) }
            if (mediaType.value != "TEXT") {
                preview?.let { Image(it, "Status media", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                // Any non-TEXT type other than VIDEO is labelled as a photo.
                Text(if (mediaType.value == "VIDEO") "Video attached" else "Photo attached", Modifier.align(Alignment.BottomStart).padding(6.dp), color = Color.White)
            } else {
                Text(caption.ifBlank { "Type a status" }, color = Color.White)
            }
            // The spinner overlays the preview while a helper is processing, and the same flag
            // keeps Post disabled.
            if (isProcessingMedia.value) CircularProgressIndicator()
        }
        OutlinedTextField(caption, { caption = it }, Modifier.fillMaxWidth().testTag("status_caption"), label = { Text("Caption") })
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            statusBackgrounds.forEach { hex ->
                Box(Modifier.size(32.dp).clip(CircleShape).background(parseStatusBgColor(hex)).clickable { bgHex = hex }.testTag("status_bg_$hex"))
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tapping the selected chip clears the feeling to "". Tapping another chip replaces
            // it, so at most one feeling is set.
            statusFeelings.forEach { f -> FilterChip(feeling == f, { feeling = if (feeling == f) "" else f }, { Text(f) }) }
        }
        Row(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { pickImage.launch("image/*") }, Modifier.testTag("status_pick_image")) { Text("Photo") }
            OutlinedButton(onClick = { pickVideo.launch("video/*") }, Modifier.testTag("status_pick_video")) { Text("Video") }
            OutlinedButton(onClick = {
                val raw = File(context.cacheDir, "status_raw_${System.currentTimeMillis()}.mp4").also { rawRecording.value = it }
                recordVideo.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", raw))
            }, Modifier.testTag("status_record_video")) { Text("Record") }
        }
        // A search runs from both the trailing icon and the keyboard's Search action, in each case
        // with the current local query.
        OutlinedTextField(
            songQuery, { songQuery = it }, Modifier.fillMaxWidth().testTag("status_song_search"),
            label = { Text("Search songs") }, singleLine = true,
            trailingIcon = { IconButton(onClick = { searchSongs(songQuery) }, Modifier.testTag("status_song_search_go")) { Icon(Icons.Default.Search, "Search songs") } },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { searchSongs(songQuery) })
        )
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only the first 10 results get chips. Selection uses ==, and tapping the selected
            // song clears it back to null.
            songs.take(10).forEach { s -> FilterChip(song == s, { song = if (song == s) null else s }, { Text("${s.title} \u2013 ${s.artist}") }) }
        }
        song?.let { s ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("\u266A ${s.title} \u2013 ${s.artist}", Modifier.weight(1f))
                // Saving works on the selected song alone; it does not need the status to be
                // posted.
                TextButton(onClick = { saveSongToMyMusic(s) }, Modifier.testTag("status_song_save")) { Text("Save to My Music") }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            statusExpiryHours.forEach { h -> FilterChip(expiryHours == h, { expiryHours = h }, { Text("${h}h") }) }
        }
        Button(
            onClick = {
                myProfile?.let { me ->
                    val s = song
                    // Song fields go in as nulls when no song is chosen. onBack is passed along,
                    // so closing the screen is left to postStatus.
                    viewModel.postStatus(
                        me, caption, bgHex, feeling, mediaType.value, mediaB64.value, videoB64.value,
                        s?.title, s?.trackId, null, s?.artist, s?.sampleUrl, s?.artworkUrl, expiryHours, onBack
                    )
                }
            },
            enabled = myProfile != null && !isProcessingMedia.value && (caption.isNotBlank() || mediaType.value != "TEXT"),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("status_post")
        ) { Text("Post status") }
    }
}

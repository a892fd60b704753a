/*
 * Renders a public group chat room as a single composable: a header with counts and a search
 * toggle, a row of filter tabs, a message list drawn over a wallpaper, an optional reply strip,
 * and an input bar. Message data comes in through messagesState, and only the Success case feeds
 * the list; tab and search filtering happen locally in one remembered block. Every outgoing action
 * goes through the caller's lambdas, and each send carries the current reply target, which is
 * cleared afterwards. Remembered local state, such as the reply target, the message awaiting
 * confirmation and the profile being inspected, drives the dialogs drawn after the main column.
 */
package com.example.ui.screens

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.LocalThemeConfig
import com.example.data.UiState
import com.example.data.UniversalMessage
import com.example.data.UserPublic
import com.example.ui.components.ChatWallpaperBackground
import com.example.ui.components.LinkDetection
import com.example.ui.theme.WhatsAppStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onSendUniversal takes the message type, text, optional media bytes and audio seconds, then the
 * id, sender and preview of the message replied to (dispatchUniversal). jumpToMessageId is a one-shot request that
 * the screen acknowledges through onConsumedJumpToMessageId after it has tried to scroll.
 */
@Composable
fun UniversalChatScreen(
    myProfile: UserPublic,
    directoryUsers: List<UserPublic>,
    messagesState: UiState<List<UniversalMessage>>,
    themeConfig: LocalThemeConfig,
    onSendUniversal: (
        msgType: String, text: String, mediaBytes: ByteArray?, audioSec: Long?,
        replyId: String?, replyName: String?, replyPreview: String?
    ) -> Unit,
    onDeleteUniversalMessage: (UniversalMessage) -> Unit,
    onOpenDirectChat: (String) -> Unit,
    onShowMessage: (String) -> Unit,
    jumpToMessageId: String? = null,
    onConsumedJumpToMessageId: () -> Unit = {},
    onBack: () -> Unit
) {
    // All of the screen's local state is held with remember, so it survives recomposition but is
    // lost when the composable leaves composition.
    var inputText by remember { mutableStateOf("") }
    var showEmojiPicker by remember { mutableStateOf(false) }
    // When non-null, the profile quick-view dialog at the end of the screen is shown for this
    // user.
    var inspectingUser by remember { mutableStateOf<UserPublic?>(null) }
    // When non-null, the confirmation dialog after the main column is shown for this message.
    var deletingTargetMessage by remember { mutableStateOf<UniversalMessage?>(null) }
    var showSearch by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var selectedFilter by remember { mutableStateOf(UniversalFilterTab.ALL) }
    // The message being replied to. Every send path reads its sender and timestamp fields and then
    // resets it to null.
    val replyTarget = remember { mutableStateOf<UniversalMessage?>(null) }
    var replyingTo by replyTarget
    val dispatch: (String, String, ByteArray?, Long?) -> Unit = { type, text, bytes, sec ->
        dispatchUniversal(onSendUniversal, replyTarget, type, text, bytes, sec)
    }
    // System back goes to the same onBack callback as the header arrow.
    BackHandler(onBack = onBack)
    
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One list state is shared by the LazyColumn, both scrolling effects and the Latest button, so
    // they all move the same list.
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()

    // The map is rebuilt only when directoryUsers changes. A sender who is missing from the
    // directory maps to null, so tapping that sender's name leaves inspectingUser null and no
    // dialog opens.
    val userIndex = remember(directoryUsers) { directoryUsers.associateBy { it.userId } }
    // Collected with lifecycle awareness. Each bubble compares this state to its own message id to
    // decide whether to show the playing marker.
    val audioState by com.example.audio.GlobalAudioPlayer.state.collectAsStateWithLifecycle()

    val pickFileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let {
            scope.launch {
                // The whole stream is read into memory on the IO dispatcher. runCatching turns any
                // exception, and the ?.use chain turns a null stream, into a null result.
                val bytes = withContext(Dispatchers.IO) {
                    runCatching { context.contentResolver.openInputStream(it)?.use { stream -> stream.readBytes() } }.getOrNull()
                }
                if (bytes == null) {
                    onShowMessage("Could not read the selected file")
                    return@launch
                }
                // File sends have empty text and no duration. The MIME type comes from the content
                // resolver and can be null, and the reply fields are read when the read finishes.
                // The reply is cleared only on the success path, so a failed read keeps the reply
                // target in place.
                dispatch("FILE", "", bytes, null)
            }
        }
    }

    // This follows the same read-and-send steps as the file picker. The image-only restriction is
    // applied in the request built when the picker is launched.
    val pickPhotoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        uri?.let {
            scope.launch {
                val bytes = withContext(Dispatchers.IO) {
                    runCatching { context.contentResolver.openInputStream(it)?.use { stream -> stream.readBytes() } }.getOrNull()
                }
                if (bytes == null) {
                    onShowMessage("Could not read the selected photo")
                    return@launch
                }
                dispatch("IMAGE", "", bytes, null)
            }
        }
    }

    // Loading and Error both produce an empty list here, so the counts and filters below see no
    // messages until data succeeds.
    val messages = (messagesState as? UiState.Success<List<UniversalMessage>>)?.data ?: emptyList()
    // Placeholders of type "DELETED" are left out of the header count; for example, ten messages
    // with two deleted show as 8.
    val liveMessagesCount = remember(messages) { messages.count { it.messageType != "DELETED" } }
    // This is recomputed only when the query, the message list, the tab or the own user id
    // changes. The ALL tab keeps DELETED placeholders in the list.
    val filteredMessages = remember(searchQuery, messages, selectedFilter, myProfile.userId) {
        // The query is trimmed and lowercased once, so "  Bob " matches "bob" anywhere in text,
        // sender name or username.
        val q = searchQuery.trim().lowercase()
        messages.filter { msg ->
            val passesTab = when (selectedFilter) {
                UniversalFilterTab.ALL -> true
                UniversalFilterTab.PHOTOS -> msg.messageType == "IMAGE"
                UniversalFilterTab.VOICE -> msg.messageType == "AUDIO"
                UniversalFilterTab.FILES -> msg.messageType == "FILE"
                // Deleted placeholders are excluded before URL detection runs on the message text.
                UniversalFilterTab.LINKS -> msg.messageType != "DELETED" && LinkDetection.findUrlSpans(msg.text).isNotEmpty()
                // MINE matches on sender id only, so the user's own deleted placeholders still
                // appear.
                UniversalFilterTab.MINE -> msg.senderId == myProfile.userId
            }
            // An empty query passes everything. Otherwise a case-insensitive substring match in
            // any of the three fields is enough.
            val passesSearch = q.isEmpty() ||
                msg.text.lowercase().contains(q) ||
                msg.senderName.lowercase().contains(q) ||
                msg.senderUsername.lowercase().contains(q)
            // Both checks must hold; for example, PHOTOS with the query "bob" keeps only IMAGE
            // messages where one of the three fields contains "bob".
            passesTab && passesSearch
        }
    }

    // derivedStateOf recomposes readers only when the boolean flips, not on every scroll frame. It
    // is true whenever items remain below the viewport.
    val showJumpToLatest by remember { derivedStateOf { listState.canScrollForward } }

    // Keep the newest message visible when the list or the filter changes, unless a search is active.
    LaunchedEffect(filteredMessages.size, selectedFilter) {
        // searchQuery is read but is not a key, so typing alone does not restart this. If the
        // search changes the result size, the effect restarts but the blank check stops the
        // scroll.
        if (filteredMessages.isNotEmpty() && searchQuery.isBlank()) {
            listState.animateScrollToItem(filteredMessages.lastIndex)
        }
    }
    // Keying on the list size lets a jump requested before messages load run again once the list
    // fills.
    androidx.compose.runtime.LaunchedEffect(jumpToMessageId, filteredMessages.size) {
        val targetId = jumpToMessageId
        if (!targetId.isNullOrBlank() && filteredMessages.isNotEmpty()) {
            // The search looks only in the filtered list, so a message hidden by the current tab
            // or search is not found.
            val index = filteredMessages.indexOfFirst { it.id == targetId }
            if (index >= 0) listState.animateScrollToItem(index)
            // The request is consumed whether or not the message was found, so a miss is not
            // retried on later list changes.
            onConsumedJumpToMessageId()
        }
    }

    // imePadding lifts the whole column, input bar included, above the soft keyboard, and
    // navigationBarsPadding keeps it clear of the system bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WhatsAppStyle.appBg)
            .navigationBarsPadding()
            .imePadding()
            .testTag("universal_chat_screen")
    ) {
        Surface(color = WhatsAppStyle.headerBg, tonalElevation = 0.dp, shadowElevation = 0.dp) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                androidx.compose.material3.IconButton(onClick = onBack, modifier = Modifier.testTag("universal_header_back_btn")) {
                    Icon(Icons.Default.ArrowBack, "Back", tint = Color.White)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "`ANE global one voice",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // This shows the count that excludes deleted messages next to the full
                    // directory size, for example "8 messages · 25 members".
                    Text(
                        text = "$liveMessagesCount messages · ${directoryUsers.size} members",
                        color = WhatsAppStyle.textMuted,
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                }
                // Closing search also clears the query, so the list falls back to tab-only
                // filtering.
                androidx.compose.material3.IconButton(onClick = {
                    showSearch = !showSearch
                    if (!showSearch) searchQuery = ""
                }) {
                    Icon(Icons.Default.Search, "Search", tint = Color.White)
                }
            }
        }

        // The search field is in composition only while search is toggled on. Its text still lives
        // in searchQuery.
        if (showSearch) {
            Surface(color = WhatsAppStyle.headerBg) {
                com.example.ui.components.MobiTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp).fillMaxWidth(),
                    placeholder = "Search messages, senders, @username"
                )
            }
        }

        // A horizontal scroll lets the tab row overflow on narrow screens without wrapping.
        Surface(color = Color(0xFF141E24)) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Tabs appear in enum declaration order, with the constant name used as the label.
                // Selecting one changes selectedFilter, which restarts the scroll-to-latest
                // effect.
                UniversalFilterTab.values().forEach { tab ->
                    val selected = selectedFilter == tab
                    Text(
                        text = tab.name,
                        color = if (selected) Color.White else WhatsAppStyle.textMuted,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .clickable { selectedFilter = tab }
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    )
                }
            }
        }

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            // The wallpaper is the first child of the Box, so the states below draw on top of it.
            // Dark mode is fixed on for this room.
            ChatWallpaperBackground(
                selectedWallpaper = themeConfig.chatWallpaper,
                darkMode = true,
                customWallpaperPath = themeConfig.customWallpaperPath,
                modifier = Modifier.fillMaxSize()
            )
            when (messagesState) {
                is UiState.Loading -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = "Loading messages...",
                            color = WhatsAppStyle.textMuted,
                            fontSize = 14.sp
                        )
                    }
                }
                is UiState.Error -> {
                    // The error text from the state is shown as it is, centered with padding.
                    Box(modifier = Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) {
                        Text(
                            text = messagesState.message,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
                is UiState.Success -> {
                    // Two empty cases are told apart: a room with no messages at all, and messages
                    // that exist but are all hidden by the tab or search.
                    if (filteredMessages.isEmpty()) {
                        Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                            Surface(shape = RoundedCornerShape(14.dp), color = WhatsAppStyle.systemPillBg.copy(alpha = 0.92f)) {
                                Text(
                                    text = if (messages.isEmpty()) {
                                        "Be the first to drop a message in the matrix global room!"
                                    } else {
                                        "No messages match this filter."
                                    },
                                    color = Color.White,
                                    style = MaterialTheme.typography.labelSmall,
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
                                )
                            }
                        }
                    } else {
                        // BoxWithConstraints exposes the available width, and bubbles are capped
                        // at 80% of it; for example, 400dp gives 320dp.
                        androidx.compose.foundation.layout.BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                            val bubbleMaxWidth = maxWidth * 0.8f
                            LazyColumn(
                                state = listState,
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(vertical = 12.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // Stable id keys keep item identity and scroll position as new
                                // messages arrive. Ids must be unique within the filtered list,
                                // because LazyColumn rejects duplicate keys.
                                itemsIndexed(filteredMessages, key = { _, item -> item.id }) { _, msg ->
                                    val safeMessageIdForTag = msg.id.replace(Regex("[^A-Za-z0-9_]+"), "_")
                                    val isMine = msg.senderId == myProfile.userId
                                    // The marker needs all three conditions: an AUDIO message, the
                                    // player playing, and the player's track being this
                                    // message. A paused track shows nothing.
                                    val isPlayingThis = msg.messageType == "AUDIO" &&
                                        audioState.isPlaying && audioState.activeTrack?.messageId == msg.id
                                    Column(
                                        modifier = Modifier.fillMaxWidth().testTag("universal_message_$safeMessageIdForTag"),
                                        horizontalAlignment = if (isMine) Alignment.End else Alignment.Start
                                    ) {
                                        // Own bubbles use the header color and are aligned to the
                                        // end. Others use the pill color and are aligned to the
                                        // start.
                                        Surface(
                                            color = if (isMine) WhatsAppStyle.headerBg else WhatsAppStyle.systemPillBg,
                                            shape = RoundedCornerShape(12.dp),
                                            modifier = Modifier
                                                .padding(horizontal = 8.dp)
                                                .widthIn(max = bubbleMaxWidth)
                                                .pointerInput(msg.id, isMine) {
                                                    detectTapGestures(
                                                        onDoubleTap = {
                                                            val replyPayload = buildString {
                                                                append(msg.senderName.take(40))
                                                                if (msg.text.isNotBlank()) {
                                                                    append(": ")
                                                                    append(msg.text.take(80))
                                                                }
                                                            }
                                                            replyingTo = msg
                                                            onShowMessage(replyPayload)
                                                        },
                                                        onLongPress = {
                                                            if (msg.messageType != "DELETED") {
                                                                deletingTargetMessage = msg
                                                            }
                                                        }
                                                    )
                                                }
                                        ) {
                                            Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                                                // Sender names appear only on others' bubbles.
                                                // Tapping one opens the quick view if the sender is
                                                // in the directory.
                                                if (!isMine) {
                                                    Text(
                                                        text = msg.senderName,
                                                        color = WhatsAppStyle.textMuted,
                                                        fontSize = 12.sp,
                                                        fontWeight = FontWeight.Bold,
                                                        modifier = Modifier.clickable { inspectingUser = userIndex[msg.senderId] }
                                                    )
                                                }
                                                // Only the text field is drawn, so media messages
                                                // show just their caption text in the bubble.
                                                Text(text = msg.text, color = Color.White, fontSize = 14.sp)
                                                if (isPlayingThis) {
                                                    Text(text = "Playing…", color = WhatsAppStyle.textMuted, fontSize = 11.sp)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Overlaid at the bottom end of the list, this button appears while
                            // newer items are still below the viewport.
                            if (showJumpToLatest) {
                                androidx.compose.foundation.layout.Row(
                                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp).fillMaxWidth(),
                                    horizontalArrangement = Arrangement.End
                                ) {
                                    // coerceAtLeast(0) keeps the target index from going negative,
                                    // and the scroll runs in the composition's coroutine scope.
                                    Surface(onClick = { scope.launch { listState.animateScrollToItem(filteredMessages.lastIndex.coerceAtLeast(0)) } }, shape = RoundedCornerShape(20.dp), color = WhatsAppStyle.headerBg) {
                                        Text("Latest", color = Color.White, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // While a reply target is set, this strip sits between the list and the input bar. Its
        // close button clears the target without sending.
        replyingTo?.let { replyMessage ->
            Surface(
                color = WhatsAppStyle.headerBg,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Replying to ${replyMessage.senderName}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.size(6.dp))
                    androidx.compose.material3.IconButton(onClick = { replyingTo = null }) {
                        Icon(Icons.Default.Close, "Clear reply", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }

        // The input bar owns recording and attach buttons, and every path it triggers sends
        // through onSendUniversal with the current reply fields.
        com.example.ui.components.WhatsAppVoiceInputBar(
            text = inputText,
            onTextChange = { inputText = it },
            showEmojiPicker = showEmojiPicker,
            onEmojiToggle = { showEmojiPicker = !showEmojiPicker },
            soundEnabled = themeConfig.soundEnabled,
            true,
            onSend = {
                showEmojiPicker = false
                dispatch("TEXT", it, null, null)
            },
            onAttachFile = {
                pickFileLauncher.launch(arrayOf("*/*"))
            },
            onAttachPhoto = {
                pickPhotoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            onSendVoice = { _, audioBytes, durationMs, _ ->
                onVoiceNoteRecorded(audioBytes, durationMs / 1000, themeConfig, onShowMessage, dispatch)
            },
            onShowMessage = onShowMessage
        )
    }

    // The dialog is drawn outside the column, so it overlays the whole screen. Ownership chooses
    // between the delete wording and the direct-message wording.
    deletingTargetMessage?.let { target ->
        val isMineTarget = target.senderId == myProfile.userId
        AlertDialog(
            onDismissRequest = { deletingTargetMessage = null },
            title = {
                Text(
                    if (isMineTarget) "Delete public message?" else "Message ${target.senderName}?",
                    color = MaterialTheme.colorScheme.onSurface
                )
            },
            text = {
                Text(
                    if (isMineTarget) "Delete this public universal message?" else "Open a direct chat with ${target.senderName}?",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            },
            confirmButton = {
                if (isMineTarget) {
                    // The callback receives the message, and the actual removal is left to the
                    // caller. The dialog closes right after.
                    Button(onClick = { onDeleteUniversalMessage(target); deletingTargetMessage = null }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) { Text("Delete") }
                } else {
                    // The Message button is disabled when the sender is missing from the
                    // directory, so onOpenDirectChat always gets a known user id.
                    val sender = userIndex[target.senderId]
                    TextButton(
                        enabled = sender != null,
                        onClick = {
                            deletingTargetMessage = null
                            sender?.let { onOpenDirectChat(it.userId) }
                        }
                    ) { Text("Message") }
                }
            },
            dismissButton = { TextButton(onClick = { deletingTargetMessage = null }) { Text("Cancel") } }
        )
    }

    // The quick view stays open until onDismiss clears inspectingUser. Its message action opens a
    // direct chat with that user's id.
    inspectingUser?.let { user ->
        com.example.ui.components.ProfileQuickViewerDialog(
            user = user,
            onDismiss = { inspectingUser = null },
            onMessage = { onOpenDirectChat(user.userId) }
        )
    }
}

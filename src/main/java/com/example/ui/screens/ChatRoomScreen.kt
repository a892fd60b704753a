/*
 * The chat room of the view model's active chat: header (calls, profile or group info, menu with
 * block), pinned message, the message list (ChatRoomItemContent rows, older messages on demand,
 * pending uploads), the reply bar and the input bar; the attach, sticker, forward, contact, poll,
 * business order and payment link, and message-action sheets; the photo, video, view-once and audio
 * viewers.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.example.AddCustomSticker
import com.example.DecryptMessage
import com.example.LoadMessageMediaBytesFunction
import com.example.RecordRecentStickerFunction
import com.example.SaveChatMediaToPhone
import com.example.SetCustomChatWallpaper
import com.example.ToggleFavoriteStickerFunction
import com.example.ToggleBlockUserRef
import com.example.ToggleStarMessage
import com.example.audio.GlobalAudioPlayer
import com.example.data.ChatRoom
import com.example.data.ChatWallpaperOption
import com.example.data.DarkModePreference
import com.example.data.DecryptedChatMessage
import com.example.data.UiState
import com.example.data.UserPublic
import com.example.data.resolveDirectChatTitle
import com.example.storage.DeviceVaultManager
import com.example.ui.MobiChatViewModel
import com.example.ui.components.ChatWallpaperBackground
import com.example.ui.components.ProfileQuickViewerDialog
import com.example.ui.components.UserAvatar
import com.example.ui.components.WhatsAppVoiceInputBar
import com.example.ui.components.formatLastSeen
import com.example.ui.theme.WhatsAppStyle
import java.io.File
import kotlinx.coroutines.launch

/**
 * Resolves the active chat by matching activeChatId against the chat list, together with my own
 * profile. Until both are loaded successfully it shows only a back button and a spinner. After
 * that it hands everything to ChatRoom. The jump id and its consumed callback pass through
 * untouched.
 */
@Composable
fun ChatRoomScreen(
    viewModel: MobiChatViewModel,
    onBack: () -> Unit,
    onOpenGroupInfo: () -> Unit,
    jumpToMessageId: String? = null,
    onConsumedJumpToMessageId: () -> Unit = {},
) {
    val chatId by viewModel.activeChatId.collectAsState()
    val chatsState by viewModel.chatsState.collectAsState()
    val profileState by viewModel.myPublicProfile.collectAsState()
    // Null while the chat list is loading or failed, when no chat is active, or when the active id
    // is missing from the list.
    val chat = (chatsState as? UiState.Success)?.data?.firstOrNull { it.id == chatId }
    val me = (profileState as? UiState.Success)?.data
    // Leaving the room closes the chat, so its messages notify again.
    val leave = { viewModel.selectChat(null); onBack() }
    // System back takes the same path as the header arrow, so the active chat is cleared either
    // way.
    BackHandler(onBack = leave)
    // The placeholder still offers leave, so a chat that never resolves can be exited.
    if (chat == null || me == null) {
        Column(Modifier.fillMaxSize().background(WhatsAppStyle.AppBg)) {
            IconButton(onClick = leave) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = WhatsAppStyle.TextPrimary) }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
        return
    }
    // leave is passed as onBack, so every exit from the room also calls selectChat(null).
    ChatRoom(viewModel, chat, me, leave, onOpenGroupInfo, jumpToMessageId, onConsumedJumpToMessageId)
}

/**
 * Draws the room for a resolved chat and my profile. State remembered with chat.id as a key (page
 * size, uploads, reply, draft, jump target, sound baseline) starts fresh when the chat changes.
 * Plain remember state (viewers, sheets, action target) survives such a change within the same
 * composition.
 */
@Composable
private fun ChatRoom(
    viewModel: MobiChatViewModel,
    chat: ChatRoom,
    me: UserPublic,
    onBack: () -> Unit,
    onOpenGroupInfo: () -> Unit,
    jumpToMessageId: String?,
    onConsumedJumpToMessageId: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messagesState by viewModel.activeMessages.collectAsState()
    val pendingMessageIds by viewModel.pendingMessageIds.collectAsState()
    val directoryUsers by viewModel.directoryUsers.collectAsState()
    val contactMatches by viewModel.contactMatches.collectAsState()
    val starredMessageIds by viewModel.starredMessageIds.collectAsState()
    val featureState by viewModel.featureState.collectAsState()
    val themeConfig by viewModel.localThemeConfig.collectAsState()
    val audioPlaybackState = GlobalAudioPlayer.state.collectAsState()
    // The chat type is compared as a string; any value other than "GROUP" is handled as a direct
    // chat.
    val isGroup = chat.chatType == "GROUP"
    val isAdmin = chat.isAdminOrOwner(me.userId)
    // In a direct chat the peer is the first member uid that isn't mine, looked up in
    // directoryUsers. It stays null in groups and when that uid isn't in the directory, which
    // hides calls, blocking and the header profile.
    val peer = if (isGroup) null else chat.memberUids.firstOrNull { it != me.userId }?.let { uid -> directoryUsers.firstOrNull { it.userId == uid } }
    val title = resolveDirectChatTitle(chat, me.userId, me.displayName, peer, contactMatches)
    val messages = (messagesState as? UiState.Success)?.data.orEmpty()
    // Paging window, starting at 40 messages and reset per chat. With 100 messages, takeLast(40)
    // shows the newest 40 and hasOlderMessages is true. Two taps on "Load older" raise the limit
    // to 120, which shows all 100 and hides the button.
    val visibleMessageLimit = remember(chat.id) { mutableIntStateOf(40) }
    val pagedMessages = messages.takeLast(visibleMessageLimit.intValue)
    val hasOlderMessages = messages.size > pagedMessages.size
    val listState = rememberLazyListState()
    // In-flight uploads and the reply target belong to one chat, so both reset when the chat id
    // changes.
    val pendingUploads = remember(chat.id) { mutableStateListOf<PendingMediaUpload>() }
    val replyingTo = remember(chat.id) { mutableStateOf<DecryptedChatMessage?>(null) }
    // These viewer and dialog states are not keyed by chat, so an open one stays open if the
    // active chat changes underneath.
    val inspectingUser = remember { mutableStateOf<UserPublic?>(null) }
    val actionTarget = remember { mutableStateOf<DecryptedChatMessage?>(null) }
    val activeViewOnce = remember { mutableStateOf<ViewOnceMessageViewerState?>(null) }
    val loadingVideoMsgId = remember { mutableStateOf<String?>(null) }
    val activeVideo = remember { mutableStateOf<ChatVideoViewerState?>(null) }
    val activePhoto = remember { mutableStateOf<ChatPhotoViewerState?>(null) }
    val expandedAudio = remember { mutableStateOf<DecryptedChatMessage?>(null) }
    val showSharedMedia = remember { mutableStateOf(false) }
    val showWallpaper = remember { mutableStateOf(false) }
    val pendingPhoto = remember { mutableStateOf<Pair<String, ByteArray>?>(null) }
    val pendingVideoEdit = remember { mutableStateOf<DeviceVaultManager.PickedVideoOrMovie?>(null) }
    val pendingVideoBranded = remember { mutableStateOf(false) }
    var sheet by remember { mutableStateOf<ChatSheet?>(null) }
    var forwarding by remember { mutableStateOf<DecryptedChatMessage?>(null) }
    // The composer starts from the draft saved for this chat, or empty. The dispose effect further
    // down writes it back.
    val input = remember(chat.id) { mutableStateOf(viewModel.chatDrafts.value[chat.id].orEmpty()) }
    var showEmoji by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    // Seeded from the caller's jump id. The pinned bar can also set it, and the jump effect clears
    // it once it has been handled.
    var jumpTarget by remember(chat.id) { mutableStateOf(jumpToMessageId) }
    // Bubbles take 78% of the screen width, capped at the style maximum; for example a 400 dp
    // screen gives 312 dp before the cap.
    val maxBubbleWidth = (LocalConfiguration.current.screenWidthDp * 0.78f).dp.coerceAtMost(WhatsAppStyle.BubbleMaxWidth)

    val onShowMessage: (String) -> Unit = viewModel::showFeedback
    val decryptMessage = remember { DecryptMessage(viewModel) }
    val onLoadMessageMediaBytes = remember(chat) { LoadMessageMediaBytesFunction(viewModel, chat) }
    val onSaveChatMediaToPhone = remember { SaveChatMediaToPhone(viewModel) }
    // Forwards the fourteen values it receives to sendMessage along with chat, me and peer,
    // inserting a literal false after the view-once flag.
    val onSendMessage: ChatSendMessage = { type, text, name, mime, bytes, sec, wave, replyId, replySender, replyText, once, thumb, sticker, gif ->
        viewModel.sendMessage(chat, me, peer, type, text, name, mime, bytes, sec, wave, replyId, replySender, replyText, once, false, thumb, sticker, gif)
    }
    val onSubmitPendingPost: ChatSubmitPendingPost = { type, content, b64 -> viewModel.submitPendingPost(chat, me, type, content, b64) }
    // A message typed or picked here: to review in a group whose admins review posts, else sent with the reply.
    fun send(type: String, text: String, name: String? = null, mime: String? = null, bytes: ByteArray? = null,
             sec: Long? = null, wave: List<Float>? = null, sticker: String? = null, gif: String? = null) {
        // In a group with post approval, a non-admin's message becomes a pending post carrying
        // only type, text and the bytes as NO_WRAP Base64. The name, mime, duration, waveform,
        // sticker, gif and reply are not sent in this branch.
        if (isGroup && chat.approvePosts && !isAdmin) {
            onSubmitPendingPost(type, text, bytes?.let { android.util.Base64.encodeToString(it, android.util.Base64.NO_WRAP) })
        } else {
            val reply = replyingTo.value
            // The quoted reply is described by its id, its sender name and messagePreview text.
            // The view-once flag is false and there is no thumbnail.
            onSendMessage(type, text, name, mime, bytes, sec, wave, reply?.raw?.id, reply?.raw?.senderName, reply?.let(::messagePreview), false, null, sticker, gif)
        }
        // The reply bar is cleared after both branches, including when the message went to review.
        replyingTo.value = null
    }
    // Media goes through startTrackedMediaUpload, which takes this chat's pendingUploads list and
    // the reply state together with both send paths.
    fun upload(type: String, caption: String, name: String, mime: String, bytes: ByteArray, thumb: String? = null, sec: Long? = null) =
        pendingUploads.startTrackedMediaUpload(scope, themeConfig, isGroup, chat, me, onSubmitPendingPost, onSendMessage, replyingTo,
            type, caption, name, mime, bytes, thumb, sec)

    // Read receipts for what came in, then the newest message in view.
    LaunchedEffect(chat.id, messages.size) {
        // Unread means sent by someone else and not yet carrying my uid in readByUids. The effect
        // reruns only when the message count or the chat changes.
        val unread = messages.filter { it.senderId != me.userId && me.userId !in it.readByUids }
        // Each unread message is decrypted before its id list goes to markMessagesRead. The
        // visible page and the list state let markReadAndScroll bring the newest message into
        // view.
        markReadAndScroll(unread, { list -> viewModel.markMessagesRead(chat.id, list.map { decryptMessage(chat, it, directoryUsers) }) }, pagedMessages, listState)
    }
    val soundBaselineReady = remember(chat.id) { mutableStateOf(false) }
    val seenMessageIds = remember(chat.id) { mutableMapOf<String, String>() }
    // Runs on every new messages list. The ready flag and the map of seen ids both reset per chat,
    // so the sound baseline is rebuilt when the room changes.
    LaunchedEffect(messages) { updateSoundBaseline(messagesState, messages, themeConfig, soundBaselineReady, seenMessageIds, me) }
    // Scrolls down whenever the number of uploads changes while any remain. Falling back to zero
    // uploads does not scroll.
    LaunchedEffect(pendingUploads.size) { if (pendingUploads.isNotEmpty()) scrollToLatestMessage(pagedMessages, hasOlderMessages, pendingUploads, listState) }
    // The effect reruns when the message count grows, so a target that isn't loaded yet gets
    // another attempt as messages arrive. It is handed visibleMessageLimit, the state that decides
    // which messages are in the list.
    LaunchedEffect(jumpTarget, messages.size) {
        jumpToMessage(jumpTarget, messages, listState, { jumpTarget = null; onConsumedJumpToMessageId() }, visibleMessageLimit)
    }
    val lastTypingSent = remember { mutableStateOf(false) }
    val lastTypingSentAtMs = remember { mutableStateOf(0L) }
    val onTypingChange: (Boolean) -> Unit = { viewModel.setTypingState(chat.id, it) }
    // Restarts on every change to the draft text. lastTypingSent and its timestamp carry across
    // the restarts for updateTypingState.
    LaunchedEffect(input.value) { updateTypingState(onTypingChange, input, lastTypingSent, lastTypingSentAtMs) }
    // Keyed by chat, so the typing state object is torn down when the chat changes or the screen
    // leaves.
    DisposableEffect(chat.id) { TypingStateDisposable(onTypingChange, lastTypingSent) }
    DisposableEffect(chat.id) {
        // On leaving or switching chats, non-blank text is stored as this chat's draft and blank
        // text removes the draft. The lambda captured the old chat id and its own input state.
        onDispose { if (input.value.isNotBlank()) viewModel.saveChatDraft(chat.id, input.value) else viewModel.clearChatDraft(chat.id) }
    }
    // Counts as typing only for other users stamped within the last 8,000 ms. A stamp at 10,000
    // still shows at 17,999 and drops at 18,000. It is only re-evaluated when the screen
    // recomposes.
    val typers = chat.typingUids.filter { (uid, at) -> uid != me.userId && System.currentTimeMillis() - at < 8_000 }.keys
    val typingDotStep = remember { mutableIntStateOf(0) }
    // Keyed on the boolean, so the dot animation starts when the first typer appears and is
    // cancelled once none remain.
    LaunchedEffect(typers.isNotEmpty()) { if (typers.isNotEmpty()) typingDotAnimation(typingDotStep) }

    // Pickers: each hands its result to the part that prepares or uploads it.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { pickChatPhoto(onShowMessage, context, it, pendingPhoto) } }
    }
    // The camera's preview bitmap goes to pendingPhoto, like a gallery pick, and opens the photo
    // send dialog below.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        bmp?.let { scope.launch { cameraPhotoUpload(it, pendingPhoto) } }
    }
    // Lets the user pick up to 10 items; a cancelled or empty pick does nothing. The attach sheet
    // launches it restricted to images.
    val albumPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { uris ->
        if (uris.isNotEmpty()) scope.launch {
            // AlbumPhotoUploadLambda builds a lambda that is invoked at once inside the launched
            // coroutine.
            AlbumPhotoUploadLambda(uris, onShowMessage, context, pendingUploads, scope, themeConfig, isGroup, chat, me, onSubmitPendingPost, onSendMessage, replyingTo)()
        }
    }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { filePickerUpload(context, it, isGroup, chat, me, pendingUploads, onSendMessage, onSubmitPendingPost, scope, themeConfig, replyingTo, onShowMessage) } }
    }
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { AudioPickUploadLambda(onShowMessage, context, it, pendingUploads, scope, themeConfig, isGroup, chat, me, onSubmitPendingPost, onSendMessage, replyingTo)() } }
    }
    // Picked videos are not uploaded here. They fill pendingVideoEdit and the branded flag, which
    // the video send dialog reads.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { VideoPickerHandler(context, onShowMessage, pendingVideoEdit, pendingVideoBranded)(it) } }
    }
    val recordingFile = remember { mutableStateOf<File?>(null) }
    // Reads the file that was stored just before launch. A cancelled capture, or no stored file,
    // leaves nothing to process.
    val videoRecorder = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        val raw = recordingFile.value
        if (ok && raw != null) scope.launch { RecordVideoLauncherHandler(context, me, raw, pendingVideoEdit, pendingVideoBranded, onShowMessage)() }
    }
    val wallpaperPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { applyPickedWallpaper(SetCustomChatWallpaper(viewModel), { path -> viewModel.setPerChatWallpaper(chat.id, path) }, context, it, showWallpaper) } }
    }

    // A per-chat value is either a wallpaper option name or an absolute file path; the background
    // call below tells them apart.
    val perChatWallpaper = featureState.perChatWallpapers[chat.id]
    // A business user's catalogue and payment numbers: orders and payment links into the chat.
    val business = featureState.businessProfile
    // Only payment methods with a non-blank number or link are offered.
    val paymentMethods = listOf("MTN MoMo" to business.mtnMomoNumber, "Airtel Money" to business.airtelMoneyNumber, "Card" to business.cardPayLink)
        .filter { it.second.isNotBlank() }
    // "Order" appears only with a non-empty catalogue and "Payment link" only with at least one
    // method; the attach sheet lists these choices.
    val businessChoices = listOf("Order").filter { featureState.businessCatalog.isNotEmpty() } + listOf("Payment link").filter { paymentMethods.isNotEmpty() }
    // imePadding lifts the whole room, composer included, above the soft keyboard.
    Box(Modifier.fillMaxSize().imePadding()) {
        ChatWallpaperBackground(
            ChatWallpaperOption.entries.firstOrNull { it.name == perChatWallpaper } ?: themeConfig.chatWallpaper,
            themeConfig.darkMode != DarkModePreference.LIGHT,
            if (perChatWallpaper == null) themeConfig.customWallpaperPath else perChatWallpaper.takeIf { it.startsWith("/") },
            Modifier.matchParentSize()
        )
        Column(Modifier.fillMaxSize()) {
            // Header
            Row(
                Modifier.fillMaxWidth().height(WhatsAppStyle.HeaderHeight).background(WhatsAppStyle.HeaderBg).padding(horizontal = WhatsAppStyle.HeaderPaddingHorizontal),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = WhatsAppStyle.TextPrimary) }
                // Tapping the header opens group info in a group. In a direct chat it opens the
                // peer's profile, and nothing opens if the peer is unresolved.
                Row(
                    Modifier.weight(1f).clickable { if (isGroup) onOpenGroupInfo() else inspectingUser.value = peer }.testTag("chat_header"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    UserAvatar(title, if (isGroup) chat.avatarData else peer?.avatarData, peer?.online == true, WhatsAppStyle.HeaderAvatarSize,
                        peer?.avatarUrl, isGroup, chat.groupColor)
                    Column(Modifier.padding(start = 10.dp)) {
                        Text(title, color = WhatsAppStyle.TextPrimary, fontSize = WhatsAppStyle.HeaderNameFontSize, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        val subtitle = when {
                            // Typing wins over the member count and the last-seen text. In a group
                            // it names each typer (unknown uids show as "Someone"), and the dots
                            // run from one to step+1.
                            typers.isNotEmpty() -> (if (isGroup) typers.joinToString { uid -> directoryUsers.firstOrNull { it.userId == uid }?.displayName ?: "Someone" } + " " else "") +
                                "typing" + ".".repeat(typingDotStep.intValue + 1)
                            isGroup -> "${chat.memberUids.size} members"
                            else -> formatLastSeen(peer?.lastSeen, peer?.online == true)
                        }
                        Text(subtitle, color = WhatsAppStyle.TextMuted, fontSize = WhatsAppStyle.HeaderSubtitleFontSize, maxLines = 1)
                    }
                }
                // Calls need a resolved peer, so groups and unknown peers get no call buttons.
                if (peer != null) {
                    val onStartVoiceCall: (UserPublic) -> Unit = { viewModel.startCall(it, title, false) }
                    val onStartVideoCall: (UserPublic) -> Unit = { viewModel.startCall(it, title, true) }
                    IconButton(onClick = StartVideoCall(onStartVideoCall, peer)) { Icon(Icons.Filled.Videocam, "Video call", tint = WhatsAppStyle.TextPrimary) }
                    IconButton(onClick = StartVoiceCall(onStartVoiceCall, peer)) { Icon(Icons.Filled.Call, "Voice call", tint = WhatsAppStyle.TextPrimary) }
                }
                Box {
                    IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, "Chat menu", tint = WhatsAppStyle.TextPrimary) }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Each menu item closes the menu before running its action.
                        val item: @Composable (String, () -> Unit) -> Unit = { label, action -> DropdownMenuItem({ Text(label) }, { menuOpen = false; action() }) }
                        if (isGroup) item("Group info", onOpenGroupInfo)
                        item("Shared media") { showSharedMedia.value = true }
                        item("Wallpaper") { showWallpaper.value = true }
                        item("Export chat") { viewModel.exportChatTranscript(chat, messages) }
                        item("Export as PDF") { viewModel.exportChatAsPdf(chat, messages) }
                        // The label follows whether the peer's uid is in blockedUids, and the same
                        // action toggles the block either way.
                        if (peer != null) item(if (peer.userId in featureState.blockedUids) "Unblock" else "Block") { ToggleBlockUserRef(viewModel)(peer.userId, title) }
                    }
                }
            }
            // Tapping the pinned bar sets jumpTarget, which triggers the jump effect. The close
            // button unpins by passing null for id, preview and name.
            chat.pinnedMessageId?.let { pinnedId ->
                Surface(color = WhatsAppStyle.HeaderBg.copy(alpha = 0.95f), modifier = Modifier.fillMaxWidth().clickable { jumpTarget = pinnedId }) {
                    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.PushPin, null, tint = WhatsAppStyle.AccentGreen, modifier = Modifier.size(16.dp))
                        Text((chat.pinnedMessagePreview ?: "Pinned message") + (chat.pinnedByName?.let { " · $it" } ?: ""),
                            color = WhatsAppStyle.TextPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f).padding(start = 8.dp))
                        IconButton(onClick = { viewModel.pinOrUnpinChatMessage(chat.id, null, null, null) }, Modifier.size(28.dp)) {
                            Icon(Icons.Filled.Close, "Unpin", tint = WhatsAppStyle.TextMuted, modifier = Modifier.size(16.dp))
                        }
                    }
                }
            }
            // Builds the per-row renderer from the visible page, the full message list and the
            // paging limit, along with the shared viewer, reply and action states that its rows
            // set.
            val itemContent = ChatRoomItemContent(
                pagedMessages, pagedMessages, chat, me, directoryUsers, decryptMessage, pendingMessageIds, contactMatches, starredMessageIds,
                featureState, title, maxBubbleWidth, onShowMessage, replyingTo, isGroup, audioPlaybackState, inspectingUser,
                onLoadMessageMediaBytes, hasOlderMessages, scope, listState, messages, visibleMessageLimit, activeViewOnce, loadingVideoMsgId,
                context, activeVideo, activePhoto, onSaveChatMediaToPhone, { id, option, multiple -> viewModel.votePoll(chat.id, id, option, multiple) },
                { id, emoji -> viewModel.toggleReaction(chat.id, id, emoji) }, actionTarget,
            )
            val uploadItem = ChatRoomPendingUploadItem(pendingUploads, pendingUploads, onShowMessage)
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().testTag("chat_messages"),
                state = listState,
                contentPadding = PaddingValues(horizontal = WhatsAppStyle.ChatHorizontalPadding, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(WhatsAppStyle.MessageGap)
            ) {
                // The "older" row sits above the page and widens the window by 40 per tap.
                if (hasOlderMessages) item("older") {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        TextButton(onClick = { visibleMessageLimit.intValue += 40 }) { Text("Load older messages") }
                    }
                }
                // Message rows are keyed by message id and upload rows by upload id. They share
                // one LazyColumn with the "older" key, so all keys must be distinct.
                items(pagedMessages.size, key = { pagedMessages[it].id }) { index -> with(itemContent) { invoke(index) } }
                items(pendingUploads.size, key = { pendingUploads[it].id }) { index -> uploadItem(this, index) }
            }
            replyingTo.value?.let { reply ->
                Row(Modifier.fillMaxWidth().background(WhatsAppStyle.ComposerBarBg).padding(start = 12.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f).background(WhatsAppStyle.QuoteBg).padding(8.dp)) {
                        // A blank sender name is shown as "Message".
                        Text(reply.raw.senderName.ifBlank { "Message" }, color = WhatsAppStyle.AccentGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(messagePreview(reply), color = WhatsAppStyle.TextMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    IconButton(onClick = ReplyToMessageAction(null, replyingTo)) { Icon(Icons.Filled.Close, "Cancel reply", tint = WhatsAppStyle.TextMuted) }
                }
            }
            // In groups limited to admins, non-admins see a notice instead of the composer.
            if (isGroup && chat.whoCanSend == "ADMINS_ONLY" && !isAdmin) {
                Text("Only admins can send messages", color = WhatsAppStyle.TextMuted, modifier = Modifier.fillMaxWidth().background(WhatsAppStyle.ComposerBarBg).padding(16.dp))
            } else {
                WhatsAppVoiceInputBar(
                    text = input.value,
                    onTextChange = { input.value = it },
                    showEmojiPicker = showEmoji,
                    onEmojiToggle = { showEmoji = !showEmoji },
                    soundEnabled = themeConfig.soundEnabled,
                    voiceEnabled = true,
                    onSend = { send("TEXT", it.trim()) },
                    onAttachFile = { sheet = ChatSheet.ATTACH },
                    onAttachPhoto = { photoPicker.launch("image/*") },
                    onSendVoice = { caption, bytes, ms, wave -> send("AUDIO", caption, "voice_${System.currentTimeMillis()}.m4a", "audio/mp4", bytes, ms / 1000, wave) },
                    onShowMessage = onShowMessage,
                )
            }
        }

        // Sheets and dialogs
        val dismiss = { sheet = null }
        // Only one sheet shows at a time. An attach choice first closes the sheet, then may open
        // another, and an unlisted choice just closes it.
        when (sheet) {
            ChatSheet.ATTACH -> AttachSheet(dismiss, businessChoices) { choice ->
                sheet = null
                when (choice) {
                    "Document" -> filePicker.launch("*/*")
                    "Camera" -> cameraLauncher.launch(null)
                    "Album" -> albumPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    "Audio" -> audioPicker.launch("audio/*")
                    "Video" -> videoPicker.launch("video/*")
                    "Record video" -> {
                        // The target file is stored before launch so the capture callback can find
                        // it. The FileProvider authority must match the app's declared provider.
                        val raw = File(context.cacheDir, "chat_vid_raw_${System.currentTimeMillis()}.mp4").also { recordingFile.value = it }
                        videoRecorder.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", raw))
                    }
                    "Contact" -> sheet = ChatSheet.CONTACT
                    "Poll" -> sheet = ChatSheet.POLL
                    "Stickers & GIFs" -> sheet = ChatSheet.STICKERS
                    "Schedule message" -> sheet = ChatSheet.SCHEDULE
                    "Order" -> sheet = ChatSheet.ORDER
                    "Payment link" -> sheet = ChatSheet.PAYMENT
                }
            }
            ChatSheet.STICKERS -> StickerGifSheet(
                featureState,
                onSendSticker = { id, label, _ -> send("STICKER", label, sticker = id); RecordRecentStickerFunction(viewModel)(id) },
                onSendGif = { id, label -> send("GIF", label, gif = id) },
                onToggleFavorite = ToggleFavoriteStickerFunction(viewModel),
                onAddCustomSticker = AddCustomSticker(viewModel),
                onDismiss = dismiss,
            )
            // The peer is left out of the shareable contacts; the chosen one is sent as text with
            // name and username.
            ChatSheet.CONTACT -> ShareContactSheet(viewModel.ozaraContacts.collectAsState().value.filter { it.userId != peer?.userId }, dismiss) { user ->
                send("TEXT", "👤 ${user.displayName}\n@${user.username}")
                sheet = null
            }
            ChatSheet.POLL -> PollDialog(dismiss) { question, options, multiple ->
                viewModel.sendPoll(chat, me, peer, question, options, multiple)
                sheet = null
            }
            // The dialog starts from the current draft, and scheduling clears the composer.
            ChatSheet.SCHEDULE -> MinutesDialog("Schedule message", input.value, dismiss) { text, minutes ->
                viewModel.scheduleMessage(chat, text, minutes)
                input.value = ""
                sheet = null
            }
            ChatSheet.ORDER -> OrderDialog(featureState.businessCatalog, dismiss) { item, quantity ->
                viewModel.sendOrderToChat(chat, me, peer, item, quantity)
                sheet = null
            }
            ChatSheet.PAYMENT -> PaymentLinkDialog(paymentMethods, dismiss) { provider, to, amount ->
                viewModel.sendPaymentLinkToChat(chat, me, peer, provider, to, amount)
                sheet = null
            }
            null -> {}
        }
        // Pinning toggles: for the message already pinned, null id, preview and name unpin it;
        // otherwise it is pinned with its preview and my display name.
        actionTarget.value?.let { target ->
            MessageActionsSheet(
                target, me, chat, starredMessageIds,
                onDismiss = { actionTarget.value = null },
                onReact = { viewModel.toggleReaction(chat.id, target.raw.id, it) },
                onReply = { replyingTo.value = target },
                onForward = { forwarding = target },
                onStar = { ToggleStarMessage(viewModel)(target.raw.id) },
                onPin = {
                    val pinned = chat.pinnedMessageId == target.raw.id
                    viewModel.pinOrUnpinChatMessage(chat.id, target.raw.id.takeUnless { pinned }, messagePreview(target).takeUnless { pinned }, me.displayName.takeUnless { pinned })
                },
                onEdit = { viewModel.editMessage(chat.id, target.raw.id, it) },
                onRemind = { viewModel.addMessageReminder(chat, target.raw.id, messagePreview(target), it) },
                onSave = { scope.launch { saveChatMedia(target, onLoadMessageMediaBytes, onSaveChatMediaToPhone, onShowMessage) } },
                onDeleteForMe = { viewModel.deleteMessageForMe(chat.id, target.raw.id) },
                onDeleteForEveryone = { viewModel.deleteMessage(chat.id, target.raw.id) },
            )
        }
        // Chosen chats and the universal target are forwarded by separate calls with different
        // flags; both run when both are selected.
        forwarding?.let { message ->
            val chats = (viewModel.chatsState.collectAsState().value as? UiState.Success)?.data.orEmpty()
            ForwardToSheet(chats, me.userId, directoryUsers.associateBy { it.userId }, { forwarding = null }) { targets, toUniversal ->
                if (targets.isNotEmpty()) viewModel.forwardMessage(targets, me, message, false)
                if (toUniversal) viewModel.forwardMessage(listOf("universal"), me, message, true)
                forwarding = null
            }
        }
        if (showSharedMedia.value) {
            // Only image, video, audio and file messages are listed, each decrypted again on every
            // recomposition while the dialog is open.
            val media = messages.filter { it.messageType in setOf("IMAGE", "VIDEO", "AUDIO", "FILE") }.map { decryptMessage(chat, it, directoryUsers) }
            SheetDialog("Shared media", { showSharedMedia.value = false }) {
                if (media.isEmpty()) Text("No photos, videos, voice notes or files yet")
                LazyColumn(Modifier.height(420.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    val row = ChatRoomMessageItem(media, themeConfig.darkMode != DarkModePreference.LIGHT, onLoadMessageMediaBytes, onSaveChatMediaToPhone,
                        showSharedMedia, scope, activePhoto, context, activeVideo, onShowMessage, expandedAudio)
                    items(media.size) { index -> row(this, index) }
                }
            }
        }
        if (showWallpaper.value) {
            WallpaperDialog({ showWallpaper.value = false }, onPickPhoto = { wallpaperPicker.launch("image/*") }) { option ->
                viewModel.setPerChatWallpaper(chat.id, option?.name)
                showWallpaper.value = false
            }
        }
        // Both camera and gallery photos end here and are uploaded as JPEG, typed view-once only
        // when the user chose it.
        pendingPhoto.value?.let { (name, bytes) ->
            PhotoSendDialog(bytes, chat.allowViewOnce, { pendingPhoto.value = null }) { edited, caption, viewOnce ->
                upload(if (viewOnce) "VIEW_ONCE_PHOTO" else "IMAGE", caption, name, "image/jpeg", edited)
                pendingPhoto.value = null
            }
        }
        pendingVideoEdit.value?.let { video ->
            VideoSendDialog(video, { pendingVideoEdit.value = null }) { caption ->
                pendingVideoEdit.value = null
                scope.launch {
                    if (pendingVideoBranded.value) upload("VIDEO", caption.ifBlank { video.fileName }, video.fileName, "video/mp4", video.bytes, video.thumbnailB64, video.durationSec)
                    else sendPickedVideo(onShowMessage, context, caption, video, me, pendingUploads, scope, themeConfig, isGroup, chat, onSubmitPendingPost, onSendMessage, replyingTo)
                }
            }
        }
        activePhoto.value?.let { (id, photoTitle, bytes) ->
            PhotoViewer(photoTitle, bytes, { activePhoto.value = null }) { onSaveChatMediaToPhone(id, "IMAGE", photoTitle, "image/jpeg", bytes) }
        }
        activeVideo.value?.let { (id, videoTitle, file) ->
            VideoViewer(videoTitle, file, { activeVideo.value = null }) { scope.launch { ChatRoomVideoSaver(onSaveChatMediaToPhone, id, videoTitle, onShowMessage, file)() } }
        }
        expandedAudio.value?.let { message ->
            AudioSheet(message, onLoadMessageMediaBytes, audioPlaybackState.value) { expandedAudio.value = null }
        }
        activeViewOnce.value?.let { message ->
            var bytes by remember(message.raw.id) { mutableStateOf(message.fileBytes) }
            LaunchedEffect(message.raw.id) {
                if (bytes == null) bytes = onLoadMessageMediaBytes(message.raw)
                // The message is marked opened once per message id, after the byte load has been
                // attempted.
                viewModel.markViewOnceOpened(chat.id, message.raw.id)
            }
            com.example.ui.components.ViewOnceFullscreenViewer(
                message.raw.senderName, bytes,
                onScreenshot = { viewModel.reportViewOnceScreenshot(chat.id, message.raw.id, me.displayName) },
                onClose = { activeViewOnce.value = null }
            )
        }
        inspectingUser.value?.let { user ->
            // Someone who is not yet a contact (a group member, say) may be asked to chat.
            val isContact = viewModel.ozaraContacts.collectAsState().value.any { it.userId == user.userId }
            val requestChat = { inspectingUser.value = null; viewModel.sendChatRequest(me, user) }
            // The request action is passed only for non-contacts other than me; otherwise it is
            // null.
            ProfileQuickViewerDialog(user, { inspectingUser.value = null }, requestChat.takeIf { !isContact && user.userId != me.userId }) {
                inspectingUser.value = null
                // Opening a direct chat is skipped for my own profile.
                if (user.userId != me.userId) viewModel.openDirectChat(user) {}
            }
        }
    }
}

/**
 * The sheet currently shown in the room, where null means none.
 */
internal enum class ChatSheet { ATTACH, STICKERS, CONTACT, POLL, SCHEDULE, ORDER, PAYMENT }

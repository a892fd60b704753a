/*
 * One chat message as a bubble: sender line in groups, forwarded mark, quoted reply, the body for
 * its type (text with tappable links, photo, view-once photo, video, voice note, file, sticker, GIF,
 * poll, deleted), then options, star, edited mark, time and delivery ticks, and reactions below.
 * The bubble keeps only the media bytes it has loaded; every action goes out through its callbacks.
 * MessageBubblePieces holds its fixed pieces.
 */
package com.example.ui.components

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.audio.GlobalAudioPlaybackState
import com.example.audio.GlobalAudioPlayer
import com.example.audio.GlobalAudioTrack
import com.example.data.DecryptedChatMessage
import com.example.data.EncryptedMessage
import com.example.data.PollCodec
import com.example.ui.screens.OliOtyaStickerCatalog
import com.example.ui.theme.WhatsAppStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What a bubble shows of one message, built by [toChatBubbleModel]. */
data class ChatBubbleModel(
    val id: String,
    val raw: EncryptedMessage,
    val messageType: String,
    val text: String,
    val fileName: String?,
    val fileBytes: ByteArray?,
    val chatTitle: String,
    val isGroup: Boolean,
    val isMine: Boolean,
    val isPending: Boolean,
    val startsGroup: Boolean,
    val senderLabel: String,
    val senderHandle: String?,
    val senderAvatarData: String?,
    val senderAvatarUrl: String?,
    val timeLabel: String,
    val isStarred: Boolean,
    val customStickerB64: String?,
)

/**
 * The id, type, file name and raw record come from the stored message, and the text and file bytes
 * come from its decrypted form. Every other field passes through unchanged.
 */
@Suppress("UNUSED_PARAMETER")
fun toChatBubbleModel(
    message: EncryptedMessage,
    decrypted: DecryptedChatMessage,
    chatId: String,
    chatTitle: String,
    isGroup: Boolean,
    isMine: Boolean,
    isPending: Boolean,
    startsGroup: Boolean,
    senderLabel: String,
    senderHandle: String?,
    senderAvatarData: String?,
    senderAvatarUrl: String?,
    timeLabel: String,
    isStarred: Boolean,
    customStickerB64: String?,
): ChatBubbleModel = ChatBubbleModel(
    id = message.id,
    raw = message,
    messageType = message.messageType,
    text = decrypted.plaintext,
    fileName = message.fileName,
    fileBytes = decrypted.fileBytes,
    chatTitle = chatTitle,
    isGroup = isGroup,
    isMine = isMine,
    isPending = isPending,
    startsGroup = startsGroup,
    senderLabel = senderLabel,
    senderHandle = senderHandle,
    senderAvatarData = senderAvatarData,
    senderAvatarUrl = senderAvatarUrl,
    timeLabel = timeLabel,
    isStarred = isStarred,
    customStickerB64 = customStickerB64,
)

/**
 * Only these types trigger the automatic loadSyncedMediaBytes attempt when the model carries no
 * bytes. View-once photos, stickers and the other types never do.
 */
private val mediaTypes = setOf("IMAGE", "FILE", "AUDIO", "VIDEO")

/**
 * A null input, data that decodeByteArray returns null for, or any exception all give null, so
 * callers can fall back to a placeholder.
 */
private fun decodeImage(bytes: ByteArray?): ImageBitmap? =
    bytes?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }.getOrNull() }

/**
 * Blank strings give null. substringAfter(",") drops a data-URI prefix such as
 * "data:image/png;base64,", and it leaves a string without a comma unchanged. Malformed base64
 * makes Base64.decode throw, which runCatching turns into null.
 */
private fun decodeB64Image(b64: String?): ImageBitmap? =
    b64?.takeIf { it.isNotBlank() }?.let { runCatching { decodeImage(Base64.decode(it.substringAfter(","), Base64.DEFAULT)) }.getOrNull() }

/**
 * onLoadOlderMessages receives a quoted message's id (to scroll to it), onOpenVideo the message and
 * any bytes already held, onOpenPhoto a title and the photo, onSaveAttachment (name, mime, bytes)
 * to open a file and onSaveAttachmentLayout (name, bytes) to save one, onVotePoll the option index
 * and whether the poll takes several answers.
 */
@Composable
fun MessageBubble(
    model: ChatBubbleModel,
    currentUserId: String,
    maxBubbleWidth: Dp,
    audioPlaybackState: GlobalAudioPlaybackState?,
    isLoadingMedia: Boolean = false,
    onLoadMedia: (suspend (EncryptedMessage) -> ByteArray?)? = null,
    onOpenSenderProfile: () -> Unit = {},
    onLoadOlderMessages: (String) -> Unit = {},
    onOpenViewOnce: () -> Unit = {},
    onOpenVideo: (EncryptedMessage, ByteArray?) -> Unit = { _, _ -> },
    onOpenPhoto: (String, ByteArray) -> Unit = { _, _ -> },
    onSaveAttachment: ((String, String?, ByteArray) -> Unit)? = null,
    onSaveAttachmentLayout: (String, ByteArray) -> Unit = { _, _ -> },
    onLongPress: () -> Unit = {},
    onSwipeReply: () -> Unit = {},
    onShowMessage: (String) -> Unit = {},
    onVotePoll: (Int, Boolean) -> Unit = { _, _ -> },
    onToggleReaction: (String) -> Unit = {},
) {
    val raw = model.raw
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This state is keyed by the message id. Loaded bytes survive recomposition and are reset to
    // model.fileBytes only when the bubble shows a different message.
    val resolvedBytes = remember(model.id) { mutableStateOf(model.fileBytes) }
    // The load runs once per id, and only when no bytes are held and the type is a media type. It
    // runs on the IO dispatcher, and a failure becomes null, so the bubble keeps showing its
    // placeholder.
    LaunchedEffect(model.id) {
        if (resolvedBytes.value == null && model.messageType in mediaTypes) {
            resolvedBytes.value = withContext(Dispatchers.IO) { runCatching { loadSyncedMediaBytes(context, model) }.getOrNull() }
        }
    }
    // Used on tap. It prefers bytes already held and otherwise asks onLoadMedia. When there is no
    // loader, or the result is null or empty, the user sees "Media unavailable offline" and the
    // held state stays as it was.
    val loadBytes: () -> Unit = {
        scope.launch {
            val bytes = resolvedBytes.value ?: onLoadMedia?.invoke(raw)
            if (bytes == null || bytes.isEmpty()) onShowMessage("Media unavailable offline") else resolvedBytes.value = bytes
        }
    }
    // The sender name and avatar appear only on the first bubble of a run of incoming group
    // messages.
    val showSender = model.isGroup && !model.isMine && model.startsGroup
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = if (model.startsGroup) 6.dp else 1.dp),
        horizontalAlignment = if (model.isMine) Alignment.End else Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // Every incoming group bubble reserves this 30 dp box so the bubbles line up. The
            // avatar is drawn, and the box is clickable, only where showSender is true.
            if (model.isGroup && !model.isMine) {
                Box(Modifier.size(30.dp).clickable(enabled = showSender, onClick = onOpenSenderProfile)) {
                    if (showSender) UserAvatar(model.senderLabel, model.senderAvatarData, size = 30.dp, avatarUrl = model.senderAvatarUrl, showBorder = false)
                }
                Spacer(Modifier.width(6.dp))
            }
            // The bubble is at least BubbleMinWidth and at most maxBubbleWidth wide. A long press
            // calls onLongPress and a double tap calls onSwipeReply. The detector is keyed by
            // model.id, so it restarts when the bubble shows another message.
            Surface(
                color = if (model.isMine) WhatsAppStyle.OutgoingBubbleBg else WhatsAppStyle.IncomingBubbleBg,
                shape = RoundedCornerShape(WhatsAppStyle.BubbleRadius),
                modifier = Modifier
                    .widthIn(min = WhatsAppStyle.BubbleMinWidth, max = maxBubbleWidth)
                    .pointerInput(model.id) { detectTapGestures(onLongPress = { onLongPress() }, onDoubleTap = { onSwipeReply() }) }
            ) {
                Column(
                    modifier = Modifier.padding(WhatsAppStyle.BubblePadStart, WhatsAppStyle.BubblePadTop, WhatsAppStyle.BubblePadEnd, WhatsAppStyle.BubblePadBottom),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    if (showSender) {
                        Row(Modifier.clickable(onClick = onOpenSenderProfile), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(model.senderLabel, color = WhatsAppStyle.AccentGreen, fontSize = WhatsAppStyle.SenderNameFontSize, fontWeight = FontWeight.Bold, maxLines = 1)
                            model.senderHandle?.let { Text(it, color = WhatsAppStyle.TextMuted, fontSize = WhatsAppStyle.SenderNameFontSize, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                        }
                    }
                    if (raw.forwarded) Text("Forwarded", color = WhatsAppStyle.TextMuted, fontSize = 12.sp, fontStyle = FontStyle.Italic)
                    // The quote block is shown whenever replyToId is set. A missing sender falls
                    // back to "Message" and missing text to an empty line, and a tap passes the
                    // quoted id to onLoadOlderMessages.
                    raw.replyToId?.let { quotedId ->
                        Column(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(WhatsAppStyle.QuoteBg)
                                .clickable { onLoadOlderMessages(quotedId) }.padding(horizontal = 8.dp, vertical = 5.dp)
                        ) {
                            Text(raw.replyToSender ?: "Message", color = WhatsAppStyle.AccentGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                            Text(raw.replyToText.orEmpty(), color = WhatsAppStyle.TextMuted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // The body gets the bytes held right now. The trailing lambda becomes
                    // onOpenFile, which launches openOrSaveFile in this bubble's scope and passes
                    // the resolvedBytes state holder itself rather than its current value.
                    BubbleBody(model, currentUserId, resolvedBytes.value, isLoadingMedia, audioPlaybackState, loadBytes, onLoadMedia,
                        onOpenViewOnce, onOpenVideo, onOpenPhoto, onVotePoll) {
                        scope.launch {
                            openOrSaveFile(raw, model, onSaveAttachment, context, onSaveAttachmentLayout, onShowMessage, resolvedBytes, onLoadMedia)
                        }
                    }
                    BubbleFooter(model, currentUserId, onLongPress)
                }
            }
        }
        // The start inset of 44 dp is the 30 dp avatar box plus the 6 dp spacer plus 8 dp, so in
        // groups the reactions line up under an incoming bubble rather than under the avatar.
        if (raw.reactions.isNotEmpty()) {
            Row(Modifier.padding(start = if (model.isGroup && !model.isMine) 44.dp else 8.dp, end = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Emojis whose uid list is empty are skipped. A chip is highlighted when the
                // current user is among its uids. A reaction from three users reads as the emoji
                // followed by 3, while a single reaction shows just the emoji.
                raw.reactions.filterValues { it.isNotEmpty() }.forEach { (emoji, uids) ->
                    val mine = currentUserId in uids
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = if (mine) WhatsAppStyle.DarkGreen else WhatsAppStyle.HeaderBg,
                        modifier = Modifier.clickable { onToggleReaction(emoji) }
                    ) {
                        Text(if (uids.size > 1) "$emoji ${uids.size}" else emoji, fontSize = 13.sp, color = WhatsAppStyle.TextPrimary, modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun BubbleBody(
    model: ChatBubbleModel,
    currentUserId: String,
    bytes: ByteArray?,
    isLoadingMedia: Boolean,
    audioPlaybackState: GlobalAudioPlaybackState?,
    loadBytes: () -> Unit,
    onLoadMedia: (suspend (EncryptedMessage) -> ByteArray?)?,
    onOpenViewOnce: () -> Unit,
    onOpenVideo: (EncryptedMessage, ByteArray?) -> Unit,
    onOpenPhoto: (String, ByteArray) -> Unit,
    onVotePoll: (Int, Boolean) -> Unit,
    onOpenFile: () -> Unit,
) {
    val raw = model.raw
    // Text that is blank, equal to the file name, or equal to the type name such as "IMAGE" is not
    // shown as a caption.
    val caption = model.text.takeIf { it.isNotBlank() && it != model.fileName && it != model.messageType }
    // Types not listed here fall through to plain linked text.
    when (model.messageType) {
        "DELETED" -> Text(
            if (model.isMine) "You deleted this message" else "This message was deleted",
            color = WhatsAppStyle.TextMuted, fontSize = WhatsAppStyle.MessageFontSize, fontStyle = FontStyle.Italic
        )
        "IMAGE" -> {
            // Full-size bytes are preferred. Only when they are missing or fail to decode does the
            // base64 thumbnail from the stored message supply the preview.
            val image = remember(bytes) { decodeImage(bytes) } ?: remember(raw.thumbnailB64) { decodeB64Image(raw.thumbnailB64) }
            // With bytes held, a tap opens the photo under the chat title. Without them, a tap
            // starts loadBytes instead.
            Box(
                Modifier.clip(RoundedCornerShape(WhatsAppStyle.MediaCornerRadius)).background(WhatsAppStyle.QuoteBg)
                    .clickable { if (bytes != null) onOpenPhoto(model.chatTitle, bytes) else loadBytes() }
            ) {
                if (image != null) {
                    Image(image, model.fileName ?: "Photo", Modifier.widthIn(max = WhatsAppStyle.MediaMaxWidth).heightIn(max = WhatsAppStyle.MediaMaxHeight), contentScale = ContentScale.Crop)
                } else {
                    // A fixed 200 by 150 dp area gives the "Tap to load photo" prompt a stable
                    // size before any preview exists.
                    Box(Modifier.size(200.dp, 150.dp)) { MessageBubblePieces.fillerSpacer(model.id) }
                    Text("Tap to load photo", color = WhatsAppStyle.TextMuted, fontSize = 13.sp, modifier = Modifier.align(Alignment.Center))
                }
                // The GIF badge depends on the mime type alone, so it also sits over a thumbnail
                // or over the load prompt.
                if (raw.fileMimeType == "image/gif") {
                    Surface(Modifier.align(Alignment.TopStart).padding(6.dp), shape = RoundedCornerShape(4.dp), color = Color.Black.copy(alpha = 0.55f)) {
                        MessageBubblePieces.gifLabel()
                    }
                }
            }
            caption?.let { LinkedMessageText(it) }
        }
        "VIEW_ONCE_PHOTO" -> {
            // The photo counts as opened for its sender, once its media is cleared, once the
            // current user is listed in viewOnceOpenedBy, or when the text is "Opened". An opened
            // photo passes a null onClick, so MediaRow disables the tap.
            val opened = model.isMine || raw.mediaCleared || currentUserId in raw.viewOnceOpenedBy || model.text == "Opened"
            MediaRow(Icons.Filled.PhotoCamera, if (opened) "Opened" else "View once photo", if (opened) null else onOpenViewOnce)
        }
        "VIDEO" -> {
            // The video preview comes only from the base64 thumbnail, never from the loaded bytes.
            val thumb = remember(raw.thumbnailB64) { decodeB64Image(raw.thumbnailB64) }
            // Taps are disabled while isLoadingMedia is true. Otherwise the message and whatever
            // bytes are held, possibly null, go to onOpenVideo.
            Box(
                Modifier.size(220.dp, 150.dp).clip(RoundedCornerShape(WhatsAppStyle.MediaCornerRadius)).background(Color.Black)
                    .clickable(enabled = !isLoadingMedia) { onOpenVideo(raw, bytes) },
                contentAlignment = Alignment.Center
            ) {
                thumb?.let { Image(it, model.fileName ?: "Video", Modifier.matchParentSize(), contentScale = ContentScale.Crop) }
                Box(Modifier.size(WhatsAppStyle.VideoPlayCircleSize).clip(CircleShape).background(Color.Black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
                    // While loading, a spinner replaces the play icon in the same circle.
                    if (isLoadingMedia) CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 2.dp)
                    else Icon(Icons.Filled.PlayArrow, "Play video", tint = Color.White)
                }
            }
            caption?.let { LinkedMessageText(it) }
        }
        "AUDIO" -> VoiceNoteRow(model, bytes, audioPlaybackState, onLoadMedia)
        "FILE" -> {
            // A file with a known size and mime type shows both, joined by " · ". With neither,
            // the string is empty and MediaRow hides the details line.
            val details = listOfNotNull(raw.fileSizeBytes?.let { formatBytes(it) }, raw.fileMimeType).joinToString(" · ")
            MediaRow(Icons.AutoMirrored.Filled.InsertDriveFile, model.fileName ?: "File", onOpenFile, details)
        }
        "STICKER" -> {
            // Sticker lookup goes in order: the custom base64 image, then MobiMediaCatalog by
            // stickerId, then OliOtyaStickerCatalog. When none match, the message text is shown.
            val custom = remember(model.customStickerB64) { decodeB64Image(model.customStickerB64) }
            val known = MobiMediaCatalog.stickers.firstOrNull { it.id == raw.stickerId }?.let { it.emoji to it.label }
                ?: OliOtyaStickerCatalog.allStickers.firstOrNull { it.id == raw.stickerId }?.let { it.emojiOrGlyph to it.label }
            when {
                custom != null -> Image(custom, "Sticker", Modifier.size(130.dp))
                known != null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(known.first, fontSize = 64.sp)
                    Text(known.second, color = WhatsAppStyle.TextMuted, fontSize = 12.sp)
                }
                else -> LinkedMessageText(model.text)
            }
        }
        "GIF" -> MobiGifCard(MobiMediaCatalog.gifById(raw.gifId ?: model.text), Modifier.size(220.dp, 150.dp))
        "POLL" -> {
            // The poll is decoded from the message text once per text. Text that PollCodec cannot
            // decode is shown as plain linked text instead.
            val poll = remember(model.text) { PollCodec.decode(model.text) }
            if (poll == null) {
                LinkedMessageText(model.text)
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(poll.question, color = WhatsAppStyle.TextPrimary, fontWeight = FontWeight.Bold, fontSize = WhatsAppStyle.MessageFontSize)
                    poll.options.forEachIndexed { index, option ->
                        val voters = raw.pollVotes[index.toString()].orEmpty()
                        // The whole row is the tap target, and it passes the index together with
                        // whether the poll allows several answers.
                        Row(
                            Modifier.fillMaxWidth().clickable { onVotePoll(index, poll.allowMultiple) }.padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A filled check marks options the current user has voted for.
                            Icon(
                                if (currentUserId in voters) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                                null, tint = WhatsAppStyle.AccentGreen, modifier = Modifier.size(18.dp)
                            )
                            Text(option, color = WhatsAppStyle.TextPrimary, modifier = Modifier.weight(1f).padding(start = 8.dp))
                            // Each option shows its vote count, taken from the same voter list
                            // used for the check mark.
                            Text("${voters.size}", color = WhatsAppStyle.TextMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        else -> LinkedMessageText(model.text)
    }
}

@Composable
private fun MediaRow(icon: ImageVector, title: String, onClick: (() -> Unit)?, details: String = "") {
    // A null onClick disables the row's click. The details line is drawn only when it is not
    // blank.
    Row(
        Modifier.clip(RoundedCornerShape(6.dp)).background(WhatsAppStyle.QuoteBg)
            .clickable(enabled = onClick != null) { onClick?.invoke() }.padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(icon, null, tint = WhatsAppStyle.AccentGreen, modifier = Modifier.size(26.dp))
        Column {
            Text(title, color = WhatsAppStyle.TextPrimary, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (details.isNotBlank()) Text(details, color = WhatsAppStyle.TextMuted, fontSize = 12.sp)
        }
    }
}

// Plays through the shared player; the bubble whose id is the active track shows its progress.
@Composable
private fun VoiceNoteRow(
    model: ChatBubbleModel,
    bytes: ByteArray?,
    state: GlobalAudioPlaybackState?,
    onLoadMedia: (suspend (EncryptedMessage) -> ByteArray?)?
) {
    val context = LocalContext.current
    val raw = model.raw
    // The row is active only when the player's current track carries this bubble's id. A null
    // state makes it inactive.
    val active = state?.activeTrack?.messageId == model.id
    // A missing duration counts as zero seconds.
    val durationSec = raw.audioDurationSec ?: 0L
    // Progress is position over duration, clamped to 0..1, so 15000 of 60000 ms gives 0.25. A zero
    // duration leaves progress at 0 instead of dividing by it.
    val progress = if (active && state!!.durationMs > 0) (state.positionMs.toFloat() / state.durationMs).coerceIn(0f, 1f) else 0f
    // An active row shows elapsed seconds and an inactive one shows the total length. The format
    // below turns 75 seconds into "1:15".
    val shown = if (active) state!!.positionMs / 1000 else durationSec
    Row(
        Modifier.width(WhatsAppStyle.VoiceBubbleWidth).height(WhatsAppStyle.VoiceBubbleHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            Modifier.size(WhatsAppStyle.VoicePlayCircleSize).clip(CircleShape).background(WhatsAppStyle.AccentGreen).clickable {
                // A byte provider is passed only when bytes are held or a loader exists, and it
                // prefers the held bytes. Otherwise the provider is null and the track carries
                // only its audioUrl.
                val provider: (suspend () -> ByteArray?)? = if (bytes != null || onLoadMedia != null) ({ bytes ?: onLoadMedia?.invoke(raw) }) else null
                // The track is keyed by the message id, the same id compared against activeTrack
                // when deciding whether this row is active.
                GlobalAudioPlayer.playOrToggle(context, GlobalAudioTrack(model.id, streamUrl = raw.audioUrl, fallbackDurationSec = durationSec.toInt()), provider)
            },
            contentAlignment = Alignment.Center
        ) {
            when {
                // While the active track is loading, a spinner replaces the play and pause icon.
                active && state!!.isLoading -> CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                else -> Icon(
                    if (active && state!!.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    if (active && state!!.isPlaying) "Pause voice note" else "Play voice note",
                    tint = Color.White, modifier = Modifier.size(WhatsAppStyle.VoicePlayIconSize)
                )
            }
        }
        // An empty waveform is replaced by 28 bars of equal height, so the row still draws a flat
        // shape.
        val bars = raw.waveform.ifEmpty { List(28) { 30 } }
        // The peak is at least 1, so the division below stays defined even when every bar is zero
        // or negative.
        val peak = (bars.maxOrNull() ?: 1).coerceAtLeast(1)
        Canvas(Modifier.width(WhatsAppStyle.VoiceWaveformWidth).height(WhatsAppStyle.VoiceWaveformHeight)) {
            // One step is a bar's width plus the gap after it, in pixels.
            val step = (WhatsAppStyle.VoiceWaveformBarWidth + WhatsAppStyle.VoiceWaveformBarGap).toPx()
            // Only as many bars as fit the canvas are drawn, capped at the number of samples and
            // never fewer than one.
            val count = (size.width / step).toInt().coerceAtMost(bars.size).coerceAtLeast(1)
            for (i in 0 until count) {
                // Samples are picked evenly across the waveform: with 56 samples and 28 slots,
                // every second sample is used. Negative levels are clamped to zero.
                val level = bars[i * bars.size / count].coerceAtLeast(0).toFloat() / peak
                // Bars never fall below 3 dp, so quiet stretches stay visible.
                val h = (size.height * level).coerceAtLeast(3.dp.toPx())
                val x = i * step
                // Each bar is centred vertically. Bars whose position fraction is below progress
                // are green, so at progress 0.25 with 28 bars, bars 0 to 6 are green.
                drawLine(
                    if (i.toFloat() / count < progress) WhatsAppStyle.AccentGreen else WhatsAppStyle.TextMuted,
                    Offset(x, (size.height - h) / 2), Offset(x, (size.height + h) / 2), WhatsAppStyle.VoiceWaveformBarWidth.toPx()
                )
            }
        }
        Text("%d:%02d".format(shown / 60, shown % 60), color = WhatsAppStyle.TextMuted, fontSize = WhatsAppStyle.VoiceDurationFontSize)
    }
}

@Composable
private fun ColumnScope.BubbleFooter(model: ChatBubbleModel, currentUserId: String, onLongPress: () -> Unit) {
    val raw = model.raw
    Row(
        Modifier.align(Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(WhatsAppStyle.TickTimeGap)
    ) {
        // Tapping the options icon calls onLongPress, the same action as a long press on the
        // bubble.
        Box(Modifier.clickable(onClick = onLongPress)) {
            if (model.isMine) MessageBubblePieces.optionsIconMine()
            else MessageBubblePieces.optionsIconTheirs()
        }
        if (model.isStarred) Icon(Icons.Filled.Star, "Starred", tint = WhatsAppStyle.TextMuted, modifier = Modifier.size(12.dp))
        // The edited mark depends only on the stored message's edited flag.
        if (raw.edited) Text("edited", color = WhatsAppStyle.TextMuted, fontSize = WhatsAppStyle.TimeFontSize, fontStyle = FontStyle.Italic)
        Text(model.timeLabel, color = WhatsAppStyle.TextMuted, fontSize = WhatsAppStyle.TimeFontSize)
        if (model.isMine) {
            // Only ids other than the current user's count, so the sender's own uid in these lists
            // never turns the ticks into Read or Delivered.
            val others: (List<String>) -> Boolean = { uids -> uids.any { it != currentUserId } }
            // The first matching case wins: a failed send beats pending, pending beats read, read
            // beats delivered, and delivered beats sent. A message that another user has both
            // received and read shows blue double ticks.
            val (icon, tint, label) = when {
                raw.deliveryState == "FAILED" -> Triple(Icons.Filled.ErrorOutline, Color(0xFFEF4444), "Not sent")
                model.isPending -> Triple(Icons.Filled.Schedule, WhatsAppStyle.TextMuted, "Sending")
                others(raw.readByUids) -> Triple(Icons.Filled.DoneAll, WhatsAppStyle.TickReadBlue, "Read")
                others(raw.receivedByUids) -> Triple(Icons.Filled.DoneAll, WhatsAppStyle.TextMuted, "Delivered")
                else -> Triple(Icons.Filled.Done, WhatsAppStyle.TextMuted, "Sent")
            }
            // The label doubles as the icon's accessibility description.
            Icon(icon, label, tint = tint, modifier = Modifier.size(WhatsAppStyle.TickWidth, WhatsAppStyle.TickHeight))
        }
    }
}

// Message text whose web addresses are underlined links; a tap on one opens it.
@Composable
private fun LinkedMessageText(text: String) {
    val context = LocalContext.current
    // The linked string is rebuilt only when the text changes.
    val linked = remember(text) {
        val annotated = LinkDetection.buildLinkedAnnotatedString(text, WhatsAppStyle.LinkBlue)
        AnnotatedString.Builder(annotated).apply {
            // Each "URL" annotation from the styled string gets a clickable link over the same
            // character range. A tap passes that annotation's URL to
            // LinkDetection.openUrlInBrowser.
            annotated.getStringAnnotations("URL", 0, text.length).forEach { url ->
                addLink(LinkAnnotation.Clickable(url.item) { LinkDetection.openUrlInBrowser(context, url.item) }, url.start, url.end)
            }
        }.toAnnotatedString()
    }
    // The text and line height come from the shared message style, the same font size used for
    // deleted-message and poll text.
    Text(linked, color = WhatsAppStyle.TextPrimary, fontSize = WhatsAppStyle.MessageFontSize, lineHeight = WhatsAppStyle.MessageLineHeight)
}

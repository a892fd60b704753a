/*
 * What the chat room's parts share: the send and post-for-review callbacks they hand on, the
 * viewers' states, day labels for the date pills, and the tracked upload that a picked photo, file,
 * audio or video becomes (a pending bubble that can be cancelled until it is sent).
 */
package com.example.ui.screens

import android.util.Base64
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.audio.MobiSoundEffects
import com.example.data.ChatRoom
import com.example.data.DecryptedChatMessage
import com.example.data.LocalThemeConfig
import com.example.data.UserPublic
import com.example.ui.theme.WaGreen
import com.example.ui.theme.WaMutedGrey
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** (type, text, fileName, mime, bytes, audio seconds, waveform, reply id, reply sender, reply text, view once, thumbnail, sticker id, GIF id) */
typealias ChatSendMessage = (String, String, String?, String?, ByteArray?, Long?, List<Float>?, String?, String?, String?, Boolean, String?, String?, String?) -> Unit

/** (type, content, media as Base64): a post that waits for a group admin's review. */
typealias ChatSubmitPendingPost = (String, String, String?) -> Unit

typealias ViewOnceMessageViewerState = DecryptedChatMessage

/** (message id, title, bytes) */
typealias ChatPhotoViewerState = Triple<String, String, ByteArray>

/** (message id, title, file) */
typealias ChatVideoViewerState = Triple<String, String, File>

fun calendarDayKey(date: Date): Int = Calendar.getInstance().run { time = date; get(Calendar.YEAR) * 1000 + get(Calendar.DAY_OF_YEAR) }

fun formatChatDateLabel(date: Date): String {
    val today = calendarDayKey(Date())
    return when (calendarDayKey(date)) {
        today -> "Today"
        calendarDayKey(Date(System.currentTimeMillis() - 86_400_000L)) -> "Yesterday"
        else -> SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(date)
    }
}

/** A quoted line for a reply or a pin: the text, or what kind of media it is. */
fun messagePreview(m: DecryptedChatMessage): String = when (m.raw.messageType) {
    "TEXT" -> m.plaintext
    "IMAGE" -> "📷 Photo"
    "VIEW_ONCE_PHOTO" -> "📷 View once photo"
    "VIDEO" -> "🎥 Video"
    "AUDIO" -> "🎤 Voice message"
    "FILE" -> "📎 " + (m.raw.fileName ?: "File")
    "POLL" -> "📊 Poll"
    else -> m.plaintext
}.take(80)

/**
 * Shows the upload as a pending bubble and sends it after a short staged progress, during which
 * the bubble's tap cancels it. A member's post in a group whose admins review posts goes to review.
 */
fun SnapshotStateList<PendingMediaUpload>.startTrackedMediaUpload(
    scope: CoroutineScope,
    themeConfig: LocalThemeConfig,
    isGroup: Boolean,
    chat: ChatRoom,
    myProfile: UserPublic?,
    onSubmitPendingPost: ChatSubmitPendingPost,
    onSendMessage: ChatSendMessage,
    replyingTo: MutableState<DecryptedChatMessage?>,
    type: String,
    caption: String,
    fileName: String,
    mimeType: String,
    bytes: ByteArray,
    thumbnailB64: String? = null,
    durationSeconds: Long? = null,
) {
    val id = UUID.randomUUID().toString()
    val reply = replyingTo.value
    replyingTo.value = null
    val uploads = this
    uploads += PendingMediaUpload(id, fileName, type == "IMAGE" || type == "VIEW_ONCE_PHOTO", bytes, 0f, null)
    val job = scope.launch {
        for (step in 1..4) {
            delay(150)
            val i = uploads.indexOfFirst { it.id == id }
            if (i >= 0) uploads[i] = uploads[i].copy(progress = step / 5f)
        }
        if (isGroup && chat.approvePosts && myProfile != null && !chat.isAdminOrOwner(myProfile.userId)) {
            onSubmitPendingPost(type, caption, Base64.encodeToString(bytes, Base64.NO_WRAP))
        } else {
            onSendMessage(type, caption, fileName, mimeType, bytes, durationSeconds, null, reply?.raw?.id, reply?.raw?.senderName,
                reply?.let(::messagePreview), type == "VIEW_ONCE_PHOTO", thumbnailB64, null, null)
        }
        MobiSoundEffects.playSentTickSound(themeConfig.soundEnabled)
        uploads.removeAll { it.id == id }
    }
    val i = indexOfFirst { it.id == id }
    if (i >= 0) this[i] = this[i].copy(job = job)
}

@Composable
fun ForwardCircleCheck(picked: Boolean) {
    Icon(
        if (picked) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
        if (picked) "Selected" else "Not selected",
        Modifier.size(24.dp),
        tint = if (picked) WaGreen else WaMutedGrey
    )
}

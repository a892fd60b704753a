/*
 * Reads one picked audio file off the main thread and rejects it if it is unreadable or larger
 * than 30,000,000 bytes. Otherwise it starts one tracked AUDIO upload, passing the chat, profile,
 * reply state and send callbacks through. The picked Triple supplies the name, MIME type and
 * bytes, in that order.
 */
package com.example.ui.screens

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.data.ChatRoom
import com.example.data.DecryptedChatMessage
import com.example.data.LocalThemeConfig
import com.example.data.UserPublic
import com.example.storage.DeviceVaultManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AudioPickUploadLambda(
    val onShowMessage: (String) -> Unit,
    val context: Context,
    val uri: Uri,
    val pendingUploads: SnapshotStateList<PendingMediaUpload>,
    val scope: CoroutineScope,
    val themeConfig: LocalThemeConfig,
    val isGroup: Boolean,
    val chat: ChatRoom,
    val myProfile: UserPublic,
    val onSubmitPendingPost: ChatSubmitPendingPost,
    val onSendMessage: ChatSendMessage,
    val replyingTo: MutableState<DecryptedChatMessage?>
) {
    /**
     * Each rejection shows a message and returns before any upload starts, so pendingUploads is
     * left untouched.
     */
    suspend operator fun invoke() {
        // A null result here is treated as an unreadable file.
        val picked = withContext(Dispatchers.IO) { DeviceVaultManager.readPickedFile(context, uri) }
        if (picked == null) {
            onShowMessage("Could not read selected audio")
            return
        }
        // The limit is counted in bytes: a 30,000,001-byte file is rejected and one of exactly
        // 30,000,000 bytes passes.
        if (picked.third.size > 30_000_000) {
            onShowMessage("Audio exceeds 30 MB chat limit")
            return
        }
        // The file name doubles as the caption, and a blank MIME type falls back to audio/mpeg.
        // The duration is read from the file, falling back to 10 seconds when it cannot be read.
        val durationSeconds = withContext(Dispatchers.IO) { readDurationSeconds() } ?: 10L
        pendingUploads.startTrackedMediaUpload(
            scope = scope,
            themeConfig = themeConfig,
            isGroup = isGroup,
            chat = chat,
            myProfile = myProfile,
            onSubmitPendingPost = onSubmitPendingPost,
            onSendMessage = onSendMessage,
            replyingTo = replyingTo,
            type = "AUDIO",
            caption = picked.first,
            fileName = picked.first,
            mimeType = picked.second.ifBlank { "audio/mpeg" },
            bytes = picked.third,
            durationSeconds = durationSeconds
        )
    }

    private fun readDurationSeconds(): Long? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.let { (it + 999) / 1000 }
        } catch (e: RuntimeException) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }
}

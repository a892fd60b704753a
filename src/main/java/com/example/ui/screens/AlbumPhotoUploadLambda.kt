/*
 * Reads each picked album photo off the main thread and starts one tracked JPEG image upload per
 * photo that yields bytes, passing the chat, profile, reply state and send callbacks through
 * unchanged. Photos are handled in list order, one read at a time, and a message appears only when
 * none of them could be read.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.data.ChatRoom
import com.example.data.DecryptedChatMessage
import com.example.data.LocalThemeConfig
import com.example.data.UserPublic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AlbumPhotoUploadLambda(
    val uris: List<Uri>,
    val onShowMessage: (String) -> Unit,
    val context: Context,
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
    suspend operator fun invoke() {
        // Counts only photos whose bytes were read, so a batch with some failures is still treated
        // as sent.
        var sentCount = 0
        uris.forEachIndexed { index, uri ->
            val bytes = withContext(Dispatchers.IO) { compressAlbumPhotoBytes(context, uri) }
            // The caption uses the photo's position in the whole selection. With three uris, index
            // 1 gives "Album photo 2/3" even if index 0 failed, and a single photo gets an empty
            // caption. The file name pairs the current time with the index, so names within one
            // batch differ even within the same millisecond.
            if (bytes != null) {
                sentCount++
                pendingUploads.startTrackedMediaUpload(
                    scope = scope,
                    themeConfig = themeConfig,
                    isGroup = isGroup,
                    chat = chat,
                    myProfile = myProfile,
                    onSubmitPendingPost = onSubmitPendingPost,
                    onSendMessage = onSendMessage,
                    replyingTo = replyingTo,
                    type = "IMAGE",
                    caption = if (uris.size > 1) "Album photo ${index + 1}/${uris.size}" else "",
                    fileName = "album_${System.currentTimeMillis()}_$index.jpg",
                    mimeType = "image/jpeg",
                    bytes = bytes
                )
            }
        }
        // An empty uris list also reaches this message, because sentCount stays 0.
        if (sentCount == 0) onShowMessage("Could not load selected album photos")
    }
}

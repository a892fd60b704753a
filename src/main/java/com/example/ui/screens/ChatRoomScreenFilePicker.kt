/*
 * Reads a file the user picked, off the main thread, and routes it by size. Files up to 30,000,000
 * bytes go to startTrackedMediaUpload as a "FILE" upload tracked in pendingUploads. Larger files
 * are written to app storage and not sent.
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

internal suspend fun filePickerUpload(
    context: Context,
    uri: Uri,
    isGroup: Boolean,
    chat: ChatRoom,
    myProfile: UserPublic?,
    pendingUploads: SnapshotStateList<PendingMediaUpload>,
    onSendMessage: ChatSendMessage,
    onSubmitPendingPost: ChatSubmitPendingPost,
    scope: CoroutineScope,
    themeConfig: LocalThemeConfig,
    replyingTo: MutableState<DecryptedChatMessage?>,
    onShowMessage: (String) -> Unit
) {
    // A null result from FileReadLambda means the file could not be read, so the user is told and
    // nothing is uploaded or saved.
    val loaded = withContext(Dispatchers.IO) { FileReadLambda(context, uri)() } ?: run {
        onShowMessage("Could not read selected file")
        return
    }
    val (name, mime, bytes) = loaded
    // The limit is inclusive: a file of exactly 30,000,000 bytes is still uploaded.
    if (bytes.size <= 30_000_000) {
        pendingUploads.startTrackedMediaUpload(scope, themeConfig, isGroup, chat, myProfile, onSubmitPendingPost,
            onSendMessage, replyingTo, "FILE", name, name, mime, bytes)
    } else {
        withContext(Dispatchers.IO) { FileSaveLambda(context, loaded)() }
        onShowMessage("File exceeds 30 MB transfer limit; saved in app storage")
    }
}

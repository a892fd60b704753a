/*
 * Sends a picked video as a chat upload. It shows a status notice, then builds the upload bytes on
 * the IO dispatcher through uploadBytes, which may brand the video. It then hands the bytes to
 * startTrackedMediaUpload as a VIDEO with an mp4 name and MIME type. The temp files it names in
 * the app cache are removed by uploadBytes.
 */
package com.example.ui.screens

internal suspend fun sendPickedVideo(
    onShowMessage: (String) -> Unit,
    context: android.content.Context,
    finalCaption: String,
    pickedVid: com.example.storage.DeviceVaultManager.PickedVideoOrMovie,
    myProfile: com.example.data.UserPublic,
    pendingUploads: androidx.compose.runtime.snapshots.SnapshotStateList<PendingMediaUpload>,
    scope: kotlinx.coroutines.CoroutineScope,
    themeConfig: com.example.data.LocalThemeConfig,
    isGroup: Boolean,
    chat: com.example.data.ChatRoom,
    onSubmitPendingPost: ChatSubmitPendingPost,
    onSendMessage: ChatSendMessage,
    replyingTo: androidx.compose.runtime.MutableState<com.example.data.DecryptedChatMessage?>
) {
    onShowMessage("Applying official OZARA+ TikTok logo...")
    val rawTmp = java.io.File(context.cacheDir, "chat_raw_v_${System.currentTimeMillis()}.mp4")
    // Both names embed the current time, and the raw and branded files differ by prefix, so they
    // never clash with each other.
    val brandedTmp = java.io.File(context.cacheDir, "chat_brand_v_${System.currentTimeMillis()}.mp4")
    // File writes and branding run on the IO dispatcher to keep the caller's thread free.
    val uploadBytes = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        com.example.ui.screens.uploadBytes(rawTmp, pickedVid, myProfile, context, brandedTmp)
    }
    pendingUploads.startTrackedMediaUpload(
        scope = scope,
        themeConfig = themeConfig,
        isGroup = isGroup,
        chat = chat,
        myProfile = myProfile,
        onSubmitPendingPost = onSubmitPendingPost,
        onSendMessage = onSendMessage,
        replyingTo = replyingTo,
        type = "VIDEO",
        caption = finalCaption.ifBlank { pickedVid.fileName },
        fileName = pickedVid.fileName.substringBeforeLast('.') + ".mp4",
        mimeType = "video/mp4",
        bytes = uploadBytes,
        thumbnailB64 = pickedVid.thumbnailB64,
        durationSeconds = pickedVid.durationSec
    )
}

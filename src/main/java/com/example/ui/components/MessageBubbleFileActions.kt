/*
 * Resolves a file message's bytes, then hands them to the opener callback if one exists, or else
 * writes them to phone storage, tries to open that copy and otherwise calls the save callback.
 * Bytes come from the cached state first and the loader callback second. A successful load is
 * written back into the state, so later taps skip the load.
 */
package com.example.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.EncryptedMessage
import com.example.storage.DeviceVaultManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads media that was already synced to the device for this bubble, keyed by its id, message type
 * and file name.
 */
internal fun loadSyncedMediaBytes(context: Context, model: ChatBubbleModel): ByteArray? =
    DeviceVaultManager.loadLocalSyncedMediaBytes(
        context,
        model.id,
        model.messageType,
        model.fileName,
    )

internal suspend fun openOrSaveFile(
    raw: EncryptedMessage?,
    model: ChatBubbleModel,
    onOpenFile: ((String, String?, ByteArray) -> Unit)?,
    context: Context,
    onSaveFile: (String, ByteArray) -> Unit,
    onPlaybackError: (String) -> Unit,
    resolvedBytes: MutableState<ByteArray?>,
    onLoadMediaBytes: (suspend (EncryptedMessage) -> ByteArray?)?,
) {
    // The cached value wins even when raw is null. The loader runs only when both raw and
    // onLoadMediaBytes are present.
    val bytes =
        resolvedBytes.value
            ?: raw?.let { msg -> onLoadMediaBytes?.invoke(msg) }
    // An empty array counts as missing, so a zero-length file reports the offline error instead of
    // being opened or saved.
    if (bytes == null || bytes.isEmpty()) {
        onPlaybackError("File unavailable offline")
        return
    }
    resolvedBytes.value = bytes
    val name = model.fileName ?: "OLI_OTYA_file"
    val mime = raw?.fileMimeType
    // When an opener is supplied, nothing is written to phone storage.
    if (onOpenFile != null) {
        onOpenFile(name, mime, bytes)
        return
    }
    val saved =
        withContext(Dispatchers.IO) {
            DeviceVaultManager.autoSaveMediaToPhoneStorage(
                context = context,
                messageId = model.id,
                messageType = "FILE",
                fileName = name,
                mimeType = mime,
                bytes = bytes,
            )
        }
    // Falls back to saving when the file could not be stored or opened
    val openedInApp =
        saved != null &&
            DeviceVaultManager.openFileInAppOrViewer(
                context = context,
                file = saved,
                msgMimeType = mime,
            )
    if (!openedInApp) {
        onSaveFile(name, bytes)
    }
}

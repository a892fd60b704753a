/*
 * Opens a decrypted chat message when invoked as a plain function, choosing the action from its
 * raw message type. Audio only changes Compose state to show the audio sheet. Every other type
 * launches in the given coroutine scope and first gets its bytes from the message or from the
 * loader callback. Images go straight to the photo viewer state. Videos are written to a file on
 * the IO dispatcher and handed to the video viewer state. Any other type is saved and opened, and
 * falls back to the save callback if that fails.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.DecryptedChatMessage
import com.example.data.EncryptedMessage
import com.example.storage.DeviceVaultManager

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatRoomMessageOpenAction(
    private val item: DecryptedChatMessage,
    private val scope: CoroutineScope,
    private val showSharedMediaDialogState: MutableState<Boolean>,
    private val expandedAudioSheetMsgState: MutableState<DecryptedChatMessage?>,
    private val onLoadMessageMediaBytes: suspend (EncryptedMessage) -> ByteArray?,
    private val context: Context,
    private val onSaveChatMediaToPhone: (String, String, String?, String?, ByteArray) -> Unit,
    private val onShowMessage: (String) -> Unit,
    private val activePhotoViewerState: MutableState<Triple<String, String, ByteArray>?>,
    private val activeVideoViewerState: MutableState<Triple<String, String, File>?>,
) : () -> Unit {
    override fun invoke() {
        openMessage()
    }

    private fun openMessage() {
        // Audio needs no bytes here, so it switches panels synchronously without launching a
        // coroutine.
        if (item.raw.messageType == "AUDIO") {
            showSharedMediaDialogState.value = false
            expandedAudioSheetMsgState.value = item
        } else {
            scope.launch {
                // Bytes already held by the message are reused; the suspend loader is called with
                // the raw encrypted message only when they are null.
                val fileBytes = item.fileBytes
                    ?: onLoadMessageMediaBytes(item.raw)

                // Null and zero-length payloads are both rejected, so no viewer or save step ever
                // receives empty bytes.
                if (fileBytes == null || fileBytes.isEmpty()) {
                    onShowMessage("Media packet unavailable")
                    return@launch
                }
                when (item.raw.messageType) {
                    "IMAGE" -> {
                        // The shared-media dialog is closed before the viewer state is set, so the
                        // two are never shown together.
                        showSharedMediaDialogState.value = false
                        activePhotoViewerState.value = Triple(
                            item.raw.id,
                            item.raw.fileName ?: "Photo",
                            fileBytes
                        )
                    }
                    "VIDEO" -> {
                        // File work runs on the IO dispatcher, and the coroutine resumes in the
                        // scope's own context before it touches Compose state.
                        val videoFile = withContext(Dispatchers.IO) {
                            val saved = DeviceVaultManager.autoSaveMediaToPhoneStorage(
                                context,
                                item.raw.id,
                                "VIDEO",
                                item.raw.fileName,
                                item.raw.fileMimeType,
                                fileBytes
                            )
                            if (saved != null) {
                                saved
                            } else {
                                // When auto-save returns null, a cache file named from the message
                                // id with an mp4 extension is used instead.
                                val cacheFile = DeviceVaultManager.getMediaCacheFile(context, "vid_${item.raw.id}", "mp4")
                                // The cache is rewritten only when the file is missing or its
                                // length differs. For example, a 5000-byte cached file is reused
                                // for 5000 new bytes, while a 4096-byte one is overwritten.
                                if (!cacheFile.exists() || cacheFile.length() != fileBytes.size.toLong()) {
                                    cacheFile.writeBytes(fileBytes)
                                }
                                cacheFile
                            }
                        }
                        showSharedMediaDialogState.value = false
                        activeVideoViewerState.value = Triple(
                            item.raw.id,
                            item.raw.fileName ?: "Video",
                            videoFile
                        )
                    }
                    else -> {
                        val savedFile = withContext(Dispatchers.IO) {
                            DeviceVaultManager.autoSaveMediaToPhoneStorage(
                                context,
                                item.raw.id,
                                "FILE",
                                item.raw.fileName,
                                item.raw.fileMimeType,
                                fileBytes
                            )
                        }
                        // The short-circuit skips the open call when saving returned null, so
                        // openedInApp is false in that case.
                        val openedInApp = savedFile != null && DeviceVaultManager.openFileInAppOrViewer(
                            context,
                            savedFile,
                            item.raw.fileMimeType
                        )
                        if (!openedInApp) {
                            // When the file could not be saved or opened, the bytes go to the save
                            // callback tagged as FILE, with the raw name and MIME type.
                            onSaveChatMediaToPhone(
                                item.raw.id,
                                "FILE",
                                item.raw.fileName,
                                item.raw.fileMimeType,
                                fileBytes
                            )
                        }
                    }
                }
            }
        }
    }
}

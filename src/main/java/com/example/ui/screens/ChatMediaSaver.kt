/*
 * Saves a chat file's name, MIME type and bytes to phone storage under the message id in a
 * launched coroutine, then tries to open the saved file, and hands everything to the save callback
 * if either step fails.
 */
package com.example.ui.screens

import com.example.data.EncryptedMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatMediaSaver(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val onSaveChatMediaToPhone: (String, String, String, String?, ByteArray) -> Unit,
    private val rawMsg: EncryptedMessage
) : (String, String?, ByteArray) -> Unit {
    override fun invoke(name: String, mime: String?, bytes: ByteArray) {
        scope.launch {
            // The write runs on Dispatchers.IO; the type is always "FILE" here, whereas
            // ChatMediaFallbackSaver passes the message's own type.
            val savedFile = withContext(Dispatchers.IO) {
                com.example.storage.DeviceVaultManager.autoSaveMediaToPhoneStorage(
                    context,
                    rawMsg.id,
                    "FILE",
                    name,
                    mime,
                    bytes
                )
            }
            // The && short-circuits, so opening is only attempted when the save returned a file.
            val launched = savedFile != null && com.example.storage.DeviceVaultManager.openFileInAppOrViewer(context, savedFile, mime)
            // Fall back to the save callback when the file could not be saved or opened.
            if (!launched) {
                onSaveChatMediaToPhone(rawMsg.id, "FILE", name, mime, bytes)
            }
        }
    }
}

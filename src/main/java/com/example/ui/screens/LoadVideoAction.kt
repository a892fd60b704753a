/*
 * Gets a video message's bytes, stores them as a local file and opens the video viewer on that
 * file. Invoking it marks the message as loading. A coroutine then uses the inline bytes or
 * fetches them and clears the loading mark. It either reports that the video is unavailable or
 * writes the file on the IO dispatcher and gives the message id, title and file to the viewer
 * state.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.EncryptedMessage
import com.example.storage.DeviceVaultManager

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoadVideoAction(
    private val scope: CoroutineScope,
    private val loadingVideoMsgId: MutableState<String?>,
    private val onLoadMessageMediaBytes: suspend (EncryptedMessage) -> ByteArray?,
    private val onShowMessage: (String) -> Unit,
    private val context: Context,
    private val activeVideoViewer: MutableState<Triple<String, String, File>?>
) : (EncryptedMessage, ByteArray?) -> Unit {
    override fun invoke(msg: EncryptedMessage, inlineBytes: ByteArray?) {
        // This is set before launching so the loading indicator shows at once.
        loadingVideoMsgId.value = msg.id
        scope.launch {
            // Inline bytes skip the fetch entirely.
            val bytes = inlineBytes ?: onLoadMessageMediaBytes(msg)
            loadingVideoMsgId.value = null
            if (bytes == null || bytes.isEmpty()) onShowMessage("Video unavailable offline")
            else {
                val diskFile = withContext(Dispatchers.IO) {
                    // Fall back to the media cache when the video is not saved to phone storage
                    DeviceVaultManager.autoSaveMediaToPhoneStorage(
                        context, msg.id, "VIDEO", msg.fileName, msg.fileMimeType, bytes
                    ) ?: DeviceVaultManager.getMediaCacheFile(context, "vid_${msg.id}", "mp4").apply {
                        // The cache file is written only when it is missing or its length differs
                        // from the bytes, so a 0-byte leftover gets replaced.
                        if (!exists() || length() != bytes.size.toLong()) writeBytes(bytes)
                    }
                }
                activeVideoViewer.value = Triple(msg.id, msg.fileName ?: "Video", diskFile)
            }
        }
    }
}

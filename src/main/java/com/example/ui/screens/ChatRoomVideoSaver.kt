/*
 * Reads a video file on the IO dispatcher and passes its bytes to a save callback labelled as an
 * MP4 video. If nothing could be read, it reports a message instead.
 */
package com.example.ui.screens

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatRoomVideoSaver(
    private val onSaveChatMediaToPhone: (String, String, String?, String?, ByteArray) -> Unit,
    private val videoMsgId: String,
    private val videoTitle: String,
    private val onShowMessage: (String) -> Unit,
    private val videoFile: File,
) {
    suspend operator fun invoke() {
        val bytes = withContext(Dispatchers.IO) {
            // Any read failure becomes null, so a missing or unreadable file takes the same
            // fallback path as an empty one.
            try { videoFile.readBytes() } catch (_: Exception) { null }
        }
        if (bytes != null && bytes.isNotEmpty()) {
            onSaveChatMediaToPhone(
                videoMsgId,
                "VIDEO",
                videoTitle,
                "video/mp4",
                bytes
            )
        } else {
            // This runs for both null and zero-length reads, so the save callback never receives
            // empty bytes.
            onShowMessage("Video unavailable")
        }
    }
}

/*
 * Maps a chat message type to a media category and derives an extension, MIME type and file name.
 * It then writes the bytes under the organized folder and replaces the index entry for that
 * message. Exceptions inside the try become a failed Result.
 */
package com.example.storage

import android.content.Context

import java.io.File

/**
 * Writes a chat message's media into the phone's organized media folder for its
 * message type and records it in the Saved Media library, replacing any earlier
 * entry for the same message. Returns the saved entry.
 */
suspend fun SavedMediaManager.saveChatMediaToPhoneInternal(
    context: Context,
    bytes: ByteArray,
    messageType: String,
    fileName: String?,
    mimeType: String?,
    messageId: String,
    subtitle: String?
): Result<SavedMediaEntry> {
    // This call sits outside the try, so anything it throws propagates instead of becoming a
    // failed Result.
    ensureLoaded(context)
    return try {
        if (bytes.isEmpty()) return Result.failure(IllegalStateException("Media is empty"))

        // STICKER is stored as IMAGE, and any other unmatched string falls to DOCUMENT.
        val mediaType = when (messageType) {
            "VIDEO" -> "VIDEO"
            "AUDIO" -> "AUDIO"
            "IMAGE", "STICKER" -> "IMAGE"
            else -> "DOCUMENT"
        }
        // The file name's suffix is kept only when it is non-blank and at most six characters. For
        // example, clip.mov gives mov, while notes or x.backup1 get the type default.
        val ext = fileName?.substringAfterLast('.', "")
            ?.takeIf { it.isNotBlank() && it.length <= 6 }
            ?: when (mediaType) {
                "AUDIO" -> "m4a"
                "VIDEO" -> "mp4"
                "IMAGE" -> "jpg"
                else -> "bin"
            }
        // An AUDIO entry with no MIME type becomes audio/mpeg only for the mp3 extension.
        val resolvedMime = mimeType?.takeIf { it.isNotBlank() } ?: when (mediaType) {
            "AUDIO" -> if (ext == "mp3") "audio/mpeg" else "audio/mp4"
            "VIDEO" -> "video/mp4"
            "IMAGE" -> "image/jpeg"
            else -> "application/octet-stream"
        }
        val title = fileName?.substringBeforeLast('.')
            ?: "OLI_OTYA_${mediaType}_${messageId.take(6)}"
        val cleanTitle = SavedMediaManager.sanitizeFileName(title, "OLI_OTYA_${messageId.take(6)}")
        // For example, cleaned title photo, id abc123xyz and ext jpg give photo_abc123.jpg.
        val displayName = "${cleanTitle}_${messageId.take(6)}.$ext"

        // Only rewrite the copy when it is missing or differs in size.
        val targetDir = DeviceVaultManager.getOrganizedMediaDir(context, messageType)
        var mirrorFile = File(targetDir, displayName)
        // When another message's entry already holds this name, the whole id keeps the two apart.
        if (_savedMedia.value.any { it.localPath == mirrorFile.absolutePath && it.id != "chat_$messageId" }) {
            mirrorFile = File(targetDir, "${cleanTitle}_${SavedMediaManager.sanitizeFileName(messageId, messageId.take(6))}.$ext")
        }
        // The check uses size alone, so same-length bytes leave the existing file untouched.
        if (!mirrorFile.exists() || mirrorFile.length() != bytes.size.toLong()) {
            mirrorFile.writeBytes(bytes)
        }

        // A fixed id per message makes repeat saves replace the entry instead of adding another.
        val entryId = "chat_$messageId"
        val entry = SavedMediaEntry(
            id = entryId,
            title = fileName?.takeIf { it.isNotBlank() } ?: displayName,
            kind = mediaType,
            sourceType = "CHAT",
            localPath = mirrorFile.absolutePath,
            contentUri = null,
            mimeType = resolvedMime,
            sizeBytes = bytes.size.toLong(),
            savedAtMs = System.currentTimeMillis(),
            subtitle = subtitle.orEmpty()
        )
        synchronized(lock) {
            // The new entry is prepended and any same-id entry is dropped. The list is then
            // re-sorted and persisted while the lock is still held.
            _savedMedia.value = (listOf(entry) + _savedMedia.value.filterNot { it.id == entry.id })
                .sortedByDescending { it.savedAtMs }
            persistIndexLocked(context)
        }
        Result.success(entry)
    } catch (e: Exception) {
        Result.failure(e)
    }
}

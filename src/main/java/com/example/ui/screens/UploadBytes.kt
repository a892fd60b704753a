/*
 * Writes the picked video to a temp file, brands a copy with the user's tag, and returns the
 * branded bytes or the original ones; the finally block deletes both temp files whether branding
 * succeeds or throws.
 */
package com.example.ui.screens

import kotlin.io.readBytes
import kotlin.io.writeBytes

internal suspend fun uploadBytes(
    rawTmp: java.io.File,
    pickedVid: com.example.storage.DeviceVaultManager.PickedVideoOrMovie,
    myProfile: com.example.data.UserPublic,
    context: android.content.Context,
    brandedTmp: java.io.File
): ByteArray {
    return try {
        rawTmp.writeBytes(pickedVid.bytes)
        // The tag prefers @username, then the display name, then a fixed default when both are
        // blank.
        val tag = myProfile.username.takeIf { it.isNotBlank() }?.let { "@$it" }
            ?: (myProfile.displayName.takeIf { it.isNotBlank() } ?: "OZARA+")
        val ok = com.example.video.OzaraVideoWatermarkProcessor.brandVideoFile(
            context,
            rawTmp,
            brandedTmp,
            tag
        )
        // Fall back to the original bytes if branding failed or the result is empty or too large
        if (ok && brandedTmp.exists() && brandedTmp.length() in 1L..30_000_000L) {
            brandedTmp.readBytes()
        } else {
            pickedVid.bytes
        }
    } finally {
        // Each delete is wrapped separately so a failure on one doesn't skip the other.
        runCatching { rawTmp.delete() }
        runCatching { brandedTmp.delete() }
    }
}

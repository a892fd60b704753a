/*
 * Watermarks the recording in rawFile into a new cache file, falls back to the raw file if that
 * fails, and loads the result with a 30_000_000 cap; both cache files are then deleted, and the
 * loaded video is published through the shared states or a failure message is shown.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.data.UserPublic
import com.example.storage.DeviceVaultManager
import com.example.video.OzaraVideoWatermarkProcessor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Continuation after system video recorder saves to cache (TikTok-style watermark, then editor). */
internal class RecordVideoLauncherHandler(
    private val context: Context,
    private val myProfile: UserPublic,
    private val rawFile: File,
    private val pendingVideoEdit: MutableState<DeviceVaultManager.PickedVideoOrMovie?>,
    private val pendingVideoAlreadyBranded: MutableState<Boolean>,
    private val onShowMessage: (String) -> Unit
) {
    suspend operator fun invoke() {
        onShowMessage("Applying official OZARA+ TikTok logo...")
        // Timestamped name keeps successive branded outputs from overwriting each other.
        val brandedOut = File(context.cacheDir, "chat_vid_branded_${System.currentTimeMillis()}.mp4")
        // Prefers "@username"; a blank username falls back to displayName, and if that is blank
        // too the handle becomes "OZARA+".
        val handle = myProfile.username.takeIf { it.isNotBlank() }?.let { "@$it" }
            ?: myProfile.displayName.ifBlank { "OZARA+" }
        val brandedOk = withContext(Dispatchers.IO) {
            OzaraVideoWatermarkProcessor.brandVideoFile(context, rawFile, brandedOut, handle)
        }
        val finalFile = if (brandedOk) brandedOut else rawFile
        val picked = withContext(Dispatchers.IO) {
            DeviceVaultManager.readPickedVideoOrMovie(
                context,
                Uri.fromFile(finalFile),
                30_000_000
            )
        }
        // The picked video has been read; temporary files are no longer needed
        withContext(Dispatchers.IO) {
            runCatching { brandedOut.delete() }
            runCatching { rawFile.delete() }
        }
        if (picked == null) {
            onShowMessage("Could not prepare recorded video (max 30 MB)")
        } else {
            // Set before pendingVideoEdit so whatever reacts to the new edit reads a matching
            // flag; it is true only when the watermarked file was the one loaded.
            pendingVideoAlreadyBranded.value = brandedOk
            pendingVideoEdit.value = picked
        }
    }
}

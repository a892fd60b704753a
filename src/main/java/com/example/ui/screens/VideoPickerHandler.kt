/*
 * Loads a video chosen by the user through DeviceVaultManager with a 30_000_000 cap, then either
 * shows a failure message or publishes the result for editing through the shared states.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.storage.DeviceVaultManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Import picked video and hand it to the editor. */
internal class VideoPickerHandler(
    private val context: Context,
    private val onShowMessage: (String) -> Unit,
    private val pendingVideoEdit: MutableState<DeviceVaultManager.PickedVideoOrMovie?>,
    private val pendingVideoAlreadyBranded: MutableState<Boolean>,
) {
    suspend operator fun invoke(uri: Uri) {
        onShowMessage("Preparing video...")
        val picked = withContext(Dispatchers.IO) {
            DeviceVaultManager.readPickedVideoOrMovie(
                context,
                uri,
                30_000_000
            )
        }
        if (picked == null) {
            onShowMessage("Could not prepare selected video (max 30 MB)")
        } else {
            // Cleared because this path never watermarks, so a flag left true by an earlier
            // recording must not carry over.
            pendingVideoAlreadyBranded.value = false
            pendingVideoEdit.value = picked
        }
    }
}

/*
 * Cancels a pending media upload by stopping its job if one exists, dropping every list entry with
 * its id, then reporting it.
 */
package com.example.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class CancelUploadAction(
    private val upload: PendingMediaUpload,
    private val pendingUploads: SnapshotStateList<PendingMediaUpload>,
    private val onShowMessage: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        upload.job?.cancel()
        pendingUploads.removeAll { it.id == upload.id }
        onShowMessage("Cancelled ${upload.label}")
    }
}

/*
 * Exposes a backup file through the app's FileProvider and then offers it as JSON through the
 * system chooser. Any failure is returned as a failed Result, including a file outside the
 * provider's configured paths.
 */
package com.example.ui

import android.content.Intent

import androidx.core.content.FileProvider

import java.io.File

internal fun MobiChatViewModel.shareFullBackup(file: File): Result<Unit> = runCatching {
    // The authority must match the declared FileProvider authority, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(
        appContext,
        "${appContext.packageName}.fileprovider",
        file
    )
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "application/json"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, "OLI OTYA Chat Backup")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    val chooser = Intent.createChooser(sendIntent, "Save Backup to Drive / Files")
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    appContext.startActivity(chooser)
}

/*
 * Exposes a pending upload's current progress value through a callable object.
 */
package com.example.ui.screens

internal class UploadProgressProvider(
    private val upload: PendingMediaUpload
) {
    operator fun invoke(): Float = upload.progress
}

/*
 * Returns whatever DeviceVaultManager.readPickedFile yields for the picked Uri, including null.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import com.example.storage.DeviceVaultManager

internal class FileReadLambda(
    val context: Context,
    val uri: Uri
) {
    suspend operator fun invoke() = DeviceVaultManager.readPickedFile(context, uri)
}

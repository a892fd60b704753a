/*
 * Returns a deferred menu action that calls openOrShareVaultFile with forceShare true for this
 * file.
 */
package com.example.ui.screens

import android.content.Context
import com.example.storage.DeviceVaultManager
import com.example.storage.VaultFile

internal fun shareVaultFileOption(context: Context, file: VaultFile): () -> Unit {
    return { DeviceVaultManager.openOrShareVaultFile(context, file, forceShare = true) }
}

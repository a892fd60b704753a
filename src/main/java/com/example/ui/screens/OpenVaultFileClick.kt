/*
 * Returns a deferred click handler that opens the given vault file, with forceShare set to false.
 */
package com.example.ui.screens

import android.content.Context
import com.example.storage.DeviceVaultManager
import com.example.storage.VaultFile

internal fun openVaultFileClick(context: Context, file: VaultFile): () -> Unit {
    return { DeviceVaultManager.openOrShareVaultFile(context, file, forceShare = false) }
}

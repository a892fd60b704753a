/*
 * Returns a deferred menu action that passes forceShare false, the same call the click handler
 * makes.
 */
package com.example.ui.screens

import android.content.Context
import com.example.storage.DeviceVaultManager
import com.example.storage.VaultFile

private fun openVaultFileOption(context: Context, file: VaultFile): () -> Unit {
    return { DeviceVaultManager.openOrShareVaultFile(context, file, forceShare = false) }
}

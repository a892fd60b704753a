/*
 * Returns a deferred action that only records the file as awaiting delete confirmation; it deletes
 * nothing.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.storage.VaultFile

internal fun confirmDeleteVaultFileOption(
    file: VaultFile,
    confirmDeleteVaultFile: MutableState<VaultFile?>
): () -> Unit {
    return { confirmDeleteVaultFile.value = file }
}

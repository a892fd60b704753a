/*
 * Saves an already-read picked file to phone storage under a local id built from the current time
 * and tagged FILE, taking the name, MIME type and bytes from the Triple.
 */
package com.example.ui.screens

import android.content.Context
import com.example.storage.DeviceVaultManager
import kotlin.Triple

internal class FileSaveLambda(
    val context: Context,
    val picked: Triple<String, String, ByteArray>
) {
    suspend operator fun invoke() = DeviceVaultManager.autoSaveMediaToPhoneStorage(
        context,
        "local_${System.currentTimeMillis()}",
        "FILE",
        picked.first,
        picked.second,
        picked.third
    )
}

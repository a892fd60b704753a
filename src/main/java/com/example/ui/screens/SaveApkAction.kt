/*
 * Saves the installed APK on the IO dispatcher and raises a busy flag while that work runs. A
 * returned path is reported through the message callback. A null result instead launches the
 * export picker, with the APK's file name as its argument. If launching the picker throws, the APK
 * is shared instead.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.example.storage.DeviceVaultManager
import com.example.storage.InstalledApkMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveApkAction(
        private val onShowMessage: (String) -> Unit,
        private val exportApkLauncher: ManagedActivityResultLauncher<String, Uri?>,
        private val installedApk: InstalledApkMeta,
        private val context: Context,
        private val isSavingApk: MutableState<Boolean>,
    ) {
        suspend fun run() {
            isSavingApk.value = true
            val savedPath =
                withContext(Dispatchers.IO) { DeviceVaultManager.saveInstalledApkToDownloads(context) }
            // The flag is cleared before branching, so the busy state has ended by the time the
            // picker or the share starts.
            isSavingApk.value = false

            if (savedPath != null) {
                onShowMessage("APK saved to $savedPath")
            } else {
                try {
                    exportApkLauncher.launch(installedApk.fileName)
                } catch (e: Exception) {
                    // Fallback: share the APK
                    DeviceVaultManager.shareInstalledApk(context)
                }
            }
        }
    }

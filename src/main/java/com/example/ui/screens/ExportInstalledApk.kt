/*
 * Copies the installed APK to a chosen Uri on the IO dispatcher, raises a saving flag during the
 * copy, then reports success or failure by message.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.storage.DeviceVaultManager
import com.example.storage.InstalledApkMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportInstalledApk(
    onShowMessage: (String) -> Unit,
    installedApk: InstalledApkMeta,
    isSavingApk: MutableState<Boolean>,
    context: Context,
    uri: Uri
) {
    isSavingApk.value = true
    val ok = withContext(Dispatchers.IO) {
        DeviceVaultManager.exportInstalledApkToUri(context, uri)
    }
    isSavingApk.value = false
    // installedApk supplies only the name shown in the message. The export call receives only the
    // context and the Uri.
    onShowMessage(if (ok) "Exported ${installedApk.fileName}" else "APK export failed")
}

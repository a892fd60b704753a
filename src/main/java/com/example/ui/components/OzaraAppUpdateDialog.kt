/*
 * Shows a modal prompt for a new app build, built from an AppUpdateConfig and the current
 * AppUpdateDownloadState, and switches its body and buttons as the download moves through idle,
 * downloading, paused and ready to install. The composable keeps no state of its own. Every user
 * action goes back through the callback lambdas, and the dialog only changes when the caller
 * passes in a new downloadState. When isForced is true, the dialog cannot be dismissed and no
 * Later button appears, which leaves only the download and install path. The Install button calls
 * AppUpdateManager.installApk itself instead of using a callback.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.example.data.AppUpdateConfig
import com.example.storage.AppUpdateDownloadState
import com.example.storage.AppUpdateManager
import com.example.ui.theme.LiveCrimson
import com.example.ui.theme.WhatsAppGreen
import java.io.File

@Composable
fun OzaraAppUpdateDialog(
    config: AppUpdateConfig,
    downloadState: AppUpdateDownloadState,
    isForced: Boolean,
    isTestPreview: Boolean = false,
    onStartOrResume: (String) -> Unit,
    onPause: () -> Unit,
    onCancel: () -> Unit,
    onLater: () -> Unit
) {
    // The context is read here in composable scope because LocalContext.current cannot be read
    // inside the non-composable onClick lambda of the Install button.
    val context = LocalContext.current

    // The same isForced flag also guards onDismissRequest below, so a forced dialog never calls
    // onLater from a back press or an outside tap.
    val dialogProperties = DialogProperties(
        dismissOnBackPress = !isForced,
        dismissOnClickOutside = !isForced
    )

    AlertDialog(
        onDismissRequest = {
            if (!isForced) {
                onLater()
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
        properties = dialogProperties,
        title = {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = if (isTestPreview) "OZARA+ Update Preview" else "OZARA+ Update Available",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // When latestVersion is blank, the code stands in for it. For example,
                // latestVersionCode 42 with a blank name shows "v42 (Code 42)".
                val versionDisplay = config.latestVersion.ifBlank { config.latestVersionCode.toString() }
                // The "Current" part is fixed text and is not read from the installed build.
                Text(
                    text = "v$versionDisplay (Code ${config.latestVersionCode}) • Current v12.0",
                    color = WhatsAppGreen,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The tinted notice appears only in forced mode and sits above the config's own
                // message.
                if (isForced) {
                    Surface(
                        color = LiveCrimson.copy(alpha = 0.16f),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text(
                            text = "Critical backend fixes and upload fixes are available. SHADE, AI Intelligence, and Status remain compiled in this build and are powered by backend config.",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(10.dp)
                        )
                    }
                }

                // A blank updateMessage is skipped entirely, so no empty Text takes up space in
                // the spaced column.
                if (config.updateMessage.isNotBlank()) {
                    Text(
                        text = config.updateMessage,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp
                    )
                }

                // The "What's New:" heading appears only when there is at least one bullet.
                if (config.whatsNewBullets.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("What's New:", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        config.whatsNewBullets.forEach { bullet ->
                            Text(
                                text = "• $bullet",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.sp
                            )
                        }
                    }
                }

                // Progress area
                if (downloadState.isDownloading || downloadState.isPaused) {
                    // The progress block shows while downloading or paused, so a paused download
                    // still shows how far it got.
                    Spacer(modifier = Modifier.height(4.dp))
                    // The percent is clamped before scaling, so 45 gives 0.45, 130 gives 1.0 and
                    // -5 gives 0.0.
                    LinearProgressIndicator(
                        progress = { downloadState.progressPercent.coerceIn(0, 100) / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = WhatsAppGreen
                    )
                    // Without a status from the download state, a generic line appears in its
                    // place.
                    Text(
                        text = downloadState.statusText.ifBlank { "Downloading APK..." },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }

                // The error appears in every state. After a failure it can show beside the idle
                // Download button.
                downloadState.errorMessage?.let { errorMessage ->
                    Text(
                        text = errorMessage,
                        color = LiveCrimson,
                        fontSize = 12.sp
                    )
                }
            }
        },
        confirmButton = {
            if (downloadState.isReadyToInstall && !downloadState.downloadedApkPath.isNullOrBlank()) {
                // The install branch is checked first and needs both the ready flag and a
                // non-blank path. The !! in onClick reads the same captured downloadState, so the
                // path cannot be null there.
                Button(
                    onClick = {
                        val file = File(downloadState.downloadedApkPath!!)
                        AppUpdateManager.installApk(context, file)
                    },
                    modifier = Modifier.testTag("update_install_apk_btn"),
                    colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen)
                ) {
                    Text("Install")
                }
            } else if (downloadState.isDownloading) {
                // During an active download the only actions are Pause and Cancel, and nothing
                // restarts the download.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(onClick = onPause) {
                        Text("Pause")
                    }
                    TextButton(onClick = onCancel) {
                        Text("Cancel", color = LiveCrimson)
                    }
                }
            } else if (downloadState.isPaused) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Resume reuses onStartOrResume with the same updateUrl, so the caller must
                    // tell a fresh start apart from a resume.
                    Button(
                        onClick = { onStartOrResume(config.updateUrl) },
                        colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen)
                    ) {
                        Text("Resume")
                    }
                    TextButton(onClick = onCancel) {
                        Text("Cancel", color = LiveCrimson)
                    }
                }
            } else {
                // This fallback covers idle, failed, and ready-without-path states, and it starts
                // the download through the same callback as Resume.
                Button(
                    onClick = { onStartOrResume(config.updateUrl) },
                    modifier = Modifier.testTag("update_download_apk_btn"),
                    colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen)
                ) {
                    Text("Download & Install")
                }
            }
        },
        dismissButton = {
            if (!isForced && !downloadState.isDownloading) {
                // Later is hidden while downloading and in forced mode but shows when paused.
                // While downloading in a non-forced dialog, a back press still reaches onLater
                // through onDismissRequest.
                TextButton(
                    onClick = onLater,
                    modifier = Modifier.testTag("update_later_btn")
                ) {
                    // Preview mode only changes the wording. The button still calls onLater.
                    Text(if (isTestPreview) "Close Preview" else "Later")
                }
            }
        }
    )
}

/*
 * Checks the update dialog by rendering it with a state held in mutableStateOf, so the test can
 * move it through idle, downloading, paused and ready-to-install and watch it recompose. Button
 * presses are recorded as strings through the callbacks. The install step is checked through the
 * activity the application starts. A second test shows that a forced update offers no way to defer
 * it.
 */
package com.example.ui.components

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppUpdateConfig
import com.example.storage.AppUpdateDownloadState
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OzaraAppUpdateDialogTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun close() = closeUi()

    @Test
    fun showsThePublishedUpdateAndDrivesItsDownload() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val config = AppUpdateConfig(latestVersion = "12.4", latestVersionCode = 124, updateUrl = "https://updates.example/ozara.apk",
            updateMessage = "Faster uploads", whatsNewBullets = listOf("Voice notes lock"))
        // Replacing state.value below recomposes the shown dialog without showing it again.
        val state = mutableStateOf(AppUpdateDownloadState())
        val calls = mutableListOf<String>()
        showUi {
            OzaraAppUpdateDialog(config, state.value, isForced = false, onStartOrResume = { calls += "start $it" },
                onPause = { calls += "pause" }, onCancel = { calls += "cancel" }, onLater = { calls += "later" })
        }
        // The header line combines the published version and code with the running app's version.
        compose.onNodeWithText("v12.4 (Code 124) • Current v12.0").assertExists()
        compose.onNodeWithText("Faster uploads").assertExists()
        compose.onNodeWithText("• Voice notes lock").assertExists()
        // Download passes the config's update URL to onStartOrResume.
        compose.onNodeWithTag("update_download_apk_btn").performClick()

        state.value = AppUpdateDownloadState(isDownloading = true, progressPercent = 45, statusText = "45% of 20 MB")
        compose.onNodeWithText("45% of 20 MB").assertExists()
        // While downloading, the Later button is not offered.
        compose.onNodeWithTag("update_later_btn").assertDoesNotExist()
        compose.onNodeWithText("Pause").performClick()

        state.value = AppUpdateDownloadState(isPaused = true, progressPercent = 45)
        compose.onNodeWithText("Resume").performClick()
        compose.onNodeWithText("Cancel").performClick()
        // Resume calls onStartOrResume with the same URL as the first download, so the list holds
        // two identical start entries around the pause.
        assertEquals(listOf("start https://updates.example/ozara.apk", "pause", "start https://updates.example/ozara.apk", "cancel"), calls)

        // The install step is given a real file at downloadedApkPath. The intent it starts is
        // expected to be a view intent typed as an Android package archive.
        val apk = File(app.filesDir, "updates/OLI_OTYA_update.apk").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        state.value = AppUpdateDownloadState(isReadyToInstall = true, progressPercent = 100, downloadedApkPath = apk.path)
        compose.onNodeWithTag("update_install_apk_btn").performClick()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun aForcedUpdateCannotBePutOff() {
        showUi {
            OzaraAppUpdateDialog(AppUpdateConfig(latestVersion = "13.0"), AppUpdateDownloadState(), isForced = true,
                onStartOrResume = {}, onPause = {}, onCancel = {}, onLater = {})
        }
        // isForced removes Later even in the idle state, leaving the download button.
        compose.onNodeWithTag("update_download_apk_btn").assertExists()
        compose.onNodeWithTag("update_later_btn").assertDoesNotExist()
    }
}

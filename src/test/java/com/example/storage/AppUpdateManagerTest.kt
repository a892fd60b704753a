/*
 * Exercises the process-wide update manager against a local HTTP server that serves a fixed byte
 * array in delayed chunks, reading progress from its state flow. One test pauses part-way, resumes
 * with a single Range request, compares the file byte for byte and launches the installer. The
 * other cancels, hits a 404 and checks which configs count as updates. Each test cancels first,
 * because the state and the partial file outlive a test.
 */
package com.example.storage

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.TestHttpServer
import com.example.clearFileProviderCache
import com.example.data.AppUpdateConfig
import com.example.waitUntil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * A non-constant pattern, so a resumed file that lost or repeated a range fails the byte
     * comparison.
     */
    private val apk = ByteArray(600_000) { (it % 251).toByte() }
    private val state get() = AppUpdateManager.state.value

    @Before
    fun setUp() {
        clearFileProviderCache()
        AppUpdateManager.cancelDownload(context)
    }

    @Test
    fun updateDownloadsFromTheConfigUrlPausesResumesAndInstalls() {
        // The 30 ms chunk delay keeps the download running long enough to pause it after its first
        // bytes.
        TestHttpServer(mapOf("/ozara.apk" to apk), chunkDelayMs = 30).use { server ->
            val config = AppUpdateConfig(latestVersionCode = 13, updateUrl = server.url("/ozara.apk"))
            assertTrue(AppUpdateManager.isUpdateAvailable(config))
            AppUpdateManager.startOrResumeDownload(context, config.updateUrl, scope)
            waitUntil { state.downloadedBytes > 0 }
            AppUpdateManager.pauseDownload()
            assertTrue(state.isPaused && !state.isDownloading)
            assertTrue(state.statusText.startsWith("Paused at"))

            AppUpdateManager.startOrResumeDownload(context, config.updateUrl, scope)
            waitUntil { state.isReadyToInstall }
            // Exactly one resume request carried bytes=N-, and N (123456 from bytes=123456-) is
            // past zero, so the transfer continued rather than restarted.
            assertEquals(1, server.rangeHeaders.size)
            assertTrue(server.rangeHeaders[0].removePrefix("bytes=").removeSuffix("-").toLong() > 0)
            val file = File(state.downloadedApkPath!!)
            assertTrue(file.readBytes().contentEquals(apk))
            assertEquals(100, state.progressPercent)

            AppUpdateManager.installApk(context, file)
            assertEquals("application/vnd.android.package-archive", shadowOf(context).nextStartedActivity.type)
        }
    }

    @Test
    fun cancelDeletesThePartialFileAndFailuresAreReported() {
        TestHttpServer(mapOf("/ozara.apk" to apk), chunkDelayMs = 30).use { server ->
            AppUpdateManager.startOrResumeDownload(context, server.url("/ozara.apk"), scope)
            waitUntil { state.downloadedBytes > 0 }
            AppUpdateManager.cancelDownload(context)
            // Cancel restores the default state and deletes the partial file.
            assertEquals(AppUpdateDownloadState(), state)
            assertFalse(File(context.filesDir, "updates/OLI_OTYA_update.apk").exists())

            AppUpdateManager.startOrResumeDownload(context, server.url("/missing.apk"), scope)
            waitUntil { !state.isDownloading }
            assertEquals("Download failed: Server answered HTTP 404", state.errorMessage)
            assertFalse(state.isPaused || state.isReadyToInstall)
        }
        // Version 12 is not an update, and neither is 20 in an inactive config.
        assertFalse(AppUpdateManager.isUpdateAvailable(AppUpdateConfig(latestVersionCode = 12, updateUrl = "u")))
        assertFalse(AppUpdateManager.isUpdateAvailable(AppUpdateConfig(active = false, latestVersionCode = 20, updateUrl = "u")))
    }
}

/*
 * Records a live HLS channel from a local server that serves a master playlist, one media playlist
 * and two segments. It then stops and stores the capture in saved media, reading progress from the
 * recorder's shared state flow. A second test checks that a channel with only an embed URL is
 * refused with an error that clearError removes.
 */
package com.example.tv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.TestHttpServer
import com.example.data.TvChannel
import com.example.storage.SavedMediaEntry
import com.example.storage.SavedMediaManager
import com.example.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvStreamRecorderTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun liveHlsStreamIsRecordedFromItsBestVariantAndSaved() {
        val seg0 = ByteArray(3000) { 1 }
        val seg1 = ByteArray(2000) { 2 }
        val routes = mapOf(
            "/live/master.m3u8" to "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2500000\nhd/high.m3u8\n",
            "/live/hd/high.m3u8" to "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg0.ts\n#EXTINF:2,\nseg1.ts\n",
        ).mapValues { it.value.toByteArray() } + mapOf("/live/hd/seg0.ts" to seg0, "/live/hd/seg1.ts" to seg1)
        TestHttpServer(routes).use { server ->
            var saved: SavedMediaEntry? = null
            val messages = mutableListOf<String>()
            TvStreamRecorder.startRecording(context, TvChannel("ntv", "NTV Uganda", url = server.url("/live/master.m3u8"))) { messages += it }
            // Both segments are in once the file holds 3000 + 2000 = 5000 bytes.
            waitUntil { TvStreamRecorder.state.value.fileBytes == 5000L }
            assertTrue(TvStreamRecorder.state.value.isRecording)

            TvStreamRecorder.stopRecording(context, onSaved = { saved = it }, onMessage = { messages += it })
            // Branding runs Media3's Transformer, which cannot export under Robolectric: the raw stream is saved.
            waitUntil(timeoutMs = 30_000) { saved != null }
            val entry = saved!!
            assertEquals(listOf("Saved to OLI OTYA • My Saved"), messages)
            assertEquals("TV" to "VIDEO", entry.sourceType to entry.kind)
            // The name holds the channel name with underscores for spaces and keeps the raw .ts
            // extension.
            assertTrue(entry.localPath.endsWith(".ts") && entry.localPath.contains("OLI OTYA Video/OZARA_PLUS_NTV_Uganda_"))
            assertTrue(File(entry.localPath).readBytes().contentEquals(seg0 + seg1))
            assertEquals(entry, SavedMediaManager.savedMedia.value.first())
            // The state returns to its defaults except for the last saved entry, and the temporary
            // capture files in the cache are then removed.
            assertEquals(TvRecordingState(lastSavedEntry = entry), TvStreamRecorder.state.value)
            waitUntil { context.cacheDir.listFiles()!!.none { it.name.startsWith("tv_rec_tmp_") } }
        }
    }

    @Test
    fun embedChannelsCannotBeRecorded() {
        var error: String? = null
        TvStreamRecorder.startRecording(context, TvChannel("yt", "Web TV", embedUrl = "https://example.invalid/embed")) { error = it }
        // The refusal text reaches both the callback and the state.
        assertEquals(error, TvStreamRecorder.state.value.error)
        assertTrue(error!!.startsWith("Select a live HLS channel"))
        TvStreamRecorder.clearError()
        assertEquals(null, TvStreamRecorder.state.value.error)
    }
}

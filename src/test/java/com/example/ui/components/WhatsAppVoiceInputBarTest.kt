/*
 * Drives the voice input bar by pressing and holding its mic button under a manual clock, then
 * releasing it in place or after a drag to the left. holdMic grants the microphone permission,
 * shows the bar, and fills the single voice_ file in the cache before release so the send has
 * bytes to read. The tests then check what onSendVoice and onShowMessage received and that no
 * voice_ file remains.
 */
package com.example.ui.components

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WhatsAppVoiceInputBarTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun close() = closeUi()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sent = mutableListOf<Pair<ByteArray, Long>>()
    private val messages = mutableListOf<String>()

    private fun holdMic(ms: Long, dragX: Float = 0f) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The clock is manual, so the hold lasts exactly ms before release.
        compose.mainClock.autoAdvance = false
        showUi {
            WhatsAppVoiceInputBar("", {}, false, {}, false, true, {}, {}, {},
                onSendVoice = { _, bytes, durationMs, _ -> sent += bytes to durationMs }, onShowMessage = { messages += it })
        }
        val mic = compose.onNodeWithContentDescription("Record voice note")
        mic.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(ms)
        // Robolectric's recorder writes nothing: stand in for the microphone's output.
        app.cacheDir.listFiles { f -> f.name.startsWith("voice_") }!!.single().writeBytes(byteArrayOf(1, 2, 3))
        // A drag, when given, comes before up, so release happens at the dragged spot; one frame
        // afterwards lets the release be handled.
        mic.performTouchInput { if (dragX != 0f) moveBy(androidx.compose.ui.geometry.Offset(dragX, 0f)); up() }
        compose.mainClock.advanceTimeByFrame()
    }

    @Test
    fun holdingTheMicRecordsAndSendsAVoiceNote() {
        holdMic(2300)
        assertEquals(1, sent.size)
        assertArrayEquals(byteArrayOf(1, 2, 3), sent[0].first)
        // A 2300 ms hold is expected to be reported as 2000 ms, and the recording file is gone
        // once it has been sent.
        assertEquals(2000L, sent[0].second)
        assertTrue(app.cacheDir.listFiles { f -> f.name.startsWith("voice_") }!!.isEmpty())
    }

    @Test
    fun slidingLeftCancelsAndDeletesTheRecording() {
        // A 300 px drag to the left is far enough to cancel the recording.
        holdMic(1500, dragX = -300f)
        assertTrue(sent.isEmpty())
        assertEquals(listOf("Voice note cancelled"), messages)
        assertTrue(app.cacheDir.listFiles { f -> f.name.startsWith("voice_") }!!.isEmpty())
    }
}

/*
 * Tests GlobalAudioPlayer and MobiSoundEffects against Robolectric's ShadowMediaPlayer and
 * ShadowToneGenerator instead of real audio. Media info is registered for a path before playback,
 * which tells the shadow player that source's duration. The player's state flow is then polled on
 * the main looper. The cases cover play, pause by toggling the same track, cycling the speed,
 * stopping while keeping the speed, loader bytes cached to a file, a null loader reported as an
 * error, and tones gated by an enable flag.
 */
package com.example.audio

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import android.media.ToneGenerator
import com.example.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioPlaybackTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun voiceNotePlaysPausesAndChangesSpeed() {
        // Writes filler bytes so a real file exists at the local path the track points to.
        val file = File(context.filesDir, "vn.m4a").apply { writeBytes(ByteArray(2048) { 1 }) }
        // MediaInfo(4000, 0) gives a 4000 ms duration and no preparation delay, which the
        // durationMs check then reads back.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(4000, 0))
        val track = GlobalAudioTrack("m1", localFilePath = file.absolutePath, fallbackDurationSec = 4)

        GlobalAudioPlayer.playOrToggle(context, track)
        waitUntil { GlobalAudioPlayer.state.value.isPlaying }
        assertEquals(4000L, GlobalAudioPlayer.state.value.durationMs)
        GlobalAudioPlayer.cycleSpeed()
        assertEquals(1.5f, GlobalAudioPlayer.state.value.speed)
        // The same track toggled while playing pauses it; the state updates at once, without
        // waiting on the looper.
        GlobalAudioPlayer.playOrToggle(context, track)
        assertFalse(GlobalAudioPlayer.state.value.isPlaying)
        GlobalAudioPlayer.stopAndClear()
        // The whole state equals a default except speed = 1.5, so stopAndClear keeps the chosen
        // speed and resets the rest.
        assertEquals(GlobalAudioPlaybackState(speed = 1.5f), GlobalAudioPlayer.state.value)
    }

    @Test
    fun voiceNoteFromBytesIsCachedAndMissingAudioIsReported() {
        val bytes = ByteArray(1500) { 7 }
        // Loader bytes are expected in the cache directory under a name built from the track id
        // ("m2" gives global_vn_m2.m4a), so media info is registered for that path first.
        val cached = File(context.cacheDir, "global_vn_m2.m4a")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.absolutePath), ShadowMediaPlayer.MediaInfo(2000, 0))
        GlobalAudioPlayer.playOrToggle(context, GlobalAudioTrack("m2")) { bytes }
        waitUntil { GlobalAudioPlayer.state.value.isPlaying }
        assertTrue(cached.readBytes().contentEquals(bytes))

        // A loader that returns null ends in the error message instead of playback.
        GlobalAudioPlayer.playOrToggle(context, GlobalAudioTrack("m3")) { null }
        waitUntil { GlobalAudioPlayer.state.value.errorMessage == "Audio unavailable" }
    }

    @Test
    fun soundEffectsPlayOnlyWhenEnabled() {
        ShadowToneGenerator.reset()
        MobiSoundEffects.playIncomingMessageSound(false)
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        MobiSoundEffects.playIncomingMessageSound(true)
        MobiSoundEffects.playSentTickSound(true)
        MobiSoundEffects.playDeliveredTickSound(true)
        // The tones must match the call order, and the disabled call must add none.
        assertEquals(
            listOf(ToneGenerator.TONE_PROP_BEEP2, ToneGenerator.TONE_PROP_ACK, ToneGenerator.TONE_PROP_PROMPT),
            ShadowToneGenerator.getPlayedTones().map { it.type() }
        )
        MobiSoundEffects.stopStatusSong()
    }
}

/*
 * Short chat sounds played through one shared ToneGenerator: an incoming-message chime and the
 * sent and delivered ticks. Each call does nothing when the user has turned chat sounds off.
 * stopStatusSong silences whatever tone is still sounding.
 */
package com.example.audio

import android.media.AudioManager
import android.media.ToneGenerator

object MobiSoundEffects {
    private var toneGenerator: ToneGenerator? = null

    fun playIncomingMessageSound(enabled: Boolean) = play(enabled, ToneGenerator.TONE_PROP_BEEP2, 180)

    fun playSentTickSound(enabled: Boolean) = play(enabled, ToneGenerator.TONE_PROP_ACK, 90)

    fun playDeliveredTickSound(enabled: Boolean) = play(enabled, ToneGenerator.TONE_PROP_PROMPT, 70)

    fun stopStatusSong() {
        runCatching { toneGenerator?.stopTone() }
    }

    /** A device without a tone generator leaves the app silent instead of failing. */
    @Synchronized
    private fun play(enabled: Boolean, tone: Int, durationMs: Int) {
        if (!enabled) return
        runCatching {
            val generator = toneGenerator ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70).also { toneGenerator = it }
            generator.startTone(tone, durationMs)
        }
    }
}

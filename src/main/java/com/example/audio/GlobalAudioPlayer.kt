/*
 * Keeps one shared MediaPlayer for voice notes and publishes its status through a StateFlow that
 * the rest of the app observes. playOrToggle either toggles the current track or picks a source in
 * this order: a non-empty local file, a direct http(s) stream, or bytes from the provider cached
 * to a file, with the stream as fallback. startMediaPlayerFromSource builds the player, and its
 * prepared listener starts playback and the progress loop, which polls the position every 80 ms.
 * All calls run on the main-thread scope, and releasePlayerOnly is the single place a player is
 * torn down.
 */
package com.example.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Single shared voice-note player so only one audio source plays at a time.
 */
object GlobalAudioPlayer {
    /**
     * Dispatchers.Main.immediate keeps every state write and MediaPlayer call on the main thread,
     * and SupervisorJob keeps one failed child job from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(GlobalAudioPlaybackState())
    val state: StateFlow<GlobalAudioPlaybackState> = _state.asStateFlow()

    /**
     * Holds at most one player at a time, and releasePlayerOnly always nulls it before releasing.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var progressJob: Job? = null
    private var loadJob: Job? = null

    fun playOrToggle(
        context: Context,
        track: GlobalAudioTrack,
        bytesProvider: (suspend () -> ByteArray?)? = null
    ) {
        val current = _state.value
        when {
            // On the same track, taps during loading are ignored and a live player is toggled.
            // With no player, for example after an error, the call falls through and reloads.
            current.activeTrack?.messageId == track.messageId -> {
                if (current.isLoading) return
                if (mediaPlayer != null) {
                    togglePlayPause()
                    return
                }
            }
        }

        // Cancels any pending load and frees the old player before the new track's loading state
        // is shown.
        loadJob?.cancel()
        releasePlayerOnly()

        // Gives the UI a nonzero total before prepare: a fallback of 0 s becomes 1 s, so
        // durationMs is 1000.
        val desiredDurationSec = track.fallbackDurationSec.coerceAtLeast(1)
        _state.value = GlobalAudioPlaybackState(
            activeTrack = track,
            isPlaying = false,
            isLoading = true,
            speed = current.speed,
            positionMs = 0L,
            durationMs = desiredDurationSec * 1000L,
            errorMessage = null
        )

        loadJob = scope.launch {
            try {
                // A missing or zero-length local file is skipped rather than handed to the player.
                val localPath = track.localFilePath?.takeIf { File(it).exists() && File(it).length() > 0L }
                if (localPath != null) {
                    startMediaPlayerFromSource(localPath, isUrl = false, track = track)
                    return@launch
                }

                val streamUrl = track.streamUrl?.takeIf {
                    it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true)
                }
                // When a bytesProvider is given, its bytes take priority and the URL is only a
                // fallback.
                if (streamUrl != null && bytesProvider == null) {
                    startMediaPlayerFromSource(streamUrl, isUrl = true, track = track)
                    return@launch
                }

                // The provider runs on IO, and a null provider yields null bytes, which leads to
                // the fallback branch.
                val bytes = withContext(Dispatchers.IO) { bytesProvider?.invoke() }
                if (bytes == null || bytes.isEmpty()) {
                    if (streamUrl != null) {
                        startMediaPlayerFromSource(streamUrl, isUrl = true, track = track)
                        return@launch
                    }
                    // This state comes from the constructor, so the speed chosen earlier is not
                    // carried into it.
                    _state.value = GlobalAudioPlaybackState(
                        errorMessage = "Audio unavailable"
                    )
                    return@launch
                }

                val file = withContext(Dispatchers.IO) {
                    // Characters outside letters, digits, '_' and '-' become '_', and the result
                    // is capped at 36 characters. For example, "a/b:c" becomes "a_b_c".
                    val safeId = track.messageId.replace(Regex("[^A-Za-z0-9_-]"), "_").take(36)
                    File(context.cacheDir, "global_vn_${safeId}.m4a").also { out ->
                        if (!out.exists() || out.length() != bytes.size.toLong()) {
                            out.writeBytes(bytes)
                        }
                    }
                }
                startMediaPlayerFromSource(file.absolutePath, isUrl = false, track = track)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                releasePlayerOnly()
                _state.value = GlobalAudioPlaybackState(
                    errorMessage = "Unable to play voice note"
                )
            }
        }
    }

    private fun startMediaPlayerFromSource(
        source: String,
        isUrl: Boolean,
        track: GlobalAudioTrack
    ) {
        // Frees any player left over from a previous call so that only one instance exists.
        releasePlayerOnly()
        // The speed is read when the player is built and applied once it starts.
        val targetSpeed = _state.value.speed
        val mp = MediaPlayer().also { mediaPlayer = it }.apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            setDataSource(source)
            setOnPreparedListener { player ->
                if (_state.value.activeTrack?.messageId != track.messageId) {
                    try {
                        player.release()
                    } catch (_: Exception) {
                    }
                    return@setOnPreparedListener
                }
                // A nonpositive reported duration falls back to the track's value, with a minimum
                // of 1 s.
                val dur = player.duration.toLong().takeIf { it > 0L }
                    ?: (track.fallbackDurationSec.coerceAtLeast(1) * 1000L)
                player.start()
                applySpeedSafely(player, targetSpeed)
                _state.value = _state.value.copy(
                    isPlaying = true,
                    isLoading = false,
                    positionMs = 0L,
                    durationMs = dur,
                    errorMessage = null
                )
                startProgressLoop()
            }
            setOnCompletionListener {
                // On a natural end, everything resets to idle and only the speed is kept.
                stopAndClear()
            }
            setOnErrorListener { _, _, _ ->
                releasePlayerOnly()
                _state.value = GlobalAudioPlaybackState(
                    errorMessage = "Playback failed"
                )
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            // URLs are prepared asynchronously so network I/O does not block the main thread.
            // Local files are prepared synchronously.
            if (isUrl) prepareAsync() else prepare()
        }
        mediaPlayer = mp
    }

    fun togglePlayPause() {
        val mp = mediaPlayer ?: return
        val current = _state.value
        // Toggling requires both a player and an active track. Otherwise it does nothing.
        if (current.activeTrack == null) return
        try {
            if (current.isPlaying) {
                mp.pause()
                stopProgressLoop()
                _state.value = current.copy(
                    isPlaying = false,
                    positionMs = try { mp.currentPosition.toLong().coerceAtLeast(0L) } catch (_: Exception) { current.positionMs }
                )
            } else {
                mp.start()
                // The stored speed is reapplied on resume, so a setSpeed call made while paused
                // takes effect here.
                applySpeedSafely(mp, current.speed)
                _state.value = current.copy(isPlaying = true)
                startProgressLoop()
            }
        } catch (_: Exception) {
            // Any player failure during a toggle resets to idle rather than leaving the state
            // half-updated.
            stopAndClear()
        }
    }

    fun cycleSpeed() {
        val next = GlobalAudioHelpers.nextPlaybackSpeed(_state.value.speed)
        setSpeed(next)
    }

    fun setSpeed(speed: Float) {
        val current = _state.value
        // The speed is stored even without a player, so the next player to start picks it up. It
        // is applied live only while playing.
        _state.value = current.copy(speed = speed)
        val mp = mediaPlayer ?: return
        if (current.isPlaying) {
            applySpeedSafely(mp, speed)
        }
    }

    fun seekToFraction(fraction: Float) {
        val mp = mediaPlayer ?: return
        val total = _state.value.durationMs
        if (total <= 0L) return
        // For example, with a total of 30000 ms, a fraction of 0.25 gives 7500, and a fraction of
        // 1.5 is clamped to 1, giving 30000.
        val pos = (total * fraction.coerceIn(0f, 1f)).toInt().coerceIn(0, total.toInt())
        try {
            mp.seekTo(pos)
            _state.value = _state.value.copy(positionMs = pos.toLong())
        } catch (_: Exception) {
        }
    }

    fun seekByDeltaMs(deltaMs: Long) {
        val mp = mediaPlayer ?: return
        val total = _state.value.durationMs
        if (total <= 0L) return
        try {
            // Clamped to [0, duration]: a position of 5000 with a delta of -10000 gives 0.
            val pos = (mp.currentPosition + deltaMs.toInt()).coerceIn(0, total.toInt())
            mp.seekTo(pos)
            _state.value = _state.value.copy(positionMs = pos.toLong())
        } catch (_: Exception) {
        }
    }

    fun clearError() {
        if (_state.value.errorMessage != null) {
            _state.value = _state.value.copy(errorMessage = null)
        }
    }

    fun stopAndClear() {
        loadJob?.cancel()
        loadJob = null
        releasePlayerOnly()
        // Returns to an idle state and keeps only the playback speed.
        _state.value = GlobalAudioPlaybackState(speed = _state.value.speed)
    }

    private fun applySpeedSafely(mp: MediaPlayer, speed: Float) {
        try {
            val pp = mp.playbackParams
            // PlaybackParams.setSpeed returns the same params object. If the player rejects the
            // speed, the exception is swallowed and the current speed stays.
            mp.playbackParams = pp.setSpeed(speed)
        } catch (_: Exception) {
        }
    }

    private fun startProgressLoop() {
        // Cancels any earlier loop so only one poller writes the position.
        progressJob?.cancel()
        progressJob = scope.launch {
            while (isActive) {
                val mp = mediaPlayer ?: break
                // The loop ends on its own once the player is gone or playback is paused.
                if (!_state.value.isPlaying) break
                try {
                    val dur = mp.duration.toLong().takeIf { it > 0L } ?: _state.value.durationMs
                    // The position is clamped to [0, dur], and dur is at least 1 so the range is
                    // never empty.
                    val pos = mp.currentPosition.toLong().coerceIn(0L, dur.coerceAtLeast(1L))
                    _state.value = _state.value.copy(positionMs = pos, durationMs = dur)
                } catch (_: Exception) {
                    break
                }
                // An 80 ms delay gives roughly 12 position updates per second.
                delay(80)
            }
        }
    }

    private fun stopProgressLoop() {
        progressJob?.cancel()
        progressJob = null
    }

    private fun releasePlayerOnly() {
        // The poller is stopped first so it cannot read a player that is being released.
        stopProgressLoop()
        val old = mediaPlayer
        // The field is cleared before stop and release, so other methods see no player even if one
        // of those calls throws.
        mediaPlayer = null
        if (old != null) {
            try {
                // Stop and release are guarded separately so release still runs when stop throws.
                if (old.isPlaying) old.stop()
            } catch (_: Exception) {
            }
            try {
                old.release()
            } catch (_: Exception) {
            }
        }
    }
}

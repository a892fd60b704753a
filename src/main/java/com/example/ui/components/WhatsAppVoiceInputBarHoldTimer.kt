/*
 * Waits 160 ms after the mic is pressed, then hands the context, sound and haptic settings,
 * amplitude list, message callback and all recording state to the start-recording routine, unless
 * recording is already locked.
 */
package com.example.ui.components

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.delay
import java.io.File

// Starts recording once the mic has been held briefly, unless recording is already locked.
suspend fun whatsAppVoiceInputBarHoldTimer(isLocked: MutableState<Boolean>, context: Context, soundEnabled: Boolean, haptic: HapticFeedback, liveAmps: SnapshotStateList<Float>, onShowMessage: (String) -> Unit, recorderRef: MutableState<MediaRecorder?>, recordingFile: MutableState<File?>, recordingSeconds: MutableIntState, isCancelling: MutableState<Boolean>, dragX: MutableFloatState, dragY: MutableFloatState, isHoldingMic: MutableState<Boolean>){
    // Cancelling the calling coroutine during this wait makes delay throw CancellationException,
    // so no recording starts.
    delay(160)
    // When isLocked is already true, the timer ends without touching the recorder or any state.
    if (!isLocked.value) {
        whatsAppVoiceInputBarStartRecording(context, soundEnabled, haptic, liveAmps, onShowMessage,
            recorderRef, recordingFile, recordingSeconds, isCancelling, dragX, dragY, isHoldingMic, isLocked)
    }
}

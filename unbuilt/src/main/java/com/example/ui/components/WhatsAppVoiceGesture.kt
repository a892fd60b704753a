/*
 * Runs one press-and-hold gesture on the mic button from the first touch to release. A press
 * without microphone permission only requests it and ends. Otherwise a delayed job starts
 * recording, and later moves are summed into a drag offset that can lock the recording or mark it
 * for cancelling. On release the outcome is chosen from the shared states: cancel, send, leave a
 * locked recording running, or show a hint for a short tap. The same state objects are passed to
 * startRecording, cancelRecording and sendRecording, so they all read and update one set of flags.
 */
package com.example.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private suspend fun AwaitPointerEventScope.handleWhatsAppVoiceGesture(
    context: Context,
    recordAudioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onShowMessage: (String) -> Unit,
    scope: CoroutineScope,
    haptic: HapticFeedback,
    isLockedState: MutableState<Boolean>,
    soundEnabled: Boolean,
    liveAmps: SnapshotStateList<Float>,
    recorderRefState: MutableState<MediaRecorder?>,
    recordingFileState: MutableState<File?>,
    recordingSecondsState: MutableIntState,
    isCancellingState: MutableState<Boolean>,
    dragXState: MutableFloatState,
    dragYState: MutableFloatState,
    isHoldingMicState: MutableState<Boolean>,
    onSendVoiceNote: (File, Int, List<Float>, Boolean) -> Unit
) {
    // requireUnconsumed = false lets the gesture begin even when another handler has already
    // consumed the down event.
    awaitFirstDown(requireUnconsumed = false)

    val hasAudioPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    // After the permission request the function returns, so the rest of this press is ignored and
    // the user has to press again once access is granted.
    if (!hasAudioPermission) {
        recordAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        onShowMessage("Allow microphone to send voice notes")
        return
    }

    val pressScope = scope
    // The 180 ms delay tells a tap from a hold: a release before it fires cancels the job, so
    // recording never starts and isHoldingMic stays false.
    val pressJob = pressScope.launch {
        delay(180)
        // A press while a locked recording is already running does not start a second one.
        if (!isLockedState.value) {
            isHoldingMicState.value = true
            isCancellingState.value = false
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            startRecording(
                context = context,
                soundEnabled = soundEnabled,
                onShowMessage = onShowMessage,
                liveAmps = liveAmps,
                recorderRefState = recorderRefState,
                recordingFileState = recordingFileState,
                recordingSecondsState = recordingSecondsState,
                isHoldingMicState = isHoldingMicState,
                isLockedState = isLockedState,
                isCancellingState = isCancellingState,
                dragXState = dragXState,
                dragYState = dragYState
            )
        }
    }

    // Offsets run from the down position and are built up from each event's position delta.
    var accX = 0f
    var accY = 0f
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull() ?: break

        if (change.pressed) {
            val delta = change.position - change.previousPosition
            accX += delta.x
            accY += delta.y
            dragXState.floatValue = accX
            dragYState.floatValue = accY

            // Dragging up past the threshold locks the recording; dragging left marks it for cancelling.
            if (isHoldingMicState.value && !isLockedState.value) {
                // Offsets are in pixels, and up is checked before left. For example, accY = -120
                // locks even if accX is also -150. Locking clears isHoldingMic, so later moves
                // skip this block and the release does not send.
                if (accY < -100f) {
                    isLockedState.value = true
                    isHoldingMicState.value = false
                    isCancellingState.value = false
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                } else if (accX < -100f) {
                    isCancellingState.value = true
                } else {
                    isCancellingState.value = false
                }
            }
        } else {
            // Cancelling here only stops a start that has not fired yet and does not stop a
            // recording already begun.
            pressJob.cancel()
            // Only an unlocked hold ends the recording on release, and a locked one keeps running
            // after the finger lifts.
            if (isHoldingMicState.value && !isLockedState.value) {
                if (isCancellingState.value) {
                    cancelRecording(
                        soundEnabled,
                        context,
                        onShowMessage,
                        recorderRefState,
                        recordingFileState,
                        isHoldingMicState,
                        isLockedState,
                        isCancellingState,
                        dragXState,
                        dragYState,
                        true
                    )
                } else {
                    sendRecording(
                        liveAmps = liveAmps,
                        context = context,
                        soundEnabled = soundEnabled,
                        onSendVoiceNote = onSendVoiceNote,
                        onShowMessage = onShowMessage,
                        recordingSecondsState = recordingSecondsState,
                        recordingFileState = recordingFileState,
                        recorderRefState = recorderRefState,
                        isHoldingMicState = isHoldingMicState,
                        isLockedState = isLockedState,
                        isCancellingState = isCancellingState,
                        dragXState = dragXState,
                        dragYState = dragYState
                    )
                }
            } else if (!isHoldingMicState.value && !isLockedState.value) {
                val holdMsg = "Hold mic to record, swipe up to lock"
                onShowMessage(holdMsg)
            }
            break
        }
    }
}

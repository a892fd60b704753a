/*
 * Acts as the result of a disposable effect: when the effect is disposed, it calls releaseRecorder
 * with the recorder, file, flag and drag states it was built with. deleteFile = true means a
 * recording still in progress at that point is released and its file removed rather than kept.
 */
package com.example.ui.components

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.io.File

internal class ReleaseRecorderOnDispose(
    val recorderRef: MutableState<MediaRecorder?>,
    val recordingFile: MutableState<File?>,
    val isHoldingMic: MutableState<Boolean>,
    val isLocked: MutableState<Boolean>,
    val isCancelling: MutableState<Boolean>,
    val dragX: MutableFloatState,
    val dragY: MutableFloatState
) : DisposableEffectResult {
    override fun dispose() {
        releaseRecorder(
            recorderRefState = recorderRef,
            recordingFileState = recordingFile,
            isHoldingMicState = isHoldingMic,
            isLockedState = isLocked,
            isCancellingState = isCancelling,
            dragXState = dragX,
            dragYState = dragY,
            deleteFile = true
        )
    }
}

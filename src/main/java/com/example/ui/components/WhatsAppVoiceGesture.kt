/*
 * Runs one press-and-hold gesture on the mic button from the first touch to release. A press
 * without microphone permission only requests it and ends. Otherwise a delayed job starts
 * recording, and later moves are summed into a drag offset that can lock the recording or mark it
 * for cancelling. On release the outcome is chosen from the shared states: cancel, send, leave a
 * locked recording running, or show a hint for a short tap. The same state objects are passed to
 * startRecording, cancelRecording and sendRecording, so they all read and update one set of flags.
 * WhatsAppVoiceInputBar, the input bar that holds those states, lives here beside the gesture.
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
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.audio.MobiSoundEffects
import com.example.ui.theme.LiveCrimson
import com.example.ui.theme.WhatsAppStyle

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

private val quickEmojis = listOf("😀", "😂", "😍", "🥰", "😎", "😢", "😡", "🙏", "👍", "👏", "🔥", "❤️", "🎉", "💯", "🇺🇬", "🤝")

/**
 * The chat input: emoji, text, file and photo buttons, and one round button that sends typed text
 * or, when the text is empty and voiceEnabled, records a voice note by the hold gesture above. A
 * locked recording shows its own delete and send controls. Voice notes reach onSendVoice as
 * (caption, bytes, duration in ms, waveform).
 */
@Composable
fun WhatsAppVoiceInputBar(
    text: String,
    onTextChange: (String) -> Unit,
    showEmojiPicker: Boolean,
    onEmojiToggle: () -> Unit,
    soundEnabled: Boolean,
    voiceEnabled: Boolean,
    onSend: (String) -> Unit,
    onAttachFile: () -> Unit,
    onAttachPhoto: () -> Unit,
    onSendVoice: (String, ByteArray, Long, List<Float>) -> Unit,
    onShowMessage: (String) -> Unit
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val liveAmps = remember { mutableStateListOf<Float>() }
    val recorderRef = remember { mutableStateOf<MediaRecorder?>(null) }
    val recordingFile = remember { mutableStateOf<File?>(null) }
    val recordingSeconds = remember { mutableIntStateOf(0) }
    val isHoldingMic = remember { mutableStateOf(false) }
    val isLocked = remember { mutableStateOf(false) }
    val isCancelling = remember { mutableStateOf(false) }
    val dragX = remember { mutableFloatStateOf(0f) }
    val dragY = remember { mutableFloatStateOf(0f) }
    val currentText by rememberUpdatedState(text)
    val showMessage by rememberUpdatedState(onShowMessage)
    val sendVoice by rememberUpdatedState(onSendVoice)
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) showMessage("Microphone permission denied")
    }
    val onSendVoiceNote: (File, Int, List<Float>, Boolean) -> Unit = { file, seconds, amps, _ ->
        val bytes = file.readBytes()
        file.delete()
        sendVoice(currentText, bytes, seconds * 1000L, amps)
        if (currentText.isNotEmpty()) onTextChange("")
    }
    DisposableEffect(Unit) { ReleaseRecorderOnDispose(recorderRef, recordingFile, isHoldingMic, isLocked, isCancelling, dragX, dragY) }
    // Counts the seconds and samples the level for the waveform while a recorder runs.
    val recorder = recorderRef.value
    LaunchedEffect(recorder) {
        if (recorder == null) return@LaunchedEffect
        var ticks = 0
        while (true) {
            delay(100)
            ticks++
            liveAmps.add((runCatching { recorder.maxAmplitude }.getOrDefault(0) / 32767f).coerceIn(0f, 1f))
            recordingSeconds.intValue = ticks / 10
        }
    }
    val recording = recorder != null || isLocked.value
    val micMode = text.isBlank() && voiceEnabled && !isLocked.value
    Column(modifier = Modifier.fillMaxWidth().background(WhatsAppStyle.ComposerBarBg)) {
        if (showEmojiPicker && !recording) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                quickEmojis.forEach { emoji -> Text(emoji, fontSize = 24.sp, modifier = Modifier.clickable { onTextChange(text + emoji) }) }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = WhatsAppStyle.InputBarPadHorizontal, vertical = WhatsAppStyle.InputBarPadVertical),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                modifier = Modifier.weight(1f).heightIn(min = WhatsAppStyle.InputPillHeight)
                    .clip(RoundedCornerShape(WhatsAppStyle.InputPillRadius)).background(WhatsAppStyle.InputPillBg)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (recording) {
                    val secs = recordingSeconds.intValue
                    Icon(Icons.Filled.Mic, null, tint = LiveCrimson, modifier = Modifier.padding(horizontal = 8.dp).size(20.dp))
                    Text("%d:%02d".format(secs / 60, secs % 60), color = WhatsAppStyle.TextPrimary, fontSize = 15.sp)
                    Text(
                        when {
                            isLocked.value -> "  Recording locked"
                            isCancelling.value -> "  Release to cancel"
                            else -> "  ‹ Slide to cancel  ·  ↑ lock"
                        },
                        color = WhatsAppStyle.TextMuted, fontSize = 13.sp, modifier = Modifier.weight(1f)
                    )
                    if (isLocked.value) {
                        IconButton(onClick = {
                            cancelRecording(soundEnabled, context, showMessage, recorderRef, recordingFile, isHoldingMic, isLocked, isCancelling, dragX, dragY, true)
                        }) { Icon(Icons.Filled.Delete, "Delete voice note", tint = LiveCrimson) }
                    } else {
                        Icon(Icons.Filled.Lock, null, tint = WhatsAppStyle.TextMuted, modifier = Modifier.padding(end = 8.dp).size(18.dp))
                    }
                } else {
                    IconButton(onClick = onEmojiToggle) {
                        Icon(if (showEmojiPicker) Icons.Filled.Keyboard else Icons.Filled.EmojiEmotions, "Emoji", tint = WhatsAppStyle.TextMuted, modifier = Modifier.size(WhatsAppStyle.InputEmojiIconSize))
                    }
                    Box(modifier = Modifier.weight(1f).padding(vertical = 10.dp)) {
                        if (text.isEmpty()) Text("Message", color = WhatsAppStyle.TextMuted, fontSize = WhatsAppStyle.MessageFontSize)
                        BasicTextField(
                            value = text,
                            onValueChange = onTextChange,
                            textStyle = TextStyle(color = WhatsAppStyle.TextPrimary, fontSize = WhatsAppStyle.MessageFontSize),
                            cursorBrush = SolidColor(WhatsAppStyle.AccentGreen),
                            maxLines = 5,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    IconButton(onClick = onAttachFile) { Icon(Icons.Filled.AttachFile, "Attach file", tint = WhatsAppStyle.TextMuted, modifier = Modifier.size(WhatsAppStyle.InputAttachIconSize)) }
                    IconButton(onClick = onAttachPhoto) { Icon(Icons.Filled.PhotoCamera, "Attach photo", tint = WhatsAppStyle.TextMuted, modifier = Modifier.size(WhatsAppStyle.InputCameraIconSize)) }
                }
            }
            val button = Modifier.size(WhatsAppStyle.SendMicCircleSize).clip(CircleShape).background(WhatsAppStyle.AccentGreen)
            Box(
                modifier = if (micMode) {
                    button.pointerInput(soundEnabled) {
                        awaitEachGesture {
                            handleWhatsAppVoiceGesture(
                                context, permissionLauncher, showMessage, scope, haptic, isLocked, soundEnabled, liveAmps,
                                recorderRef, recordingFile, recordingSeconds, isCancelling, dragX, dragY, isHoldingMic, onSendVoiceNote
                            )
                        }
                    }
                } else {
                    button.clickable {
                        if (isLocked.value) {
                            sendRecording(liveAmps, context, soundEnabled, onSendVoiceNote, showMessage, recordingSeconds, recordingFile,
                                recorderRef, isHoldingMic, isLocked, isCancelling, dragX, dragY)
                        } else if (text.isNotBlank()) {
                            onSend(text)
                            onTextChange("")
                        }
                    }
                },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    if (micMode) Icons.Filled.Mic else Icons.AutoMirrored.Filled.Send,
                    contentDescription = if (micMode) "Record voice note" else "Send",
                    tint = WhatsAppStyle.TextWhite,
                    modifier = Modifier.size(WhatsAppStyle.SendMicIconSize)
                )
            }
        }
    }
}

// Starts a recorder writing AAC into a new cache file; a recorder that fails to start is dropped.
internal fun startRecording(
    context: Context,
    soundEnabled: Boolean,
    onShowMessage: (String) -> Unit,
    liveAmps: SnapshotStateList<Float>,
    recorderRefState: MutableState<MediaRecorder?>,
    recordingFileState: MutableState<File?>,
    recordingSecondsState: MutableIntState,
    isHoldingMicState: MutableState<Boolean>,
    isLockedState: MutableState<Boolean>,
    isCancellingState: MutableState<Boolean>,
    dragXState: MutableFloatState,
    dragYState: MutableFloatState
) {
    if (recorderRefState.value != null) return
    val file = File.createTempFile("voice_", ".m4a", context.cacheDir)
    @Suppress("DEPRECATION")
    val recorder = if (Build.VERSION.SDK_INT >= 31) createMediaRecorder(context) else MediaRecorder()
    try {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setAudioEncodingBitRate(64_000)
        recorder.setAudioSamplingRate(44_100)
        recorder.setOutputFile(file.absolutePath)
        recorder.prepare()
        recorder.start()
    } catch (e: Exception) {
        recorder.release()
        file.delete()
        releaseRecorder(recorderRefState, recordingFileState, isHoldingMicState, isLockedState, isCancellingState, dragXState, dragYState, true)
        onShowMessage("Could not start recording")
        return
    }
    liveAmps.clear()
    recordingSecondsState.intValue = 0
    recorderRefState.value = recorder
    recordingFileState.value = file
}

// The start that the hold timer makes: the same as the gesture's, with its feedback.
internal fun whatsAppVoiceInputBarStartRecording(
    context: Context, soundEnabled: Boolean, haptic: HapticFeedback, liveAmps: SnapshotStateList<Float>,
    onShowMessage: (String) -> Unit, recorderRef: MutableState<MediaRecorder?>, recordingFile: MutableState<File?>,
    recordingSeconds: MutableIntState, isCancelling: MutableState<Boolean>, dragX: MutableFloatState, dragY: MutableFloatState,
    isHoldingMic: MutableState<Boolean>, isLocked: MutableState<Boolean>
) {
    isHoldingMic.value = true
    isCancelling.value = false
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    startRecording(context, soundEnabled, onShowMessage, liveAmps, recorderRef, recordingFile, recordingSeconds,
        isHoldingMic, isLocked, isCancelling, dragX, dragY)
}

// Stops and frees the recorder, optionally deletes its file, and clears every gesture flag.
internal fun releaseRecorder(
    recorderRefState: MutableState<MediaRecorder?>,
    recordingFileState: MutableState<File?>,
    isHoldingMicState: MutableState<Boolean>,
    isLockedState: MutableState<Boolean>,
    isCancellingState: MutableState<Boolean>,
    dragXState: MutableFloatState,
    dragYState: MutableFloatState,
    deleteFile: Boolean
) {
    recorderRefState.value?.let { recorder ->
        runCatching { recorder.stop() }
        recorder.release()
    }
    recorderRefState.value = null
    if (deleteFile) {
        recordingFileState.value?.delete()
        recordingFileState.value = null
    }
    isHoldingMicState.value = false
    isLockedState.value = false
    isCancellingState.value = false
    dragXState.floatValue = 0f
    dragYState.floatValue = 0f
}

internal fun cancelRecording(
    soundEnabled: Boolean,
    context: Context,
    onShowMessage: (String) -> Unit,
    recorderRefState: MutableState<MediaRecorder?>,
    recordingFileState: MutableState<File?>,
    isHoldingMicState: MutableState<Boolean>,
    isLockedState: MutableState<Boolean>,
    isCancellingState: MutableState<Boolean>,
    dragXState: MutableFloatState,
    dragYState: MutableFloatState,
    deleteFile: Boolean
) {
    releaseRecorder(recorderRefState, recordingFileState, isHoldingMicState, isLockedState, isCancellingState, dragXState, dragYState, deleteFile)
    onShowMessage("Voice note cancelled")
}

// Finishes the recording and hands the file on; a failed or sub-second recording is discarded.
internal fun sendRecording(
    liveAmps: SnapshotStateList<Float>,
    context: Context,
    soundEnabled: Boolean,
    onSendVoiceNote: (File, Int, List<Float>, Boolean) -> Unit,
    onShowMessage: (String) -> Unit,
    recordingSecondsState: MutableIntState,
    recordingFileState: MutableState<File?>,
    recorderRefState: MutableState<MediaRecorder?>,
    isHoldingMicState: MutableState<Boolean>,
    isLockedState: MutableState<Boolean>,
    isCancellingState: MutableState<Boolean>,
    dragXState: MutableFloatState,
    dragYState: MutableFloatState
) {
    val recorder = recorderRefState.value
    val file = recordingFileState.value
    val wasLocked = isLockedState.value
    val stopped = recorder != null && runCatching { recorder.stop() }.isSuccess
    recorder?.release()
    recorderRefState.value = null
    recordingFileState.value = null
    releaseRecorder(recorderRefState, recordingFileState, isHoldingMicState, isLockedState, isCancellingState, dragXState, dragYState, false)
    val seconds = recordingSecondsState.intValue
    when {
        !stopped || file == null || file.length() == 0L -> {
            file?.delete()
            onShowMessage("Voice note failed, try again")
        }
        seconds < 1 -> {
            file.delete()
            onShowMessage("Hold longer to record a voice note")
        }
        else -> {
            MobiSoundEffects.playSentTickSound(soundEnabled)
            onSendVoiceNote(file, seconds, liveAmps.toList(), wasLocked)
        }
    }
}

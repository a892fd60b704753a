/*
 * The Calls tab: the call history (CallRowItemContent) with the unseen missed count, calls started
 * again from a row or from the dial picker of contacts; and the in-call screen over the active
 * call with its mute, speaker, video, camera and end controls.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.UserPublic
import com.example.ui.MobiChatViewModel
import com.example.ui.components.BlackStarBadge
import com.example.ui.components.UserAvatar
import com.example.ui.theme.LiveCrimson
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.delay

/** An avatar with the verified badge at its corner. */
@Composable
fun AvatarView(name: String, avatarData: String?, verified: Boolean, size: Int) {
    // The badge stays at 14 dp in the bottom-end corner whatever the avatar size, for example both
    // 40 and 96.
    Box {
        UserAvatar(name, avatarData, size = size.dp)
        if (verified) Box(Modifier.align(Alignment.BottomEnd)) { BlackStarBadge(14.dp) }
    }
}

/**
 * Reads call history, the missed count, contacts and directory users from the view model. Each row
 * is built by CallRowItemContent, and the dial picker is a dialog opened by the floating button.
 */
@Composable
fun CallsScreen(viewModel: MobiChatViewModel, modifier: Modifier = Modifier) {
    val calls by viewModel.callHistory.collectAsState()
    val missed by viewModel.unreadMissedCallsCount.collectAsState()
    val contacts by viewModel.ozaraContacts.collectAsState()
    val directory by viewModel.directoryUsers.collectAsState()
    // Rebuilt only when the directory list changes; associateBy keeps the last user when two share
    // a userId.
    val userMap = remember(directory) { directory.associateBy { it.userId } }
    // Remembered once, so it keeps the locale that was current when the screen first composed. The
    // pattern gives an abbreviated month, the day and a 24-hour time.
    val timeFmt = remember { SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()) }
    val showDialPicker = remember { mutableStateOf(false) }
    // The boolean picks the call type: false here for voice, true on the next line for video.
    val onStartVoiceCall: (UserPublic) -> Unit = { viewModel.startCall(it, it.displayName, false) }
    val onStartVideoCall: (UserPublic) -> Unit = { viewModel.startCall(it, it.displayName, true) }
    // Missed calls count as seen once the tab is left.
    DisposableEffect(Unit) { onDispose { viewModel.markMissedCallsSeen() } }
    Box(modifier.fillMaxSize().testTag("calls_screen")) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(16.dp, 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Recent calls", Modifier.weight(1f), fontSize = 21.sp, fontWeight = FontWeight.Bold)
                // Shown only for a positive count, which is cleared when the tab is left.
                if (missed > 0) Text("$missed missed", Modifier.testTag("calls_missed_count"), color = MaterialTheme.colorScheme.error)
                // Clear appears only when there is history to remove.
                if (calls.isNotEmpty()) TextButton(onClick = viewModel::clearCallHistory) { Text("Clear") }
            }
            if (calls.isEmpty()) Text("No calls yet", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Rebuilt only when calls or userMap change. Until then it keeps the callbacks and
            // formatter it was built with.
            val row = remember(calls, userMap) { CallRowItemContent(calls, userMap, onStartVoiceCall, onStartVideoCall, timeFmt) }
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys come from each call's id through CallRowKeyForIndex, and content types from
                // CallRowContentTypeForIndex with CallRowDefaultKey.
                items(
                    calls.size,
                    key = CallRowKeyForIndex({ it.id }, calls),
                    contentType = CallRowContentTypeForIndex(CallRowDefaultKey, calls),
                ) { row(this, it) }
            }
        }
        FloatingActionButton(
            onClick = { showDialPicker.value = true },
            modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp).testTag("dial_picker_button")
        ) { Icon(Icons.Default.Dialpad, "New call") }
    }
    if (showDialPicker.value) {
        AlertDialog(
            onDismissRequest = { showDialPicker.value = false },
            confirmButton = { TextButton(onClick = { showDialPicker.value = false }) { Text("Close") } },
            title = { Text("New call") },
            text = {
                if (contacts.isEmpty()) Text("No contacts yet") else LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Keyed by userId, so duplicate contact ids would be rejected by the
                    // LazyColumn.
                    items(contacts.size, key = { contacts[it].userId }) { i ->
                        val user = contacts[i]
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            AvatarView(user.displayName, user.avatarData, user.verifiedBlackStar, 40)
                            Text(user.displayName, Modifier.weight(1f).padding(start = 10.dp), maxLines = 1)
                            // The click handler is built from the callback, the user and the
                            // dialog flag together. The video button below follows the same
                            // pattern.
                            IconButton(onClick = StartVoiceCallAction(onStartVoiceCall, user, showDialPicker), Modifier.testTag("dial_voice_${user.userId}")) {
                                Icon(Icons.Default.Call, "Voice call")
                            }
                            IconButton(onClick = StartVideoCallAction(onStartVideoCall, user, showDialPicker), Modifier.testTag("dial_video_${user.userId}")) {
                                Icon(Icons.Default.Videocam, "Video call")
                            }
                        }
                    }
                }
            }
        )
    }
}

/** The in-call screen; shows nothing while there is no active call. */
@Composable
fun ActiveCallScreen(
    viewModel: MobiChatViewModel,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleVideo: () -> Unit,
    onSwitchCamera: () -> Unit,
) {
    // Returns before drawing anything while activeCall is null.
    val call = viewModel.activeCall.collectAsState().value ?: return
    // The producer restarts when callId or isConnected changes. Its loop reads the captured call,
    // so the loop ends when that restart cancels it, not when the while check fails.
    val elapsedSec by produceState(0L, call.callId, call.isConnected) {
        while (call.isConnected) {
            // Whole seconds since the call started. Example: 125,400 ms elapsed gives 125.
            value = (System.currentTimeMillis() - call.startedAtMs) / 1000L
            delay(1000)
        }
    }
    Surface(Modifier.fillMaxSize().testTag("active_call_screen"), color = Color(0xFF0B141A)) {
        Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(48.dp))
            AvatarView(call.peerName, call.peerAvatarData, call.peerVerified, 96)
            Text(call.peerName, Modifier.padding(top = 12.dp), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Example: 125 seconds shows as "2:05". Minutes are not capped, so 3725 seconds shows
            // as "62:05".
            Text(
                if (call.isConnected) "${call.statusLabel} \u2022 %d:%02d".format(elapsedSec / 60, elapsedSec % 60) else call.statusLabel,
                color = Color.LightGray
            )
            // The camera line and the video controls below appear only for video calls.
            if (call.isVideo) {
                Text(
                    if (call.isCameraEnabled) "Camera on \u2022 ${if (call.isFrontCamera) "front" else "back"}" else "Camera off",
                    Modifier.padding(top = 8.dp), color = Color.LightGray
                )
            }
            Spacer(Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each label names the action a tap will take, so a muted call shows "Unmute".
                FilledTonalButton(onClick = onToggleMute, Modifier.testTag("call_mute")) { Text(if (call.isMuted) "Unmute" else "Mute") }
                FilledTonalButton(onClick = onToggleSpeaker, Modifier.testTag("call_speaker")) { Text(if (call.isSpeakerOn) "Speaker off" else "Speaker") }
            }
            if (call.isVideo) {
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilledTonalButton(onClick = onToggleVideo, Modifier.testTag("call_video")) { Text(if (call.isCameraEnabled) "Video off" else "Video on") }
                    FilledTonalButton(onClick = onSwitchCamera, Modifier.testTag("call_camera")) { Text("Switch camera") }
                }
            }
            // Ending goes straight to the view model, while the other controls use callbacks
            // passed in by the caller.
            IconButton(onClick = { viewModel.endActiveCall() }, Modifier.padding(top = 24.dp).testTag("call_end")) {
                Icon(Icons.Default.CallEnd, "End call", tint = LiveCrimson)
            }
        }
    }
}

/*
 * Draws one row of the call history list. It takes the call record at the given index, picks a
 * peer profile from the user map or builds one from the record, and shows an avatar, the name, a
 * direction icon, the time and a status. Voice and video buttons pass that profile to the
 * callbacks, so a profile built from the record reaches them too. Missed calls show the name and
 * icon in the theme's error color. Every tag carries the record id, so each row and button can be
 * found on its own in UI tests.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.CallDirection
import com.example.data.CallRecord
import com.example.data.UserPublic
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The index must fall inside items, or the lookup throws. timeFmt is one formatter that every row
 * uses.
 */
class CallRowItemContent(
    private val items: List<CallRecord>,
    private val userMap: Map<String, UserPublic>,
    private val onStartVoiceCall: (UserPublic) -> Unit,
    private val onStartVideoCall: (UserPublic) -> Unit,
    private val timeFmt: SimpleDateFormat,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope, index: Int) {
        val entry = items[index]
        // Peers missing from the user map get a profile built from the call record.
        val profile = userMap[entry.peerUid] ?: UserPublic(userId = entry.peerUid, displayName = entry.peerName, avatarData = entry.peerAvatarData, verifiedBlackStar = entry.peerVerified)
        // Only the missed direction is checked for color and the fallback status; the when below
        // covers every direction with no else branch.
        val missed = entry.direction == CallDirection.MISSED
        val icon = when (entry.direction) {
            CallDirection.INCOMING -> Icons.AutoMirrored.Filled.CallReceived
            CallDirection.OUTGOING -> Icons.AutoMirrored.Filled.CallMade
            CallDirection.MISSED -> Icons.AutoMirrored.Filled.CallMissed
        }
        // A positive duration always wins, even for a missed call. It splits into whole minutes
        // and leftover seconds, so 125 seconds shows "2m 5s". With no positive duration, a missed
        // call shows "Missed" and any other call shows "Cancelled".
        val status = when {
            entry.durationSec > 0 -> "${entry.durationSec / 60}m ${entry.durationSec % 60}s"
            missed -> "Missed"
            else -> "Cancelled"
        }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("call_row_${entry.id}"),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f)),
        ) {
            // Items are centered vertically, so the 50-unit avatar and the two-line text column
            // line up.
            Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                AvatarView(name = profile.displayName, avatarData = profile.avatarData, verified = profile.verifiedBlackStar, size = 50)
                Spacer(modifier = Modifier.width(12.dp))
                // Weight 1 gives the text column all the width left over, which keeps both call
                // buttons at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = profile.displayName, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold), color = if (missed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface, maxLines = 1)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(imageVector = icon, contentDescription = entry.direction.name, modifier = Modifier.size(16.dp), tint = if (missed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
                        Spacer(modifier = Modifier.width(4.dp))
                        // Date reads the timestamp as milliseconds since the epoch, and timeFmt
                        // then formats it.
                        Text(text = "${timeFmt.format(Date(entry.timestampMs))} · $status", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // Each button passes the profile as resolved above and does not read the map
                // again.
                IconButton(onClick = { onStartVoiceCall(profile) }, modifier = Modifier.testTag("call_row_voice_${entry.id}")) {
                    Icon(imageVector = Icons.Default.Call, contentDescription = "Voice call", tint = MaterialTheme.colorScheme.primary)
                }
                IconButton(onClick = { onStartVideoCall(profile) }, modifier = Modifier.testTag("call_row_video_${entry.id}")) {
                    Icon(imageVector = Icons.Default.Videocam, contentDescription = "Video call", tint = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}

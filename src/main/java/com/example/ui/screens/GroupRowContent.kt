/*
 * Draws the body of one group card in a chat list from a ChatRoom: avatar on the left, a weighted
 * middle column with title, status badges and member line, and a right column with the
 * last-activity time and a leave button. All display values are read straight from the room, plus
 * the caller's subtitle and accent colour. The only output is a write to the caller-owned
 * leavingGroup state when the leave button is pressed. Whatever observes that state decides what
 * happens next.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.ChatRoom
import com.example.ui.components.BlackStarBadge
import com.example.ui.components.UserAvatar
import com.example.ui.components.formatTimeShort

/** Card body: group avatar, name and badges, member line, time and leave button. */
@Composable
fun ColumnScope.GroupRowContent(
    room: ChatRoom,
    subtitle: String,
    accent: Color,
    leavingGroup: MutableState<ChatRoom?>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The avatar gets the raw title, so a blank title reaches UserAvatar unchanged, while the
        // text label below substitutes a fallback.
        val roomTitle = room.title
        val roomAvatarData = room.avatarData
        val roomGroupColor = room.groupColor
        UserAvatar(roomTitle, roomAvatarData, size = 48.dp, isGroup = true, groupColor = roomGroupColor)

        // Weight 1f makes this column take all width left after the avatar and time column, so
        // long titles and subtitles ellipsize instead of pushing the leave button off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // ifBlank treats whitespace-only titles as empty too, so a title of "   " displays
                // as "Group".
                val displayTitle = room.title.ifBlank { "Group" }
                Text(displayTitle, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                if (room.verified) {
                    BlackStarBadge(15.dp)
                }
                // An exact, case-sensitive string match, so any other value, including null or a
                // lowercase variant, shows no lock badge.
                if (room.whoCanSend == "ADMINS_ONLY") {
                    Surface(shape = RoundedCornerShape(6.dp), color = accent.copy(alpha = 0.16f)) {
                        Icon(
                            imageVector = Icons.Outlined.Lock,
                            contentDescription = "Admin-only group",
                            modifier = Modifier.padding(4.dp).size(12.dp),
                            tint = accent
                        )
                    }
                }
                // Only a positive duration shows the timer badge; zero or negative disappearingSec
                // leaves it hidden.
                if (room.disappearingSec > 0) {
                    Surface(shape = RoundedCornerShape(6.dp), color = Color(0xFF0EA5E9).copy(alpha = 0.16f)) {
                        Icon(
                            imageVector = Icons.Filled.Timer,
                            contentDescription = "Disappearing messages",
                            modifier = Modifier.padding(4.dp).size(12.dp),
                            tint = Color(0xFF0EA5E9)
                        )
                    }
                }
            }
            // The count is the size of memberUids as stored, so duplicate ids would each be
            // counted.
            Text(
                text = "${room.memberUids.size} members • $subtitle",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            // Falls back to the creation time when the room has no update time; for example, a new
            // room with updatedAt null shows createdAt.
            Text(
                text = formatTimeShort(room.updatedAt ?: room.createdAt),
                style = MaterialTheme.typography.labelSmall,
                color = accent
            )
            // The click lambda is remembered per room, so recompositions reuse it and a different
            // room yields a fresh lambda that writes that room; the room id in the test tag keeps
            // each row's button separately addressable.
            IconButton(
                onClick = remember(room) { { leavingGroup.value = room } },
                modifier = Modifier.size(48.dp).testTag("leave_group_btn_${room.id}")
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Logout,
                    contentDescription = "Leave"
                )
            }
        }
    }
}

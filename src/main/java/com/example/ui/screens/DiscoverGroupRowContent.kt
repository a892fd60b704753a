/*
 * Draws one list row for a group or channel: avatar, title with an optional verified badge, member
 * count and description, and then either a pending chip or a join button. The caller supplies the
 * room, both flags, the accent colour and two callbacks through the constructor, and the row keeps
 * no state of its own. Tapping join calls onJoinPublicGroup with the room and a callback that
 * forwards the joined room to onOpenGroup. invoke is an extension on ColumnScope, so it can only
 * be called inside a Column's content.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.ChatRoom
import com.example.ui.components.BlackStarBadge
import com.example.ui.components.UserAvatar

/**
 * isPending replaces the button with the chip entirely, while joinBusy keeps the button but
 * disables it and shows a spinner instead of the label.
 */
class DiscoverGroupRowContent(
    private val room: ChatRoom,
    private val isPending: Boolean,
    private val joinBusy: Boolean,
    private val grpAccent: Color,
    private val onJoinPublicGroup: (ChatRoom, (ChatRoom) -> Unit) -> Unit,
    private val onOpenGroup: (ChatRoom) -> Unit
) {
    @Composable
    fun ColumnScope.invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            UserAvatar(
                name = room.title,
                imageData = room.avatarData,
                size = 46.dp,
                isGroup = true,
                groupColorHex = room.groupColor
            )
            // weight(1f) gives the text the width left over after the 46dp avatar and the trailing
            // chip or button, so a long title is cut with an ellipsis instead of pushing the
            // button off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        text = room.title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (room.verified) {
                        BlackStarBadge(size = 15.dp)
                    }
                }
                Text(
                    text = buildString {
                        // The count is the size of memberUids, so three uids read "3 members •
                        // Free", and the "Free" part never changes.
                        append("${room.memberUids.size} members • Free")
                        // A null, empty or whitespace-only description adds nothing; otherwise the
                        // line becomes, for example, "3 members • Free • Weekly chat", and it is
                        // cut to two lines.
                        if (!room.description.isNullOrBlank()) append(" • ${room.description}")
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            if (isPending) {
                Surface(
                    color = Color(0xFFF59E0B).copy(alpha = 0.16f),
                    shape = RoundedCornerShape(50)
                ) {
                    Text(
                        "Pending",
                        color = Color(0xFFFFB74D),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            } else {
                // Joins the group, then opens it once the join has gone through
                val onJoin = remember(onJoinPublicGroup, room, onOpenGroup) {
                    {
                        // onOpenGroup gets the room that the join callback passes back, which may
                        // be a different value from the room this row was built with.
                        onJoinPublicGroup(room) { joined -> onOpenGroup(joined) }
                        // Ending with Unit gives the lambda the () -> Unit type that Button's
                        // onClick expects.
                        Unit
                    }
                }
                // The onClick lambda is remembered on both callbacks and the room, so the same
                // instance is reused across recompositions until one of them changes. While
                // joinBusy is true the button is disabled, so extra taps cannot start a second
                // join, and the 48dp minimum height keeps the row tall when the 14dp spinner
                // replaces the label.
                Button(
                    onClick = onJoin,
                    enabled = !joinBusy,
                    modifier = Modifier.heightIn(min = 48.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = grpAccent)
                ) {
                    if (joinBusy) {
                        CircularProgressIndicator(strokeWidth = 2.dp, color = Color.White, modifier = Modifier.size(14.dp))
                    } else {
                        // Only a type of exactly "channel" shows "Join channel"; any other value
                        // shows "Join group".
                        val label = if (room.chatType == "channel") "Join channel" else "Join group"
                        Text(label)
                    }
                }
            }
        }
    }
}

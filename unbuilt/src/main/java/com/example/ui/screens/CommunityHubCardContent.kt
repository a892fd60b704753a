/*
 * Renders a community hub card: a header with an icon, the hub name and its linked-group count, an
 * optional description, then one tappable row for each linked group found in myGroups. The hub,
 * the user's groups and both callbacks are fixed at construction. Content is a ColumnScope
 * extension, so it can only be called from inside a Column's content. Tapping a row fires
 * onDismiss first, then onOpenGroupChat with that room.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ChatRoom
import com.example.data.CommunityGroupHub
import com.example.ui.theme.whatsAppGreen

class CommunityHubCardContent(
    private val hub: CommunityGroupHub,
    private val myGroups: List<ChatRoom>,
    private val onDismiss: () -> Unit,
    private val onOpenGroupChat: (ChatRoom) -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Groups, contentDescription = null, tint = whatsAppGreen)
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the name column the row width left after the icon and spacer.
                Column(Modifier.weight(1f)) {
                    Text(hub.name, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    // Counts every id in the hub, not only matched rooms. For example, 5 ids with
                    // 2 found in myGroups shows "5 linked groups" above two rows.
                    Text("${hub.groupIds.size} linked groups", color = whatsAppGreen, fontSize = 12.sp)
                }
            }
            // Empty or whitespace-only descriptions produce no Text at all.
            if (hub.description.isNotBlank()) {
                Text(hub.description, style = MaterialTheme.typography.bodySmall)
            }
            // Only groups of the hub that the user is a member of are listed
            for (id in hub.groupIds) {
                // Each id does a linear search of myGroups, and unmatched ids are skipped. A
                // repeated id shows its room twice.
                val room = myGroups.firstOrNull { it.id == id } ?: continue
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable { onDismiss(); onOpenGroupChat(room) },
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(room.title, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

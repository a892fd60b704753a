/*
 * Renders one channel as a card body inside a caller-provided column, with a header, an optional
 * description and up to three post previews. The header shows the channel's name, a badge when
 * verified, and its handle with the follower count. Owners get a Post button that writes this
 * channel into the shared postingChannelState for the caller to react to. Everyone else gets a
 * follow toggle that hands the channel to onToggleFollowChannel, while its label comes only from
 * the caller's isFollowed.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ChannelFeedItem
import com.example.ui.theme.WhatsAppGreen

@Composable
private fun androidx.compose.foundation.layout.ColumnScope.OzaraChannelCardContent(
    channel: ChannelFeedItem,
    isOwner: Boolean,
    onToggleFollowChannel: (ChannelFeedItem) -> Unit,
    postingChannelState: MutableState<ChannelFeedItem?>,
    isFollowed: Boolean,
) {
    // The 8dp spacedBy gap applies only between children that are actually emitted, so skipped
    // optional parts leave no empty gaps.
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(androidx.compose.material.icons.Icons.Filled.Campaign, contentDescription = null, tint = WhatsAppGreen)
            Spacer(Modifier.width(8.dp))
            // Weight 1f lets the name column take the leftover row width, which pushes the action
            // button to the trailing edge.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(channel.name, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    // The spacer and badge are emitted together, so unverified names get no stray
                    // 4dp gap.
                    if (channel.verified) {
                        Spacer(Modifier.width(4.dp))
                        Icon(androidx.compose.material.icons.Icons.Filled.Verified, contentDescription = "Verified", tint = Color(0xFF53BDEB), modifier = Modifier.size(16.dp))
                    }
                }
                // The count is printed raw, so a handle "@news" with 1200 followers reads "@news •
                // 1200 followers".
                Text(
                    "${channel.handle} • ${channel.followersCount} followers",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Owners never see the follow toggle, and non-owners never see Post.
            if (isOwner) {
                Button(
                    // Opens the posting flow for this channel
                    onClick = { postingChannelState.value = channel },
                    colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen),
                ) { Text("Post", color = Color.White, fontSize = 12.sp) }
            } else {
                androidx.compose.material3.OutlinedButton(onClick = { onToggleFollowChannel(channel) }) {
                    // The label only flips when the caller recomposes with a new isFollowed value
                    // after handling the toggle.
                    Text(if (isFollowed) "Following" else "Follow", fontSize = 12.sp)
                }
            }
        }
        // Empty or whitespace-only descriptions are skipped entirely.
        if (channel.description.isNotBlank()) {
            Text(channel.description, style = MaterialTheme.typography.bodySmall)
        }
        // take(3) caps the previews: five posts show the first three, and an empty list shows
        // none.
        channel.posts.take(3).forEach { postItem ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Column(modifier = Modifier.padding(10.dp)) {
                    Text(postItem, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

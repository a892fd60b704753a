/*
 * Draws one tappable contact row for a lazy list: the index picks a contact candidate, and its
 * matched user supplies the avatar, the online state, the username and the badge. Tapping the row
 * or its button does the same two steps. First it sets the shared sheet flag to false, and then it
 * passes the user to onStartDirectChat.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.data.DeviceContactCandidate
import com.example.data.UserPublic
import com.example.ui.components.BlackStarBadge
import com.example.ui.components.UserAvatar
import com.example.ui.theme.WhatsAppGreen

class HomeChatsItemContent(
    private val items: List<DeviceContactCandidate>,
    private val onStartDirectChat: (UserPublic) -> Unit,
    private val showContactsSheetDelegate: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside the list throws IndexOutOfBoundsException, so the list must be built
        // from these same items.
        val c = items.get(index)
        // A candidate without a matched user throws NullPointerException here, so items may only
        // hold matched contacts.
        val user = c.matchedUser!!
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = {
                    showContactsSheetDelegate.value = false
                    onStartDirectChat(user)
                })
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            UserAvatar(
                name = c.contactName,
                avatarData = user.avatarData,
                online = user.online,
                size = 44.dp
            )
            // Weight 1f gives this column all the width left over after the avatar and button,
            // which pushes the button to the end.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = c.contactName, style = MaterialTheme.typography.titleSmall)
                    // The badge is drawn only for verified users and sits right after the name.
                    if (user.verifiedBlackStar) {
                        BlackStarBadge(size = 16.dp)
                    }
                }
                // With phoneDisplay "555 0100" and username "ana", this shows "555 0100 • @ana".
                Text(
                    text = "${c.phoneDisplay} • @${user.username}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Button(
                onClick = {
                    showContactsSheetDelegate.value = false
                    onStartDirectChat(user)
                },
                colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen)
            ) {
                Text("Open Chat")
            }
        }
    }
}

/*
 * Draws one contact row in a lazy list, with an avatar, the name with an optional badge, a handle
 * line and a Chat button. Tapping the row or the button runs the same steps: it sets the shared
 * showContactsSheet state to false to close the sheet, then passes the row's user to
 * onStartDirectChat.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.data.UserPublic
import com.example.ui.components.BlackStarBadge
import com.example.ui.components.UserAvatar
import com.example.ui.theme.whatsAppGreen

@Composable
private fun LazyItemScope.HomeChatsItemRow(
    items: List<UserPublic>,
    index: Int,
    onStartDirectChat: (UserPublic) -> Unit,
    showContactsSheet: MutableState<Boolean>
) {
    // index must lie within items, or this lookup throws IndexOutOfBoundsException.
    val item = items[index]

    // The lambda is only rebuilt when the callback or the user changes. It closes the sheet before
    // starting the chat.
    val openDirectChat: () -> Unit = remember(onStartDirectChat, item) {
        {
            showContactsSheet.value = false
            onStartDirectChat(item)
        }
    }
    // clip comes before clickable, so the press ripple keeps the rounded corners. padding comes
    // after it, so the padded area also takes taps.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = openDirectChat).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        UserAvatar(item.displayName, item.avatarData, item.online, 44.dp)
        // weight(1f) gives the text all leftover width, so the avatar and button keep their
        // natural size.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    item.displayName,
                    style = MaterialTheme.typography.titleSmall
                )
                if (item.verifiedBlackStar) {
                    BlackStarBadge(16.dp)
                }
            }
            // For username "ana" this shows "@ana • Contact".
            Text(
                "@${item.username} • Contact",
                color = whatsAppGreen,
                style = MaterialTheme.typography.bodySmall
            )
        }
        val openDirectChat: () -> Unit = remember(onStartDirectChat, item) {
            {
                showContactsSheet.value = false
                onStartDirectChat(item)
            }
        }
        Button(
            onClick = openDirectChat,
            colors = ButtonDefaults.buttonColors(containerColor = whatsAppGreen)
        ) { Text("Chat") }
    }
}

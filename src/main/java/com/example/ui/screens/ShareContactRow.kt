/*
 * Renders one contact row: avatar, then a column with the display name over the @username, then a
 * green send icon.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.UserPublic
import com.example.ui.components.UserAvatar
import com.example.ui.theme.WhatsAppGreen

@Composable
internal fun ShareContactRow(user: UserPublic) {
    // Positional arguments are modifier, horizontal arrangement, then vertical alignment, so
    // children start at the left and are vertically centred.
    Row(
        Modifier.padding(10.dp),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        UserAvatar(user.displayName, user.avatarData, false, 36.dp)
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the text column all width left after the avatar, spacer and 18.dp icon,
        // which pushes the icon to the row's end.
        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
            Text(user.displayName, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            // The username gets an @ prefix and is shown smaller, in the theme's onSurfaceVariant
            // colour, beneath the name.
            Text("@${user.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
        }
        // The icon has no click handler of its own; its content description lets screen readers
        // announce it.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Share contact",
            tint = WhatsAppGreen,
            modifier = Modifier.size(18.dp),
        )
    }
}

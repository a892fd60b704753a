/*
 * Draws one row in a lazy list of device contacts that matched a registered user: an avatar, the
 * name with an optional badge, a line with the phone number and last-seen text, and a message
 * button. The class holds the list, the callback, the sheet state and the strings, so the lazy
 * list only has to call invoke with an index. Tapping the row or the button does the same thing:
 * it first sets the shared new-chat sheet state to false, then passes the matched user to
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.DeviceContactCandidate
import com.example.data.LocalizedStrings
import com.example.data.UserPublic
import com.example.data.resolveUserDisplayName
import com.example.ui.components.BlackStarBadge
import com.example.ui.components.UserAvatar
import com.example.ui.components.formatLastSeen
import com.example.ui.theme.OnlineGreen
import com.example.ui.theme.WhatsAppGreen

/**
 * Each instance is bound to one list, so the index passed to invoke must point into that same
 * list.
 */
internal class HomeChatsItemContent(
    private val items: List<DeviceContactCandidate>,
    private val onStartDirectChat: (UserPublic) -> Unit,
    private val showNewChatSheet: MutableState<Boolean>,
    private val strings: LocalizedStrings
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must be inside the list bounds, and the candidate must have a non-null
        // matchedUser, or the next line throws.
        val candidate = items[index]
        // Only contacts that matched a registered user are listed here
        val matchedUser = candidate.matchedUser!!
        // The name is resolved from the user's display name, the username and the device contact
        // name, in that order, and is used for both the avatar and the title.
        val displayName = resolveUserDisplayName(
            matchedUser.displayName,
            matchedUser.username,
            candidate.contactName
        )
        // The clip comes before clickable so the ripple stays inside the rounded corners, and
        // padding comes after it so the padded area can also be tapped; for username "ana" the tag
        // is "directory_user_ana".
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable {
                    // The sheet is closed before the chat starts, and the button below uses the
                    // same order.
                    showNewChatSheet.value = false
                    onStartDirectChat(matchedUser)
                }
                .padding(horizontal = 4.dp, vertical = 8.dp)
                .testTag("directory_user_" + matchedUser.username),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            UserAvatar(displayName, matchedUser.avatarData, matchedUser.online, 46.dp)
            // weight(1f) gives this column the width the avatar and button leave over, so long
            // text is cut off with an ellipsis instead of pushing the button out.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        displayName,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall
                    )
                    if (matchedUser.verifiedBlackStar) {
                        BlackStarBadge(16.dp)
                    }
                }
                // The phone number and the last-seen text are joined with a bullet, and the line
                // turns green while the user is online.
                Text(
                    candidate.phoneDisplay + " \u2022 " + formatLastSeen(matchedUser.lastSeen, matchedUser.online),
                    color = if (matchedUser.online) OnlineGreen else MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The button repeats the row's action, but its tag uses "message_user_" so tests can
            // tell the two targets apart.
            Button(
                onClick = {
                    showNewChatSheet.value = false
                    onStartDirectChat(matchedUser)
                },
                modifier = Modifier.testTag("message_user_" + matchedUser.username),
                colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen)
            ) {
                Text(strings.messageAction)
            }
        }
    }
}

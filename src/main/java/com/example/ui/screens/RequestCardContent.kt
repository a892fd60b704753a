/*
 * Renders one incoming chat request as a row with the sender's avatar, name, optional badge and a
 * username line, followed by Decline and Approve buttons. The class's invoke is composable, so
 * callers use an instance like a composable function. Both buttons pass onRespondChatRequest and
 * the request to remembered action objects, and reqBusy locks both buttons while it is true.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.data.ChatRequest
import com.example.data.UserPublic
import com.example.ui.components.BlackStarBadge
import com.example.ui.components.UserAvatar
import com.example.ui.theme.whatsAppGreen

/**
 * senderUser may be null. Every value read from it then falls back: no photo, shown offline, no
 * badge. The request alone supplies the displayed name and username.
 */
class RequestCardContent(val request: ChatRequest, val senderUser: UserPublic?, val reqBusy: Boolean, val onRespondChatRequest: (ChatRequest, Boolean, (String) -> Unit) -> Unit, val showContactsSheet: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(12.dp)) {
            UserAvatar(name = request.fromName, base64Photo = senderUser?.avatarData, isOnline = senderUser?.online ?: false, size = 44.dp, avatarUrl = senderUser?.avatarUrl)
            // weight(1f) gives this column all the width left over after the avatar and buttons,
            // which keeps the buttons at the row's end.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(text = request.fromName, style = MaterialTheme.typography.titleSmall)
                    // The safe call yields a Boolean?, so comparing it with true hides the badge
                    // for both a null sender and false.
                    if (senderUser?.verifiedBlackStar == true) {
                        BlackStarBadge(size = 16.dp)
                    }
                }
                // For example, fromUsername "sam" gives "@sam wants to chat with you".
                Text(text = "@${request.fromUsername} wants to chat with you", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // remember is keyed on the callback and the request, so each action object is reused
            // across recompositions until either of them changes.
            val declineAction: () -> Unit = remember(onRespondChatRequest, request) { DeclineChatRequest(onRespondChatRequest, request) }
            // Unlike decline, approve also receives showContactsSheet, the flag the
            // StartDirectChatFromSheet handlers clear.
            val approveAction: () -> Unit = remember(onRespondChatRequest, request) { ApproveChatRequest(onRespondChatRequest, request, showContactsSheet) }
            // While reqBusy is true, both buttons are disabled, so no further response can be
            // triggered from this card.
            OutlinedButton(onClick = declineAction, enabled = !reqBusy, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp), content = {
                Text(text = "Decline")
            })
            // The tag embeds the request id. For example, id 42 gives "approve_request_42", which
            // lets tests target one card among many.
            Button(onClick = approveAction, enabled = !reqBusy, colors = ButtonDefaults.buttonColors(containerColor = whatsAppGreen), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp), modifier = Modifier.testTag("approve_request_${request.id}"), content = {
                Icon(imageVector = Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.padding(horizontal = 2.dp))
                Text(text = "Approve", style = MaterialTheme.typography.labelMedium)
                if (reqBusy) {
                    // The spinner only ever appears inside Approve, after its label.
                    Spacer(modifier = Modifier.padding(horizontal = 4.dp))
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                }
            })
        }
    }
}

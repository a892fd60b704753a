/*
 * Renders one chat room's card: a title, a summary line with type, member count and block status,
 * an Inspect button and, for groups only, Block/Unblock and Leave buttons. The card never calls
 * the view model directly. It writes to two states owned by the caller: Inspect stores the chat to
 * inspect, and each group button stores a confirmation (heading, target name, action) that the
 * caller shows before running the action.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.ChatRoom
import com.example.ui.MobiChatViewModel

// Content of the card shown for each chat room on the admin dashboard.
@Composable
internal fun ColumnScope.ChatRoomCardContent(
    chat: ChatRoom,
    inspectingChatState: MutableState<ChatRoom?>,
    viewModel: MobiChatViewModel,
    pendingConfirmState: MutableState<AdminPendingConfirmation?>
) {
    // These delegates make the assignments below write through to the caller's MutableState
    // objects, so the caller recomposes with the new values.
    var inspectingChat by inspectingChatState
    var pendingConfirm by pendingConfirmState
    Column(modifier = androidx.compose.ui.Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = androidx.compose.ui.Modifier.weight(1f)) {
                // A blank title falls back to the id, so a title of "  " shows the chat id
                // instead; the confirmations use the same fallback.
                Text(text = chat.title.ifBlank { chat.id }, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    text = "${chat.chatType} • ${chat.memberUids.size} members • ${if (chat.blocked) "BLOCKED" else "ACTIVE"}",
                    fontSize = 11.5.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            TextButton(onClick = { inspectingChat = chat }) { Text("Inspect") }
        }

        // Only a chatType exactly equal to "GROUP" gets moderation buttons; other chats show only
        // Inspect.
        if (chat.chatType == "GROUP") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The action captures chat.blocked at composition time, so for a blocked chat it
                // calls adminSetGroupBlocked(id, false); nothing runs until the caller confirms.
                OutlinedButton(onClick = {
                    pendingConfirm = AdminPendingConfirmation(
                        if (chat.blocked) "Unblock group" else "Block group",
                        chat.title.ifBlank { chat.id },
                        onConfirm = { viewModel.adminSetGroupBlocked(chat.id, !chat.blocked) }
                    )
                }) { Text(if (chat.blocked) "Unblock" else "Block") }
                // Leaving is also deferred: the confirmation only holds the leaveGroup call for the
                // caller to run.
                OutlinedButton(onClick = {
                    pendingConfirm = AdminPendingConfirmation(
                        "Leave group",
                        chat.title.ifBlank { chat.id },
                        onConfirm = { viewModel.leaveGroup(chat.id) }
                    )
                }) { Text("Leave Group") }
            }
        }
    }
}

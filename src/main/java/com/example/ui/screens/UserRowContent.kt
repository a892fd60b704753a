/*
 * Renders one user card: a header with avatar, name, optional badge and a status line, then a
 * horizontally scrolling strip of action buttons. Clicks only write state or delegate. The details
 * button stores this user in inspectingUser, and the action buttons pass the user and viewModel to
 * top-level helpers, most of them also passing pendingConfirm. Both MutableState holders belong to
 * the caller, which reacts when they change. The status toggle, password reset and delete buttons
 * are left out entirely when isMe is true.
 */
package com.example.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.UserPublic
import com.example.ui.MobiChatViewModel
import com.example.ui.components.BlackStarBadge
import com.example.ui.components.UserAvatar
import java.text.SimpleDateFormat

@Composable
fun ColumnScope.UserRowContent(
    user: UserPublic,
    countryCode: String,
    expiryMs: Long,
    dateFmt: SimpleDateFormat,
    inspectingUser: MutableState<UserPublic?>,
    viewModel: MobiChatViewModel,
    isMe: Boolean,
    pendingConfirm: MutableState<AdminPendingConfirmation?>
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // 1. Top row: Avatar & Meta Info
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The last argument sets the avatar size to 44dp; the name and online flag are handed
            // through unchanged.
            UserAvatar(
                user.displayName,
                user.avatarData,
                user.online,
                44.dp
            )

            // weight(1f) gives this column all the row width left after the avatar and the details
            // button, so the button stays at the end and long names are cut with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(text = user.displayName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The badge is shown only when verifiedBlackStar is true.
                    if (user.verifiedBlackStar) {
                        BlackStarBadge(15.dp)
                    }
                }
                // The expiry part appears only for a positive expiryMs. With expiryMs = 0 the line
                // reads "@name • ACTIVE • US", and with any later timestamp " • Ext: " plus that
                // time in dateFmt's pattern is appended.
                Text(
                    text = "@${user.username} • ${user.accountStatus} • $countryCode" + 
                            if (expiryMs > 0L) " • Ext: ${dateFmt.format(java.util.Date(expiryMs))}" else "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.5.sp
                )
            }

            // View Details Button
            TextButton(onClick = {
                inspectingUser.value = user
            }) {
                // The label comes from the app's string lookup by key, not from a literal.
                com.example.ui.strings.Text("details", fontSize = 12.sp)
            }
        }

        // 2. Actions row, scrolls horizontally
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.horizontalScroll(rememberScrollState())
        ) {
            OutlinedButton(onClick = {
                openChat(user, viewModel, pendingConfirm)
            }) {
                com.example.ui.strings.Text("detail_open_chat", fontSize = 12.sp)
            }

            // Unlike the other actions, confirmAction is not given pendingConfirm.
            OutlinedButton(onClick = {
                confirmAction(user, viewModel)
            }) {
                com.example.ui.strings.Text("confirm_action_title", fontSize = 12.sp)
            }

            if (!isMe) {
                // Any status other than the exact string "ACTIVE" offers unban, so "SUSPENDED"
                // shows action_unban and only "ACTIVE" shows action_ban.
                val showUnban = user.accountStatus != "ACTIVE"

                // Toggle Active/Suspended
                OutlinedButton(onClick = {
                    toggleStatus(showUnban, user, viewModel, pendingConfirm)
                }) {
                    // The same showUnban value chooses both the label and the branch passed to
                    // toggleStatus, so the label always matches the action taken.
                    com.example.ui.strings.Text(if (showUnban) "action_unban" else "action_ban", fontSize = 12.sp)
                }

                OutlinedButton(onClick = {
                    resetPassword(user, viewModel, pendingConfirm)
                }) {
                    com.example.ui.strings.Text("action_reset_pwd", fontSize = 12.sp)
                }

                OutlinedButton(onClick = {
                    deleteUser(user, viewModel, pendingConfirm)
                }) {
                    com.example.ui.strings.Text("action_delete", fontSize = 12.sp)
                }
            }
        }
    }
}

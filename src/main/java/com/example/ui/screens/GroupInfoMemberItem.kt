/*
 * Draws one row of a group's member list inside a lazy list, picked by index from a list of member
 * uids. The class holds the group data, the viewer's own flags and the action callbacks, and
 * invoke reads the uid, its profile and its role to draw avatar, name, optional bio and role
 * badge, followed by a divider. Tapping another member's row opens a dropdown, and every menu
 * action closes the menu before calling its callback. Role, ban and remove actions appear only
 * when the viewer is an admin and the target is not the owner.
 */
package com.example.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.data.ChatRoom
import com.example.data.UserPublic
import com.example.ui.components.UserAvatar
import com.example.ui.theme.WhatsAppGreen

/**
 * onSetMemberAdminRole receives the uid, the shown name and the target role "MEMBER", "ADMIN" or
 * "OWNER"; onToggleBanMember receives the uid and true to ban or false to unban.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class GroupInfoMemberItem(
    private val items: List<String>,
    private val userMap: Map<String, UserPublic>,
    private val chat: ChatRoom,
    private val myUid: String,
    private val onViewProfile: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onOpenDirectChat: (String) -> Unit,
    private val isAdmin: Boolean,
    private val onSetMemberAdminRole: (String, String, String) -> Unit,
    private val isOwner: Boolean,
    private val bannedMemberUids: Set<String>,
    private val onToggleBanMember: (String, Boolean) -> Unit,
    private val onRemoveMember: (String, String) -> Unit,
) {
    /**
     * Called once per lazy item; index must be inside the bounds of items, or the lookup on the
     * next line throws.
     */
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val uid = items[index]
        val prof = userMap[uid]
        // Without a loaded profile the name falls back to the first six uid characters, so uid
        // "abcdef123" shows "Member (abcdef)", and a shorter uid is used whole.
        val displayName = prof?.displayName ?: ("Member (" + uid.take(6) + ")")
        val role = chat.roleFor(uid)
        // Keyed on uid, so if this slot later shows a different member the menu state resets to
        // closed instead of carrying over.
        var menuExpanded by remember(uid) { mutableStateOf(false) }
        Box(Modifier) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .combinedClickable(
                        onLongClick = { if (uid != myUid) menuExpanded = true },
                        onClick = { if (uid != myUid) menuExpanded = true },
                    ).padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                UserAvatar(
                    displayName,
                    prof?.avatarData,
                    prof?.online == true,
                    44.dp,
                )
                // The weighted column takes all width left after the avatar, pushing any badge to
                // the row's end.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = if (uid == myUid) "$displayName (You)" else displayName,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The bio is shown only when present and not blank, and it is cut to one line
                    // with an ellipsis.
                    if (prof != null && !prof.bio.isNullOrBlank()) {
                        Text(
                            prof.bio,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Role badge for owners and admins only
                if (role == "OWNER" || role == "ADMIN") {
                    // Owners and admins get different badge tints, both drawn translucent over the
                    // surface.
                    val badgeColor = if (role == "OWNER") {
                        Color(0xFFFFD166).copy(alpha = 0.22f)
                    } else {
                        WhatsAppGreen.copy(alpha = 0.16f)
                    }
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = badgeColor,
                    ) {
                        Text(
                            role,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }
                }
            }
            // Placed in the same Box as the row so the menu anchors to this member's row.
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
            ) {
                // View profile is offered only when a profile was found for the uid.
                if (prof != null) {
                    DropdownMenuItem(
                        text = { Text("View profile") },
                        onClick = {
                            menuExpanded = false
                            onViewProfile(uid)
                        },
                    )
                }
                // onDismiss runs before onOpenDirectChat, in that order, on every Message tap.
                DropdownMenuItem(
                    text = { Text("Message") },
                    onClick = {
                        menuExpanded = false
                        onDismiss()
                        onOpenDirectChat(uid)
                    },
                )
                // Any role other than "ADMIN", including plain members, falls to the else branch
                // and gets "Make admin"; an admin gets the option to go back to "MEMBER".
                if (isAdmin && role != "OWNER") {
                    when (role) {
                        "ADMIN" -> {
                            DropdownMenuItem(
                                text = { Text("Dismiss as admin") },
                                onClick = {
                                    menuExpanded = false
                                    onSetMemberAdminRole(uid, displayName, "MEMBER")
                                },
                            )
                        }

                        else -> {
                            DropdownMenuItem(
                                text = { Text("Make admin") },
                                onClick = {
                                    menuExpanded = false
                                    onSetMemberAdminRole(uid, displayName, "ADMIN")
                                },
                            )
                        }
                    }
                    // Only the owner sees the transfer option, which passes "OWNER" as the new
                    // role for this member.
                    if (isOwner) {
                        DropdownMenuItem(
                            text = { Text("Transfer ownership") },
                            onClick = {
                                menuExpanded = false
                                onSetMemberAdminRole(uid, displayName, "OWNER")
                            },
                        )
                    }
                    // The label and the flag sent on click both come from this one check, so a
                    // banned member sends false to unban and any other member sends true to ban.
                    val uidBanned = uid in bannedMemberUids
                    DropdownMenuItem(
                        text = {
                            Text(
                                if (uidBanned) {
                                    "Unban member"
                                } else {
                                    "Ban member \u2026"
                                },
                            )
                        },
                        onClick = {
                            menuExpanded = false
                            when {
                                uidBanned -> {
                                    onToggleBanMember(uid, false)
                                }

                                else -> {
                                    onToggleBanMember(uid, true)
                                }
                            }
                        },
                    )
                    // Remove passes the display name along with the uid, so the callback can name
                    // the member.
                    DropdownMenuItem(
                        text = { Text("Remove member…") },
                        onClick = {
                            menuExpanded = false
                            onRemoveMember(uid, displayName)
                        },
                    )
                }
            }
        }
        // Drawn after the Box, so every row, including the last, gets a faint divider below it.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f),
        )
    }
}

/*
 * Draws the groups tab: an optional title row with an overflow menu, a search field, create and
 * join buttons, and a lazy list split into the user's own groups and public groups to discover.
 * All screen state is local and remembered. The search query filters both lists, and three flags
 * plus a nullable group decide whether the create page, the join-by-link dialog or the leave
 * confirmation is drawn after the main column. Data is never changed here; every action goes out
 * through an on* callback. The create and join callbacks report back through a completion lambda
 * that closes the open surface and may open the resulting group. Progress is read from
 * busyOperations by the keys "create_group" and "join_link".
 */
package com.example.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ChatRoom
import com.example.data.LocalizedStrings
import com.example.data.UiState
import com.example.data.UserPublic
import com.example.ui.ChatInboxSummary
import com.example.ui.theme.whatsAppGreen

/**
 * chatsState feeds the own-groups list only when it is UiState.Success. publicGroups is shown
 * minus the groups already listed as the user's own. The completion lambda given to onCreateGroup
 * and onJoinViaLink must receive the resulting group id. Leaving onOpenAdmin null hides the
 * Administration menu item.
 */
@Composable
fun GroupsTabScreen(
    myProfile: UserPublic,
    chatsState: UiState<List<ChatRoom>>,
    inboxSummaries: Map<String, ChatInboxSummary>,
    directoryUsers: List<UserPublic>,
    publicGroups: List<ChatRoom>,
    strings: LocalizedStrings,
    busyOperations: Set<String> = emptySet(),
    onOpenGroup: (String) -> Unit,
    onCreateGroup: (String, List<String>, String, Boolean, (String) -> Unit) -> Unit,
    onJoinPublicGroup: (String, String) -> Unit,
    onJoinViaLink: (String, (String) -> Unit) -> Unit,
    onLeaveGroup: (ChatRoom) -> Unit,
    onOpenSettings: () -> Unit = {},
    onOpenAdmin: (() -> Unit)? = null,
    searchDirectoryResults: List<UserPublic> = emptyList(),
    onSearchDirectory: (String) -> Unit = {},
    ozaraContacts: List<UserPublic> = emptyList(),
    showHeader: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Captured while composing because the create-group completion lambda, which runs later
    // outside composition, needs it to start the share chooser.
    val context = LocalContext.current
    // These values use remember, not rememberSaveable, so the query, open dialogs and typed join
    // input reset whenever this composable leaves composition or the activity is recreated.
    var searchQuery by remember { mutableStateOf("") }
    var showCreateGroup by remember { mutableStateOf(false) }
    var showJoinByLinkDialog by remember { mutableStateOf(false) }
    var joinInput by remember { mutableStateOf("") }
    // A non-null value means the leave confirmation is showing for that group. A list row sets it,
    // and both dialog buttons and dismissal clear it.
    var leavingGroup by remember { mutableStateOf<ChatRoom?>(null) }
    var showGroupsOverflow by remember { mutableStateOf(false) }

    // Recomputed only when the own id or the contact list changes. It removes the user and keeps
    // the first entry per userId. Example: contacts [A, me, A2], where A2 shares A's userId,
    // become [A].
    val otherUsers = remember(myProfile.userId, ozaraContacts) {
        ozaraContacts.filter { it.userId != myProfile.userId }.distinctBy { it.userId }
    }
    // A Loading or error state yields an empty list here, which the skeleton and empty-message
    // branches below rely on. Only chats whose chatType is exactly "GROUP" (case-sensitive) are
    // kept, deduplicated by id.
    val myGroups = remember(chatsState, searchQuery) {
        val chats = (chatsState as? UiState.Success)?.data ?: emptyList()
        chats.filter { it.chatType == "GROUP" }
            .distinctBy { it.id }
            .filter { group ->
                val q = searchQuery.trim().lowercase()
                // A blank query keeps every group. Otherwise the trimmed, lowercased query is
                // matched as a substring of title, description (null counts as empty) or
                // cinemaName. Example: "  Film " becomes "film" and matches the title "Friday FILM
                // club".
                if (q.isEmpty()) true else {
                    group.title.lowercase().contains(q) ||
                        (group.description ?: "").lowercase().contains(q) ||
                        group.cinemaName.lowercase().contains(q)
                }
            }
    }
    // Built from the already filtered list, so it holds only own groups that match the current
    // query. Until chatsState is Success it is empty, and public groups the user belongs to can
    // then appear under Discover.
    val myGroupIds = remember(myGroups) { myGroups.map { it.id }.toSet() }
    // Deduplicates public groups by id, then applies the same search rule as the own-groups list.
    val discoverGroups = remember(publicGroups, searchQuery, myGroupIds) {
        publicGroups.distinctBy { it.id }.filter { group ->
            val q = searchQuery.trim().lowercase()
            val matchesSearch = q.isEmpty() ||
                group.title.lowercase().contains(q) ||
                (group.description ?: "").lowercase().contains(q) ||
                group.cinemaName.lowercase().contains(q)
            // A group must match the query and not already be listed as one of the user's groups.
            // This keeps a group that is both joined and public from showing twice.
            matchesSearch && !myGroupIds.contains(group.id)
        }
    }

    // The header Surface keeps its natural height, and the LazyColumn below takes all remaining
    // height through weight(1f).
    Column(
        modifier = modifier.fillMaxSize().testTag("groups_tab_screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // With showHeader false, the title, Administration and Settings entries are not
                // reachable from this screen. Search, create and join by ID remain.
                if (showHeader) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, top = 10.dp, end = 6.dp, bottom = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Groups",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 21.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The Box anchors the DropdownMenu to the overflow button, so the menu
                        // opens at that button's position.
                        Box {
                            IconButton(
                                onClick = { showGroupsOverflow = true },
                                modifier = Modifier.size(48.dp)
                            ) {
                                Icon(Icons.Default.MoreVert, contentDescription = "More options")
                            }
                            DropdownMenu(
                                expanded = showGroupsOverflow,
                                onDismissRequest = { showGroupsOverflow = false }
                            ) {
                                // Each menu item closes the menu before acting, so the menu is
                                // already collapsed when the dialog or the callback's screen
                                // appears.
                                DropdownMenuItem(
                                    text = { Text("Join via link / ID") },
                                    onClick = {
                                        showGroupsOverflow = false
                                        showJoinByLinkDialog = true
                                    },
                                    modifier = Modifier.testTag("groups_join_link_button")
                                )
                                // Checking for null here lets Kotlin smart-cast the nullable
                                // lambda so it can be called inside onClick.
                                if (onOpenAdmin != null) {
                                    DropdownMenuItem(
                                        text = { Text("Administration") },
                                        onClick = {
                                            showGroupsOverflow = false
                                            onOpenAdmin()
                                        }
                                    )
                                }
                                DropdownMenuItem(
                                    text = { Text("Settings") },
                                    onClick = {
                                        showGroupsOverflow = false
                                        onOpenSettings()
                                    }
                                )
                            }
                        }
                    }
                }

                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .testTag("groups_search_bar"),
                    placeholder = { Text("Search groups") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = "Search") },
                    trailingIcon = {
                        if (searchQuery.isNotEmpty()) {
                            // Shown only while the query is non-empty. Clearing it recomputes both
                            // remembered lists, since searchQuery is one of their keys.
                            IconButton(onClick = { searchQuery = "" }) {
                                Icon(Icons.Default.Close, contentDescription = "Clear")
                            }
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(24.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                        unfocusedBorderColor = Color.Transparent
                    )
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The two buttons share the row equally through weight(1f). This one opens the
                    // create page, and the outlined one opens the same join dialog as the overflow
                    // item.
                    Button(
                        onClick = { showCreateGroup = true },
                        modifier = Modifier.weight(1f).height(48.dp).testTag("groups_tab_create_button"),
                        colors = ButtonDefaults.buttonColors(containerColor = whatsAppGreen)
                    ) {
                        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Create Group", fontWeight = FontWeight.Bold)
                    }
                    OutlinedButton(
                        onClick = { showJoinByLinkDialog = true },
                        modifier = Modifier.weight(1f).height(48.dp).testTag("groups_tab_join_id_button")
                    ) {
                        Icon(Icons.Default.Link, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("Join with ID")
                    }
                }
            }
        }

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The count is the size after search filtering, so it shrinks as the user types.
            item {
                Text(
                    text = "My Groups (${myGroups.size})",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // myGroups is always empty while chatsState is not Success, so this branch runs for
            // any Loading state. An error state and an empty Success both fall through to the
            // empty-state text.
            if (chatsState is UiState.Loading && myGroups.isEmpty()) {
                item { AppSkeletonList(rows = 3, showHeader = false, modifier = Modifier.fillMaxWidth()) }
            } else if (myGroups.isEmpty()) {
                item {
                    Text(
                        text = "No groups yet. Create a group or join one with a code.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                // The prefixes keep keys from the two sections distinct within one LazyColumn,
                // which requires unique keys. distinctBy above keeps them unique within each
                // section. The lambda passed last stores the group a row hands it in leavingGroup,
                // which opens the leave dialog.
                items(myGroups, key = { "my_grp_${it.id}" }) { group ->
                    MyGroupItem(group, inboxSummaries, onOpenGroup, leavingGroup) { leavingGroup = it }
                }
            }

            // The divider, spacing and section title form one item, so they scroll together as a
            // single block.
            item {
                Spacer(modifier = Modifier.height(6.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "Discover Free Groups (${discoverGroups.size})",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            // This message also appears when public groups exist but none match the query or all
            // are already joined.
            if (discoverGroups.isEmpty()) {
                item {
                    Text(
                        text = "No groups to discover right now.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                // Each row gets busyOperations and the join and open callbacks, so its busy state
                // comes from the same set that drives this screen.
                items(discoverGroups, key = { "disc_grp_${it.id}" }) { group ->
                    DiscoverGroupItem(group, myProfile, busyOperations, onJoinPublicGroup, onOpenGroup)
                }
            }
        }
    }

    // The completion lambda always closes the page first. When sharing is chosen it starts a share
    // chooser and does not open the group. Otherwise it opens the group only when the returned id
    // is non-blank. A fixed third argument is always passed to onCreateGroup.
    if (showCreateGroup) {
        CreateGroupFullPage(
            contacts = otherUsers,
            strings = strings,
            isLoading = busyOperations.contains("create_group"),
            onSearchDirectory = onSearchDirectory,
            onDismiss = { showCreateGroup = false }
        ) { title, selectedIds, shouldShare, isPublic ->
            onCreateGroup(title, selectedIds, "#6BBE45", isPublic) { newGroupId ->
                showCreateGroup = false
                // The invite text carries the title, the new group id and the host's username, so
                // a recipient can paste the id into a join dialog.
                if (shouldShare) {
                    val inviteText = "Join my group \"$title\" on OZARA+!\nGroup ID: $newGroupId\nHost: @${myProfile.username}"
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "Join $title on OZARA+")
                        putExtra(Intent.EXTRA_TEXT, inviteText)
                    }
                    // Wrapping the intent in createChooser makes the system show an app picker
                    // titled by strings.shareGroupLabel instead of launching a default handler.
                    context.startActivity(Intent.createChooser(shareIntent, strings.shareGroupLabel))
                } else if (newGroupId.isNotBlank()) {
                    onOpenGroup(newGroupId)
                }
            }
        }
    }

    // Read on every recomposition. While "join_link" is busy, tapping outside, Cancel and the
    // confirm button are all disabled, so the dialog cannot close mid-request.
    if (showJoinByLinkDialog) {
        val joinLinkBusy = busyOperations.contains("join_link")
        AlertDialog(
            onDismissRequest = { if (!joinLinkBusy) showJoinByLinkDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        onJoinViaLink(joinInput.trim()) { joinedChatId ->
                            showJoinByLinkDialog = false
                            // The dialog closes and the input clears only when onJoinViaLink calls
                            // back. If it never calls back, the text stays in the open dialog for
                            // another try.
                            joinInput = ""
                            // A blank id, or one starting with "PENDING:", closes the dialog
                            // without opening any chat. Any other id is opened at once.
                            if (joinedChatId.isNotBlank() && !joinedChatId.startsWith("PENDING:")) {
                                onOpenGroup(joinedChatId)
                            }
                        }
                    },
                    enabled = !joinLinkBusy && joinInput.trim().isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(containerColor = whatsAppGreen)
                ) {
                    // The label changes with the busy flag, while the enabled state above blocks
                    // repeat taps.
                    Text(if (joinLinkBusy) "Joining..." else "Join Group", color = Color.White, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showJoinByLinkDialog = false }, enabled = !joinLinkBusy) { Text("Cancel") }
            },
            title = { Text("Join via link / ID") },
            text = {
                OutlinedTextField(
                    value = joinInput,
                    onValueChange = { joinInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Group link or ID") },
                    placeholder = { Text("Paste an invite link or group ID") },
                    singleLine = true
                )
            }
        )
    }

    // Confirming clears leavingGroup before calling onLeaveGroup, so the dialog closes whatever
    // the leave outcome. The captured group is still passed because the let parameter holds it.
    leavingGroup?.let { group ->
        AlertDialog(
            onDismissRequest = { leavingGroup = null },
            confirmButton = {
                Button(
                    onClick = {
                        leavingGroup = null
                        onLeaveGroup(group)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text("Leave", color = MaterialTheme.colorScheme.onError) }
            },
            dismissButton = { TextButton(onClick = { leavingGroup = null }) { Text("Cancel") } },
            title = { Text("Leave group?") },
            text = { Text("Leave \"${group.title}\"? Other members will keep the group and chat history.") }
        )
    }
}

/*
 * Group info for the view model's active group: banner and photo, name and description, invite
 * code, settings and the group's colour (admins), join requests, posts awaiting approval (admins),
 * events, and the members with their roles (make or dismiss admins, ban, remove, add), then
 * leaving the group.
 */
package com.example.ui.screens

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ToggleGroupEventRsvpFunction
import com.example.data.ChatRoom
import com.example.data.GroupThemeColorOption
import com.example.data.UiState
import com.example.data.UserPublic
import com.example.ui.MobiChatViewModel
import com.example.ui.components.ProfileQuickViewerDialog
import com.example.ui.components.UserAvatar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Reads the active chat id, the chat list and my public profile, and keeps the one chat whose id
 * matches and whose chatType is "GROUP". The back row and title always show. The group body is
 * composed only when both the group and my profile resolve, so while either flow is loading or
 * failed, or the active chat is not a group, the screen stays as a bare header with no loading
 * indicator.
 */
@Composable
fun GroupInfoScreen(viewModel: MobiChatViewModel, onBack: () -> Unit, onOpenChat: () -> Unit, onLeftGroup: () -> Unit) {
    val chatId by viewModel.activeChatId.collectAsState()
    val chatsState by viewModel.chatsState.collectAsState()
    // My profile counts only in UiState.Success; a loading or error state leaves me null.
    val me = (viewModel.myPublicProfile.collectAsState().value as? UiState.Success)?.data
    val chat = (chatsState as? UiState.Success)?.data?.firstOrNull { it.id == chatId && it.chatType == "GROUP" }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text("Group info", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        if (chat != null && me != null) GroupInfo(viewModel, chat, me, onBack, onOpenChat, onLeftGroup)
    }
}

/**
 * Builds every section of the group from chat and me, which are re-read on each recomposition.
 * Local flags decide which sheet or dialog is composed after the list: info editing, adding a
 * member, customizing, a new event, a pending confirmation and a profile preview. Every change
 * goes through the view model; the screen shows the new values only when chatsState emits an
 * updated chat.
 */
@Composable
private fun GroupInfo(viewModel: MobiChatViewModel, chat: ChatRoom, me: UserPublic, onBack: () -> Unit, onOpenChat: () -> Unit, onLeftGroup: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val directoryUsers by viewModel.directoryUsers.collectAsState()
    val contacts by viewModel.ozaraContacts.collectAsState()
    val featureState by viewModel.featureState.collectAsState()
    // Directory users are keyed by userId and my own profile is added last, so for my id the map
    // holds me rather than any directory copy; it is rebuilt only when directoryUsers or me
    // change.
    val userMap = remember(directoryUsers, me) { directoryUsers.associateBy { it.userId } + (me.userId to me) }
    val isAdmin = chat.isAdminOrOwner(me.userId)
    val isOwner = chat.effectiveOwnerId() == me.userId
    // Admins and owners can always edit the photo, banner and info; other members can do so only
    // when whoCanEdit is "EVERYONE".
    val canEdit = isAdmin || chat.whoCanEdit == "EVERYONE"
    val onShowMessage: (String) -> Unit = viewModel::showFeedback
    var editingInfo by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegate, because the same state is handed to
    // AddMemberAction in the add-member sheet.
    val showAddMemberDialog = remember { mutableStateOf(false) }
    var addingEvent by remember { mutableStateOf(false) }
    var customizing by remember { mutableStateOf(false) }
    val pendingPosts by viewModel.activePendingPosts.collectAsState()
    // Pairs a question with the action that runs on "Yes"; any non-null value shows the
    // confirmation dialog at the bottom of this function.
    var confirm by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    var viewing by remember { mutableStateOf<UserPublic?>(null) }
    // GetContent hands back null when the picker is cancelled, and then nothing runs; otherwise
    // the upload runs in this composable's scope, with a callback that forwards its string to
    // viewModel.updateGroupAvatar for this chat.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { updateGroupAvatar({ b64 -> viewModel.updateGroupAvatar(chat.id, b64) }, onShowMessage, context, it) } }
    }
    val bannerPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { updateGroupBanner({ b64 -> viewModel.updateGroupBanner(chat.id, b64) }, onShowMessage, context, it) } }
    }
    // A uid missing from userMap does nothing; otherwise the view model opens the direct chat and
    // onOpenChat runs from its callback.
    val openDirectChat: (String) -> Unit = { uid -> userMap[uid]?.let { viewModel.openDirectChat(it) { onOpenChat() } } }
    // Sends only the changed setting (null stays as stored), so quick changes don't undo each other.
    fun settings(
        whoCanSend: String? = null, whoCanEdit: String? = null, whoCanAdd: String? = null,
        approveNewMembers: Boolean? = null, allowViewOnce: Boolean? = null, isPublic: Boolean? = null,
        approvePosts: Boolean? = null, disappearingSec: Long? = null, slowModeSec: Int? = null,
    ) = viewModel.updateGroupSettings(chat.id, whoCanSend, whoCanEdit, whoCanAdd, approveNewMembers, allowViewOnce, isPublic, approvePosts, disappearingSec, slowModeSec)
    // distinct() makes a uid repeated in memberUids show once, so the member count stays right and
    // the "member_" list keys stay unique; LazyColumn throws on duplicate keys.
    val members = chat.memberUids.distinct()
    // The role callback refuses "OWNER" with a message and passes role == "ADMIN" as the flag, so
    // any other role dismisses the admin. Banning asks for confirmation first, unbanning applies
    // at once, and removal always asks. A chat with no entry in bannedMemberIdsByChat gets an
    // empty set.
    val memberItem = GroupInfoMemberItem(
        members, userMap, chat, me.userId,
        onViewProfile = { viewing = userMap[it] },
        onDismiss = onBack,
        onOpenDirectChat = openDirectChat,
        isAdmin = isAdmin,
        onSetMemberAdminRole = { uid, name, role ->
            if (role == "OWNER") onShowMessage("Ownership can't be transferred") else viewModel.setMemberAdminRole(chat, uid, role == "ADMIN", me, name)
        },
        isOwner = isOwner,
        bannedMemberUids = featureState.bannedMemberIdsByChat[chat.id].orEmpty(),
        onToggleBanMember = { uid, ban ->
            val name = userMap[uid]?.displayName ?: "Member"
            if (ban) confirm = "Ban $name from this group?" to { viewModel.toggleBanMember(chat.id, uid, name) }
            else viewModel.toggleBanMember(chat.id, uid, name)
        },
        onRemoveMember = { uid, name -> confirm = "Remove $name from this group?" to { viewModel.removeGroupMember(chat, uid, me, name) } },
    )
    val events = featureState.groupEvents.filter { it.chatId == chat.id }
    // The same pattern formats event times and parses the typed time of a new event, so text
    // entered in the displayed form parses back; it uses the device locale and time zone.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    LazyColumn(Modifier.fillMaxSize().testTag("group_info_list"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            // Decoding reruns only when bannerData changes; a null result leaves only the coloured
            // box.
            val banner = remember(chat.bannerData) { decodeBannerBitmap(chat) }
            Box(Modifier.fillMaxWidth().height(140.dp).background(Color(GroupThemeColorOption.fromHex(chat.groupColor).colorLong))) {
                banner?.let { Image(it, "Group banner", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                // Composed after the banner inside the Box, so the avatar is drawn on top of it at
                // the bottom left.
                Box(Modifier.align(Alignment.BottomStart).padding(12.dp)) { UserAvatar(chat.title, chat.avatarData, size = 72.dp, isGroup = true, groupColor = chat.groupColor) }
            }
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (canEdit) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { avatarPicker.launch("image/*") }) { Text("Change photo") }
                    TextButton(onClick = { bannerPicker.launch("image/*") }) { Text("Change banner") }
                    TextButton(onClick = { editingInfo = true }) { Text("Edit info") }
                }
                Text(chat.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                chat.description?.takeIf { it.isNotBlank() }?.let { Text(it) }
                // The count is taken from the de-duplicated members list.
                Text("${members.size} members · ${if (chat.isPublic) "public" else "private"} group", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The invite block is hidden when the code is blank. Anyone can share it through
                // the system chooser as plain text, but only admins see the reset button.
                if (chat.inviteCode.isNotBlank()) {
                    Text("Invite code: ${chat.inviteCode}", modifier = Modifier.testTag("group_invite_code"))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = {
                            val text = "Join my group \"${chat.title}\" on OZARA+!\nInvite: ${chat.inviteCode}"
                            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "Share invite"))
                        }) { Text("Share invite") }
                        if (isAdmin) OutlinedButton(onClick = { viewModel.resetGroupInviteCode(chat.id) }) { Text("Reset link") }
                    }
                }
            }
        }
        // Settings are shown only to admins and owners; every control sends just its own field
        // through settings().
        if (isAdmin) item {
            Column(Modifier.padding(horizontal = 16.dp)) {
                SectionTitle("Settings")
                SettingSwitch("Only admins can send messages", chat.whoCanSend == "ADMINS_ONLY") { settings(whoCanSend = if (it) "ADMINS_ONLY" else "EVERYONE") }
                SettingSwitch("Only admins can edit group info", chat.whoCanEdit == "ADMINS_ONLY") { settings(whoCanEdit = if (it) "ADMINS_ONLY" else "EVERYONE") }
                SettingSwitch("Only admins can add members", chat.whoCanAdd == "ADMINS_ONLY") { settings(whoCanAdd = if (it) "ADMINS_ONLY" else "EVERYONE") }
                SettingSwitch("Approve new members", chat.approveNewMembers) { settings(approveNewMembers = it) }
                SettingSwitch("Admins review posts", chat.approvePosts) { settings(approvePosts = it) }
                SettingSwitch("Allow view-once media", chat.allowViewOnce) { settings(allowViewOnce = it) }
                SettingSwitch("Public group", chat.isPublic) { settings(isPublic = it) }
                // The values are seconds: 86_400 is 24 × 3600 and 604_800 is 7 × 86_400. The
                // stored value's label is bold, and a stored value that matches none of the
                // choices bolds nothing.
                ChoiceRow("Disappearing messages", listOf(0L to "Off", 86_400L to "24 h", 604_800L to "7 days"), chat.disappearingSec) { settings(disappearingSec = it) }
                ChoiceRow("Slow mode", listOf(0 to "Off", 10 to "10 s", 30 to "30 s", 60 to "1 min"), chat.slowModeSec) { settings(slowModeSec = it) }
                TextButton(onClick = { customizing = true }) { Text("Customize group") }
            }
        }
        // The "pending_" prefix keeps these keys apart from the "member_" keys, even for the same
        // uid in the same LazyColumn.
        if (isAdmin && chat.pendingMemberUids.isNotEmpty()) {
            item { SectionTitle("Join requests", Modifier.padding(horizontal = 16.dp)) }
            items(chat.pendingMemberUids, key = { "pending_$it" }) { uid ->
                val user = userMap[uid]
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A uid missing from userMap falls back to its first six characters, so
                    // "u1234567890" shows as "Member (u12345)".
                    Text(user?.displayName ?: "Member (${uid.take(6)})", Modifier.weight(1f))
                    // Decline passes false and Approve passes true; user may be null when the
                    // requester is not in userMap.
                    TextButton(onClick = { viewModel.approveOrDeclinePendingMember(chat, uid, false, me, user) }) { Text("Decline") }
                    Button(onClick = { viewModel.approveOrDeclinePendingMember(chat, uid, true, me, user) }) { Text("Approve") }
                }
            }
        }
        if (isAdmin && pendingPosts.isNotEmpty()) {
            item { SectionTitle("Posts awaiting approval", Modifier.padding(horizontal = 16.dp)) }
            items(pendingPosts, key = { "post_${it.id}" }) { post ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A post with blank content shows its lower-cased messageType instead, e.g.
                    // "IMAGE" becomes "image".
                    Text("${post.authorName}: ${post.content.ifBlank { post.messageType.lowercase() }}", Modifier.weight(1f))
                    TextButton(onClick = { viewModel.reviewPendingPost(chat, post, false) }) { Text("Decline") }
                    Button(onClick = { viewModel.reviewPendingPost(chat, post, true) }) { Text("Approve") }
                }
            }
        }
        item {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                SectionTitle("Events", Modifier.weight(1f))
                TextButton(onClick = { addingEvent = true }) { Text("Add event") }
            }
        }
        // Events are shown to every member. The button label flips only after goingUids in
        // featureState changes.
        items(events, key = { "event_${it.id}" }) { event ->
            val going = me.userId in event.goingUids
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(event.title, fontWeight = FontWeight.SemiBold)
                    Text("${dateFormat.format(Date(event.eventTimeMs))} · ${event.location} · ${event.goingUids.size} going", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // A fresh ToggleGroupEventRsvpFunction is built from the view model on each click
                // and called with this event's id.
                OutlinedButton(onClick = { ToggleGroupEventRsvpFunction(viewModel)(event.id) }) { Text(if (going) "Not going" else "Going") }
            }
        }
        item {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                SectionTitle("Members", Modifier.weight(1f))
                // Admins may always add members; other members only when whoCanAdd is "EVERYONE".
                if (isAdmin || chat.whoCanAdd == "EVERYONE") TextButton(onClick = { showAddMemberDialog.value = true }) { Text("Add member") }
            }
        }
        // Items are addressed by index into members, the same list memberItem was built with, so
        // each index lines up with its uid key.
        items(members.size, key = { "member_${members[it]}" }) { index -> Box(Modifier.padding(horizontal = 8.dp)) { memberItem.invoke(this@items, index) } }
        item {
            HorizontalDivider()
            // After "Yes", leaveGroup is started and onLeftGroup runs right away, without waiting
            // for the view model's result.
            TextButton(onClick = { confirm = "Leave \"${chat.title}\"?" to { viewModel.leaveGroup(chat.id, me.displayName); onLeftGroup() } }, Modifier.padding(8.dp)) {
                Text("Leave group", color = MaterialTheme.colorScheme.error)
            }
        }
    }

    // The fields are remembered inside this if, so they start again from the chat's current title
    // and description each time the dialog opens. Save stays disabled for a blank name, sends
    // trimmed values, and the dialog closes only from the view model's callback.
    if (editingInfo) {
        var title by remember { mutableStateOf(chat.title) }
        var description by remember { mutableStateOf(chat.description.orEmpty()) }
        AlertDialog(
            onDismissRequest = { editingInfo = false },
            title = { Text("Edit group info") },
            text = {
                Column {
                    OutlinedTextField(title, { title = it }, label = { Text("Name") }, modifier = Modifier.testTag("group_info_name"))
                    OutlinedTextField(description, { description = it }, label = { Text("Description") })
                }
            },
            confirmButton = { Button(onClick = { viewModel.updateGroupInfo(chat.id, title.trim(), description.trim()) { editingInfo = false } }, enabled = title.isNotBlank()) { Text("Save") } },
            dismissButton = { TextButton(onClick = { editingInfo = false }) { Text("Cancel") } },
        )
    }
    if (showAddMemberDialog.value) {
        // Contacts already listed in memberUids are left out; when none remain, the message shows
        // above an empty list.
        val candidates = contacts.filter { it.userId !in chat.memberUids }
        SheetDialog("Add member", { showAddMemberDialog.value = false }) {
            if (candidates.isEmpty()) Text("All your contacts are in this group")
            LazyColumn(Modifier.heightIn(max = 380.dp)) {
                items(candidates, key = { it.userId }) { user ->
                    val onAddMember: (UserPublic) -> Unit = { viewModel.addMemberToGroup(chat, it, me.displayName) }
                    Row(Modifier.fillMaxWidth().clickable(onClick = AddMemberAction(onAddMember, user, showAddMemberDialog)).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        UserAvatar(user.displayName, user.avatarData, user.online, 40.dp, user.avatarUrl)
                        Text(user.displayName, Modifier.padding(start = 12.dp))
                    }
                }
            }
        }
    }
    // Each colour row sends option.hexCode together with the chat's current description, contact
    // and cinema values, and the sheet closes from the view model's callback.
    if (customizing) {
        // The group's colour; the rest of the look and the cinema page stay as they are.
        SheetDialog("Customize group", { customizing = false }) {
            GroupThemeColorOption.entries.forEach { option ->
                Row(Modifier.fillMaxWidth().clickable {
                    viewModel.customizeGroup(chat.id, "", chat.description.orEmpty(), option.hexCode, chat.groupWhatsApp, chat.groupLocation, chat.cinemaName,
                        chat.cinemaLayout, chat.featuredMovieId, chat.showMoviePrice, chat.showMovieRating, chat.showMovieViews, null, null) { customizing = false }
                }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(24.dp).background(Color(option.colorLong), CircleShape))
                    Text(option.label, Modifier.padding(start = 12.dp))
                }
            }
            // This sheet closes only when resetGroupCustomization calls back.
            TextButton(onClick = { viewModel.resetGroupCustomization(chat.id) { customizing = false } }) { Text("Reset to default") }
        }
    }
    if (addingEvent) {
        var title by remember { mutableStateOf("") }
        var location by remember { mutableStateOf("") }
        // The default time is now plus 86_400_000 ms (24 h), shown in the pattern the parser
        // expects.
        var time by remember { mutableStateOf(dateFormat.format(Date(System.currentTimeMillis() + 86_400_000L))) }
        SheetDialog("New event", { addingEvent = false }) {
            OutlinedTextField(title, { title = it }, label = { Text("Title") }, modifier = Modifier.testTag("event_title"))
            OutlinedTextField(location, { location = it }, label = { Text("Location") })
            OutlinedTextField(time, { time = it }, label = { Text("Date and time (yyyy-MM-dd HH:mm)") })
            // Parsing reruns on every recomposition. Text that fails to parse becomes null, which
            // disables Create, so at!! in the click handler only sees a parsed value.
            // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
            // rolls over rather than failing.
            val at = runCatching { dateFormat.parse(time)?.time }.getOrNull()
            Button(onClick = { viewModel.addGroupEvent(chat.id, title.trim(), location.trim(), at!!, me.displayName); addingEvent = false },
                enabled = title.isNotBlank() && at != null, modifier = Modifier.align(Alignment.End)) { Text("Create") }
        }
    }
    // confirm is cleared before action runs, so an action that sets a new confirmation is not
    // wiped out afterwards.
    confirm?.let { (question, action) ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            text = { Text(question) },
            confirmButton = { Button(onClick = { confirm = null; action() }) { Text("Yes") } },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("Cancel") } },
        )
    }
    // The preview's chat action closes the preview, then opens a direct chat with that user.
    viewing?.let { user ->
        ProfileQuickViewerDialog(user, { viewing = null }) { viewing = null; openDirectChat(user.userId) }
    }
}

/**
 * Top padding is added after the caller's modifier, so callers such as the row headers pass their
 * weight through here.
 */
@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) =
    Text(text, modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

@Composable
private fun <T> ChoiceRow(label: String, choices: List<Pair<T, String>>, current: T, onPick: (T) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        choices.forEach { (value, text) ->
            TextButton(onClick = { onPick(value) }) { Text(text, fontWeight = if (value == current) FontWeight.Bold else FontWeight.Normal) }
        }
    }
}

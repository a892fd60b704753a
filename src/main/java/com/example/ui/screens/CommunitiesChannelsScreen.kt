/*
 * Shows a full-screen dialog with three tabs for channels, communities and broadcast lists, and
 * draws every list from the FeatureStateSnapshot passed in without changing that data itself.
 * Every create, post, follow, send, delete and open action goes back to the caller through a
 * callback, so the lists only change when the caller recomposes this screen with a new snapshot.
 * Local state holds only the chosen tab, three booleans that open the create dialogs, and two
 * nullable items that open the post and send dialogs. Those five AlertDialogs come after the main
 * Dialog at the top level of the function, each gated by its own flag or item, and each starts
 * blank on every opening because its remembered state leaves composition when it closes.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.data.BroadcastListItem
import com.example.data.ChannelFeedItem
import com.example.data.ChatRoom
import com.example.data.FeatureStateSnapshot
import com.example.data.UserPublic
import com.example.ui.theme.WhatsAppGreen

/**
 * Takes the current user, a snapshot of channels, communities and broadcast lists, the user's
 * groups for linking into a community, and the user directory for picking broadcast recipients.
 * The screen stays up until the caller stops composing it. onDismiss only requests that, from the
 * back arrow, the back key or a dismiss request on the outer dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunitiesChannelsScreen(
    myProfile: UserPublic,
    featureState: FeatureStateSnapshot,
    myGroups: List<ChatRoom>,
    directoryUsers: List<UserPublic>,
    onCreateChannel: (name: String, description: String) -> Unit,
    onPostToChannel: (channelId: String, content: String) -> Unit,
    onToggleFollowChannel: (channelId: String) -> Unit,
    onCreateCommunity: (name: String, description: String, selectedGroupIds: List<String>) -> Unit,
    onCreateBroadcastList: (name: String, selectedRecipientIds: List<String>) -> Unit,
    onSendBroadcast: (listId: String, content: String) -> Unit,
    onDeleteBroadcast: (listId: String) -> Unit,
    onOpenGroupChat: (groupId: String) -> Unit,
    onDismiss: () -> Unit
) {
    // Index of the visible tab: 0 for channels, 1 for communities, 2 for broadcasts. It is held
    // with remember, so it returns to 0 whenever this screen leaves composition and comes back.
    var selectedTabIdx by remember { mutableIntStateOf(0) }

    // True while the create-channel dialog is shown. The button at the top of the channels tab
    // sets it, and cancel, dismiss or a successful create clears it.
    var showCreateChannelDialog by remember { mutableStateOf(false) }

    // Does the same job as the channel flag, for the create-community dialog opened from the
    // communities tab.
    var showCreateCommunityDialog by remember { mutableStateOf(false) }

    // Does the same job again, for the create-broadcast-list dialog opened from the broadcasts
    // tab.
    var showCreateBroadcastDialog by remember { mutableStateOf(false) }

    // Channel being posted to; a non-null value opens the post dialog. Only the post button on
    // channels the user owns sets it. The dialog reads this captured item, so its title keeps the
    // name the channel had when the button was pressed.
    var postingChannelItem by remember { mutableStateOf<ChannelFeedItem?>(null) }

    // Broadcast list being sent to; a non-null value opens the send dialog. Like the channel item,
    // this stored copy supplies the dialog's title, recipient count and the id passed to the
    // callback.
    var sendingBroadcastItem by remember { mutableStateOf<BroadcastListItem?>(null) }

    // usePlatformDefaultWidth = false lets the dialog span the whole window instead of the
    // platform's default dialog width. Together with fillMaxSize below, it behaves as a full
    // screen over whatever the caller shows.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Sends a system back press inside the dialog to onDismiss, the same path as the top bar
        // arrow.
        BackHandler { onDismiss() }
        // Because the dialog covers the whole window, the status and navigation bar paddings keep
        // the content from being drawn under the system bars.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            color = MaterialTheme.colorScheme.background
        ) {
            // The test tag gives UI tests a fixed handle on the root column of this screen.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("communities_channels_screen"),
                verticalArrangement = Arrangement.Top
            ) {
                // Header Bar
                TopAppBar(
                    title = {
                        Column {
                            Text("Channels & Communities", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                            Text("Announcements, hub federation, and lists", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = onDismiss) {
                            Icon(Icons.Default.ArrowBack, "Back")
                        }
                    }
                )

                // Tab Row
                TabRow(selectedTabIndex = selectedTabIdx) {
                    // Each tab label shows the size of the matching snapshot list, so the counts
                    // follow whatever featureState the caller passes in. Clicking a tab only
                    // changes selectedTabIdx.
                    Tab(
                        selected = selectedTabIdx == 0,
                        onClick = { selectedTabIdx = 0 },
                        text = { Text("Channels (${featureState.channels.size})") }
                    )
                    Tab(
                        selected = selectedTabIdx == 1,
                        onClick = { selectedTabIdx = 1 },
                        text = { Text("Communities (${featureState.communities.size})") }
                    )
                    Tab(
                        selected = selectedTabIdx == 2,
                        onClick = { selectedTabIdx = 2 },
                        text = { Text("Broadcasts (${featureState.broadcastLists.size})") }
                    )
                }

                // Only indices 0 to 2 are handled. Because this when is a statement, any other
                // value would leave the area below the tabs empty.
                when (selectedTabIdx) {
                    // ===== TAB 1: CHANNELS =====
                    0 -> {
                        // Each tab uses its own lazy list: the first item is a create button,
                        // followed by one card per entry in the matching snapshot list.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            item {
                                // Only opens the create dialog; onCreateChannel makes the channel
                                // once the dialog is confirmed.
                                Button(
                                    onClick = { showCreateChannelDialog = true },
                                    modifier = Modifier.fillMaxWidth().height(48.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen)
                                ) {
                                    Icon(Icons.Default.Add, null)
                                    Spacer(Modifier.width(8.dp))
                                    Text("Initialize New Content Channel")
                                }
                            }

                            // One card per channel. The border turns green when isFollowed is
                            // true, the same flag that picks the follow button's label and colour
                            // below.
                            items(featureState.channels) { ch ->
                                val isFollowed = ch.id in featureState.followedChannelIds
                                val ownerName = if (ch.ownerUid == myProfile.userId) myProfile.displayName
                                    else directoryUsers.find { it.userId == ch.ownerUid }?.displayName ?: ch.ownerUid
                                val latestPreview = ch.posts.firstOrNull().orEmpty()
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = CardDefaults.cardColors(
                                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.2f)
                                    ),
                                    border = androidx.compose.foundation.BorderStroke(
                                        1.dp,
                                        if (isFollowed) WhatsAppGreen.copy(alpha = 0.4f)
                                        else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                                    )
                                ) {
                                    Column(modifier = Modifier.padding(12.dp)) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // weight(1f) gives the text column the space left
                                            // after the follow button, so long names wrap instead
                                            // of pushing the button out of the row.
                                            Column(modifier = Modifier.weight(1f)) {
                                                Text(ch.name, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                                                Text("Owner: $ownerName", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                                Text("${ch.followersCount} subscribers", fontSize = 10.sp, color = WhatsAppGreen)
                                            }
                                            // Follow and unfollow share one callback that receives
                                            // only the channel id. The screen never flips
                                            // isFollowed itself, so the label changes only after
                                            // the caller passes in an updated snapshot.
                                            TextButton(
                                                onClick = { onToggleFollowChannel(ch.id) },
                                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                                            ) {
                                                Text(
                                                    if (isFollowed) "Unfollow" else "Follow",
                                                    color = if (isFollowed) Color.Red else WhatsAppGreen,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            }
                                        }
                                        // The description is drawn as given, even when it is
                                        // empty, because the create dialog allows an empty one.
                                        Text(ch.description, fontSize = 12.sp, modifier = Modifier.padding(vertical = 4.dp))

                                        // The post button appears only when the channel's ownerId
                                        // equals the current user's userId, so only owned channels
                                        // can open the post dialog from here.
                                        if (ch.ownerUid == myProfile.userId) {
                                            Button(
                                                onClick = { postingChannelItem = ch },
                                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                                colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen.copy(alpha = 0.15f), contentColor = WhatsAppGreen)
                                            ) {
                                                Icon(Icons.Default.EditNote, null)
                                                Spacer(Modifier.width(6.dp))
                                                Text("Post Announcement Notice", fontSize = 12.sp)
                                            }
                                        }

                                        // The preview card, including its topic header, is drawn
                                        // only when latestPreview contains a character other than
                                        // whitespace. An empty or blank preview hides the whole
                                        // card.
                                        if (latestPreview.isNotBlank()) {
                                            Card(
                                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                                colors = CardDefaults.cardColors(containerColor = Color(0xFF0D1418).copy(alpha = 0.85f)),
                                                border = androidx.compose.foundation.BorderStroke(1.dp, WhatsAppGreen.copy(alpha = 0.2f))
                                            ) {
                                                Column(modifier = Modifier.padding(10.dp)) {
                                                    // The topic header is shown as given, even if it is
                                                    // blank, whenever the preview card is drawn.
                                                    Text(
                                                        text = ch.handle,
                                                        fontSize = 10.sp,
                                                        color = WhatsAppGreen,
                                                        fontWeight = FontWeight.Bold
                                                    )
                                                    Text(
                                                        text = "Latest Preview: ${latestPreview}",
                                                        fontSize = 12.sp
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // ===== TAB 2: COMMUNITIES =====
                    1 -> {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            item {
                                // Opens the create-community dialog; onCreateCommunity builds the
                                // hub after confirmation.
                                Button(
                                    onClick = { showCreateCommunityDialog = true },
                                    modifier = Modifier.fillMaxWidth().height(48.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen)
                                ) {
                                    Icon(Icons.Default.Add, null)
                                    Spacer(Modifier.width(8.dp))
                                    Text("Initialize Community Network Hub")
                                }
                            }

                            // With no communities, a hint text is added under the create button,
                            // and the items call that follows adds nothing.
                            if (featureState.communities.isEmpty()) {
                                item {
                                    Text(
                                        "This device is standalone. Aggregating distinct groups under one communities space structures your network hierarchy.",
                                        fontSize = 12.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        modifier = Modifier.padding(4.dp)
                                    )
                                }
                            }

                            // One card per community, listing a capped set of participant names
                            // and every linked group.
                            items(featureState.communities) { comm ->
                                val groups = myGroups.filter { it.id in comm.groupIds }
                                val memberIds = groups.flatMap { it.memberUids }.distinct()
                                val participants = (directoryUsers + myProfile).filter { it.userId in memberIds }.distinctBy { it.userId }
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = CardDefaults.cardColors(
                                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.2f)
                                    ),
                                    border = androidx.compose.foundation.BorderStroke(
                                        1.dp,
                                        MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                                    )
                                ) {
                                    Column(modifier = Modifier.padding(12.dp)) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Icon(Icons.Default.Place, null, tint = WhatsAppGreen, modifier = Modifier.size(20.dp))
                                            Spacer(Modifier.width(8.dp))
                                            Text(comm.name, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                                        }
                                        Text(comm.description, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 4.dp))

                                        // The header counts the members of the linked groups; the
                                        // names below are those of them found in the directory.
                                        Text("Hub Federated Collaborators (${memberIds.size} member records)", fontWeight = FontWeight.SemiBold, fontSize = 11.sp)
                                        // At most four participant names are listed. For example,
                                        // seven participants show four names followed by the line
                                        // "plus 3 others".
                                        participants.take(4).forEach { mem ->
                                            Text("• ${mem.displayName}", fontSize = 10.sp)
                                        }
                                        // The overflow line appears only when there are more than
                                        // four participants, so exactly four shows every name with
                                        // no extra line.
                                        if (participants.size > 4) {
                                            Text("... plus ${participants.size - 4} others", fontSize = 10.sp, color = Color.Gray)
                                        }

                                        Divider(color = Color.Gray.copy(alpha=0.1f), modifier = Modifier.padding(vertical = 8.dp))
                                        Text("Joined Groups Rooms:", fontWeight = FontWeight.Bold, fontSize = 11.sp)

                                        // Each linked group gets a clickable row that passes the
                                        // group id to onOpenGroupChat. This screen stays composed
                                        // afterwards, so closing it or layering the chat over it
                                        // is up to the caller.
                                        groups.forEach { g ->
                                            Row(
                                                modifier = Modifier
                                                    .fillMaxWidth()
                                                    .padding(vertical = 4.dp)
                                                    .clickable { onOpenGroupChat(g.id) },
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                Icon(Icons.Default.Group, null, tint = WhatsAppGreen, modifier = Modifier.size(14.dp))
                                                Spacer(Modifier.width(4.dp))
                                                Text(g.title, fontSize = 12.sp)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // ===== TAB 3: BROADCASTS =====
                    2 -> {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            item {
                                Button(
                                    onClick = { showCreateBroadcastDialog = true },
                                    modifier = Modifier.fillMaxWidth().height(48.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen)
                                ) {
                                    Icon(Icons.Default.Add, null)
                                    Spacer(Modifier.width(8.dp))
                                    Text("Create Restricted Broadcast List")
                                }
                            }

                            // One card per broadcast list; the recipient count shown is the size
                            // of recipientUids.
                            items(featureState.broadcastLists) { brd ->
                                Card(
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = CardDefaults.cardColors(
                                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.2f)
                                    ),
                                    border = androidx.compose.foundation.BorderStroke(
                                        1.dp,
                                        MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
                                    )
                                ) {
                                    // The name column takes the leftover width by weight, which
                                    // keeps the send and delete buttons at the right edge of the
                                    // card.
                                    Row(
                                        modifier = Modifier.padding(12.dp).fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Icon(Icons.Default.Send, null, tint = WhatsAppGreen, modifier = Modifier.size(22.dp))
                                        Spacer(Modifier.width(10.dp))
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text(brd.name, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                            Text("${brd.recipientUids.size} restricted recipients", fontSize = 11.sp, color = Color.Gray)
                                        }
                                        // Stores this list in sendingBroadcastItem, which opens
                                        // the send dialog further down.
                                        IconButton(
                                            onClick = { sendingBroadcastItem = brd },
                                            colors = IconButtonDefaults.iconButtonColors(containerColor = WhatsAppGreen.copy(alpha=0.1f))
                                        ) {
                                            Icon(Icons.Default.Send, null, tint = WhatsAppGreen)
                                        }
                                        // Deletion calls onDeleteBroadcast with the list id
                                        // straight away, without a confirmation step.
                                        IconButton(onClick = { onDeleteBroadcast(brd.id) }) {
                                            Icon(Icons.Default.Delete, null, tint = Color.Red)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // ===== CHANNELS: CREATE DIALOG =====
    if (showCreateChannelDialog) {
        // These fields are remembered inside the if block. They are created empty each time the
        // dialog opens and discarded when the flag turns false.
        var newChannelName by remember { mutableStateOf("") }
        var newChannelDesc by remember { mutableStateOf("") }
        // Dismissing or cancelling only clears the flag and calls no callback, so any typed text
        // is lost.
        AlertDialog(
            onDismissRequest = { showCreateChannelDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        if (newChannelName.isNotBlank()) {
                            // Creation runs only when the name contains a character other than
                            // whitespace; a blank name leaves the dialog open and sends nothing.
                            // The description may be empty, and both strings are passed untrimmed.
                            onCreateChannel(newChannelName, newChannelDesc)
                            // The flag is cleared after the callback, so a confirmed dialog closes
                            // and its remembered fields are dropped with it.
                            showCreateChannelDialog = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen)
                ) { Text("Initialize Announcer Channel") }
            },
            dismissButton = { TextButton(onClick = { showCreateChannelDialog = false }) { Text("Cancel") } },
            title = { Text("Publish Channel Feed") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // singleLine keeps the channel name on one line, while the description field
                    // below accepts line breaks.
                    OutlinedTextField(
                        value = newChannelName,
                        onValueChange = { newChannelName = it },
                        label = { Text("Channel Stream Identifier") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = newChannelDesc,
                        onValueChange = { newChannelDesc = it },
                        label = { Text("Description Guidelines") }
                    )
                }
            }
        )
    }

    // ===== CHANNELS: POST TOPIC =====
    postingChannelItem?.let { chTargets ->
        var channelPostInput by remember { mutableStateOf("") }
        // The post text is remembered inside the let block, so it starts empty each time a channel
        // item is set. Cancel and dismiss clear the item without posting anything.
        AlertDialog(
            onDismissRequest = { postingChannelItem = null },
            confirmButton = {
                Button(
                    onClick = {
                        if (channelPostInput.isNotBlank()) {
                            // Posting needs text that is not blank. It sends the stored channel's
                            // id with the raw text, then clears the item to close the dialog.
                            onPostToChannel(chTargets.id, channelPostInput)
                            postingChannelItem = null
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen)
                ) { Text("Broadcast Topic To Subscribers") }
            },
            dismissButton = { TextButton(onClick = { postingChannelItem = null }) { Text("Cancel") } },
            title = { Text("Post to ${chTargets.name}") },
            text = {
                OutlinedTextField(
                    value = channelPostInput,
                    onValueChange = { channelPostInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("What message do you want your subscribers to read?") }
                )
            }
        )
    }

    // ===== COMMUNITIES: CREATE DIALOG =====
    if (showCreateCommunityDialog) {
        // The name, description and group selection are remembered inside the if block, so every
        // opening of this dialog starts blank with no groups ticked.
        var newCommunityName by remember { mutableStateOf("") }
        var newCommunityDesc by remember { mutableStateOf("") }
        // Holds the ids of the groups ticked below. Both toggles check contains before adding, so
        // an id is never stored twice.
        val selectedCommGroups = remember { mutableStateListOf<String>() }
        AlertDialog(
            onDismissRequest = { showCreateCommunityDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        if (newCommunityName.isNotBlank()) {
                            // The name must not be blank, but the description and the group list
                            // may both be empty. toList() gives the caller a plain copy of the
                            // ids, in the order they were ticked, so the copy stays intact after
                            // this state list is discarded with the dialog.
                            onCreateCommunity(newCommunityName, newCommunityDesc, selectedCommGroups.toList())
                            showCreateCommunityDialog = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen)
                ) { Text("Establish Community Hub") }
            },
            dismissButton = { TextButton(onClick = { showCreateCommunityDialog = false }) { Text("Cancel") } },
            title = { Text("Draft Community Hierarchy") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = newCommunityName,
                        onValueChange = { newCommunityName = it },
                        label = { Text("Hub Display Name") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = newCommunityDesc,
                        onValueChange = { newCommunityDesc = it },
                        label = { Text("Federated mission goal") }
                    )

                    Text("Link Groups:", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                    // The fixed 140 dp height caps the group picker, so a long group list scrolls
                    // inside this box instead of stretching the dialog.
                    LazyColumn(modifier = Modifier.height(140.dp)) {
                        items(myGroups) { g ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // A click anywhere on the row toggles the id by
                                        // membership, the same rule the checkbox uses, so both
                                        // paths keep the list consistent.
                                        if (selectedCommGroups.contains(g.id)) selectedCommGroups.remove(g.id)
                                        else selectedCommGroups.add(g.id)
                                    }
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // checked is read from the state list, so a toggle from either the
                                // row or the box redraws the tick.
                                Checkbox(
                                    checked = selectedCommGroups.contains(g.id),
                                    onCheckedChange = {
                                        if (it) selectedCommGroups.add(g.id) else selectedCommGroups.remove(g.id)
                                    },
                                    colors = CheckboxDefaults.colors(checkedColor = WhatsAppGreen)
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(g.title, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        )
    }

    // ===== BROADCAST: CREATE DIALOG =====
    if (showCreateBroadcastDialog) {
        // The list name and the recipient selection are remembered inside the if block and start
        // empty every time the dialog opens.
        var newBroadcastName by remember { mutableStateOf("") }
        val selectedBroadcastRecipients = remember { mutableStateListOf<String>() }
        // Rebuilt from directoryUsers on each recomposition, leaving out the current user so they
        // cannot pick themselves as a recipient.
        val peers = directoryUsers.filter { it.userId != myProfile.userId }
        AlertDialog(
            onDismissRequest = { showCreateBroadcastDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        if (newBroadcastName.isNotBlank() && selectedBroadcastRecipients.isNotEmpty()) {
                            // Saving needs both a name that is not blank and at least one ticked
                            // recipient; otherwise the click does nothing and the dialog stays
                            // open. The ids are passed as a copy, in the order they were ticked.
                            onCreateBroadcastList(newBroadcastName, selectedBroadcastRecipients.toList())
                            showCreateBroadcastDialog = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen)
                ) { Text("Save Recipient Profiles") }
            },
            dismissButton = { TextButton(onClick = { showCreateBroadcastDialog = false }) { Text("Cancel") } },
            title = { Text("Create Restricted Broadcast") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = newBroadcastName,
                        onValueChange = { newBroadcastName = it },
                        label = { Text("Broadcast List Name") },
                        singleLine = true
                    )

                    // The count in the heading reads the state list size, so it changes with each
                    // tick. For example, it reads "Select Recipients (2):" after two people are
                    // ticked.
                    Text("Select Recipients (${selectedBroadcastRecipients.size}):", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                    // A fixed 170 dp box holds the peer list, so a long directory scrolls inside
                    // it.
                    LazyColumn(modifier = Modifier.height(170.dp)) {
                        items(peers) { u ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Uses the same toggle-by-membership rule as the group
                                        // picker: a click removes an id that is already present
                                        // and adds one that is not, so duplicates never occur.
                                        if (selectedBroadcastRecipients.contains(u.userId)) selectedBroadcastRecipients.remove(u.userId)
                                        else selectedBroadcastRecipients.add(u.userId)
                                    }
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The checkbox state comes from the same list as the row click, so
                                // both controls always agree on who is selected.
                                Checkbox(
                                    checked = selectedBroadcastRecipients.contains(u.userId),
                                    onCheckedChange = {
                                        if (it) selectedBroadcastRecipients.add(u.userId) else selectedBroadcastRecipients.remove(u.userId)
                                    },
                                    colors = CheckboxDefaults.colors(checkedColor = WhatsAppGreen)
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(u.displayName, fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        )
    }

    // ===== BROADCAST: SEND MSG =====
    sendingBroadcastItem?.let { brd ->
        var broadcastSendInput by remember { mutableStateOf("") }
        // The message is remembered inside the let block and is empty again whenever the dialog
        // reopens. Sending needs text that is not blank and passes the stored list's id with the
        // raw text before clearing sendingBroadcastItem. Cancel and dismiss clear the item without
        // sending.
        AlertDialog(
            onDismissRequest = { sendingBroadcastItem = null },
            confirmButton = {
                Button(
                    onClick = {
                        if (broadcastSendInput.isNotBlank()) {
                            onSendBroadcast(brd.id, broadcastSendInput)
                            sendingBroadcastItem = null
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = WhatsAppGreen)
                ) { Text("Execute Restricted Blast") }
            },
            dismissButton = { TextButton(onClick = { sendingBroadcastItem = null }) { Text("Cancel") } },
            title = { Text("Broadcast to ${brd.name}") },
            text = {
                OutlinedTextField(
                    value = broadcastSendInput,
                    onValueChange = { broadcastSendInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Message to ${brd.recipientUids.size} recipients") }
                )
            }
        )
    }
}

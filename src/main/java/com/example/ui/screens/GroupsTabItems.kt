/*
 * The rows of the groups tab: a group of mine (GroupRowContent's card, opened by a tap), a public
 * group to join (DiscoverGroupRowContent) and the placeholder rows shown while loading.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.ChatRoom
import com.example.data.GroupThemeColorOption
import com.example.data.UserPublic
import com.example.ui.ChatInboxSummary

/**
 * Maps the group's stored hex colour through GroupThemeColorOption.fromHex, the same mapping the
 * group-info banner uses.
 */
private fun groupAccent(group: ChatRoom) = Color(GroupThemeColorOption.fromHex(group.groupColor).colorLong)

/** One of my groups; its leave button hands the group to [onLeave] (the tab then asks to confirm). */
@Composable
fun MyGroupItem(
    group: ChatRoom,
    inboxSummaries: Map<String, ChatInboxSummary>,
    onOpenGroup: (String) -> Unit,
    leavingGroup: ChatRoom?,
    onLeave: (ChatRoom) -> Unit,
) {
    val summary = inboxSummaries[group.id]
    // A blank or missing inbox preview falls back to the description, and to "" when that is null
    // too.
    val preview = summary?.previewText?.takeIf { it.isNotBlank() } ?: group.description.orEmpty()
    // With 3 unread and preview "hi" the subtitle is "3 new • hi"; with none it is the preview
    // alone. The !! cannot fail, because a count above 0 means summary is non-null.
    val subtitle = if ((summary?.unreadCount ?: 0) > 0) "${summary!!.unreadCount} new • $preview" else preview
    // Adapts the caller's leavingGroup to a MutableState: reading gives leavingGroup, and writing
    // a room hands it to onLeave. Writing null does nothing, so clearing it is left to whoever
    // owns leavingGroup. Destructuring goes through the same getter and setter.
    val leaving = object : MutableState<ChatRoom?> {
        override var value: ChatRoom?
            get() = leavingGroup
            set(room) { room?.let(onLeave) }
        override fun component1() = value
        override fun component2(): (ChatRoom?) -> Unit = { value = it }
    }
    Card(Modifier.fillMaxWidth().clickable { onOpenGroup(group.id) }.testTag("my_group_${group.id}")) {
        GroupRowContent(group, subtitle, groupAccent(group), leaving)
    }
}

/** A public group: join it, or see that my request waits for an admin. */
@Composable
fun DiscoverGroupItem(
    group: ChatRoom,
    myProfile: UserPublic,
    busyOperations: Set<String>,
    onJoinPublicGroup: (String, String) -> Unit,
    onOpenGroup: (String) -> Unit,
) {
    // Pending when my uid is in pendingMemberUids; busy while busyOperations holds "join_group_"
    // plus the id. The join callback ignores its second argument and sends the room's id and
    // title.
    val row = DiscoverGroupRowContent(
        room = group,
        isPending = myProfile.userId in group.pendingMemberUids,
        joinBusy = "join_group_${group.id}" in busyOperations,
        grpAccent = groupAccent(group),
        onJoinPublicGroup = { room, _ -> onJoinPublicGroup(room.id, room.title) },
        onOpenGroup = { onOpenGroup(it.id) },
    )
    // with(row) calls the row's invoke from inside the Card's content.
    Card(Modifier.fillMaxWidth().testTag("discover_group_${group.id}")) { with(row) { invoke() } }
}

/** Grey placeholder rows (avatar and two lines) while a list loads. */
@Composable
fun AppSkeletonList(rows: Int, showHeader: Boolean, modifier: Modifier = Modifier) {
    // One shade, onSurface at 8% alpha, fills the header bar, every circle and every line bar.
    val shade = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (showHeader) Box(Modifier.fillMaxWidth(0.4f).height(18.dp).clip(RoundedCornerShape(6.dp)).background(shade))
        // Each row is a 48 dp circle beside two bars at 60% and 90% of the remaining width.
        repeat(rows) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(48.dp).clip(CircleShape).background(shade))
                Column(Modifier.padding(start = 12.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(Modifier.fillMaxWidth(0.6f).height(14.dp).clip(RoundedCornerShape(6.dp)).background(shade))
                    Box(Modifier.fillMaxWidth(0.9f).height(12.dp).clip(RoundedCornerShape(6.dp)).background(shade))
                }
            }
        }
    }
}

/*
 * Draws one selectable chat row for the forward-to sheet's lazy list. Selection lives in the
 * shared selectedChatIds snapshot list, so a tap on any row recomposes the rows that read it.
 * Titles and avatars come from userMap for direct chats and from the chat itself for groups.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.ChatRoom
import com.example.data.UserPublic
import com.example.data.resolveDirectChatTitle
import com.example.ui.components.UserAvatar

/**
 * items must be the same list the lazy list was sized from, because invoke indexes it directly.
 */
class ForwardToSheetItem(
    private val items: List<ChatRoom>,
    private val myUserId: String,
    private val selectedChatIds: SnapshotStateList<String>,
    private val userMap: Map<String, UserPublic>,
    private val sheetFg: Color
) {
    @Composable
    operator fun invoke(
        scope: androidx.compose.foundation.lazy.LazyItemScope,
        index: Int
    ) {
        val chat = items[index]
        val isGroup = chat.chatType == "GROUP"
        // The first member who is not the current user. In a chat whose only member is the current
        // user this is null, so otherUser is null as well.
        val otherUid = chat.memberUids.firstOrNull { it != myUserId }
        val otherUser = otherUid?.let { userMap[it] }
        val title = resolveDirectChatTitle(chat, myUserId, peer = otherUser)
        // Reading the snapshot list during composition ties this row's check state to later adds
        // and removes.
        val picked = chat.id in selectedChatIds
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable {
                    // The tap toggles the selection using the picked value read at the last
                    // composition. Because the row recomposes after every change, an id is not
                    // added twice.
                    if (picked) selectedChatIds.remove(chat.id) else selectedChatIds.add(chat.id)
                }
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Groups take their avatar from the chat and get no URL. Direct chats use the other
            // user's avatar data and URL, which are null when that user is missing from userMap.
            UserAvatar(
                name = title,
                avatarData = if (isGroup) chat.avatarData else otherUser?.avatarData,
                size = 48.dp,
                avatarUrl = if (isGroup) null else otherUser?.avatarUrl,
                isGroup = isGroup,
                groupColor = chat.groupColor
            )
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = sheetFg,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Shows whether this chat is currently selected for forwarding.
            ForwardCircleCheck(picked = picked)
        }
    }
}

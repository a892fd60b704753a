/*
 * Builds the parts of a chat screen in Jetpack Compose: the scrollable message list with a
 * jump-to-bottom button, filter chips, a search field, empty-state text and the helpers that send
 * picked photos and files. Screen state lives in MutableState holders owned by the caller and
 * passed down, so a write here, such as a tapped chip or a cleared reply target, recomposes every
 * composable that reads that holder. Sending from a picker takes this path: a picker callback
 * launches a coroutine on the given scope, which calls sendPickedFile or sendPickedPhoto.
 * dispatchUniversal reads the pending reply target, clears it, and then calls onSendUniversal with
 * the reply metadata. Message rows are emitted lazily by chatMessageItems, which delegates each
 * row to chatMessageRow.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.LocalThemeConfig
import com.example.data.UniversalMessage
import com.example.data.UserPublic
import com.example.ui.theme.WhatsAppStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws the message list filling the constraint box and, while showJumpToBottom is true, overlays
 * a jump-to-bottom button in the bottom-end corner. The BoxWithConstraintsScope receiver supplies
 * maxWidth for sizing bubbles and align for placing the button.
 */
@Composable
fun BoxWithConstraintsScope.chatBody(
    listState: LazyListState,
    filteredMessages: List<UniversalMessage>,
    myProfile: UserPublic?,
    userMap: Map<String, UserPublic>,
    audioPlaybackState: State<PlaybackState>,
    scope: CoroutineScope,
    onShowMessage: (String) -> Unit,
    replyingTo: MutableState<UniversalMessage?>,
    inspectingUser: MutableState<UserPublic?>,
    deletingTargetMessage: MutableState<UniversalMessage?>,
    showJumpToBottom: State<Boolean>
) {
    // Bubbles may use three quarters of the available width, capped by the style maximum. For
    // example, a 360dp width gives 270dp, unless bubbleMaxWidth is smaller.
    val maxBubbleWidth = minOf(maxWidth * 0.75f, WhatsAppStyle.bubbleMaxWidth)
    // The item-building lambda is rebuilt only when one of the keys changes. The replyingTo,
    // inspectingUser and deletingTargetMessage holders are captured as objects, so changes to
    // their values reach the rows through state reads and do not rebuild the lambda.
    val items: LazyListScope.() -> Unit = remember(
        filteredMessages, myProfile, userMap, audioPlaybackState, maxBubbleWidth, scope, listState, onShowMessage
    ) {
        {
            chatMessageItems(
                filteredMessages, myProfile, userMap, replyingTo, maxBubbleWidth,
                scope, listState, onShowMessage, audioPlaybackState, inspectingUser,
                deletingTargetMessage
            )
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(horizontal = WhatsAppStyle.chatHorizontalPadding, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(WhatsAppStyle.messageGap),
        content = items
    )

    // Jump to bottom floating button
    if (showJumpToBottom.value) {
        // The click lambda is keyed on the scope, the list and the list state, so a tap scrolls
        // against the current message list rather than a stale one.
        SmallFloatingActionButton(
            onClick = remember(scope, filteredMessages, listState) { { scrollToBottom(scope, filteredMessages, listState) } },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(12.dp)
                .testTag("universal_jump_bottom_button"),
            shape = CircleShape,
            containerColor = WhatsAppStyle.headerBg,
            contentColor = Color.White
        ) {
            Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Jump to bottom")
        }
    }
}

/**
 * Each of these setters writes a single value into a caller-owned state holder, and any composable
 * reading that holder recomposes.
 */
private fun setInspectingUser(inspectingUser: MutableState<UserPublic?>, up: UserPublic?) {
    inspectingUser.value = up
}

private fun setDeletingTargetMessage(deletingTargetMessage: MutableState<UniversalMessage?>, msg: UniversalMessage?) {
    deletingTargetMessage.value = msg
}

private fun setShowSearch(showSearch: MutableState<Boolean>, show: Boolean) {
    showSearch.value = show
}

private fun setSearchQuery(searchQuery: MutableState<String>, query: String) {
    searchQuery.value = query
}

private fun setSelectedFilter(selectedFilter: MutableState<UniversalFilterTab>, filter: UniversalFilterTab) {
    selectedFilter.value = filter
}

private fun setReplyingTo(replyingTo: MutableState<UniversalMessage?>, msg: UniversalMessage?) {
    replyingTo.value = msg
}

private fun setInputText(inputText: MutableState<String>, text: String) {
    inputText.value = text
}

private fun setShowEmojiPicker(showEmojiPicker: MutableState<Boolean>, show: Boolean) {
    showEmojiPicker.value = show
}

/**
 * Emits one chip per UniversalFilterTab entry, in declaration order. The test tag is the
 * lowercased entry name with underscores removed, so a name A_B gives "universal_filter_ab".
 */
private fun LazyListScope.filterTabs(selectedFilter: MutableState<UniversalFilterTab>) {
    val tabs = UniversalFilterTab.entries
    items(tabs) { tab ->
        val isSelected = selectedFilter.value == tab
        // A selected chip gets the selected background, white text and bold weight. Tapping a chip
        // writes that tab into selectedFilter, which recomposes every chip with the new selection.
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = if (isSelected) WhatsAppStyle.filterTabSelected else WhatsAppStyle.inputPillBg,
            onClick = remember(selectedFilter, tab) { { selectedFilter.value = tab } },
            modifier = Modifier.testTag(
                "universal_filter_${tab.name.lowercase().replace("_", "")}"
            )
        ) {
            Text(
                text = tab.label,
                color = if (isSelected) Color.White else WhatsAppStyle.textPrimary,
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
            )
        }
    }
}

@Composable
private fun searchField(searchQuery: MutableState<String>) {
    // A single-line field that reads and writes searchQuery directly, with a search icon in front
    // and a close icon at the end.
    OutlinedTextField(
        value = searchQuery.value,
        onValueChange = remember { { q: String -> searchQuery.value = q } },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .testTag("universal_search_input"),
        placeholder = {
            Text("Search", color = WhatsAppStyle.textMuted)
        },
        leadingIcon = {
            Icon(Icons.Default.Search, contentDescription = null, tint = WhatsAppStyle.textSecondary)
        },
        shape = RoundedCornerShape(22.dp),
        singleLine = true,
        trailingIcon = {
            IconButton(onClick = remember(searchQuery) {
                {
                    // The close icon only empties the query text and leaves any other search state
                    // untouched.
                    searchQuery.value = ""
                }
            }) {
                Icon(Icons.Default.Close, "Close search", tint = WhatsAppStyle.textSecondary)
            }
        },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedContainerColor = WhatsAppStyle.inputPillBg,
            unfocusedContainerColor = WhatsAppStyle.inputPillBg,
            focusedBorderColor = WhatsAppStyle.accentGreen,
            unfocusedBorderColor = Color.Transparent
        )
    )
}

@Composable
private fun emptyMessagesText(messages: List<UniversalMessage>) {
    // An empty list shows the welcome greeting, and any non-empty list shows the no-match notice.
    // Which text appears therefore depends on whether the list passed in is empty.
    Text(
        text = if (messages.isEmpty()) "Welcome to Universal Chat! Say hello to anyone using OLI OTYA."
        else "No messages match your active filter.",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        color = WhatsAppStyle.textMuted,
        fontSize = 13.5.sp
    )
}

/**
 * Handles the file picker result. A null uri is ignored and nothing is launched.
 */
private fun onFilePicked(
    scope: kotlinx.coroutines.CoroutineScope,
    onShowMessage: (String) -> Unit,
    themeConfig: LocalThemeConfig,
    context: android.content.Context,
    onSendUniversal: (
        msgType: String, text: String, mediaBytes: ByteArray?, audioSec: Long?,
        replyId: String?, replyName: String?, replyPreview: String?
    ) -> Unit,
    replyingTo: MutableState<UniversalMessage?>,
    uri: android.net.Uri?
) {
    if (uri != null) {
        // Sending runs in a coroutine on the given scope, so the picker callback returns at once
        // and the work is bound to that scope's lifetime.
        scope.launch {
            sendPickedFile(onShowMessage, themeConfig, context, uri, onSendUniversal, replyingTo)
        }
    }
}

/**
 * Handles the photo picker result in the same way as onFilePicked, ignoring a null uri and sending
 * through sendPickedPhoto in a coroutine on the given scope.
 */
private fun onPhotoPicked(
    scope: kotlinx.coroutines.CoroutineScope,
    onShowMessage: (String) -> Unit,
    themeConfig: LocalThemeConfig,
    context: android.content.Context,
    onSendUniversal: (
        msgType: String, text: String, mediaBytes: ByteArray?, audioSec: Long?,
        replyId: String?, replyName: String?, replyPreview: String?
    ) -> Unit,
    replyingTo: MutableState<UniversalMessage?>,
    uri: android.net.Uri?
) {
    if (uri != null) {
        scope.launch {
            sendPickedPhoto(onShowMessage, themeConfig, context, uri, onSendUniversal, replyingTo)
        }
    }
}

/**
 * Adds one lazy item per filtered message. Each row receives its index, the whole filtered list
 * and the shared state holders it may read or write.
 */
private fun LazyListScope.chatMessageItems(
    filteredMessages: List<UniversalMessage>,
    myProfile: UserPublic?,
    userMap: Map<String, UserPublic>,
    replyingTo: MutableState<UniversalMessage?>,
    maxBubbleWidth: androidx.compose.ui.unit.Dp,
    scope: kotlinx.coroutines.CoroutineScope,
    listState: androidx.compose.foundation.lazy.LazyListState,
    onShowMessage: (String) -> Unit,
    audioPlaybackState: State<PlaybackState>,
    inspectingUser: MutableState<UserPublic?>,
    deletingTargetMessage: MutableState<UniversalMessage?>
) {
    // Item keys come from itemKey, computed from both the index and the message.
    itemsIndexed(
        items = filteredMessages,
        key = { idx, msg -> itemKey(idx, msg) }
    ) { idx, msg ->
        chatMessageRow(
            idx, msg, filteredMessages, myProfile, userMap, replyingTo, maxBubbleWidth,
            scope, listState, onShowMessage, audioPlaybackState, inspectingUser,
            deletingTargetMessage
        )
    }
}

/*
 * Renders one row of the chat message list: an optional day separator, then a system pill or a
 * message bubble. Each row is built from items at the given index, compared against its
 * predecessor in pagedMessages to decide date separators and sender grouping. Decryption, sender
 * lookup, labels and the bubble model are each cached with remember, keyed on the fields that
 * change their output. Non-deleted messages are wrapped for swipe-to-reply and handed to
 * MessageBubbleContent, which gets the shared viewer, paging and selection state held by the caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.data.ChatRoom
import com.example.data.DecryptedChatMessage
import com.example.data.DeviceContactCandidate
import com.example.data.EncryptedMessage
import com.example.data.FeatureStateSnapshot
import com.example.data.UserPublic
import com.example.ui.components.DatePill
import com.example.ui.components.MessageBubble
import com.example.ui.components.SwipeToReplyWrapper
import com.example.ui.components.SystemPill
import com.example.ui.components.formatTime24hKampala
import com.example.ui.components.toChatBubbleModel
import kotlinx.coroutines.CoroutineScope

/** LazyListScope item body for the chat message list (invoke(index)). */
class ChatRoomItemContent(
    val items: List<EncryptedMessage>,
    val pagedMessages: List<EncryptedMessage>,
    val chat: ChatRoom,
    val myProfile: UserPublic,
    val directoryUsers: List<UserPublic>,
    val decryptMessage: (ChatRoom, EncryptedMessage, List<UserPublic>) -> DecryptedChatMessage,
    val pendingMessageIds: Set<String>,
    val contactMatches: List<DeviceContactCandidate>,
    val starredMessageIds: Set<String>,
    val featureState: FeatureStateSnapshot,
    val title: String,
    val maxBubbleWidth: androidx.compose.ui.unit.Dp,
    val onShowMessage: (String) -> Unit,
    val replyingTo: androidx.compose.runtime.MutableState<com.example.data.DecryptedChatMessage?>,
    val isGroup: Boolean,
    val audioPlaybackState: androidx.compose.runtime.State<com.example.audio.GlobalAudioPlaybackState?>,
    val inspectingUser: androidx.compose.runtime.MutableState<com.example.data.UserPublic?>,
    val onLoadMessageMediaBytes: suspend (EncryptedMessage) -> ByteArray?,
    val hasOlderMessages: Boolean,
    val scope: CoroutineScope,
    val listState: LazyListState,
    val displayedMessages: List<EncryptedMessage>,
    val visibleMessageLimit: androidx.compose.runtime.MutableIntState,
    val activeViewOnceViewer: androidx.compose.runtime.MutableState<ViewOnceMessageViewerState?>,
    val loadingVideoMsgId: androidx.compose.runtime.MutableState<String?>,
    val context: android.content.Context,
    val activeVideoViewer: androidx.compose.runtime.MutableState<ChatVideoViewerState?>,
    val activePhotoViewer: androidx.compose.runtime.MutableState<ChatPhotoViewerState?>,
    val onSaveChatMediaToPhone: (String, String, String?, String?, ByteArray) -> Unit,
    val onVotePoll: (String, Int, Boolean) -> Unit,
    val onToggleReaction: (String, String) -> Unit,
    val actionTargetMessage: androidx.compose.runtime.MutableState<com.example.data.DecryptedChatMessage?>,
) {
    // Called once per list index from a LazyListScope item block; index must be valid for items,
    // and index minus one is read from pagedMessages, so both lists are expected to line up.
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val message = items[index]
        // getOrNull returns null for index 0, so the first row always gets a date separator and
        // starts a group.
        val previousMessage = pagedMessages.getOrNull(index - 1)
        // A message without createdAt (not yet stamped) is dated "now"; keying on createdAt
        // recomputes the date once the timestamp arrives.
        val currentDate = remember(message.id, message.createdAt) { message.createdAt?.toDate() ?: java.util.Date() }
        val previousDate = remember(previousMessage?.id, previousMessage?.createdAt) { previousMessage?.let { it.createdAt?.toDate() ?: java.util.Date() } }
        // A separator appears when there is no previous row or the two dates give different
        // calendarDayKey values, e.g. a 23:59 message followed by a 00:01 message.
        val showDateSeparator = previousDate == null || calendarDayKey(previousDate) != calendarDayKey(currentDate)
        // Example: three same-day messages from one sender after a system message; only the first
        // starts a group, since the next two share the previous sender and are not system
        // messages.
        val startsGroup =
            showDateSeparator ||
                previousMessage == null ||
                previousMessage.messageType == "SYSTEM" ||
                previousMessage.senderId != message.senderId
        // The keys cover every field that can change the decrypted result or its flags (delivery,
        // cleared media, view-once and screenshot markers, keys), so a change to any of them
        // forces a fresh decryptMessage call.
        val decrypted =
            remember(
                message.id,
                message.ciphertextB64,
                message.deliveryState,
                message.mediaCleared,
                message.viewOnceOpenedBy,
                message.screenshotAlertBy,
                message.senderPublicKeyB64,
                directoryUsers,
                chat.wrappedKeys,
                myProfile.publicKeyB64,
            ) {
                // Uses the current directory so the sender's key can be resolved by
                // decryptMessage.
                decryptMessage(chat, message, directoryUsers)
            }
        // Full-width column so the bubble alignment inside it can use the whole row.
        Column(modifier = Modifier.fillMaxWidth()) {
            if (showDateSeparator) {
                DatePill(text = formatChatDateLabel(currentDate))
            }
            // System rows show only the decrypted text: no sender, bubble or swipe handling.
            if (message.messageType == "SYSTEM") {
                SystemPill(text = decrypted.plaintext)
            } else {
                val isMine = message.senderId == myProfile.userId
                // Any one condition marks the message pending: no createdAt, a PENDING delivery
                // state, or its id still listed in pendingMessageIds.
                val isPending = message.createdAt == null || message.deliveryState == "PENDING" || pendingMessageIds.contains(message.id)
                val sender =
                    remember(message.senderId, directoryUsers, myProfile) {
                        // Own messages use myProfile; others are looked up in the directory and
                        // give null when the sender is not listed.
                        if (!isMine) directoryUsers.firstOrNull { it.userId == message.senderId } else myProfile
                    }
                val matchedContact =
                    remember(message.senderId, contactMatches) {
                        // Matches a device contact whose matched user is the sender; null when no
                        // contact maps to that user.
                        contactMatches.firstOrNull { it.matchedUser?.userId == message.senderId }
                    }
                val senderLabel =
                    remember(matchedContact, sender, message.senderName) {
                        // Label priority: non-blank contact name, then non-blank senderName on the
                        // message, then the directory display name, then "Member". E.g. no
                        // contact, blank senderName, display name "Ann" gives "Ann".
                        matchedContact?.contactName?.takeIf { it.isNotBlank() }
                            ?: message.senderName.takeIf { it.isNotBlank() }
                            ?: sender?.displayName
                            ?: "Member"
                    }
                val senderHandle =
                    remember(matchedContact, sender) {
                        // A matched contact hides the handle; otherwise a non-blank username "ann"
                        // becomes "@ann", and a blank one gives null.
                        if (matchedContact != null) null else sender?.username?.takeIf { it.isNotBlank() }?.let { "@$it" }
                    }
                val timeLabel =
                    remember(message.id, message.createdAt) {
                        // Same fallback to the current time as the date separator when createdAt
                        // is missing.
                        formatTime24hKampala(message.createdAt?.toDate() ?: java.util.Date())
                    }
                // The key list repeats every input that affects the model, including reactions,
                // poll votes, edit flag, stars and custom stickers, so the bubble rebuilds when
                // any of them changes.
                val bubbleModel =
                    remember(
                        message.id,
                        decrypted,
                        isMine,
                        isPending,
                        startsGroup,
                        senderLabel,
                        senderHandle,
                        sender?.avatarData,
                        sender?.avatarUrl,
                        timeLabel,
                        title,
                        message.reactions,
                        message.pollVotes,
                        message.edited,
                        starredMessageIds,
                        featureState.customStickers,
                    ) {
                        // isStarred is tested against the starred set, and the sticker image is
                        // looked up by the message's stickerId in the custom sticker list, giving
                        // null when there is no match.
                        toChatBubbleModel(
                            message = message,
                            decrypted = decrypted,
                            chatId = chat.id,
                            chatTitle = title,
                            isGroup = isGroup,
                            isMine = isMine,
                            isPending = isPending,
                            startsGroup = startsGroup,
                            senderLabel = senderLabel,
                            senderHandle = senderHandle,
                            senderAvatarData = sender?.avatarData,
                            senderAvatarUrl = sender?.avatarUrl,
                            timeLabel = timeLabel,
                            isStarred = starredMessageIds.contains(message.id),
                            customStickerB64 = featureState.customStickers.firstOrNull { it.id == message.stickerId }?.imageB64,
                        )
                    }
                // Deleted messages get a plain bubble with no swipe-to-reply and no message actions.
                if (message.messageType == "DELETED") {
                    MessageBubble(
                        model = bubbleModel,
                        currentUserId = myProfile.userId,
                        maxBubbleWidth = maxBubbleWidth,
                        audioPlaybackState = audioPlaybackState.value,
                        onOpenSenderProfile =
                            remember(sender) {
                                // Built from the sender, which may be null, and the inspectingUser
                                // state; remembered per sender so the same action instance is
                                // reused across recompositions.
                                OpenSenderProfileAction(sender, inspectingUser)
                            },
                        onLongPress = NoOpAction,
                        onShowMessage = onShowMessage,
                    )
                } else {
                    // Remembered on replyingTo and decrypted so the swipe wrapper keeps one action
                    // per decrypted message.
                    val replyToAction = remember(replyingTo, decrypted) {
                        ReplyToMessageAction(decrypted, replyingTo)
                    }
                    SwipeToReplyWrapper(
                        onSwipedRight = replyToAction,
                    ) {
                        // Arguments are passed by position, so their order must match
                        // MessageBubbleContent's parameter list exactly.
                        MessageBubbleContent(
                            bubbleModel,
                            myProfile,
                            maxBubbleWidth,
                            message,
                            onLoadMessageMediaBytes,
                            sender,
                            pagedMessages,
                            hasOlderMessages,
                            scope,
                            listState,
                            displayedMessages,
                            visibleMessageLimit,
                            activeViewOnceViewer,
                            decrypted,
                            loadingVideoMsgId,
                            context,
                            activeVideoViewer,
                            onShowMessage,
                            activePhotoViewer,
                            onSaveChatMediaToPhone,
                            onVotePoll,
                            onToggleReaction,
                            audioPlaybackState,
                            inspectingUser,
                            actionTargetMessage,
                        )()
                    }
                }
            }
        }
    }
}

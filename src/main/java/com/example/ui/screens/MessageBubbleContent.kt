/*
 * Renders one chat message bubble by building a MessageBubble from its model and wiring each
 * bubble callback either to a screen-level helper or to a callback supplied by the caller. The
 * constructor captures everything in advance: the raw and decrypted forms of the message, the
 * sender, the paging data and several Compose state holders owned by the screen. Actions the user
 * triggers hand those holders and values on to the helpers, which run only when the bubble fires
 * the matching callback.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import com.example.audio.GlobalAudioPlaybackState
import com.example.data.DecryptedChatMessage
import com.example.data.EncryptedMessage
import com.example.data.UserPublic
import com.example.ui.components.ChatBubbleModel
import com.example.ui.components.MessageBubble
import kotlinx.coroutines.CoroutineScope

/**
 * Holders whose names end in Delegate are shared with the rest of the screen, so a write from
 * here, such as storing senderObj in inspectingUserDelegate, changes that state for every reader.
 */
internal class MessageBubbleContent(
    private val bubbleModel: ChatBubbleModel,
    private val myProfile: UserPublic,
    private val maxBubbleWidth: Dp,
    private val rawMsg: EncryptedMessage,
    private val onLoadMessageMediaBytes: suspend (EncryptedMessage) -> ByteArray?,
    private val senderObj: UserPublic?,
    private val pagedMessages: List<EncryptedMessage>,
    private val hasOlderMessages: Boolean,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val displayedMessages: List<EncryptedMessage>,
    private val visibleMessageLimitDelegate: MutableIntState,
    private val activeViewOnceViewerDelegate: MutableState<DecryptedChatMessage?>,
    private val decrypted: DecryptedChatMessage,
    private val loadingVideoMsgIdDelegate: MutableState<String?>,
    private val context: Context,
    private val activeVideoViewerDelegate: MutableState<ChatVideoViewerState?>,
    private val onShowMessage: (String) -> Unit,
    private val activePhotoViewerDelegate: MutableState<ChatPhotoViewerState?>,
    private val onSaveChatMediaToPhone: (String, String, String?, String?, ByteArray) -> Unit,
    private val onVotePoll: (String, Int, Boolean) -> Unit,
    private val onToggleReaction: (String, String) -> Unit,
    private val audioPlaybackStateDelegate: State<GlobalAudioPlaybackState?>,
    private val inspectingUserDelegate: MutableState<UserPublic?>,
    private val actionTargetMessageDelegate: MutableState<DecryptedChatMessage?>
) {
    // Playback state and the loading-video id are read during composition, so the bubble
    // recomposes when either changes.
    @Composable
    operator fun invoke() {
        // Only the bubble whose rawMsg.id equals the id held in loadingVideoMsgIdDelegate shows
        // loading: with "m7" stored, every other bubble gets false. Votes and reactions are bound to
        // rawMsg here, so the bubble supplies only the option or emoji. A long press and a double
        // tap both make this message the target of the message actions.
        MessageBubble(
            model = bubbleModel,
            currentUserId = myProfile.userId,
            maxBubbleWidth = maxBubbleWidth,
            audioPlaybackState = audioPlaybackStateDelegate.value,
            isLoadingMedia = loadingVideoMsgIdDelegate.value == rawMsg.id,
            onLoadMedia = onLoadMessageMediaBytes,
            onOpenSenderProfile = OpenSenderProfileAction(senderObj, inspectingUserDelegate),
            onLoadOlderMessages = ScrollToMessageAction(pagedMessages, hasOlderMessages, scope, displayedMessages, listState, visibleMessageLimitDelegate),
            onOpenViewOnce = OpenViewOnceAction(decrypted, activeViewOnceViewerDelegate),
            onOpenVideo = LoadVideoAction(scope, loadingVideoMsgIdDelegate, onLoadMessageMediaBytes, onShowMessage, context, activeVideoViewerDelegate),
            onOpenPhoto = ShowPhotoAction(rawMsg, activePhotoViewerDelegate),
            onSaveAttachment = ChatMediaSaver(scope, context, onSaveChatMediaToPhone, rawMsg),
            onSaveAttachmentLayout = ChatMediaFallbackSaver(onSaveChatMediaToPhone, rawMsg),
            onLongPress = ActionTargetMessageSetter(decrypted, actionTargetMessageDelegate),
            onSwipeReply = ActionTargetMessageSetter(decrypted, actionTargetMessageDelegate),
            onShowMessage = onShowMessage,
            onVotePoll = VotePollAction(onVotePoll, rawMsg),
            onToggleReaction = ToggleReactionAction(onToggleReaction, rawMsg)
        )
    }
}

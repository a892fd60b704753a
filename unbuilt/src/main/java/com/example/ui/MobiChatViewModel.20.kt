/*
 * Turns status-tab actions (posting, liking, deleting, viewing, refreshing and replying) into
 * repository calls launched in viewModelScope, so they are cancelled along with the view model.
 * Most actions report back through the shared _feedbackMessage flow. On success they set a fixed
 * text, and on failure they set the result of sanitizeError with a fallback text. Replies read the
 * directoryUsers and chatsState values to find the target user and chat room before sending.
 * Viewing and refreshing run on Dispatchers.IO and never touch the feedback flow.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ChatRoom
import com.example.data.MobiChatRepository
import com.example.data.StatusUpdate
import com.example.data.UiState
import com.example.data.UserPublic
import com.example.data.resolveUserDisplayName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Needs a MobiChatRepository at construction, and every action below delegates its real work to
 * it.
 */
class MobiChatViewModel(private val repository: MobiChatRepository) : ViewModel() {

    // ID of the signed-in user
    val currentUserId: String

    // Feedback info messages and errors
    private val _feedbackMessage: MutableStateFlow<String?> = MutableStateFlow(null)

    /* Posts a status update that expires after the given number of hours */
    fun postStatus(
        user: UserPublic,
        caption: String,
        bgHex: String,
        feeling: String,
        mediaType: String,
        mediaB64: String?,
        videoB64: String?,
        songTitle: String?,
        songTrackId: String?,
        songAudioB64: String?,
        songArtist: String?,
        songPreviewUrl: String?,
        songArtworkUrl: String?,
        expiryHours: Int,
        onPosted: () -> Unit
    ) {
        viewModelScope.launch {
            val result = repository.postStatus(
                user, caption, bgHex, feeling, mediaType,
                mediaB64, videoB64,
                songTitle, songTrackId, songAudioB64, songArtist, songPreviewUrl, songArtworkUrl,
                expiryHours
            )
            // A Result is either a success or a failure, so exactly one of the two feedback
            // branches below sets the message.
            if (result.isSuccess) {
                _feedbackMessage.value = "Status posted (expires in ${expiryHours}h)!"
                // onPosted runs only after a successful post, once the message is set; on failure
                // the caller is never called back.
                onPosted()
            }
            result.exceptionOrNull()?.let {
                _feedbackMessage.value = sanitizeError(it, "Failed to post status")
            }
        }
    }

    /* Toggles the like on a status */
    fun toggleLikeStatus(statusId: String, currentlyLiked: Boolean) {
        viewModelScope.launch {
            // No message is set on success here; only a failure changes the feedback flow, and
            // currentlyLiked is forwarded unchanged rather than flipped.
            val result = repository.toggleLikeStatus(statusId, currentlyLiked)
            result.exceptionOrNull()?.let {
                _feedbackMessage.value = sanitizeError(it, "Could not update like")
            }
        }
    }

    /* Deletes a status */
    fun deleteStatus(statusId: String) {
        viewModelScope.launch {
            val result = repository.deleteStatus(statusId)
            if (result.isSuccess) {
                _feedbackMessage.value = "Status deleted"
            }
            result.exceptionOrNull()?.let {
                _feedbackMessage.value = sanitizeError(it, "Failed to delete status")
            }
        }
    }

    /* Marks a status as viewed */
    fun markStatusViewed(status: StatusUpdate) {
        viewModelScope.launch(Dispatchers.IO) {
            // Forwards the caller's copy of viewerUids; the call's outcome is not read, so nothing
            // is reported either way.
            repository.markStatusViewed(status.id, status.userId, status.viewerUids)
        }
    }

    /** Refreshes the status tab and its viewers, at most once per [minIntervalMs]. */
    fun refreshStatusViewersNow(minIntervalMs: Long = 3_000L) {
        val uid = currentUserId
        // With a blank id no refresh is launched at all; minIntervalMs is only forwarded, so any
        // throttling happens inside the repository.
        if (uid.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            repository.refreshStatusTabAndViewers(uid, minIntervalMs)
        }
    }

    /**
     * Reply to a status from the viewer sheet.
     * Opens/creates a direct chat and sends the reply text.
     */
    fun replyToStatus(myProfile: UserPublic, status: StatusUpdate, replyText: String) {
        val text = replyText.trim()
        // Empty or whitespace-only replies are dropped without any feedback message.
        if (text.isEmpty()) return
        // Replying to one's own status only sets a message and never opens a chat.
        if (status.userId == currentUserId) {
            _feedbackMessage.value = "You reacted to your own status"
            return
        }
        viewModelScope.launch {
            val directory = directoryUsers.value
            // If the author is missing from the directory, a minimal UserPublic is built from the
            // status fields, with "member" used for a blank username.
            val targetUser = directory.find { it.userId == status.userId } ?: UserPublic(
                userId = status.userId,
                username = status.username.ifBlank { "member" },
                displayName = resolveUserDisplayName(status.displayName, status.username),
                verifiedBlackStar = status.verifiedBlackStar
            )
            // A message is sent only once a chat id is obtained; otherwise the failure is reported
            // with the "Failed to reply" fallback.
            val openRes = repository.openOrCreateDirectChat(targetUser)
            if (openRes.isSuccess) {
                val chatId = openRes.getOrThrow()
                // Uses the loaded room when chatsState is Success and holds this id, or else
                // builds a DIRECT room with sorted participants. For example, current "u9" and
                // target "u2" give ["u2","u9"].
                val chatRoom = (chatsState.value as? UiState.Success)?.data?.find { it.id == chatId }
                    ?: ChatRoom(
                        id = chatId,
                        chatType = "DIRECT",
                        memberUids = listOf(currentUserId, targetUser.userId).sorted(),
                        createdBy = currentUserId
                    )
                // A 100-character caption keeps its first 40 characters, and an empty or all-space
                // caption becomes "Status update".
                val captionPreview = status.caption.take(40).ifBlank { "Status update" }
                // directoryUsers.value is read again at send time rather than reusing the snapshot
                // taken above.
                val sendRes = repository.sendEncryptedMessage(
                    chat = chatRoom,
                    sender = myProfile,
                    peer = targetUser,
                    allUsers = directoryUsers.value,
                    messageType = "TEXT",
                    text = "\u21A9\uFE0F Replied to \"$captionPreview\": $text"
                )
                if (sendRes.isSuccess) {
                    _feedbackMessage.value = "Reply sent to ${targetUser.displayName}"
                }
                sendRes.exceptionOrNull()?.let {
                    _feedbackMessage.value = sanitizeError(it, "Failed to reply")
                }
            } else {
                openRes.exceptionOrNull()?.let {
                    _feedbackMessage.value = sanitizeError(it, "Failed to reply")
                }
            }
        }
    }

}

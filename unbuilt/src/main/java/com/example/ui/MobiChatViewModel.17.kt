/*
 * Wraps repository calls for group moderation, invite links, pins, polls and reactions in
 * viewModelScope coroutines, and reports each outcome as a user-facing string in _feedbackMessage.
 * Failures are turned into text by sanitizeError with a per-action fallback. Approving or
 * declining a pending member also marks a busy key in _busyOperations while it runs. Joining by
 * link can also switch the active chat. Slow-mode time left is computed locally from the last send
 * time stored per chat.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ChatRoom
import com.example.data.MobiChatRepository
import com.example.data.UserPublic
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Actions that approve or decline pending members, reset or join group invite links, pin or unpin
// messages, report slow-mode time left, vote on polls and toggle reactions.
// Members used here and declared elsewhere in this class:
//   fun sanitizeError(err: Throwable, fallback: String): String
//   fun getDirectoryUsers(): StateFlow<*>
class MobiChatViewModel(
    private val repository: MobiChatRepository,
    private val currentUserId: String,
) : ViewModel() {

    /**
     * Set by joinGroupViaInviteLink to the id of the group just joined.
     */
    private val _activeChatId = MutableStateFlow<String?>(null)

    /**
     * Shared by every action here, so the last result to finish overwrites any earlier message.
     */
    private val _feedbackMessage = MutableStateFlow<String?>(null)

    // Last send time in milliseconds per chat id, used for slow mode
    private val lastSentAtMsByChat = ConcurrentHashMap<String, Long>()

    // Keys of operations that are currently running
    private val _busyOperations = MutableStateFlow<Set<String>>(emptySet())

    fun approveOrDeclinePendingMember(
        chat: ChatRoom,
        targetUid: String,
        approve: Boolean,
        actor: UserPublic,
        targetUser: UserPublic?,
    ) {
        viewModelScope.launch {
            // The key depends only on targetUid, so the busy state is tracked per target user and
            // not per chat.
            val busyKey = "pending_member_$targetUid"
            // The key is added before the repository call and removed in finally, so it clears
            // after success, failure or cancellation alike.
            _busyOperations.value = _busyOperations.value + busyKey
            try {
                // Passes the directory users as they are at this moment, not a live stream.
                repository.approveOrDeclinePendingMember(chat, targetUid, approve, actor, targetUser, getDirectoryUsers().value)
                    .onSuccess {
                        _feedbackMessage.value = if (approve) "Member approved" else "Request declined"
                    }
                    .onFailure { _feedbackMessage.value = sanitizeError(it, "Action failed") }
            } finally {
                _busyOperations.value = _busyOperations.value - busyKey
            }
        }
    }

    fun resetGroupInviteCode(chatId: String) {
        viewModelScope.launch {
            repository.resetGroupInviteCode(chatId)
                .onSuccess { _feedbackMessage.value = "Group invite link reset" }
                .onFailure { _feedbackMessage.value = sanitizeError(it, "Could not reset link") }
        }
    }

    fun joinGroupViaInviteLink(linkOrId: String, onJoined: (String) -> Unit) {
        viewModelScope.launch {
            repository.joinGroupViaInviteLink(linkOrId)
                .onSuccess { result ->
                    if (result.startsWith("PENDING:")) {
                        // For a result of "PENDING:3", admins becomes "3" and the message reads
                        // "Join request sent to 3 admins"; no chat is activated in this case.
                        val admins = result.removePrefix("PENDING:")
                        _feedbackMessage.value = "Join request sent to $admins admins"
                    } else {
                        // Any result without the prefix is treated as the joined chat id and made
                        // active before onJoined runs.
                        _activeChatId.value = result
                        _feedbackMessage.value = "Joined group!"
                        onJoined(result)
                    }
                }
                .onFailure { _feedbackMessage.value = sanitizeError(it, "Could not join group") }
        }
    }

    fun pinOrUnpinChatMessage(chatId: String, messageId: String?, preview: String?, pinnedByName: String?) {
        viewModelScope.launch {
            repository.pinOrUnpinChatMessage(chatId, messageId, preview, pinnedByName)
                .onSuccess {
                    // A null messageId means the call unpinned, so the message text follows that
                    // argument.
                    _feedbackMessage.value = if (messageId == null) "Message unpinned" else "Message pinned"
                }
                .onFailure { _feedbackMessage.value = sanitizeError(it, "Could not update pin") }
        }
    }

    /**
     * Returns the remaining cooldown in seconds for the current user in this chat, or 0 if they can send.
     * Always 0 for admins/owners (slow mode exempts them).
     */
    fun slowModeRemainingSeconds(chat: ChatRoom): Int {
        if (chat.slowModeSec <= 0 || chat.isAdminOrOwner(currentUserId)) return 0
        // With no recorded send for this chat, the user can send at once.
        val lastSent = lastSentAtMsByChat[chat.id] ?: return 0
        // Integer division drops partial seconds, so a send 12.5 s ago counts as 12 s elapsed.
        val elapsedSec = ((System.currentTimeMillis() - lastSent) / 1000L).toInt()
        // With slowModeSec 30 and 12 s elapsed this returns 18; once elapsed passes 30 the result
        // stays at 0.
        return (chat.slowModeSec - elapsedSec).coerceAtLeast(0)
    }

    fun votePoll(chatId: String, messageId: String, optionIndex: Int, allowMultiple: Boolean) {
        // Votes and reactions run on the IO dispatcher and set a message only on failure.
        viewModelScope.launch(Dispatchers.IO) {
            repository.votePoll(chatId, messageId, optionIndex, allowMultiple)
                .onFailure { _feedbackMessage.value = sanitizeError(it, "Could not record vote") }
        }
    }

    fun toggleReaction(chatId: String, messageId: String, emoji: String) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.toggleMessageReaction(chatId, messageId, emoji)
                .onFailure { _feedbackMessage.value = sanitizeError(it, "Could not add reaction") }
        }
    }

}

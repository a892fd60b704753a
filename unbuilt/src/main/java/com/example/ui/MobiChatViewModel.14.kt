/*
 * Group-chat actions that each launch a coroutine on the view model scope, call the repository and
 * turn its Result into a user-facing string in the shared feedback flow, so the latest finished
 * action decides the message. Joining a group and updating its settings also add a per-chat key to
 * the busy set before the repository call and remove it in a finally block. Failures are never
 * shown raw; they pass through sanitizeError with a fallback text.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ChatRoom
import com.example.data.MobiChatRepository
import com.example.data.UserPublic
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Group-chat actions: joining a public group, adding a member, updating group settings
// and setting the disappearing-message timer. Each runs on the view model scope and
// reports its outcome through the feedback flow.
//
// Members used here but declared elsewhere in the class:
//   fun sanitizeError(err: Throwable, fallback: String): String
//   val directoryUsers: StateFlow<*>
class MobiChatViewModel(private val repository: MobiChatRepository) : ViewModel() {

    /**
     * Set only by a direct join, from the chat id the repository returns.
     */
    private val _activeChatId = MutableStateFlow<String?>(null)
    private val _feedbackMessage = MutableStateFlow<String?>(null)

    // Keys of operations currently in progress
    private val _busyOperations = MutableStateFlow<Set<String>>(emptySet())

    // === Group Chat & Loading Status ===

    // Member Management
    fun joinPublicGroup(chat: ChatRoom, onJoined: (String) -> Unit) {
        viewModelScope.launch {
            // The key carries the chat id, so joins of different groups appear as separate entries
            // in the busy set.
            val busyKey = "join_group_${chat.id}"
            _busyOperations.value = _busyOperations.value + busyKey
            try {
                val result = repository.joinPublicGroup(chat)
                // Either way onJoined gets the full returned string, prefix included.
                result.onSuccess { s ->
                    // A "PENDING:" prefix means the group needs admin approval
                    if (s.startsWith("PENDING:")) {
                        // For example "PENDING:Hikers" gives the message "Join request sent to
                        // Hikers admins" and leaves the active chat unchanged.
                        val gName = s.removePrefix("PENDING:")
                        _feedbackMessage.value = "Join request sent to $gName admins"
                        onJoined(s)
                    } else {
                        // Without the prefix the returned string is treated as a chat id and
                        // becomes the active chat.
                        _activeChatId.value = s
                        _feedbackMessage.value = "Joined public group!"
                        onJoined(s)
                    }
                }
                result.onFailure { e ->
                    _feedbackMessage.value = sanitizeError(e, "Could not join group")
                }
            } finally {
                // The finally block runs after success, failure or cancellation, so the busy key
                // never stays in the set once the coroutine ends.
                _busyOperations.value = _busyOperations.value - busyKey
            }
        }
    }

    fun addMemberToGroup(chat: ChatRoom, newMember: UserPublic, actorName: String) {
        viewModelScope.launch {
            // Passes whatever directoryUsers holds at the moment the coroutine runs, not a later
            // update.
            val result = repository.addMemberToGroup(chat, newMember, directoryUsers.value, actorName)
            result
                .onSuccess {
                    _feedbackMessage.value = "Added @${newMember.username} to ${chat.title}"
                }
                .onFailure { err ->
                    _feedbackMessage.value = sanitizeError(err, "Failed to add member")
                }
        }
    }

    /**
     * Updates group permissions with error handling.
     */
    fun updateGroupSettings(
        chatId: String,
        whoCanSend: String,
        whoCanEdit: String,
        whoCanAdd: String,
        approveNewMembers: Boolean,
        allowViewOnce: Boolean,
        isPublic: Boolean? = null,
        approvePosts: Boolean? = null,
        disappearingSec: Long? = null,
        slowModeSec: Int? = null,
        onDone: () -> Unit = {}
    ) {
        viewModelScope.launch {
            val busyKey = "group_settings_${chatId}"
            _busyOperations.value = _busyOperations.value + busyKey
            try {
                // The nullable options are forwarded unchanged, so null reaches the repository as
                // is.
                val result = repository.updateGroupSettings(
                    chatId, whoCanSend, whoCanEdit, whoCanAdd, approveNewMembers, allowViewOnce,
                    isPublic, approvePosts, disappearingSec, slowModeSec
                )
                result
                    .onSuccess {
                        _feedbackMessage.value = "Group settings updated"
                        // onDone runs only on success; on failure the caller gets just the
                        // feedback message.
                        onDone()
                    }
                    .onFailure { err ->
                        _feedbackMessage.value = sanitizeError(err, "Failed to update group settings")
                    }
            } finally {
                _busyOperations.value = _busyOperations.value - busyKey
            }
        }
    }

    fun setChatDisappearingTimer(chatId: String, disappearingSec: Long) {
        viewModelScope.launch {
            val result = repository.setChatDisappearingTimer(chatId, disappearingSec)
            result
                .onSuccess {
                    // Reports in buckets, not the exact value: 0 or less turns it off, 86400 gives
                    // the 24-hour text, 604800 gives the 7-day text.
                    _feedbackMessage.value = when {
                        disappearingSec <= 0L -> "Disappearing messages turned off"
                        disappearingSec <= 24 * 3600L -> "Disappearing timer set to 24 hours"
                        else -> "Disappearing timer set to 7 days"
                    }
                }
                .onFailure { err ->
                    _feedbackMessage.value = sanitizeError(err, "Only chat admins can update timer")
                }
        }
    }
}

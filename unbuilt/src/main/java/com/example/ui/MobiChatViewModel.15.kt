/*
 * The four actions share the busy set and feedback flow passed in through the constructor, so any
 * observer of those flows sees each action start, finish and report. Every action awaits a Result
 * from the repository and turns it into exactly one feedback text.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ChatRoom
import com.example.data.MobiChatRepository
import com.example.data.PendingGroupPost
import com.example.data.UserPublic
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Group customization, group reset and pending group post actions. Each runs as a
// coroutine that marks its busy key while it runs and reports feedback when done.
class MobiChatViewModel(
    val repository: MobiChatRepository,
    val _feedbackMessage: MutableStateFlow<String?>,
    val _busyOperations: MutableStateFlow<Set<String>>
) : ViewModel() {

    // ========== GROUP CUSTOMIZATION ==========

    fun customizeGroup(
        chatId: String,
        groupName: String,
        description: String,
        groupColorHex: String,
        groupWhatsApp: String,
        groupLocation: String,
        cinemaName: String,
        cinemaLayout: String,
        featuredMovieId: String,
        showMoviePrice: Boolean,
        showMovieRating: Boolean,
        showMovieViews: Boolean,
        avatarData: String?,
        bannerData: String?,
        onDone: () -> Unit
    ) {
        viewModelScope.launch {
            // Keys embed the target id, so chatId "42" gives "customize_group_42" and work on
            // different chats is tracked separately; adding a key already in the set leaves the
            // set unchanged.
            val busyKey = "customize_group_$chatId"
            _busyOperations.value = _busyOperations.value + busyKey
            try {
                val result = repository.customizeGroup(
                    chatId, groupName, description, groupColorHex,
                    groupWhatsApp, groupLocation, cinemaName, cinemaLayout,
                    featuredMovieId, showMoviePrice, showMovieRating, showMovieViews,
                    avatarData, bannerData
                )
                // A Result is either success or failure, so exactly one of this branch and the
                // exceptionOrNull branch below runs; onDone is called only on success, after the
                // message is set.
                if (result.isSuccess) {
                    _feedbackMessage.value = "Group customization saved!"
                    onDone()
                }
                result.exceptionOrNull()?.let {
                    _feedbackMessage.value = sanitizeError(it, "Failed to save customization")
                }
            } finally {
                // Done in finally so the key is removed even when the repository call throws or
                // the coroutine is cancelled; otherwise the busy flag would stay set.
                _busyOperations.value = _busyOperations.value - busyKey
            }
        }
    }

    /**
     * Follows the same steps as customizeGroup but uses its own "reset_group_" key, so a reset and
     * a customization of the same chat count as separate busy operations.
     */
    fun resetGroupCustomization(chatId: String, onDone: () -> Unit) {
        viewModelScope.launch {
            val busyKey = "reset_group_$chatId"
            _busyOperations.value = _busyOperations.value + busyKey
            try {
                val result = repository.resetGroupCustomization(chatId)
                if (result.isSuccess) {
                    _feedbackMessage.value = "Group reset to OZARA+ default"
                    onDone()
                }
                result.exceptionOrNull()?.let {
                    _feedbackMessage.value = sanitizeError(it, "Failed to reset group")
                }
            } finally {
                _busyOperations.value = _busyOperations.value - busyKey
            }
        }
    }

    // ========== PENDING POSTS (Admin Approval) ==========

    fun submitPendingPost(
        chat: ChatRoom,
        sender: UserPublic,
        messageType: String,
        content: String,
        mediaB64: String?
    ) {
        viewModelScope.launch {
            // Keyed by chat id, so chat "7" gives "pending_post_submit_7". No callback is taken,
            // so success reaches the caller only through the feedback message.
            val busyKey = "pending_post_submit_${chat.id}"
            _busyOperations.value = _busyOperations.value + busyKey
            try {
                val result = repository.submitPendingPost(
                    chat, sender, messageType, content, mediaB64
                )
                if (result.isSuccess) {
                    _feedbackMessage.value = "Waiting for admin approval"
                }
                result.exceptionOrNull()?.let {
                    _feedbackMessage.value = sanitizeError(it, "Could not submit post for approval")
                }
            } finally {
                _busyOperations.value = _busyOperations.value - busyKey
            }
        }
    }

    fun reviewPendingPost(
        chat: ChatRoom,
        post: PendingGroupPost,
        approve: Boolean
    ) {
        viewModelScope.launch {
            // Keyed by post id rather than chat id, so several posts in one chat can be reviewed
            // at once and each shows its own busy state.
            val busyKey = "pending_post_${post.id}"
            _busyOperations.value = _busyOperations.value + busyKey
            try {
                // Reads the current value of directoryUsers when the coroutine runs and hands it
                // to the repository along with the approve flag.
                val currentUsers = directoryUsers.value
                val result = repository.reviewPendingPost(
                    chat, post, approve, currentUsers
                )
                if (result.isSuccess) {
                    // The approve flag picks the text: true gives "Post approved & published" and
                    // false gives "Post declined".
                    _feedbackMessage.value = if (approve) "Post approved & published" else "Post declined"
                }
                result.exceptionOrNull()?.let {
                    _feedbackMessage.value = sanitizeError(it, "Action failed")
                }
            } finally {
                // Clearing the key in finally covers every exit path, including a thrown exception
                // or cancellation.
                _busyOperations.value = _busyOperations.value - busyKey
            }
        }
    }
}

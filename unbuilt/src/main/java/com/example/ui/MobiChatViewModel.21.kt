/*
 * Runs administrator actions on users and group chats through the repository, each in a coroutine
 * tied to the ViewModel's lifetime. Each action adds a string id to a shared busy set, awaits a
 * Result, writes success or error text to the feedback state, then removes its id.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.MobiChatRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MobiChatViewModel(
    private val repository: MobiChatRepository
) : ViewModel() {

    /**
     * Holds the latest outcome text for the user; it is null until an action completes, and each
     * completion overwrites the previous text.
     */
    private val _feedbackMessage = MutableStateFlow<String?>(null)
    /**
     * Ids of actions still running. Because it is a set, two identical runs at once share one
     * entry, which leaves when the first run finishes.
     */
    private val _busyOperations = MutableStateFlow<Set<String>>(emptySet())

    fun adminSetBlackStar(targetUid: String, verified: Boolean) {
        viewModelScope.launch {
            // For targetUid "u1" this gives "admin_verify_u1", so busy state is tracked per action
            // type and per target.
            val opId = "admin_verify_$targetUid"
            _busyOperations.value = _busyOperations.value + opId
            try {
                // On failure the text comes from sanitizeError, which is given the exception and a
                // fallback string for this action.
                repository.adminSetBlackStar(targetUid, verified)
                    .onSuccess { _feedbackMessage.value = if (verified) "Blue Verified granted!" else "Verification removed" }
                    .onFailure { e -> _feedbackMessage.value = sanitizeError(e, "Admin action failed") }
            } finally {
                // This runs in finally, so the id is cleared even when the call throws or the
                // coroutine is cancelled.
                _busyOperations.value = _busyOperations.value - opId
            }
        }
    }

    fun adminSetAccountStatus(targetUid: String, status: String) {
        viewModelScope.launch {
            val opId = "admin_status_$targetUid"
            _busyOperations.value = _busyOperations.value + opId
            try {
                repository.adminSetAccountStatus(targetUid, status)
                    .onSuccess { _feedbackMessage.value = "Account status updated to $status" }
                    .onFailure { e -> _feedbackMessage.value = sanitizeError(e, "Admin action failed") }
            } finally {
                _busyOperations.value = _busyOperations.value - opId
            }
        }
    }

    fun adminSetGroupBlocked(chatId: String, blocked: Boolean) {
        viewModelScope.launch {
            val opId = "admin_block_group_$chatId"
            _busyOperations.value = _busyOperations.value + opId
            try {
                repository.adminSetGroupBlocked(chatId, blocked)
                    .onSuccess { _feedbackMessage.value = if (blocked) "Group blocked" else "Group unblocked" }
                    .onFailure { e -> _feedbackMessage.value = sanitizeError(e, "Admin action failed") }
            } finally {
                _busyOperations.value = _busyOperations.value - opId
            }
        }
    }

    fun adminDeleteGroup(chatId: String) {
        viewModelScope.launch {
            val opId = "admin_delete_group_$chatId"
            _busyOperations.value = _busyOperations.value + opId
            try {
                // Unlike the three actions above, which share "Admin action failed", this one
                // passes its own fallback text on failure.
                repository.adminDeleteGroup(chatId)
                    .onSuccess { _feedbackMessage.value = "Group deleted" }
                    .onFailure { e -> _feedbackMessage.value = sanitizeError(e, "Failed to delete group") }
            } finally {
                _busyOperations.value = _busyOperations.value - opId
            }
        }
    }

}

/*
 * Runs chat actions through the repository in coroutines on Dispatchers.IO inside viewModelScope,
 * and turns each returned Result into a short text in _feedbackMessage. Every action is launched
 * on its own, so the order in which they finish can differ from the order they were called, and
 * the last one to finish sets the feedback. The active chat id, optimistic messages, pending send
 * ids, locally deleted universal ids and the two decryption caches are shared state. Leaving,
 * deleting and resetting clear the matching local state before the repository call.
 */
package com.example.ui

import android.util.LruCache
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppPreferences
import com.example.data.DecryptedChatMessage
import com.example.data.MobiChatRepository
import com.example.data.UserPublic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MobiChatViewModel(
    private val repository: MobiChatRepository,
    private val appPreferences: AppPreferences
) : ViewModel() {

    // Selected active chat
    private val _activeChatId = MutableStateFlow<String?>(null)

    // Feedback message shown to the user
    private val _feedbackMessage = MutableStateFlow<String?>(null)

    // Optimistic message map: id -> DecryptedChatMessage
    private val _optimisticMessages = MutableStateFlow<Map<String, DecryptedChatMessage>>(emptyMap())

    // Ids of messages still being sent
    private val _pendingSendIds = MutableStateFlow<Set<String>>(emptySet())

    // Local deleted universal message ids
    private val _deletedUniversalIds = MutableStateFlow<Set<String>>(emptySet())

    /**
     * The LruCache is built without overriding sizeOf, so each entry counts as 1. The limits are
     * therefore 1000 texts and 500 byte arrays, whatever their lengths.
     */
    private val decryptedTextCache = LruCache<String, String>(1000)
    private val decryptedMediaCache = LruCache<String, ByteArray>(500)

    /**
     * This is fire-and-forget: the repository result is dropped and no feedback is set.
     */
    fun reportViewOnceScreenshot(chatId: String, messageId: String, viewerName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.reportViewOnceScreenshot(chatId, messageId, viewerName)
        }
    }

    fun setTypingState(chatId: String, isTyping: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.setTypingState(chatId, isTyping)
        }
    }

    fun sendUniversalMessage(
        sender: UserPublic,
        messageType: String,
        text: String,
        mediaBytes: ByteArray? = null,
        audioDurationSec: Long? = null,
        replyToId: String? = null,
        replyToSender: String? = null,
        replyToText: String? = null,
        forwarded: Boolean = false
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.sendUniversalMessage(
                sender,
                messageType,
                text,
                mediaBytes?.let { android.util.Base64.encodeToString(it, android.util.Base64.NO_WRAP) },
                audioDurationSec,
                replyToId,
                replyToSender,
                replyToText,
                forwarded
            )
            // A Result is either a success or a failure, so exactly one of this check and the
            // exceptionOrNull branch below sets the feedback.
            if (result.isSuccess) {
                _feedbackMessage.value = "Message sent"
            }
            result.exceptionOrNull()?.let {
                _feedbackMessage.value = sanitizeError(it, "Failed to send message")
            }
        }
    }

    fun deleteUniversalMessage(messageId: String) {
        // Hidden locally right away, before the remote delete finishes
        _deletedUniversalIds.value = _deletedUniversalIds.value + messageId
        // If the remote delete fails, the id stays in _deletedUniversalIds, so the message stays
        // hidden on this device.
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.deleteUniversalMessage(messageId)
            if (result.isSuccess) {
                _feedbackMessage.value = "Message deleted"
            }
            result.exceptionOrNull()?.let {
                _feedbackMessage.value = sanitizeError(it, "Deleted from device")
            }
        }
    }

    fun forwardMessage(
        targetChats: List<String>,
        sender: UserPublic,
        decrypted: DecryptedChatMessage,
        toUniversal: Boolean
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            // Targets are forwarded one after another with one repository call each, and each
            // result overwrites the feedback. For targets A and B, where A fails and B succeeds,
            // the final text is "Message forwarded". An empty list makes no calls and leaves the
            // feedback unchanged.
            for (targetId in targetChats) {
                val result = repository.forwardMessage(decrypted, sender, targetId, toUniversal)
                if (result.isSuccess) {
                    _feedbackMessage.value = "Message forwarded"
                }
                result.exceptionOrNull()?.let {
                    _feedbackMessage.value = sanitizeError(it, "Failed to forward message")
                }
            }
        }
    }

    /**
     * Marks the given messages of the chat as read.
     */
    fun markMessagesRead(chatId: String, messages: List<DecryptedChatMessage>) {
        viewModelScope.launch(Dispatchers.IO) {
            // isRead = true makes the shared repository method record the read state.
            repository.markMessagesDeliveredOrRead(chatId, messages, isRead = true)
        }
    }

    fun leaveGroup(chatId: String, actorName: String = "Member", onLeft: () -> Unit = {}) {
        viewModelScope.launch(Dispatchers.IO) {
            // The active chat is cleared before the repository call, so it is dropped even when
            // leaving fails.
            if (_activeChatId.value == chatId) _activeChatId.value = null
            val result = repository.leaveGroup(chatId, actorName)
            if (result.isSuccess) {
                _feedbackMessage.value = "Left group"
                // onLeft runs only on success, and it is switched to the main thread before it
                // runs.
                withContext(Dispatchers.Main) { onLeft() }
            }
            result.exceptionOrNull()?.let {
                _feedbackMessage.value = sanitizeError(it, "Failed to leave group")
            }
        }
    }

    fun deleteChat(chatId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // As in leaveGroup, a matching active chat is cleared whether or not the delete
            // succeeds.
            if (_activeChatId.value == chatId) _activeChatId.value = null
            val result = repository.deleteChat(chatId)
            if (result.isSuccess) {
                _feedbackMessage.value = "Chat deleted"
            }
            result.exceptionOrNull()?.let {
                _feedbackMessage.value = sanitizeError(it, "Failed to delete chat")
            }
        }
    }

    fun resetAppData() {
        viewModelScope.launch(Dispatchers.IO) {
            // In-memory state and both caches are cleared first, then the preferences, and only
            // then is the repository reset, so local state is gone even if the reset fails.
            _activeChatId.value = null
            _optimisticMessages.value = emptyMap()
            _pendingSendIds.value = emptySet()
            _deletedUniversalIds.value = emptySet()
            decryptedTextCache.evictAll()
            decryptedMediaCache.evictAll()
            appPreferences.clearAll()
            val result = repository.resetLocalAppData()
            if (result.isSuccess) {
                // refreshVaultFiles is called only after a successful reset.
                refreshVaultFiles()
                _feedbackMessage.value = "App data reset cleanly"
            }
            result.exceptionOrNull()?.let {
                _feedbackMessage.value = sanitizeError(it, "Failed to reset app data")
            }
        }
    }

}

/*
 * Turns user actions on requests, admin deletion, data mode and chat export into coroutines on
 * viewModelScope. Each coroutine calls the repository, preferences or vault manager and reports
 * the outcome as a short text in _feedbackMessage. Admin deletion and request replies add a string
 * key to _busyOperations before their call and remove it in finally, so the set reflects in-flight
 * work even when the call throws. Approving a request also sets _activeChatId and passes the new
 * chat id to the caller's callback. PDF export builds one text line per message off the main
 * thread, then switches to Main only to open a viewer.
 */
package com.example.ui

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppPreferences
import com.example.data.ChatRequest
import com.example.data.ChatRoom
import com.example.data.EncryptedMessage
import com.example.data.MobiChatRepository
import com.example.data.PollCodec
import com.example.data.UserPublic
import com.example.storage.DeviceVaultManager
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class MobiChatViewModel(
    private val repository: MobiChatRepository,
    private val appPreferences: AppPreferences,
    private val appContext: Context
) : ViewModel() {

    /**
     * Id of the chat to show; only an approved request that returns a non-blank chat id sets it.
     */
    private val _activeChatId = MutableStateFlow<String?>(null)
    private val _feedbackMessage = MutableStateFlow<String?>(null)
    /**
     * Keys of operations now running, each naming its target, so the UI can mark one row busy
     * rather than the whole screen.
     */
    private val _busyOperations = MutableStateFlow<Set<String>>(emptySet())

    fun adminDeleteUser(targetUid: String) {
        viewModelScope.launch {
            val key = "admin_delete_user_$targetUid"
            // The key embeds the target uid, so uid 42 gives admin_delete_user_42.
            _busyOperations.value = _busyOperations.value + key
            try {
                val res = repository.adminDeleteUser(targetUid)
                res.onSuccess {
                    _feedbackMessage.value = "User deleted from directory"
                }.onFailure { e ->
                    _feedbackMessage.value = sanitizeError(e, "Failed to delete user")
                }
            } finally {
                // finally runs on success, failure and cancellation alike, so the key does not
                // stay in the set after the coroutine ends.
                _busyOperations.value = _busyOperations.value - key
            }
        }
    }

    fun sendChatRequest(sender: UserPublic, target: UserPublic, onSent: () -> Unit = {}) {
        viewModelScope.launch {
            // onSent runs only on success; a failure sets a feedback message instead.
            repository.sendChatRequest(sender, target).onSuccess {
                _feedbackMessage.value = "Chat request sent to ${target.displayName}"
                onSent()
            }.onFailure { e ->
                _feedbackMessage.value = sanitizeError(e, "Could not send request")
            }
        }
    }

    fun respondToChatRequest(request: ChatRequest, approve: Boolean, onApprovedChat: (String) -> Unit) {
        viewModelScope.launch {
            val key = "respond_request_${request.id}"
            _busyOperations.value = _busyOperations.value + key
            try {
                repository.respondToChatRequest(request, approve).onSuccess { chatId ->
                    if (approve && !chatId.isNullOrBlank()) {
                        _feedbackMessage.value = "${request.fromName} added to your contacts!"
                        _activeChatId.value = chatId
                        onApprovedChat(chatId)
                    } else {
                        _feedbackMessage.value = "Request declined"
                    }
                }.onFailure { e ->
                    _feedbackMessage.value = sanitizeError(e, "Could not respond to request")
                }
            } finally {
                _busyOperations.value = _busyOperations.value - key
            }
        }
    }

    fun setLowDataMode(enabled: Boolean) {
        viewModelScope.launch {
            appPreferences.setLowDataMode(enabled)
            _feedbackMessage.value = if (enabled) "Low Data Mode enabled (480p streaming & compressed frames)" else "Standard HD Mode enabled"
        }
    }

    fun exportChatAsPdf(chat: ChatRoom, messages: List<EncryptedMessage>) {
        // Runs on Dispatchers.IO because every message is decrypted and the PDF is written inside
        // this coroutine.
        viewModelScope.launch(Dispatchers.IO) {
            val directory = directoryUsers.value
            val fmt = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())
            val lines = messages.map { msg ->
                val dec = decryptMessage(chat, msg, directory)
                // A message without createdAt gets an empty time, giving a line such as "[]
                // Member: hi".
                val time = msg.createdAt?.toDate()?.let { fmt.format(it) } ?: ""
                val sender = msg.senderName.ifBlank { "Member" }
                // Each type gets a text label; an AUDIO message with no duration becomes "[Voice
                // note 0s]", and a poll whose plaintext does not decode becomes "[Poll]".
                val body = when (msg.messageType) {
                    "IMAGE" -> "[Photo] ${dec.plaintext}"
                    "VIDEO", "VIDEO_NOTE" -> "[Video] ${dec.plaintext}"
                    "AUDIO" -> "[Voice note ${msg.audioDurationSec ?: 0L}s]"
                    "POLL" -> PollCodec.decode(dec.plaintext)?.let { "[Poll] ${it.question}" } ?: "[Poll]"
                    "FILE" -> "[File] ${msg.fileName ?: dec.plaintext}"
                    else -> dec.plaintext
                }
                "[$time] $sender: $body"
            }
            // A blank title falls back to the chat id.
            val title = chat.title.ifBlank { chat.id }
            val uri = DeviceVaultManager.exportChatAsPdf(appContext, title, lines)
            if (uri != null) {
                withContext(Dispatchers.Main) {
                    // Offer the exported document to a PDF viewer
                    val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/pdf")
                        // Lets the chosen viewer read the content URI it receives.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // runCatching swallows any exception from starting the chooser, so the success
                    // message below is still set.
                    runCatching {
                        // Starting an activity from an application context needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        appContext.startActivity(
                            Intent.createChooser(viewIntent, chat.title.ifBlank { chat.id })
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
                // Set back on the IO coroutine after the Main block returns; a MutableStateFlow
                // value may be set from any thread.
                _feedbackMessage.value = "Chat PDF exported to OLI OTYA Documents"
            } else {
                _feedbackMessage.value = "Could not create PDF"
            }
        }
    }

}

/*
 * Backs chat actions such as sending, editing and media loading, and runs each repository call in
 * viewModelScope on the IO dispatcher. A send first checks a per-chat slow-mode cooldown and
 * records the send time. It then builds a local placeholder message, adds its id to
 * _pendingSendIds and the message to _optimisticMessages, and only after that starts the write
 * coroutine. That coroutine writes through the repository with one retry, removes the id from both
 * flows, and reports a final failure through _feedbackMessage.
 */
package com.example.ui

import android.util.Base64
import android.util.LruCache
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ChatRoom
import com.example.data.EncryptedMessage
import com.example.data.MobiChatRepository
import com.example.data.Timestamp
import com.example.data.UserPublic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MobiChatViewModel : ViewModel() {

    /**
     * One repository instance per view model; every data call below goes through it.
     */
    private val repository = MobiChatRepository()
    /**
     * Latest user-facing status or error text, where null means nothing to show; each new message
     * overwrites the previous one rather than queueing.
     */
    private val _feedbackMessage = MutableStateFlow<String?>(null)
    // Bounded LRU cache for decrypted message text.
    private val decryptedTextCache: LruCache<String, String> = LruCache(256)
    /**
     * Maps a chat id to its local placeholder messages in send order; a chat's key is removed once
     * its list empties, so a missing key means no pending copies.
     */
    private val _optimisticMessages = MutableStateFlow<Map<String, List<EncryptedMessage>>>(emptyMap())
    /**
     * Client ids of sends whose repository write has not yet resolved, successfully or not.
     */
    private val _pendingSendIds = MutableStateFlow<Set<String>>(emptySet())
    // Per-chat local time of the last non-SYSTEM send started on this device.
    private val lastSentAtMsByChat = java.util.concurrent.ConcurrentHashMap<String, Long>()

    companion object

    /**
     * Edits the text of a message. On success the decrypted-text cache is
     * cleared so the new text is shown; on failure a feedback message is set.
     */
    fun editMessage(chatId: String, messageId: String, newText: String) {
        // The result is handled inside the coroutine, so feedback is set from the IO thread once
        // the edit finishes.
        viewModelScope.launch(Dispatchers.IO) {
            repository.editTextMessage(chatId, messageId, newText)
                .onSuccess {
                    // Every chat's cached plaintext is dropped, so all visible messages are
                    // decrypted again on next display.
                    decryptedTextCache.evictAll()
                    _feedbackMessage.value = "Message edited"
                }
                .onFailure { error ->
                    _feedbackMessage.value = sanitizeError(error, "Could not edit message")
                }
        }
    }

    /**
     * Central send path. Encrypts and writes a message, and keeps an
     * OPTIMISTIC local copy in [_optimisticMessages] under a client-generated
     * id until the repository write finishes.
     *
     * @param audioDurationSec length of a voice note.
     * @param replyToId/replyToSender/replyToText quote a prior message.
     * @param viewOnce marks a media message as open-once.
     * @param forwarded marks a message as forwarded from another chat.
     */
    fun sendMessage(
        chat: ChatRoom,
        sender: UserPublic,
        peer: UserPublic?,
        messageType: String,
        text: String,
        fileName: String? = null,
        fileMimeType: String? = null,
        fileBytes: ByteArray? = null,
        audioDurationSec: Long? = null,
        waveform: List<Float>? = null,
        replyToId: String? = null,
        replyToSender: String? = null,
        replyToText: String? = null,
        viewOnce: Boolean = false,
        forwarded: Boolean = false,
        // Optional Base64 thumbnail preview.
        thumbnailB64: String? = null,
        stickerId: String? = null,
        gifId: String? = null
    ) {
        // Slow-mode gate: instant local feedback on the cooldown. SYSTEM
        // messages are exempt.
        val waitSec = slowModeRemainingSeconds(chat)
        // A wait of 0 or less passes. With 3 seconds left, the user sees "wait 3s" and the method
        // returns before the send time is recorded, so a blocked attempt does not restart the
        // cooldown.
        if (waitSec > 0 && messageType != "SYSTEM") {
            _feedbackMessage.value = "Slow mode active: wait ${waitSec}s before sending"
            return
        }
        // The time is stored before the write starts, so a send that later fails still counts
        // toward the cooldown.
        if (messageType != "SYSTEM") {
            lastSentAtMsByChat[chat.id] = System.currentTimeMillis()
        }

        // The random UUID serves as both the placeholder's id and the client message id, which is
        // how the coroutine later finds and removes exactly this copy.
        val optimisticId = java.util.UUID.randomUUID().toString()
        // Honor the room's disappearing-messages window on the optimistic
        // copy too, so a vanishing message shows with its timer.
        val optimisticDeleteAt = if (chat.disappearingSec > 0L && messageType != "SYSTEM")
            // For example, a 30-second window gives now + 30000 ms; 0 means the copy never
            // expires, and SYSTEM messages always get 0.
            System.currentTimeMillis() + chat.disappearingSec * 1000L else 0L

        // Optimistic display text: small media is shown inline as Base64;
        // otherwise the text, the file name or the message type.
        val optimisticCipherText = when {
            // A 200000-byte file fits, so its Base64 form is shown inline; at 500000 bytes the
            // text, file name or type is shown instead.
            fileBytes != null && fileBytes.size <= 360_000 ->
                Base64.encodeToString(fileBytes, Base64.NO_WRAP)
            text.isNotBlank() -> text
            else -> fileName ?: messageType
        }
        val optimisticEncryptionIv = when {
            // Uses the same 360000 boundary as the text choice above: 360000 bytes gives PLAINB64
            // with inline Base64, and 360001 gives CHUNKED_V1 with no inline bytes.
            fileBytes != null && fileBytes.size > 360_000 -> "CHUNKED_V1"
            fileBytes != null -> "PLAINB64"
            else -> "PLAINTEXT"
        }

        // The sender is added to memberUids and then deduplicated, so it appears once even if
        // already a member, and readByUids starts with the sender alone.
        val optimisticMessage = EncryptedMessage(
            id = optimisticId,
            chatId = chat.id,
            senderId = sender.userId,
            senderName = sender.displayName,
            memberUids = (chat.memberUids + sender.userId).distinct(),
            messageType = messageType,
            ciphertextB64 = optimisticCipherText,
            ivB64 = optimisticEncryptionIv,
            encryptionScheme = "MOBICHAT-PLAIN-V1",
            fileName = fileName,
            fileMimeType = fileMimeType,
            fileSizeBytes = fileBytes?.size?.toLong(),
            audioDurationSec = audioDurationSec,
            waveform = waveform ?: emptyList(),
            replyToId = replyToId,
            replyToSender = replyToSender,
            replyToText = replyToText,
            viewOnce = viewOnce,
            forwarded = forwarded,
            deliveryState = "SENT",
            readByUids = listOf(sender.userId),
            thumbnailB64 = thumbnailB64,
            stickerId = stickerId,
            gifId = gifId,
            disappearAtMs = optimisticDeleteAt,
            createdAt = Timestamp.now(),
            updatedAt = Timestamp.now()
        )
        // Mark the message as pending until the repository write resolves.
        _pendingSendIds.update { it + optimisticId }

        // Show the optimistic copy right away, before the send coroutine starts.
        _optimisticMessages.update { current ->
            val immOpt = current.toMutableMap()
            // Appending keeps several quick sends to the same chat in the order they were made.
            immOpt[chat.id] = (immOpt[chat.id] ?: emptyList()) + optimisticMessage
            // Returning a new map instead of mutating the old one is what lets collectors of the
            // flow see the change.
            immOpt
        }

        // The cooldown check and the optimistic insert above run on the caller's thread before
        // this coroutine starts, so the copy is visible even if the write takes long.
        viewModelScope.launch(Dispatchers.IO) {
            // The optimistic id is passed on as the client message id.
            var result = repository.sendEncryptedMessage(
                chat = chat,
                sender = sender,
                peer = peer,
                allUsers = directoryUsers.value,
                messageType = messageType,
                text = text,
                fileName = fileName,
                fileMimeType = fileMimeType,
                fileBytes = fileBytes,
                audioDurationSec = audioDurationSec,
                waveform = waveform,
                replyToId = replyToId,
                replyToSender = replyToSender,
                replyToText = replyToText,
                viewOnce = viewOnce,
                forwarded = forwarded,
                thumbnailB64 = thumbnailB64,
                stickerId = stickerId,
                gifId = gifId,
                clientMessageId = optimisticId
            )
            // Retry once after a short delay on failure.
            if (result.isFailure) {
                // At most two attempts are made, 500 ms apart, and both reuse the same client
                // message id.
                delay(500L)
                result = repository.sendEncryptedMessage(
                    chat = chat,
                    sender = sender,
                    peer = peer,
                    allUsers = directoryUsers.value,
                    messageType = messageType,
                    text = text,
                    fileName = fileName,
                    fileMimeType = fileMimeType,
                    fileBytes = fileBytes,
                    audioDurationSec = audioDurationSec,
                    waveform = waveform,
                    replyToId = replyToId,
                    replyToSender = replyToSender,
                    replyToText = replyToText,
                    viewOnce = viewOnce,
                    forwarded = forwarded,
                    thumbnailB64 = thumbnailB64,
                    stickerId = stickerId,
                    gifId = gifId,
                    clientMessageId = optimisticId
                )
            }

            // Whatever the outcome, clear this id from the in-flight set so the
            // "sending…" indicator stops as soon as the write resolves.
            _pendingSendIds.update { it - optimisticId }

            // Remove the optimistic copy for this chat.
            _optimisticMessages.update { current ->
                val updatedOpt = current.toMutableMap()
                // Filtering by id leaves other in-flight placeholders for the same chat in place.
                val currentChatOpt = updatedOpt[chat.id] ?: emptyList()
                val filteredOpt = currentChatOpt.filterNot { it.id == optimisticId }
                // Dropping the key when the list empties keeps the rule that a present key always has
                // at least one message.
                if (filteredOpt.isEmpty()) updatedOpt.remove(chat.id) else updatedOpt[chat.id] = filteredOpt
                updatedOpt
            }

            // Refresh the vault file list.
            refreshVaultFiles()

            // Only a failure produces feedback, and it uses the error from the second attempt; a
            // success sets no message.
            result.onFailure { error ->
                _feedbackMessage.value = sanitizeError(error, "Message failed to send")
            }
        }
    }

    /**
     * Loads the media bytes attached to a message on the IO dispatcher.
     * Suspends — call from a coroutine.
     */
    suspend fun loadMessageMediaBytes(chatId: String, message: EncryptedMessage): ByteArray? =
        withContext(Dispatchers.IO) { repository.loadMessageMediaBytes(chatId, message) }

    /** Marks a view-once message as opened; the result is ignored. */
    fun markViewOnceOpened(chatId: String, messageId: String) {
        // The coroutine belongs to viewModelScope, so it is cancelled if the view model is cleared
        // before the call finishes.
        viewModelScope.launch(Dispatchers.IO) { repository.markViewOnceOpened(chatId, messageId) }
    }
}

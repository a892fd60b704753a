/*
 * Forwards one decrypted message to at most five chats, and optionally to the universal feed, in a
 * view-model coroutine, counting repository successes into one feedback message.
 */
package com.example.ui

import android.util.Base64
import androidx.lifecycle.viewModelScope
import com.example.data.ChatRoom
import com.example.data.DecryptedChatMessage
import com.example.data.UserPublic
import kotlinx.coroutines.launch

internal fun MobiChatViewModel.forwardMessage(
    targetChats: List<ChatRoom>,
    decrypted: DecryptedChatMessage,
    sender: UserPublic,
    toUniversal: Boolean
) {

    // Chats beyond the first five are dropped here and only mentioned in the final feedback.
    val toForward = targetChats.take(5) // Limit to 5 chats
    viewModelScope.launch {
        val dir = directoryUsers.value
        var sentCount = 0
        val msgType = decrypted.raw.messageType
        
        for (targetChat in toForward) {
            // Only direct chats resolve a peer, the first member who is not the current user,
            // found in the directory snapshot.
            val peerUser = if (targetChat.chatType == "DIRECT") {
                val peerId = targetChat.memberUids.firstOrNull { it != currentUserId }
                dir.find { it.userId == peerId }
            } else null
            
            val repoRes = repository.sendEncryptedMessage(
                chat = targetChat,
                sender = sender,
                peer = peerUser,
                allUsers = dir,
                messageType = msgType,
                text = decrypted.plaintext,
                fileName = decrypted.raw.fileName,
                fileMimeType = decrypted.raw.fileMimeType,
                fileBytes = decrypted.fileBytes,
                audioDurationSec = decrypted.raw.audioDurationSec,
                forwarded = true
            )
            // A failed send is only left uncounted.
            if (repoRes.isSuccess) {
                sentCount++
            }
        }
        
        if (toUniversal) {
            // The universal feed takes audio, image or text only, so files are posted as text led
            // by a paperclip and the file name, or the plaintext when there is no name.
            val type = when (msgType) { "AUDIO" -> "AUDIO"; "IMAGE" -> "IMAGE"; else -> "TEXT" }
            val b64 = decrypted.fileBytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
            val text = if (msgType == "FILE") "📎 " + (decrypted.raw.fileName ?: decrypted.plaintext) else decrypted.plaintext
            val repoRes = repository.sendUniversalMessage(sender, type, text, b64, decrypted.raw.audioDurationSec, isAnonymous = true)
            if (repoRes.isSuccess) {
                sentCount++
            }
        }
        
        if (sentCount > 0) {
            val trunc = if (targetChats.size > 5) " (5 chat forward limit applied)" else ""
            // With three successes from seven targets this reads "Forwarded to 3 chats (5 chat
            // forward limit applied)"; zero successes leave feedback unchanged.
            _feedbackMessage.value = "Forwarded to $sentCount chat" + (if (sentCount != 1) "s" else "") + trunc
        }
    }
}

/*
 * What members do to messages already sent, for MobiChatRepository: delete for everyone (the
 * sender, a group admin, or the app's admin from the console) or only on this phone, edit one's own text, react, vote in a poll, pin
 * a message in the chat, open view-once media (cleared once every recipient opened it), report a
 * screenshot of it, show typing (chats/{chatId}.typingUids), read receipts, and forward.
 */
package com.example.data

import android.util.Base64
import com.example.crypto.MobiLabsCrypto
import com.example.data.local.LocalMessageEntity
import com.google.firebase.firestore.FieldValue

private const val DELETED_MARK = "__MOBI_DELETED__"

/** Applies [change] to the phone's copy of a message, if it has one. */
private suspend fun MobiChatRepository.updateLocalMessage(messageId: String, change: (EncryptedMessage) -> EncryptedMessage) {
    runCatching {
        localChatDao.getMessageById(messageId)?.let { localChatDao.upsertMessage(LocalMessageEntity.fromEncryptedMessage(change(it.toEncryptedMessage()))) }
    }
}

/** Runs [block] on the message inside a transaction; it returns the fields to update (none: no write). */
private suspend fun MobiChatRepository.updateMessage(
    chatId: String,
    messageId: String,
    block: (message: EncryptedMessage, uid: String) -> Map<String, Any?>,
): Result<Map<String, Any?>> = runCloud(OperationType.UPDATE, "chats/$chatId/messages/$messageId") {
    val uid = requireSignedInUid()
    val ref = messageRef(chatId, messageId)
    awaitTask(db.runTransaction { tx ->
        val snap = tx.get(ref)
        check(snap.exists()) { "This message no longer exists." }
        block(toEncryptedMessage(snap, chatId), uid).also { if (it.isNotEmpty()) tx.update(ref, it + ("updatedAt" to FieldValue.serverTimestamp())) }
    })
}

/** Deletes the message for everyone; a message still in the outbox is just dropped. [asAppAdmin]: any message, by the app's admin. */
suspend fun MobiChatRepository.deleteMessage(chatId: String, messageId: String, asAppAdmin: Boolean = false): Result<Unit> {
    if (localChatDao.getMessageById(messageId)?.deliveryState == "PENDING") {
        localChatDao.deleteMessageById(messageId)
        return Result.success(Unit)
    }
    val room = loadChatRoom(chatId)
    val appAdmin = asAppAdmin && runCatching { requireAdminUid() }.isSuccess
    return updateMessage(chatId, messageId) { m, uid ->
        check(appAdmin || m.senderId == uid || (room != null && room.chatType != "DIRECT" && room.isAdminOrOwner(uid))) {
            "You can only delete your own messages for everyone."
        }
        mapOf("messageType" to "DELETED", "ciphertextB64" to DELETED_MARK, "ivB64" to "", "fileName" to FieldValue.delete(),
            "thumbnailB64" to FieldValue.delete(), "reactions" to emptyMap<String, Any>(), "pollVotes" to emptyMap<String, Any>())
    }.map { }.onSuccess {
        updateLocalMessage(messageId) { it.copy(messageType = "DELETED", ciphertextB64 = DELETED_MARK, ivB64 = "", fileName = null, thumbnailB64 = null) }
    }
}

/** Removes the message from this phone and hides it from this user's views of the chat. */
suspend fun MobiChatRepository.deleteMessageForMe(chatId: String, messageId: String): Result<Unit> = runCatching {
    hideMessage(requireSignedInUid(), messageId)
    localChatDao.deleteMessageById(messageId)
    Unit
}

/** Re-seals the sender's own text message with the new text. */
suspend fun MobiChatRepository.editTextMessage(chatId: String, messageId: String, newText: String): Result<Unit> {
    val text = newText.trim()
    if (text.isEmpty()) return Result.failure(IllegalArgumentException("Type the new text first."))
    val uid = currentUserUid
    val room = loadChatRoom(chatId) ?: return Result.failure(IllegalStateException("This chat is not available."))
    val sealed = try {
        seal(room, uid, null, emptyList(), "TEXT", text, null)
    } catch (e: IllegalStateException) {
        return Result.failure(e)
    }
    MobiLabsCrypto.saveSentPlaintextCache(appContext, sealed.ciphertextB64, text)
    return updateMessage(chatId, messageId) { m, me ->
        check(m.senderId == me && m.messageType == "TEXT") { "You can only edit your own text messages." }
        mapOf("ciphertextB64" to sealed.ciphertextB64, "ivB64" to sealed.ivB64, "senderPublicKeyB64" to sealed.senderPublicKeyB64,
            "encryptionScheme" to sealed.scheme, "edited" to true, "editedAt" to FieldValue.serverTimestamp())
    }.map { }.onSuccess {
        updateLocalMessage(messageId) { it.copy(ciphertextB64 = sealed.ciphertextB64, ivB64 = sealed.ivB64, encryptionScheme = sealed.scheme, edited = true) }
    }
}

/** Adds the user to the emoji's reactors, or takes them off when they are there. */
suspend fun MobiChatRepository.toggleMessageReaction(chatId: String, messageId: String, emoji: String): Result<Unit> =
    updateMessage(chatId, messageId) { m, uid ->
        val users = m.reactions[emoji].orEmpty()
        val next = m.reactions + (emoji to if (uid in users) users - uid else users + uid)
        mapOf("reactions" to next.filterValues { it.isNotEmpty() })
    }.map { }

/**
 * Votes for option [optionIndex] (key "0", "1" ...): a vote again takes it back; in a single-choice
 * poll it replaces the user's other vote.
 */
suspend fun MobiChatRepository.votePoll(chatId: String, messageId: String, optionIndex: Int, allowMultiple: Boolean): Result<Unit> =
    updateMessage(chatId, messageId) { m, uid ->
        val poll = PollCodec.decode(m.ciphertextB64)
        require(m.messageType == "POLL" && poll != null && optionIndex in poll.options.indices) { "This poll option is not available." }
        val key = optionIndex.toString()
        val voted = uid in m.pollVotes[key].orEmpty()
        val next = m.pollVotes.mapValues { (k, v) -> if (k == key || !allowMultiple) v - uid else v }.toMutableMap()
        if (!voted) next[key] = next[key].orEmpty() + uid
        mapOf("pollVotes" to next.filterValues { it.isNotEmpty() })
    }.map { }

/** Pins the message for the whole chat; a null [messageId] unpins. */
suspend fun MobiChatRepository.pinOrUnpinChatMessage(chatId: String, messageId: String?, preview: String?, pinnedByName: String?): Result<Unit> =
    runCloud(OperationType.UPDATE, "chats/$chatId") {
        requireSignedInUid()
        val pin = if (messageId == null) mapOf("pinnedMessageId" to FieldValue.delete(), "pinnedMessagePreview" to FieldValue.delete(), "pinnedByName" to FieldValue.delete())
        else mapOf("pinnedMessageId" to messageId, "pinnedMessagePreview" to preview, "pinnedByName" to pinnedByName)
        awaitTask(db.collection("chats").document(chatId).update(pin + ("updatedAt" to FieldValue.serverTimestamp())))
        Unit
    }

/** Records that a recipient opened the view-once media; once all recipients have, the media is cleared. */
suspend fun MobiChatRepository.markViewOnceOpened(chatId: String, messageId: String): Result<Unit> =
    updateMessage(chatId, messageId) { m, uid ->
        if (!(m.viewOnce || m.messageType == "VIEW_ONCE_PHOTO") || m.senderId == uid || uid in m.viewOnceOpenedBy) return@updateMessage emptyMap()
        val openers = m.viewOnceOpenedBy + uid
        val fields = mutableMapOf<String, Any?>("viewOnceOpenedBy" to openers)
        if ((m.memberUids - m.senderId).all { it in openers }) fields += mapOf("mediaCleared" to true, "ciphertextB64" to "VIEWED", "thumbnailB64" to FieldValue.delete())
        fields
    }.map { fields ->
        if ("mediaCleared" in fields) updateLocalMessage(messageId) { it.copy(mediaCleared = true, ciphertextB64 = "VIEWED", thumbnailB64 = null) }
    }

suspend fun MobiChatRepository.reportViewOnceScreenshot(chatId: String, messageId: String, viewerName: String): Result<Unit> =
    updateMessage(chatId, messageId) { _, _ -> mapOf("screenshotAlertBy" to viewerName.ifBlank { "Member" }) }.map { }

/** Shows the user typing in the chat (since now), or stops it. */
suspend fun MobiChatRepository.setTypingState(chatId: String, isTyping: Boolean): Result<Unit> =
    runCloud(OperationType.UPDATE, "chats/$chatId") {
        val uid = requireSignedInUid()
        awaitTask(db.collection("chats").document(chatId).update("typingUids.$uid", if (isTyping) System.currentTimeMillis() else FieldValue.delete()))
        Unit
    }

/** Read (or delivery) receipts for the other members' messages that the user has not marked yet. */
suspend fun MobiChatRepository.markMessagesDeliveredOrRead(chatId: String, messages: List<DecryptedChatMessage>, isRead: Boolean) {
    val uid = auth.currentUser?.uid ?: return
    val due = messages.map { it.raw }.filter { it.senderId != uid && uid !in (if (isRead) it.readByUids else it.receivedByUids) }
    markDelivery(chatId, due, uid, isRead)
}

/**
 * Sends a copy of the message, marked forwarded, to the chat, or to the universal room (which
 * takes photos, voice notes and text, a file as its name). View-once media is not forwarded.
 */
suspend fun MobiChatRepository.forwardMessage(decrypted: DecryptedChatMessage, sender: UserPublic, targetChatId: String, toUniversal: Boolean): Result<String> {
    val raw = decrypted.raw
    if (raw.viewOnce || raw.messageType == "VIEW_ONCE_PHOTO" || raw.messageType == "DELETED") {
        return Result.failure(IllegalArgumentException("This message can't be forwarded."))
    }
    val bytes = decrypted.fileBytes ?: if (raw.messageType in setOf("IMAGE", "FILE", "AUDIO", "VIDEO")) loadMessageMediaBytes(raw.chatId, raw) else null
    if (toUniversal || targetChatId == "universal") {
        val type = when (raw.messageType) { "AUDIO" -> "AUDIO"; "IMAGE" -> "IMAGE"; else -> "TEXT" }
        val text = if (raw.messageType == "FILE") "📎 " + (raw.fileName ?: decrypted.plaintext) else decrypted.plaintext
        val media = if (type == "TEXT") null else bytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
        return sendUniversalMessage(sender, type, text, media, raw.audioDurationSec, forwarded = true)
    }
    val chat = loadChatRoom(targetChatId) ?: return Result.failure(IllegalStateException("This chat is not available."))
    return sendEncryptedMessage(
        chat = chat, sender = sender, peer = null, allUsers = emptyList(), messageType = raw.messageType,
        text = decrypted.plaintext, fileName = raw.fileName, fileMimeType = raw.fileMimeType, fileBytes = bytes,
        audioDurationSec = raw.audioDurationSec, forwarded = true, thumbnailB64 = raw.thumbnailB64,
        stickerId = raw.stickerId, gifId = raw.gifId,
    )
}

/*
 * The universal room (universalMessages/{id}, UniversalMessage fields, plain text and Base64 media
 * open to every user; a deleted message stays with active false) kept on the phone as the
 * "universal" chat, and broadcast lists, which send the text to each recipient's direct chat.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart

private const val UNIVERSAL_LIMIT = 300L

private val MobiChatRepository.universal get() = db.collection("universalMessages")

private fun universalMessageOf(doc: DocumentSnapshot): UniversalMessage {
    fun s(name: String) = doc.get(name) as? String
    return UniversalMessage(
        id = doc.id, senderId = s("senderId").orEmpty(), senderUsername = s("senderUsername").orEmpty(),
        senderName = s("senderName").orEmpty(), senderAvatarData = s("senderAvatarData"), senderAvatarUrl = s("senderAvatarUrl"),
        messageType = s("messageType") ?: "TEXT", text = s("text").orEmpty(), mediaData = s("mediaData"),
        audioDurationSec = (doc.get("audioDurationSec") as? Number)?.toLong(), replyToId = s("replyToId"),
        replyToSender = s("replyToSender"), replyToText = s("replyToText"), forwarded = doc.get("forwarded") == true,
        active = doc.get("active") != false, createdAt = timestampOf(doc.get("createdAt")),
    )
}

/** The room's latest messages from the cloud merged with the phone's copy, oldest first. */
fun MobiChatRepository.observeUniversalMessages(uid: String): Flow<List<UniversalMessage>> {
    val cloud = queryFlow(universal.orderBy("createdAt", Query.Direction.DESCENDING).limit(UNIVERSAL_LIMIT), "universalMessages")
        .map { docs -> docs.map(::universalMessageOf).sortedWith(MobiChatRepositoryRemoteSortComparator()) }
        .onEach { list ->
            upsertUniversalMessages(list.filter { it.active }, uid)
            list.filterNot { it.active }.forEach { runCatching { localChatDao.deleteMessageById("uni_${it.id}") } }
        }
        .map { list -> list.filter { it.active } }
        .onStart { emit(emptyList()) }
    val local = MobiChatRepositoryUniversalMessagesMapFlow(localChatDao.observeMessagesForChat("universal"))
    val merge = MobiChatRepositoryMergeUniversalMessages()
    return combine(cloud, local) { remote, phone -> merge(remote, phone) }
        .catch { MobiChatRepositoryLocalUniversalCatch()(this, it) }
}

/** Posts to the room; [mediaBase64] is the photo or voice note; anonymous posts show no name or picture. */
suspend fun MobiChatRepository.sendUniversalMessage(
    sender: UserPublic,
    messageType: String,
    text: String,
    mediaBase64: String?,
    audioDurationSec: Long?,
    replyToId: String? = null,
    replyToSender: String? = null,
    replyToText: String? = null,
    forwarded: Boolean = false,
    isAnonymous: Boolean = false,
): Result<String> {
    if (text.isBlank() && mediaBase64 == null) return Result.failure(IllegalArgumentException("Type a message first."))
    val id = UUID.randomUUID().toString()
    return runCloud(OperationType.WRITE, "universalMessages/$id") {
        val uid = requireSignedInUid()
        val message = UniversalMessage(
            id = id, senderId = uid, senderUsername = if (isAnonymous) "" else sender.username,
            senderName = if (isAnonymous) "Anonymous" else sender.displayName.ifBlank { sender.username },
            senderAvatarData = sender.avatarData.takeUnless { isAnonymous }, senderAvatarUrl = sender.avatarUrl.takeUnless { isAnonymous },
            messageType = messageType, text = text.trim(), mediaData = mediaBase64, audioDurationSec = audioDurationSec,
            replyToId = replyToId, replyToSender = replyToSender, replyToText = replyToText, forwarded = forwarded,
            createdAt = Timestamp.now(),
        )
        awaitTask(universal.document(id).set(mapOf(
            "id" to id, "senderId" to uid, "senderUsername" to message.senderUsername, "senderName" to message.senderName,
            "senderAvatarData" to message.senderAvatarData, "senderAvatarUrl" to message.senderAvatarUrl,
            "messageType" to messageType, "text" to message.text, "mediaData" to mediaBase64,
            "audioDurationSec" to audioDurationSec, "replyToId" to replyToId, "replyToSender" to replyToSender,
            "replyToText" to replyToText, "forwarded" to forwarded, "active" to true, "createdAt" to FieldValue.serverTimestamp(),
        ).filterValues { it != null }))
        upsertUniversalMessages(listOf(message), uid)
        id
    }
}

/** Takes the user's own message out of the room for everyone. */
suspend fun MobiChatRepository.deleteUniversalMessage(id: String): Result<Unit> =
    runCloud(OperationType.UPDATE, "universalMessages/$id") {
        val uid = requireSignedInUid()
        val snap = awaitTask(universal.document(id).get())
        check(snap.exists() && snap.get("senderId") == uid) { "You can only delete your own messages." }
        awaitTask(universal.document(id).update(mapOf("active" to false, "text" to "", "mediaData" to FieldValue.delete())))
        runCatching { localChatDao.deleteMessageById("uni_$id") }
        Unit
    }

/** Sends the text to each recipient of the list in their direct chat; the result is how many got it. */
suspend fun MobiChatRepository.sendBroadcastMessage(
    broadcast: BroadcastListItem,
    directory: List<UserPublic>,
    chats: List<ChatRoom>,
    sender: UserPublic,
    text: String,
): Int {
    val me = currentUserUid
    if (text.isBlank() || me.isBlank()) return 0
    return broadcast.recipientUids.distinct().filter { it != me }.count { uid ->
        val peer = directory.firstOrNull { it.userId == uid } ?: fetchUserById(uid) ?: return@count false
        val chat = chats.firstOrNull { it.chatType == "DIRECT" && uid in it.memberUids }
            ?: openOrCreateDirectChat(peer).getOrNull()?.let { ChatRoom(id = it, chatType = "DIRECT", memberUids = listOf(me, uid).sorted()) }
            ?: return@count false
        sendEncryptedMessage(chat, sender, peer, directory, "TEXT", text).isSuccess
    }
}

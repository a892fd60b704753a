/*
 * The chat list members of MobiChatRepository: the signed-in user's chats (chats/{chatId} whose
 * memberUids hold the uid), kept on the phone in local_chats and sorted pinned first; opening a
 * direct chat (id "dm_" and the two uids, sorted, joined by "_") or one found by phone number,
 * name or group title; deleting a chat with its messages; the disappearing-messages timer; and
 * the chat requests between the open chat's members.
 */
package com.example.data

import com.example.data.local.LocalChatEntity
import com.example.data.local.LocalMessageEntity
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

private val MobiChatRepository.chats get() = db.collection("chats")

/** The chat document as a ChatRoom; null when it is missing or cannot be read. */
internal suspend fun MobiChatRepository.loadChatRoom(chatId: String): ChatRoom? =
    runCloud(OperationType.GET, "chats/$chatId") { awaitTask(chats.document(chatId).get()) }
        .getOrNull()?.takeIf { it.exists() }?.let(::toChatRoom)

/** The phone's copy comes first, then every change of the cloud list; pinned chats lead. */
fun MobiChatRepository.observeMyChats(uid: String): Flow<List<ChatRoom>> {
    val cloud = queryFlow(chats.whereArrayContains("memberUids", uid), "chats")
        .map { docs -> docs.map(::toChatRoom).also { persistRemoteChats(it) } }
        .onStart {
            val local = localChatDao.observeLocalChats().first()
                .filter { uid in LocalMessageEntity.decodeStringList(it.memberUidsJson) }
            if (local.isNotEmpty()) emit(MyChatsFlow(flow { emit(local) }, uid).first())
        }
    return combine(cloud, AppPreferences(appContext).pinnedChatIdsFlow) { list, pinned ->
        pinnedChatIds.keys.retainAll(pinned)
        pinned.forEach { pinnedChatIds[it] = true }
        list.sortedWith(RoomUpdatedTimeTieBreaker(PinnedChatsFirstComparator(this)))
    }.catch { handleLocalChatsError(it) }
}

suspend fun MobiChatRepository.persistChatsToPhone(chats: List<ChatRoom>) {
    runCatching {
        localChatDao.upsertChats(chats.map {
            LocalChatEntity(it.id, it.chatType, it.title, it.lastMessagePreview, it.lastSenderId,
                it.updatedAt?.toDate()?.time ?: 0L, LocalMessageEntity.encodeStringList(it.memberUids))
        })
    }
}

/** Chat id to the update time (ms) of the phone's copy. */
suspend fun MobiChatRepository.getLocalChatUpdatedMap(): Map<String, Long> =
    runCatching { localChatDao.getAllLocalChatsOnce().associate { it.id to it.updatedAtMs } }.getOrDefault(emptyMap())

/** Brings a chat's latest messages to the phone. */
suspend fun MobiChatRepository.drainChatPriming(chatId: String) {
    syncChatMessagesOnce(chatId, currentUserUid)
}

suspend fun MobiChatRepository.openOrCreateDirectChat(peer: UserPublic): Result<String> {
    val me = currentUserUid
    if (me.isBlank()) return Result.failure(IllegalStateException("Please sign in with Google first."))
    if (peer.userId.isBlank() || peer.userId == me) return Result.failure(IllegalArgumentException("Choose someone else to chat with."))
    val members = listOf(me, peer.userId).sorted()
    val chatId = "dm_" + members.joinToString("_")
    return runCloud(OperationType.WRITE, "chats/$chatId") {
        val ref = chats.document(chatId)
        if (!awaitTask(ref.get()).exists()) {
            awaitTask(ref.set(mapOf(
                "id" to chatId, "chatType" to "DIRECT", "title" to "", "memberUids" to members,
                "createdBy" to me, "lastMessagePreview" to "",
                "createdAt" to FieldValue.serverTimestamp(), "updatedAt" to FieldValue.serverTimestamp(),
            )))
        }
        chatId
    }
}

/**
 * A phone number opens a direct chat with its directory user; other text opens my chat with that
 * title, or a direct chat with the user of that @username or name. Else "NOT_ON_OZARA:<label>".
 */
suspend fun MobiChatRepository.startChatByPhoneOrName(query: String, labelOverride: String): Result<String> {
    val q = query.trim()
    if (q.isEmpty()) return Result.failure(IllegalArgumentException("Enter a phone number or group name"))
    val isPhone = q.count(Char::isDigit) >= 7 && q.all { it.isDigit() || it in "+-() " }
    val peer = if (isPhone) {
        findDirectoryUserByPhoneVariants(q, "+256")
    } else {
        val me = currentUserUid
        val titled = runCloud(OperationType.LIST, "chats") { awaitTask(chats.whereArrayContains("memberUids", me).get()).documents }
            .getOrDefault(emptyList()).firstOrNull { (it.get("title") as? String)?.equals(q, ignoreCase = true) == true }
        if (titled != null) return Result.success(titled.id)
        val handle = q.removePrefix("@")
        searchDirectoryUsers(handle, isAdmin = false)
            .firstOrNull { it.username.equals(handle, ignoreCase = true) || it.displayName.equals(q, ignoreCase = true) }
    }
    return peer?.let { openOrCreateDirectChat(it) }
        ?: Result.failure(IllegalStateException("NOT_ON_OZARA:" + labelOverride.ifBlank { q }))
}

/** Deletes the chat for everyone: its messages, their media chunks and the chat, then the phone's copy. */
suspend fun MobiChatRepository.deleteChat(chatId: String): Result<Unit> {
    val result = runCloud(OperationType.DELETE, "chats/$chatId") {
        requireSignedInUid()
        val ref = chats.document(chatId)
        val deletes = awaitTask(ref.collection("messages").get()).documents.flatMap { msg ->
            List((msg.get("chunkCount") as? Number)?.toInt() ?: 0) { msg.reference.collection("chunks").document("$it") } + msg.reference
        }
        // A write batch holds at most 500 deletes.
        deletes.chunked(500).forEach { page ->
            val batch = db.batch()
            page.forEach { batch.delete(it) }
            awaitTask(batch.commit())
        }
        awaitTask(ref.delete())
        Unit
    }
    if (result.isSuccess) runCatching {
        localChatDao.deleteMessagesForChat(chatId)
        localChatDao.deleteChat(chatId)
    }
    return result
}

/** New messages in the chat disappear this many seconds after they are sent; 0 turns it off. */
suspend fun MobiChatRepository.setChatDisappearingTimer(chatId: String, sec: Long): Result<Unit> =
    runCloud(OperationType.UPDATE, "chats/$chatId") {
        requireSignedInUid()
        awaitTask(chats.document(chatId).update(mapOf("disappearingSec" to sec.coerceAtLeast(0L), "updatedAt" to FieldValue.serverTimestamp())))
        Unit
    }

/** The chat requests between exactly the members of the chat, on every change. */
fun MobiChatRepository.observeChatRequests(chatId: String): Flow<List<ChatRequest>> = flow {
    val members = loadChatRoom(chatId)?.memberUids?.toSet()
    if (members == null) {
        emit(emptyList())
        return@flow
    }
    val requests = db.collection("chatRequests").whereArrayContains("participantUids", currentUserUid)
    emitAll(queryFlow(requests, "chatRequests").map { docs ->
        docs.map(::chatRequestOf).filter { it.participantUids.toSet() == members }
    })
}

internal fun chatRequestOf(doc: DocumentSnapshot): ChatRequest {
    fun s(name: String) = doc.get(name) as? String
    return ChatRequest(
        id = doc.id, fromUid = s("fromUid").orEmpty(), fromName = s("fromName").orEmpty(),
        fromUsername = s("fromUsername").orEmpty(), fromAvatarData = s("fromAvatarData"), toUid = s("toUid").orEmpty(),
        toName = s("toName").orEmpty(), toUsername = s("toUsername").orEmpty(),
        participantUids = (doc.get("participantUids") as? List<*>).orEmpty().filterIsInstance<String>(),
        status = s("status") ?: "PENDING", createdAt = timestampOf(doc.get("createdAt")), updatedAt = timestampOf(doc.get("updatedAt")),
    )
}

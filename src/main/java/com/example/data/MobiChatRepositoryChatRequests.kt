/*
 * Chat requests: one document per pair of users (chatRequests/req_<uidA>_<uidB>, uids sorted), so a
 * pair has one request at a time; a declined request may be sent again. Only its recipient answers
 * it, and an approval opens the direct chat between the two.
 */
package com.example.data

import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private fun MobiChatRepository.requestRef(a: String, b: String) =
    db.collection("chatRequests").document(listOf(a, b).sorted().joinToString("_", prefix = "req_"))

/** The requests that [uid] sent or received, the latest first. */
fun MobiChatRepository.observeMyChatRequests(uid: String): Flow<List<ChatRequest>> =
    queryFlow(db.collection("chatRequests").whereArrayContains("participantUids", uid), "chatRequests")
        .map { docs -> docs.map(::chatRequestOf).sortedWith(ChatRequestUpdatedAtComparator()) }

/** Asks [target] to chat; fails while a request between the two is pending. Returns the request id. */
suspend fun MobiChatRepository.sendChatRequest(sender: UserPublic, target: UserPublic): Result<String> =
    guardedCloud(OperationType.CREATE, "chatRequests") { me ->
        require(target.userId.isNotBlank() && target.userId != me) { "Choose someone else" }
        val ref = requestRef(me, target.userId)
        check(awaitTask(ref.get()).getString("status") != "PENDING") { "A chat request with ${target.displayName} is already waiting" }
        val now = FieldValue.serverTimestamp()
        awaitTask(ref.set(mapOf(
            "fromUid" to me,
            "fromName" to sender.displayName,
            "fromUsername" to sender.username,
            "fromAvatarData" to sender.avatarData,
            "toUid" to target.userId,
            "toName" to target.displayName,
            "toUsername" to target.username,
            "participantUids" to listOf(me, target.userId),
            "status" to "PENDING",
            "createdAt" to now,
            "updatedAt" to now,
        )))
        ref.id
    }

/** The recipient approves (the direct chat's id comes back) or declines (null). */
suspend fun MobiChatRepository.respondToChatRequest(request: ChatRequest, approve: Boolean): Result<String?> =
    guardedCloud(OperationType.UPDATE, "chatRequests/${request.id}") { me ->
        val ref = db.collection("chatRequests").document(request.id)
        val stored = awaitTask(ref.get()).takeIf { it.exists() }?.let(::chatRequestOf)
        check(stored?.toUid == me) { "Only the person asked can answer this request" }
        check(stored!!.status == "PENDING") { "This request was already answered" }
        val chatId = if (approve) {
            val peer = fetchUserById(stored.fromUid) ?: UserPublic(userId = stored.fromUid, username = stored.fromUsername, displayName = stored.fromName)
            openOrCreateDirectChat(peer).getOrThrow()
        } else null
        awaitTask(ref.update("status", if (approve) "APPROVED" else "DECLINED", "updatedAt", FieldValue.serverTimestamp()))
        chatId
    }

/*
 * Groups: discovery of public groups, creation with a room key wrapped for each member, joining
 * (public, by invite code or id, through the admins' approval where the group asks for it),
 * members and admins, settings and customisation, and posts that wait for an admin's review. Each
 * change reads the group as stored now and checks the actor's rights against it; a refusal comes
 * back as a failure without being counted as a cloud error. Member events become SYSTEM messages,
 * sealed with the room key when this device holds it, so that a member whose key the actor wrapped
 * opens it from that message.
 */
package com.example.data

import android.util.Base64
import com.example.crypto.MobiLabsCrypto
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private const val ADMINS_ONLY = "ADMINS_ONLY"

/**
 * Like runCloud, with the signed-in uid; a refusal by a rule of the app (check, require), or no
 * signed-in user, is returned as a failure without being recorded as a cloud error.
 */
internal suspend fun <T> MobiChatRepository.guardedCloud(op: OperationType, path: String, block: suspend (me: String) -> T): Result<T> = try {
    Result.success(block(requireSignedInUid())).also { markCloudHealthy() }
} catch (e: CancellationException) {
    throw e
} catch (e: IllegalStateException) {
    Result.failure(e)
} catch (e: IllegalArgumentException) {
    Result.failure(e)
} catch (e: Exception) {
    recordFirestoreError(e, op, path)
    Result.failure(e)
}

private fun MobiChatRepository.chatRef(chatId: String) = db.collection("chats").document(chatId)

private suspend fun MobiChatRepository.loadGroup(chatId: String): ChatRoom =
    awaitTask(chatRef(chatId).get()).takeIf { it.exists() }?.let(::toChatRoom)?.takeIf { it.chatType == "GROUP" }
        ?: throw IllegalStateException("This group no longer exists")

private fun ChatRoom.checkMember(uid: String) = check(uid in memberUids) { "You are not a member of this group" }

private fun ChatRoom.checkAdmin(uid: String) = check(isAdminOrOwner(uid)) { "Only group admins can do this" }

private fun ChatRoom.checkAllowed(rule: String, uid: String) {
    checkMember(uid)
    if (rule == ADMINS_ONLY) checkAdmin(uid)
}

private fun newInviteCode() = UUID.randomUUID().toString().replace("-", "").take(10)

private fun MobiChatRepository.myName(uid: String) =
    myProfileCache.value[uid]?.displayName?.takeIf { it.isNotBlank() } ?: buildDefaultUserPublic(uid).displayName

/** Reads the group, lets [change] check it and name the fields to change, and writes them. */
private suspend fun MobiChatRepository.changeGroup(chatId: String, change: (group: ChatRoom, me: String) -> Map<String, Any?>): Result<Unit> =
    guardedCloud(OperationType.UPDATE, "chats/$chatId") { me ->
        awaitTask(chatRef(chatId).update(change(loadGroup(chatId), me) + ("updatedAt" to FieldValue.serverTimestamp())))
        Unit
    }

/**
 * The room key of [chat]: the copy saved on this device, else this member's wrapped copy opened
 * with the creator's public key (as the message decryption does), or with the key of the member
 * who wrapped it for a late joiner ([wrapGroupKeyForNewMembers]); the key is then saved.
 */
internal suspend fun MobiChatRepository.groupAesKey(chat: ChatRoom, directory: List<UserPublic>): ByteArray? {
    MobiLabsCrypto.loadGroupAesKey(appContext, chat.id)?.let { return it }
    val me = currentUserUid
    val wrapped = chat.wrappedKeys[me] ?: return null
    val wrappers = listOf(chat.createdBy) + chat.memberUids.filter { it != chat.createdBy }
    return wrappers.firstNotNullOfOrNull { uid ->
        val publicKey = if (uid == me) peerIdentityKeys().publicKeyB64
        else directory.firstOrNull { it.userId == uid }?.publicKeyB64 ?: fetchUserById(uid)?.publicKeyB64
        publicKey?.let { MobiLabsCrypto.unwrapGroupKey(appContext, me, it, wrapped) }
    }?.also { MobiLabsCrypto.saveGroupAesKey(appContext, chat.id, it) }
}

/**
 * Wraps the room key from this device for the members that have no wrapped copy (those who joined
 * without an admin, by a public group or a link); they open it from this device's next message.
 */
internal suspend fun MobiChatRepository.wrapGroupKeyForNewMembers(room: ChatRoom, key: ByteArray, allUsers: List<UserPublic>) {
    val wrapped = room.memberUids.filter { it !in room.wrappedKeys }.mapNotNull { uid ->
        val publicKey = allUsers.firstOrNull { it.userId == uid }?.publicKeyB64?.takeIf { it.isNotBlank() } ?: fetchUserById(uid)?.publicKeyB64
        publicKey?.takeIf { it.isNotBlank() }?.let { "wrappedKeys.$uid" to MobiLabsCrypto.wrapGroupKeyForMember(appContext, currentUserUid, it, key) }
    }.toMap()
    if (wrapped.isNotEmpty()) awaitTask(chatRef(room.id).update(wrapped))
}

/**
 * Writes a message into [group] and makes it the chat's last message. With a room key the text
 * (or the media bytes) is sealed with it, and members without a wrapped copy get one; without a
 * key it is stored as plain text (or Base64 media).
 */
private suspend fun MobiChatRepository.postGroupMessage(
    group: ChatRoom,
    key: ByteArray?,
    senderId: String,
    senderName: String,
    messageType: String,
    text: String,
    mediaB64: String? = null,
    allUsers: List<UserPublic> = emptyList(),
) {
    val sealed = key?.let {
        MobiLabsCrypto.encryptWithGroupKey(it, peerIdentityKeys().publicKeyB64, mediaB64?.let { m -> Base64.decode(m, Base64.NO_WRAP) } ?: text.toByteArray())
    }
    if (key != null) wrapGroupKeyForNewMembers(group, key, allUsers)
    val now = FieldValue.serverTimestamp()
    val disappearAtMs = if (messageType != "SYSTEM" && group.disappearingSec > 0) System.currentTimeMillis() + group.disappearingSec * 1000 else 0L
    val ref = chatRef(group.id)
    val batch = db.batch()
    batch.set(ref.collection("messages").document(FirestoreProvider.reverseTimestampId("msg")), mapOf(
        "senderId" to senderId,
        "senderName" to senderName,
        "memberUids" to group.memberUids,
        "messageType" to messageType,
        "ciphertextB64" to (sealed?.ciphertextB64 ?: mediaB64 ?: text),
        "ivB64" to (sealed?.ivB64 ?: "PLAINTEXT"),
        "senderPublicKeyB64" to sealed?.senderPublicKeyB64.orEmpty(),
        "encryptionScheme" to if (sealed != null) MobiLabsCrypto.SCHEME_GROUP else PLAIN_SCHEME,
        "deliveryState" to "SENT",
        "disappearAtMs" to disappearAtMs,
        "createdAt" to now,
        "updatedAt" to now,
    ))
    val preview = if (messageType == "SYSTEM") text else "Encrypted message"
    batch.update(ref, mapOf("lastMessagePreview" to preview, "lastSenderId" to senderId, "updatedAt" to now))
    awaitTask(batch.commit())
}

private suspend fun MobiChatRepository.postSystemMessage(group: ChatRoom, directory: List<UserPublic>, me: String, text: String) =
    postGroupMessage(group, groupAesKey(group, directory), me, myName(me), "SYSTEM", text)

/** The fields that take [uid] out of a group, with their role and wrapped key. */
private fun memberRemoval(uid: String) = mapOf(
    "memberUids" to FieldValue.arrayRemove(uid),
    "adminUids" to FieldValue.arrayRemove(uid),
    "memberRoles.$uid" to FieldValue.delete(),
    "wrappedKeys.$uid" to FieldValue.delete(),
)

// ── Discovery and creation ---------------------------------------------------------

/** Public groups that are not blocked, the largest first, then the most recently active. */
fun MobiChatRepository.observePublicGroups(): Flow<List<ChatRoom>> =
    queryFlow(db.collection("chats").whereEqualTo("chatType", "GROUP").whereEqualTo("isPublic", true), "chats")
        .map { docs -> docs.map(::toChatRoom).filterNot { it.blocked }.sortedWith(RoomUpdatedTimeTieBreaker(PublicGroupsSortedByDescendingComparator())) }

/**
 * Creates a group owned by the signed-in user with [memberUids]; a fresh room key is saved here
 * and wrapped for every member whose directory entry has a public key. Returns the chat id.
 */
suspend fun MobiChatRepository.createGroupChat(
    title: String,
    memberUids: List<String>,
    groupColorHex: String,
    description: String,
    isPublic: Boolean,
): Result<String> = guardedCloud(OperationType.CREATE, "chats") { me ->
    val name = title.trim()
    require(name.isNotEmpty()) { "Enter a group name" }
    val id = FirestoreProvider.reverseTimestampId("grp")
    val key = MobiLabsCrypto.generateGroupAesKey()
    val members = fetchDirectoryUsersByIds(memberUids - me).filter { it.publicKeyB64.isNotBlank() } +
        buildDefaultUserPublic(me).copy(publicKeyB64 = peerIdentityKeys().publicKeyB64)
    MobiLabsCrypto.saveGroupAesKey(appContext, id, key)
    val now = FieldValue.serverTimestamp()
    awaitTask(chatRef(id).set(mapOf(
        "id" to id,
        "chatType" to "GROUP",
        "title" to name,
        "description" to description.trim().ifEmpty { null },
        "groupColor" to groupColorHex,
        "ownerId" to me,
        "createdBy" to me,
        "memberUids" to (listOf(me) + memberUids).distinct(),
        "adminUids" to listOf(me),
        "memberRoles" to mapOf(me to "OWNER"),
        "wrappedKeys" to members.associate { it.userId to MobiLabsCrypto.wrapGroupKeyForMember(appContext, me, it.publicKeyB64, key) },
        "inviteCode" to newInviteCode(),
        "isPublic" to isPublic,
        "lastMessagePreview" to "",
        "createdAt" to now,
        "updatedAt" to now,
    )))
    id
}

// ── Joining ------------------------------------------------------------------------

/** Joins [group] at once, or, where admins approve newcomers, waits on its pending list ("PENDING:<title>"). */
private suspend fun MobiChatRepository.join(group: ChatRoom, me: String, needsApproval: Boolean): String {
    if (me in group.memberUids) return group.id
    if (needsApproval) {
        awaitTask(chatRef(group.id).update("pendingMemberUids", FieldValue.arrayUnion(me)))
        return "PENDING:${group.title}"
    }
    awaitTask(chatRef(group.id).update("memberUids", FieldValue.arrayUnion(me), "pendingMemberUids", FieldValue.arrayRemove(me)))
    postSystemMessage(group.copy(memberUids = group.memberUids + me), emptyList(), me, "${myName(me)} joined")
    return group.id
}

suspend fun MobiChatRepository.joinPublicGroup(chat: ChatRoom): Result<String> =
    guardedCloud(OperationType.UPDATE, "chats/${chat.id}") { me ->
        val group = loadGroup(chat.id)
        check(group.isPublic) { "This group is private" }
        join(group, me, group.approveNewMembers)
    }

/**
 * Joins by an invite link (or its code), or by a group id. The code is the link's last part; a
 * reset makes old links fail. By id, a private group only takes a join request.
 */
suspend fun MobiChatRepository.joinGroupViaInviteLink(linkOrId: String): Result<String> {
    val token = linkOrId.substringAfterLast(':').substringAfterLast('/').substringAfterLast('=').trim()
    return guardedCloud(OperationType.UPDATE, "chats") { me ->
        require(token.isNotEmpty()) { "Paste an invite link or group ID" }
        val byCode = awaitTask(db.collection("chats").whereEqualTo("inviteCode", token).limit(1).get()).documents.firstOrNull()
        if (byCode != null) {
            val group = toChatRoom(byCode)
            join(group, me, group.approveNewMembers)
        } else {
            val group = awaitTask(chatRef(token).get()).takeIf { it.exists() }?.let(::toChatRoom)?.takeIf { it.chatType == "GROUP" }
                ?: throw IllegalStateException("This invite link is invalid or was reset")
            join(group, me, group.approveNewMembers || !group.isPublic)
        }
    }
}

/** A new invite code; links with the old one stop working. Returns the code. */
suspend fun MobiChatRepository.resetGroupInviteCode(chatId: String): Result<String> {
    val code = newInviteCode()
    return changeGroup(chatId) { group, me ->
        group.checkAdmin(me)
        mapOf("inviteCode" to code)
    }.map { code }
}

// ── Members and admins -------------------------------------------------------------

/**
 * Makes [uid] a member, off the pending list; [note] goes into the group as a SYSTEM message, which
 * wraps the room key for them when this device holds it, and from which they open it.
 */
private suspend fun MobiChatRepository.admit(group: ChatRoom, uid: String, user: UserPublic?, directory: List<UserPublic>, me: String, note: String) {
    awaitTask(chatRef(group.id).update(mapOf(
        "memberUids" to FieldValue.arrayUnion(uid),
        "pendingMemberUids" to FieldValue.arrayRemove(uid),
        "updatedAt" to FieldValue.serverTimestamp(),
    )))
    val members = group.copy(memberUids = group.memberUids + uid)
    postGroupMessage(members, groupAesKey(group, directory), me, myName(me), "SYSTEM", note, allUsers = directory + listOfNotNull(user))
}

suspend fun MobiChatRepository.addMemberToGroup(chat: ChatRoom, newMember: UserPublic, directory: List<UserPublic>, actorName: String): Result<Unit> =
    guardedCloud(OperationType.UPDATE, "chats/${chat.id}") { me ->
        val group = loadGroup(chat.id)
        group.checkAllowed(group.whoCanAdd, me)
        check(newMember.userId !in group.memberUids) { "${newMember.displayName} is already in this group" }
        admit(group, newMember.userId, newMember, directory, me, "$actorName added ${newMember.displayName}")
    }

suspend fun MobiChatRepository.approveOrDeclinePendingMember(
    chat: ChatRoom,
    targetUid: String,
    approve: Boolean,
    actor: UserPublic,
    targetUser: UserPublic?,
    directory: List<UserPublic>,
): Result<Unit> = guardedCloud(OperationType.UPDATE, "chats/${chat.id}") { me ->
    val group = loadGroup(chat.id)
    group.checkAdmin(me)
    check(targetUid in group.pendingMemberUids) { "This request was already handled" }
    if (approve) {
        val name = (targetUser ?: directory.firstOrNull { it.userId == targetUid })?.displayName ?: "a new member"
        admit(group, targetUid, targetUser, directory, me, "${actor.displayName} approved $name")
    } else {
        awaitTask(chatRef(group.id).update("pendingMemberUids", FieldValue.arrayRemove(targetUid)))
    }
    Unit
}

suspend fun MobiChatRepository.removeGroupMember(chat: ChatRoom, targetUid: String, actor: UserPublic, targetName: String): Result<Unit> =
    guardedCloud(OperationType.UPDATE, "chats/${chat.id}") { me ->
        val group = loadGroup(chat.id)
        group.checkAdmin(me)
        check(targetUid != group.effectiveOwnerId()) { "The group owner can't be removed" }
        check(targetUid in group.memberUids) { "$targetName is not in this group" }
        awaitTask(chatRef(group.id).update(memberRemoval(targetUid) + ("updatedAt" to FieldValue.serverTimestamp())))
        postSystemMessage(group.copy(memberUids = group.memberUids - targetUid), emptyList(), me, "${actor.displayName} removed $targetName")
    }

suspend fun MobiChatRepository.setMemberAdminRole(chat: ChatRoom, targetUid: String, makeAdmin: Boolean, actor: UserPublic, targetName: String): Result<Unit> =
    guardedCloud(OperationType.UPDATE, "chats/${chat.id}") { me ->
        val group = loadGroup(chat.id)
        group.checkAdmin(me)
        check(targetUid != group.effectiveOwnerId()) { "The group owner's role can't change" }
        check(targetUid in group.memberUids) { "$targetName is not in this group" }
        awaitTask(chatRef(group.id).update(mapOf(
            "adminUids" to if (makeAdmin) FieldValue.arrayUnion(targetUid) else FieldValue.arrayRemove(targetUid),
            "memberRoles.$targetUid" to if (makeAdmin) "ADMIN" else "MEMBER",
            "updatedAt" to FieldValue.serverTimestamp(),
        )))
        val note = if (makeAdmin) "${actor.displayName} made $targetName an admin" else "${actor.displayName} dismissed $targetName as admin"
        postSystemMessage(group, emptyList(), me, note)
    }

/** Leaves the group; an owner hands the group to an admin, else to the longest-standing member. */
suspend fun MobiChatRepository.leaveGroup(chatId: String, actorName: String): Result<Unit> =
    guardedCloud(OperationType.UPDATE, "chats/$chatId") { me ->
        val group = loadGroup(chatId)
        group.checkMember(me)
        val fields = memberRemoval(me).toMutableMap<String, Any?>()
        val heir = (group.adminUids.filter { it in group.memberUids } + group.memberUids).firstOrNull { it != me }
        if (me == group.effectiveOwnerId() && heir != null) {
            fields += mapOf("ownerId" to heir, "adminUids" to group.adminUids - me + heir, "memberRoles.$heir" to "OWNER")
        }
        fields["updatedAt"] = FieldValue.serverTimestamp()
        awaitTask(chatRef(chatId).update(fields))
        postSystemMessage(group.copy(memberUids = group.memberUids - me), emptyList(), me, "$actorName left")
    }

// ── Info, settings and customisation -----------------------------------------------

suspend fun MobiChatRepository.updateGroupInfo(chatId: String, title: String, description: String): Result<Unit> =
    changeGroup(chatId) { group, me ->
        group.checkAllowed(group.whoCanEdit, me)
        require(title.isNotBlank()) { "Enter a group name" }
        mapOf("title" to title.trim(), "description" to description.trim())
    }

suspend fun MobiChatRepository.updateGroupAvatar(chatId: String, avatarB64: String): Result<Unit> =
    changeGroup(chatId) { group, me ->
        group.checkAllowed(group.whoCanEdit, me)
        mapOf("avatarData" to avatarB64)
    }

suspend fun MobiChatRepository.updateGroupBanner(chatId: String, bannerB64: String): Result<Unit> =
    changeGroup(chatId) { group, me ->
        group.checkAllowed(group.whoCanEdit, me)
        mapOf("bannerData" to bannerB64)
    }

/** Admins set who may send, edit and add, approvals and view-once; a null option stays as it is. */
suspend fun MobiChatRepository.updateGroupSettings(
    chatId: String,
    whoCanSend: String? = null,
    whoCanEdit: String? = null,
    whoCanAdd: String? = null,
    approveNewMembers: Boolean? = null,
    allowViewOnce: Boolean? = null,
    isPublic: Boolean? = null,
    approvePosts: Boolean? = null,
    disappearingSec: Long? = null,
    slowModeSec: Int? = null,
): Result<Unit> = changeGroup(chatId) { group, me ->
    group.checkAdmin(me)
    mapOf(
        "whoCanSend" to whoCanSend,
        "whoCanEdit" to whoCanEdit,
        "whoCanAdd" to whoCanAdd,
        "approveNewMembers" to approveNewMembers,
        "allowViewOnce" to allowViewOnce,
        "isPublic" to isPublic,
        "approvePosts" to approvePosts,
        "disappearingSec" to disappearingSec,
        "slowModeSec" to slowModeSec,
    ).filterValues { it != null }
}

/** Admins set the group's look and its cinema page; a blank name keeps the current one, null images stay. */
suspend fun MobiChatRepository.customizeGroup(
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
): Result<Unit> = changeGroup(chatId) { group, me ->
    group.checkAdmin(me)
    mapOf(
        "title" to groupName.trim().ifEmpty { group.title },
        "description" to description.trim(),
        "groupColor" to groupColorHex,
        "groupWhatsApp" to groupWhatsApp.trim(),
        "groupLocation" to groupLocation.trim(),
        "cinemaName" to cinemaName.trim(),
        "cinemaLayout" to cinemaLayout,
        "featuredMovieId" to featuredMovieId,
        "showMoviePrice" to showMoviePrice,
        "showMovieRating" to showMovieRating,
        "showMovieViews" to showMovieViews,
        "avatarData" to avatarData,
        "bannerData" to bannerData,
    ).filterValues { it != null }
}

/** Puts the look that customizeGroup sets back to the app's default; name, description and icon stay. */
suspend fun MobiChatRepository.resetGroupCustomization(chatId: String): Result<Unit> =
    changeGroup(chatId) { group, me ->
        group.checkAdmin(me)
        val d = ChatRoom()
        mapOf(
            "groupColor" to FieldValue.delete(),
            "bannerData" to FieldValue.delete(),
            "groupWhatsApp" to d.groupWhatsApp,
            "groupLocation" to d.groupLocation,
            "cinemaName" to d.cinemaName,
            "cinemaLayout" to d.cinemaLayout,
            "featuredMovieId" to d.featuredMovieId,
            "showMoviePrice" to d.showMoviePrice,
            "showMovieRating" to d.showMovieRating,
            "showMovieViews" to d.showMovieViews,
        )
    }

// ── Posts that wait for review ---------------------------------------------------------

private fun toPendingPost(doc: DocumentSnapshot): PendingGroupPost {
    fun s(name: String) = doc.get(name) as? String
    val d = PendingGroupPost()
    return PendingGroupPost(
        id = doc.id,
        chatId = s("chatId").orEmpty(),
        authorId = s("authorId").orEmpty(),
        authorName = s("authorName").orEmpty(),
        authorAvatarData = s("authorAvatarData"),
        postType = s("postType") ?: d.postType,
        content = s("content").orEmpty(),
        messageType = s("messageType") ?: d.messageType,
        mediaB64 = s("mediaB64"),
        status = s("status") ?: d.status,
        createdAt = timestampOf(doc.get("createdAt")),
        updatedAt = timestampOf(doc.get("updatedAt")),
    )
}

private fun MobiChatRepository.pendingPosts(chatId: String) = chatRef(chatId).collection("pendingPosts")

/** The group's posts that wait for review, newest first. */
fun MobiChatRepository.observePendingPosts(chatId: String): Flow<List<PendingGroupPost>> =
    queryFlow(pendingPosts(chatId).whereEqualTo("status", "PENDING"), "chats/$chatId/pendingPosts")
        .map { docs -> docs.map(::toPendingPost).sortedWith(PendingPostsSortedByDescendingComparator()) }

/** A member's post that the admins publish or decline; returns its id. */
suspend fun MobiChatRepository.submitPendingPost(chat: ChatRoom, sender: UserPublic, messageType: String, content: String, mediaB64: String?): Result<String> =
    guardedCloud(OperationType.CREATE, "chats/${chat.id}/pendingPosts") { me ->
        loadGroup(chat.id).checkMember(me)
        require(content.isNotBlank() || mediaB64 != null) { "The post is empty" }
        val id = FirestoreProvider.reverseTimestampId("post")
        val now = FieldValue.serverTimestamp()
        awaitTask(pendingPosts(chat.id).document(id).set(mapOf(
            "chatId" to chat.id,
            "authorId" to me,
            "authorName" to sender.displayName,
            "authorAvatarData" to sender.avatarData,
            "postType" to "MESSAGE",
            "content" to content,
            "messageType" to messageType,
            "mediaB64" to mediaB64,
            "status" to "PENDING",
            "createdAt" to now,
            "updatedAt" to now,
        )))
        id
    }

/** An admin publishes the post into the group as its author's message, or declines it. */
suspend fun MobiChatRepository.reviewPendingPost(chat: ChatRoom, post: PendingGroupPost, approve: Boolean, directory: List<UserPublic>): Result<Unit> =
    guardedCloud(OperationType.UPDATE, "chats/${chat.id}/pendingPosts/${post.id}") { me ->
        val group = loadGroup(chat.id)
        group.checkAdmin(me)
        val ref = pendingPosts(chat.id).document(post.id)
        val stored = awaitTask(ref.get()).takeIf { it.exists() }?.let(::toPendingPost)
        check(stored?.status == "PENDING") { "This post was already reviewed" }
        if (approve) {
            postGroupMessage(group, groupAesKey(group, directory), stored!!.authorId, stored.authorName, stored.messageType, stored.content, stored.mediaB64)
        }
        awaitTask(ref.update("status", if (approve) "APPROVED" else "DECLINED", "updatedAt", FieldValue.serverTimestamp()))
        Unit
    }

/*
 * The admin console's members of MobiChatRepository. Admin is the owner's account
 * (BuildConfig.OZARA_ADMIN_EMAIL), which keeps an admins/{uid} document, or any user who has one;
 * the console's lists and writes refuse everyone else with PERMISSION_DENIED, as the backend's
 * rules do. Layout: admins/{uid} (uid, email, role, updatedAt).
 */
package com.example.data

import com.example.BuildConfig
import com.example.R
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * The admins/{uid} document. An account other than the owner's counts as admin only while this
 * document exists, and observeIsAdminDoc watches the same reference.
 */
private fun MobiChatRepository.adminDoc(uid: String) = db.collection("admins").document(uid)

/** The signed-in account is the owner's. */
fun MobiChatRepository.isCurrentUserBootstrappedAdmin(): Boolean =
    auth.currentUser?.email?.equals(BuildConfig.OZARA_ADMIN_EMAIL, ignoreCase = true) == true

/** The signed-in uid, when that user is admin; otherwise throws. */
internal suspend fun MobiChatRepository.requireAdminUid(): String {
    val uid = requireSignedInUid()
    // The owner check needs no read. Only other accounts cost a read of admins/{uid}, and a
    // missing document falls through to the refusal below.
    if (isCurrentUserBootstrappedAdmin() || awaitTask(adminDoc(uid).get()).exists()) return uid
    // Refusal is thrown rather than returned, so adminOnly and adminWrite treat it like any other
    // failure of the check.
    throw FirebaseFirestoreException("Missing or insufficient permissions.", FirebaseFirestoreException.Code.PERMISSION_DENIED)
}

/** [source] for an admin, else one [empty] value. */
internal fun <T> MobiChatRepository.adminOnly(empty: T, source: () -> Flow<T>): Flow<T> = flow {
    // Any failure of the check gives the one empty value and ends the flow: no sign-in, a failed
    // read of the admin document, or a refusal. source() is called only after the check passes, so
    // a non-admin never starts the query.
    if (runCatching { requireAdminUid() }.isSuccess) emitAll(source()) else emit(empty)
}

/** An admin write: refused for others, recorded on failure. */
internal suspend fun MobiChatRepository.adminWrite(op: OperationType, path: String, block: suspend () -> Unit): Result<Unit> =
    runCloud(op, path) {
        // The check runs inside runCloud, so a refusal becomes a failed Result, and block never
        // runs for a non-admin.
        requireAdminUid()
        block()
    }

/** The owner's account keeps its admin document. */
suspend fun MobiChatRepository.ensureBootstrappedAdminDoc() {
    // Any other account returns here without a read or a write.
    if (!isCurrentUserBootstrappedAdmin()) return
    val uid = requireSignedInUid()
    // Merge keeps other fields already in the document while it refreshes uid, email, role and
    // updatedAt. The Result of runCloud is dropped, so a failed write is not reported to the
    // caller.
    runCloud(OperationType.WRITE, "admins/$uid") {
        awaitTask(adminDoc(uid).set(mapOf("uid" to uid, "email" to auth.currentUser?.email, "role" to "OWNER",
            "updatedAt" to FieldValue.serverTimestamp()), SetOptions.merge()))
    }
}

/**
 * A blank uid gives false without building a document reference from it. A missing document, or a
 * null from docFlow, also maps to false.
 */
fun MobiChatRepository.observeIsAdminDoc(uid: String): Flow<Boolean> =
    if (uid.isBlank()) flowOf(false) else docFlow(adminDoc(uid)).map { it?.exists() == true }

fun MobiChatRepository.observeAdminUids(): Flow<Set<String>> = adminOnly(emptySet()) {
    // Document ids are the uids, so the set comes from ids rather than from the stored uid field.
    queryFlow(db.collection("admins"), "admins").map { docs -> docs.map { it.id }.toSet() }
}

/** Every directory entry, inactive ones included, by name. */
fun MobiChatRepository.observeAllUsers(): Flow<List<UserPublic>> = adminOnly(emptyList()) {
    // Each snapshot is converted and sorted again, so the order follows
    // ObserveAllUsersForAdminComparator on every change.
    queryFlow(db.collection("directory"), "directory").map { docs -> docs.map(::toUserPublic).sortedWith(ObserveAllUsersForAdminComparator()) }
}

/** Every user but [uid], the admin. */
fun MobiChatRepository.observeAllUsersForAdmin(uid: String): Flow<List<UserPublic>> =
    observeAllUsers().map { users -> users.filter { it.userId != uid } }

/** Every chat, newest first; [uid] is the admin's, and the list is the same for every admin. */
@Suppress("UNUSED_PARAMETER")
fun MobiChatRepository.observeAllChatsForAdmin(uid: String = ""): Flow<List<ChatRoom>> = adminOnly(emptyList()) {
    // The uid parameter is unused, so every caller runs the same unfiltered query of chats.
    queryFlow(db.collection("chats"), "chats").map { docs -> docs.map(::toChatRoom).sortedWith(ChatRoomUpdatedAtComparator()) }
}

fun MobiChatRepository.observeChatMessagesForAdmin(chatId: String): Flow<List<EncryptedMessage>> = adminOnly(emptyList()) {
    // The listener and its removal live in ObserveChatMessagesForAdminBlock, which gets the chat
    // id and this producer scope.
    callbackFlow<List<EncryptedMessage>>(ObserveChatMessagesForAdminBlock(chatId, this))
}

fun MobiChatRepository.observeAllFcmTokens(): Flow<List<OzaraFcmDeviceRecord>> = adminOnly(emptyList()) {
    // Defaults for missing fields: userId falls back to the document id, platform to "android",
    // and notificationsEnabled to true. updatedAtMs falls back to 0, which puts such records last
    // after the descending sort. Topics keep only their string entries.
    queryFlow(db.collection("fcmDevices"), "fcmDevices").map { docs ->
        docs.map { d ->
            OzaraFcmDeviceRecord(
                userId = d.getString("userId") ?: d.id,
                username = d.getString("username").orEmpty(),
                displayName = d.getString("displayName").orEmpty(),
                email = d.getString("email").orEmpty(),
                fcmToken = d.getString("fcmToken").orEmpty(),
                platform = d.getString("platform") ?: "android",
                appVersion = d.getString("appVersion").orEmpty(),
                topics = (d.get("topics") as? List<*>).orEmpty().filterIsInstance<String>(),
                notificationsEnabled = d.getBoolean("notificationsEnabled") ?: true,
                updatedAtMs = d.getLong("updatedAtMs") ?: 0L,
            )
        }.sortedByDescending { it.updatedAtMs }
    }
}

fun MobiChatRepository.observeFcmDevicesForAdmin(): Flow<List<OzaraFcmDeviceRecord>> = observeAllFcmTokens()

private suspend fun MobiChatRepository.adminUpdate(collection: String, id: String, fields: Map<String, Any?>): Result<Unit> =
    adminWrite(OperationType.UPDATE, "$collection/$id") {
        // The update fails on a missing document, so these calls never create entries. Because the
        // right side of + wins, a caller's own "updatedAt" would be replaced by the server time.
        awaitTask(db.collection(collection).document(id).update(fields + ("updatedAt" to FieldValue.serverTimestamp())))
    }

suspend fun MobiChatRepository.adminSetBlackStar(uid: String, verified: Boolean): Result<Unit> =
    adminUpdate("directory", uid, mapOf("verifiedBlackStar" to verified))

/** "ACTIVE" lists the user in the directory; any other status (e.g. "SUSPENDED") hides them. */
suspend fun MobiChatRepository.adminSetAccountStatus(uid: String, status: String): Result<Unit> =
    adminUpdate("directory", uid, mapOf("accountStatus" to status))

suspend fun MobiChatRepository.adminSetGroupBlocked(chatId: String, blocked: Boolean): Result<Unit> =
    adminUpdate("chats", chatId, mapOf("blocked" to blocked))

/** Deletes the chat document and its messages. */
suspend fun MobiChatRepository.adminDeleteGroup(chatId: String): Result<Unit> = adminWrite(OperationType.DELETE, "chats/$chatId") {
    val chat = db.collection("chats").document(chatId)
    // Messages go in pages of at most 500 per batch, and each page is committed before the next.
    // For example, 1,203 messages give pages of 500, 500 and 203, which makes three commits.
    awaitTask(chat.collection("messages").get()).documents.chunked(500).forEach { page ->
        val batch = db.batch()
        page.forEach { batch.delete(it.reference) }
        awaitTask(batch.commit())
    }
    // The chat document goes last, after every page has committed. A failure partway leaves the
    // chat in place with fewer messages.
    awaitTask(chat.delete())
}

/** Removes the user's directory entry. */
suspend fun MobiChatRepository.adminDeleteUser(uid: String): Result<Unit> = adminWrite(OperationType.DELETE, "directory/$uid") {
    // Only this directory document is deleted; this call touches no chats or other documents.
    awaitTask(db.collection("directory").document(uid).delete())
}

/** One read of the pricing document, timed. */
suspend fun MobiChatRepository.checkFirestoreConnection(): FirestoreConnectionState {
    val user = auth.currentUser
    // The clock starts before the state is built, so latencyMs also covers the project and string
    // lookups as well as the read.
    val started = System.currentTimeMillis()
    val base = FirestoreConnectionState(
        projectId = runCatching { FirebaseApp.getInstance().options.projectId }.getOrNull().orEmpty(),
        databaseId = appContext.getString(R.string.firestore_database_id),
        authEmail = user?.email.orEmpty(),
        authUid = user?.uid.orEmpty(),
        isFirebaseSignedIn = user != null,
    )
    // The read goes through runCloud, so a failure comes back as a failed Result instead of
    // throwing out of this method.
    val read = runCloud(OperationType.GET, "appConfig/pricing") { awaitTask(db.collection("appConfig").document("pricing").get()) }
    val now = System.currentTimeMillis()
    return base.copy(
        isConnected = read.isSuccess,
        hasPricingDoc = read.getOrNull()?.exists() == true,
        errorMessage = read.exceptionOrNull()?.let { it.message ?: it.toString() },
        latencyMs = now - started,
        lastCheckedMs = now,
    )
}

suspend fun MobiChatRepository.fetchRealAdminCounts(): FirestoreAdminCounts = try {
    // A refusal here lands in the generic catch below, so a non-admin gets a zero-count state with
    // the error text.
    requireAdminUid()
    val users = awaitTask(db.collection("directory").get()).documents
    val chats = awaitTask(db.collection("chats").get()).documents
    // This line is reached only after both reads succeed.
    markCloudHealthy()
    FirestoreAdminCounts(
        totalUsers = users.size,
        onlineUsers = users.count { it.getBoolean("online") == true },
        totalChats = chats.size,
        lastUpdatedMs = System.currentTimeMillis(),
    )
} catch (e: CancellationException) {
    // Cancellation is rethrown so it ends the coroutine instead of turning into an error state.
    throw e
} catch (e: Exception) {
    // Every failure is recorded as a LIST of directory, even when the refusal or the chats read is
    // the cause.
    recordFirestoreError(e, OperationType.LIST, "directory")
    FirestoreAdminCounts(errorMessage = e.message ?: e.toString(), lastUpdatedMs = System.currentTimeMillis())
}

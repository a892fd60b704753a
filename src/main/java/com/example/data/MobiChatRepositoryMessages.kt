/*
 * Sending and receiving chat messages (chats/{chatId}/messages/{messageId}) for MobiChatRepository.
 * A message is sealed with MobiLabsCrypto as the view model's decryptMessage opens it: text, files,
 * photos and voice notes with the pairwise key of a direct chat or the group key (plain in a group
 * whose key this member lacks, as the group's own messages are); stickers, GIFs
 * and polls as plain text; videos as plain Base64; media over 360,000 bytes as plain Base64 chunks
 * (chats/{chatId}/messages/{messageId}/chunks/{index}, MediaChunk fields, ivB64 CHUNKED_V1) that
 * loadMessageMediaBytes joins. A send without network, or one the server cannot take now
 * (UNAVAILABLE), waits in the phone's outbox (a PENDING local row) until flushPendingOutboxMessages.
 * Incoming messages are kept on the phone, marked delivered, and their text added to the chat's
 * file on the phone.
 */
package com.example.data

import android.net.ConnectivityManager
import android.util.Base64
import com.example.crypto.MobiLabsCrypto
import com.example.data.local.LocalMessageEntity
import com.example.storage.DeviceVaultManager
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import java.io.IOException
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext

/**
 * Scheme name stamped on a payload sent unsealed; plaintextOf returns its ciphertextB64 as the
 * text itself.
 */
internal const val PLAIN_SCHEME = "MOBICHAT-PLAIN-V1"
/**
 * Marker in ivB64 that tells publishMessage to split ciphertextB64 into chunk documents instead of
 * storing it inline.
 */
private const val CHUNKED = "CHUNKED_V1"
/**
 * Files of at most this many bytes stay inline; one more byte, 360,001, takes the chunked path in
 * seal.
 */
private const val INLINE_MEDIA_MAX_BYTES = 360_000
/**
 * Chunk size in Base64 characters. A 360,001-byte file encodes to 120,001 × 4 = 480,004
 * characters, so it becomes two chunks of 480,000 and 4 characters.
 */
private const val CHUNK_B64_CHARS = 480_000
/**
 * How many of the newest cloud messages the relay listener and the one-off sync read per chat.
 */
private const val RELAY_LIMIT = 200

internal fun MobiChatRepository.messageRef(chatId: String, messageId: String) =
    db.collection("chats").document(chatId).collection("messages").document(messageId)

/** Seals and sends one message; the result is its id (clientMessageId when given, so a retry writes the same message). */
suspend fun MobiChatRepository.sendEncryptedMessage(
    chat: ChatRoom,
    sender: UserPublic,
    peer: UserPublic?,
    allUsers: List<UserPublic>,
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
    thumbnailB64: String? = null,
    stickerId: String? = null,
    gifId: String? = null,
    clientMessageId: String? = null,
): Result<String> = withContext(Dispatchers.IO) {
    // Every failure becomes a Result.failure except cancellation, which is caught first and
    // rethrown so the coroutine still stops.
    try {
        val uid = requireSignedInUid()
        // The full member list is needed before sealing: it decides direct or group encryption and
        // whose key is used.
        val room = withMembers(chat, uid)
        val sealed = seal(room, uid, peer, allUsers, messageType, text, fileBytes)
        val now = System.currentTimeMillis()
        // The id is clientMessageId when given, so a retry overwrites the same document. Waveform
        // values are scaled to whole percents, 0.347 giving 35. With disappearingSec 30 the
        // message disappears at now + 30,000 ms, and SYSTEM messages never disappear.
        val message = EncryptedMessage(
            id = clientMessageId ?: UUID.randomUUID().toString(),
            chatId = room.id,
            senderId = uid,
            senderName = sender.displayName.ifBlank { sender.username },
            memberUids = (room.memberUids + uid).distinct(),
            messageType = messageType,
            ciphertextB64 = sealed.ciphertextB64,
            ivB64 = sealed.ivB64,
            senderPublicKeyB64 = sealed.senderPublicKeyB64,
            encryptionScheme = sealed.scheme,
            fileName = fileName,
            fileMimeType = fileMimeType,
            fileSizeBytes = fileBytes?.size?.toLong(),
            audioDurationSec = audioDurationSec,
            waveform = waveform.orEmpty().map { (it * 100).roundToInt() },
            replyToId = replyToId,
            replyToSender = replyToSender,
            replyToText = replyToText,
            viewOnce = viewOnce,
            forwarded = forwarded,
            readByUids = listOf(uid),
            receivedByUids = listOf(uid),
            thumbnailB64 = thumbnailB64,
            stickerId = stickerId,
            gifId = gifId,
            disappearAtMs = if (room.disappearingSec > 0 && messageType != "SYSTEM") now + room.disappearingSec * 1000L else 0L,
            createdAt = Timestamp.fromMillis(now),
            updatedAt = Timestamp.fromMillis(now),
        )
        // The sent text is cached under its ciphertext because plaintextOf reads the sender's own
        // direct text back from this cache rather than decrypting it.
        if (messageType == "TEXT" || messageType == "SYSTEM") MobiLabsCrypto.saveSentPlaintextCache(appContext, message.ciphertextB64, text)
        // When offline, no write is attempted; the IOException makes the message wait like a
        // failed send.
        val sent = if (isOnline()) publishMessage(message) else Result.failure(IOException("UNAVAILABLE: offline, the message waits in the outbox"))
        // null on success, true for an IOException or a Firestore UNAVAILABLE, and false for any
        // other failure.
        val waits = sent.exceptionOrNull()?.let { it is IOException || (it as? FirebaseFirestoreException)?.code == FirebaseFirestoreException.Code.UNAVAILABLE }
        // Anything but a non-waiting failure is stored on the phone: a success stores the SENT
        // copy from publishMessage, and a waiting failure stores the full message as PENDING so
        // that flushPendingOutboxMessages can publish it again.
        if (waits != false) localChatDao.upsertMessage(LocalMessageEntity.fromEncryptedMessage(sent.getOrElse { message.copy(deliveryState = "PENDING") }))
        // A queued message still returns a failure here, so the caller sees the send as not done
        // even though it waits in the outbox.
        sent.map { it.id }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}

/** A chat given without its other members (a notification's direct reply) gets them from the cloud or the phone. */
private suspend fun MobiChatRepository.withMembers(chat: ChatRoom, uid: String): ChatRoom {
    // A chat that already names anyone besides the user is complete; an empty list or only the
    // user's own uid falls through to the lookups.
    if (chat.memberUids.any { it != uid }) return chat
    // The cloud copy is tried first; the phone's copy is used only when it yields nothing.
    loadChatRoom(chat.id)?.let { return it }
    val local = localChatDao.getAllLocalChatsOnce().firstOrNull { it.id == chat.id } ?: return chat
    // The chat type is copied as well as the members, because seal picks direct or group
    // encryption from chatType.
    return chat.copy(chatType = local.chatType, memberUids = LocalMessageEntity.decodeStringList(local.memberUidsJson))
}

/**
 * The four values seal produces; they go unchanged into the message's ciphertextB64, ivB64,
 * senderPublicKeyB64 and encryptionScheme fields.
 */
internal class SealedPayload(val ciphertextB64: String, val ivB64: String, val senderPublicKeyB64: String, val scheme: String)

internal suspend fun MobiChatRepository.seal(
    room: ChatRoom,
    uid: String,
    peer: UserPublic?,
    allUsers: List<UserPublic>,
    messageType: String,
    text: String,
    fileBytes: ByteArray?,
): SealedPayload {
    /**
     * The user's own public key is the senderPublicKeyB64 for plain and group payloads; direct
     * payloads take theirs from MobiLabsCrypto.
     */
    val myKey = peerIdentityKeys().publicKeyB64
    fun plain(payload: String, iv: String) = SealedPayload(payload, iv, myKey, PLAIN_SCHEME)
    fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    /**
     * Branch order matters. Stickers, GIFs and polls are plain text even if bytes are given. Next,
     * any type over the inline limit, video included, is chunked. A smaller video is plain Base64,
     * empty when there are no bytes. Only what is left is encrypted.
     */
    return when {
        messageType == "STICKER" || messageType == "GIF" || messageType == "POLL" -> plain(text, "PLAINTEXT")
        fileBytes != null && fileBytes.size > INLINE_MEDIA_MAX_BYTES -> plain(b64(fileBytes), CHUNKED)
        messageType == "VIDEO" -> plain(b64(fileBytes ?: ByteArray(0)), "PLAINB64")
        else -> {
            // Without a file, the message text itself is encrypted as UTF-8 bytes.
            val bytes = fileBytes ?: text.toByteArray(Charsets.UTF_8)
            if (room.chatType == "DIRECT") {
                val p = MobiLabsCrypto.encryptDirectMessage(appContext, uid, directPeerKey(room, uid, peer, allUsers), bytes)
                SealedPayload(p.ciphertextB64, p.ivB64, p.senderPublicKeyB64, MobiLabsCrypto.SCHEME_DIRECT)
            } else {
                // A member without the group key sends plain, as the group's own plain messages
                // are: a file as PLAINB64 and text as PLAINTEXT.
                val key = groupAesKey(room, allUsers) ?: return if (fileBytes != null) plain(b64(fileBytes), "PLAINB64") else plain(text, "PLAINTEXT")
                // Wrapping the key for new members is best effort; a failure there does not stop
                // the send.
                runCatching { wrapGroupKeyForNewMembers(room, key, allUsers) }
                val p = MobiLabsCrypto.encryptWithGroupKey(key, myKey, bytes)
                SealedPayload(p.ciphertextB64, p.ivB64, p.senderPublicKeyB64, MobiLabsCrypto.SCHEME_GROUP)
            }
        }
    }
}

/**
 * Looks in the given users, then in the resolved-users cache, then fetches the user. A match with
 * a blank key counts as no key and falls through to the fetch.
 */
private suspend fun MobiChatRepository.publicKeyOf(uid: String, known: List<UserPublic>): String? =
    (known + getResolvedUsersFlow().value.values).firstOrNull { it.userId == uid }?.publicKeyB64?.takeIf { it.isNotBlank() }
        ?: fetchUserById(uid)?.publicKeyB64?.takeIf { it.isNotBlank() }

/** The other member's public key; a chat with no other member is sealed with the user's own key. */
private suspend fun MobiChatRepository.directPeerKey(room: ChatRoom, uid: String, peer: UserPublic?, allUsers: List<UserPublic>): String {
    // The peer is the first other member, else the given peer's id, else the user's own uid.
    val peerUid = room.memberUids.firstOrNull { it != uid } ?: peer?.userId?.takeIf { it.isNotBlank() } ?: uid
    // With no usable key the send fails, naming the peer's display name, or "This contact" when it
    // is blank.
    return publicKeyOf(peerUid, listOfNotNull(peer) + allUsers)
        ?: throw IllegalStateException("${peer?.displayName?.ifBlank { null } ?: "This contact"} has not set up encryption yet.")
}

/**
 * When the ConnectivityManager service is not returned, the phone is treated as online and the
 * write is attempted.
 */
@Suppress("DEPRECATION")
private fun MobiChatRepository.isOnline(): Boolean =
    appContext.getSystemService(ConnectivityManager::class.java)?.let { it.activeNetworkInfo?.isConnected == true } ?: true

/**
 * Text messages fall to the last case, so a chat preview never carries plaintext. A blank sender
 * name shows as "Member".
 */
private fun chatPreviewOf(m: EncryptedMessage): String = m.senderName.ifBlank { "Member" } + ": " + when (m.messageType) {
    "IMAGE" -> "📷 Photo"
    "VIEW_ONCE_PHOTO" -> "😊 View once photo"
    "VIDEO" -> "🎬 Video"
    "AUDIO" -> "🎤 Voice note"
    "FILE" -> "📎 File"
    "STICKER" -> "🏷️ Sticker"
    "GIF" -> "🎞️ GIF"
    "POLL" -> "📊 Poll"
    "SYSTEM" -> "Group updated"
    else -> "🔒 Encrypted message"
}

/** Writes the message (its chunks first) and the chat's preview; the result is the message as stored. */
private suspend fun MobiChatRepository.publishMessage(m: EncryptedMessage): Result<EncryptedMessage> =
    runCloud(OperationType.WRITE, "chats/${m.chatId}/messages/${m.id}") {
        // For the 480,004-character payload above, chunked gives parts 0 and 1.
        val ref = messageRef(m.chatId, m.id)
        val chunks = if (m.ivB64 == CHUNKED) m.ciphertextB64.chunked(CHUNK_B64_CHARS) else emptyList()
        // Chunks are written one at a time, each awaited, before the message document. If one
        // fails, runCloud fails and no message document is written.
        chunks.forEachIndexed { i, part ->
            awaitTask(ref.collection("chunks").document("$i").set(mapOf("id" to "$i", "chunkIndex" to i, "dataB64" to part, "memberUids" to m.memberUids)))
        }
        // A chunked message is stored with an empty ciphertextB64 and its chunkCount, which is how
        // loadMediaChunks knows how many chunks to expect.
        val sent = m.copy(deliveryState = "SENT").let { if (chunks.isEmpty()) it else it.copy(ciphertextB64 = "", chunkCount = chunks.size.toLong()) }
        // Null optional fields are dropped, so they are absent from the document. createdAt keeps
        // the phone's send time, while updatedAt is set by the server.
        val fields = mapOf(
            "id" to sent.id, "chatId" to sent.chatId, "senderId" to sent.senderId, "senderName" to sent.senderName,
            "memberUids" to sent.memberUids, "messageType" to sent.messageType, "ciphertextB64" to sent.ciphertextB64,
            "ivB64" to sent.ivB64, "senderPublicKeyB64" to sent.senderPublicKeyB64, "encryptionScheme" to sent.encryptionScheme,
            "fileName" to sent.fileName, "fileMimeType" to sent.fileMimeType, "fileSizeBytes" to sent.fileSizeBytes,
            "audioDurationSec" to sent.audioDurationSec, "waveform" to sent.waveform, "replyToId" to sent.replyToId,
            "replyToSender" to sent.replyToSender, "replyToText" to sent.replyToText, "viewOnce" to sent.viewOnce,
            "forwarded" to sent.forwarded, "deliveryState" to sent.deliveryState, "readByUids" to sent.readByUids,
            "receivedByUids" to sent.receivedByUids, "chunkCount" to sent.chunkCount, "thumbnailB64" to sent.thumbnailB64,
            "stickerId" to sent.stickerId, "gifId" to sent.gifId, "disappearAtMs" to sent.disappearAtMs,
            "createdAt" to com.google.firebase.Timestamp(sent.createdAt?.toDate() ?: Date()),
            "updatedAt" to FieldValue.serverTimestamp(),
        ).filterValues { it != null }
        // The sender's own entry under typingUids is deleted through a dotted field path, clearing
        // their typing flag as the message lands.
        val chatUpdate = mapOf(
            "lastMessagePreview" to chatPreviewOf(sent), "lastSenderId" to sent.senderId,
            "updatedAt" to FieldValue.serverTimestamp(), "typingUids.${sent.senderId}" to FieldValue.delete(),
        )
        // The message and the chat's preview commit together in one batch. Because the chat is
        // changed with update, a missing chat document fails the whole batch.
        awaitTask(db.batch().set(ref, fields).update(db.collection("chats").document(m.chatId), chatUpdate).commit())
        // This stored copy (SENT, and without inline data when chunked) is what callers save on
        // the phone.
        sent
    }

/** Sends the signed-in user's outbox, oldest first, while there is network; what fails stays. */
suspend fun MobiChatRepository.flushPendingOutboxMessages() {
    val uid = auth.currentUser?.uid ?: return
    if (!isOnline()) return
    // Only the signed-in user's own pending rows are sent. A failed row stays PENDING and the loop
    // goes on to the next one.
    for (row in localChatDao.getPendingOutboxMessages().filter { it.senderId == uid }) {
        // The upsert keeps the same id, so the SENT copy replaces the PENDING row.
        publishMessage(row.toEncryptedMessage()).onSuccess { localChatDao.upsertMessage(LocalMessageEntity.fromEncryptedMessage(it)) }
    }
}

/**
 * The pending set is recomputed on every change to any message, and distinctUntilChanged drops
 * emissions that leave it unchanged.
 */
fun MobiChatRepository.observePendingOutboxMessages(): Flow<List<PendingOutboxMessage>> =
    localChatDao.observeAllMessages()
        .map { rows -> rows.filter { it.deliveryState == "PENDING" }.map { PendingOutboxMessage(it.chatId, it.id) } }
        .distinctUntilChanged()

fun MobiChatRepository.observePendingOutboxCount(): Flow<Int> =
    localChatDao.observePendingOutboxCount().catch { handlePendingOutboxCountError(it) }

/** Every chat's messages on the phone, oldest first (the inbox). */
fun MobiChatRepository.observeAllMyMessages(uid: String): Flow<List<EncryptedMessage>> =
    ObserveAllMyMessagesMapFlow(localChatDao.observeAllMessages()).catch { emitEmptyOnError(it) }

/** The chat's messages on the phone, with the ids still in the outbox. */
fun MobiChatRepository.observeChatMessagesWithPending(chatId: String, uid: String): Flow<Pair<List<EncryptedMessage>, Set<String>>> =
    ChatMessagesWithPendingFlow(localChatDao.observeMessagesForChat(chatId), this)
        .catch { PendingChatMessagesErrorHandler().handle(this, it) }

suspend fun MobiChatRepository.removeExpiredMessages(ids: List<String>) {
    ExpiredChatMessageDeleter(ids, this).deleteExpired(ioScope)
}

/**
 * Newest first, so the limit keeps the latest messages; a limit of 0 or less is raised to 1.
 */
private fun MobiChatRepository.latestMessages(chatId: String, limit: Int): Query =
    db.collection("chats").document(chatId).collection("messages")
        .orderBy("createdAt", Query.Direction.DESCENDING).limit(limit.toLong().coerceAtLeast(1L))

/**
 * One preferences file holds the hidden ids of every user, each under its own hidden_{uid} key.
 */
private val MobiChatRepository.hiddenPrefs get() = appContext.getSharedPreferences("mobichat_hidden_messages", android.content.Context.MODE_PRIVATE)

/** Ids of the messages that [uid] deleted for themselves. */
internal fun MobiChatRepository.hiddenMessageIds(uid: String): Set<String> = hiddenPrefs.getStringSet("hidden_$uid", null).orEmpty()

internal fun MobiChatRepository.hideMessage(uid: String, messageId: String) {
    // The stored set is read, extended and written back as a new set; hiding an id already present
    // changes nothing.
    hiddenPrefs.edit().putStringSet("hidden_$uid", hiddenMessageIds(uid) + messageId).apply()
}

/** Oldest first, without the messages the user deleted for themselves or that have disappeared. */
private fun MobiChatRepository.visibleMessages(chatId: String, docs: List<com.google.firebase.firestore.DocumentSnapshot>, uid: String): List<EncryptedMessage> {
    val hidden = hiddenMessageIds(uid)
    val now = System.currentTimeMillis()
    // Reversed because the query returns newest first. A disappearAtMs of 0 means the message
    // never disappears.
    return docs.asReversed().map { toEncryptedMessage(it, chatId) }.filter { it.id !in hidden && (it.disappearAtMs == 0L || it.disappearAtMs > now) }
}

/** The chat's latest [limit] messages in the cloud, on every change. */
fun MobiChatRepository.observeMessages(chatId: String, limit: Int): Flow<List<EncryptedMessage>> =
    queryFlow(latestMessages(chatId, limit), "chats/$chatId/messages").map { visibleMessages(chatId, it, currentUserUid) }

/**
 * Each emission is also passed to relayChatMessages before it reaches the collector.
 */
fun MobiChatRepository.observeAndRelayChatMessages(chatId: String, uid: String): Flow<List<EncryptedMessage>> =
    queryFlow(latestMessages(chatId, RELAY_LIMIT), "chats/$chatId/messages")
        .map { visibleMessages(chatId, it, uid) }
        .onEach { relayChatMessages(this, chatId, it, uid) }

suspend fun MobiChatRepository.syncChatMessagesOnce(chatId: String, uid: String) {
    // A failed read returns quietly, leaving the phone's copy as it was.
    val docs = runCloud(OperationType.LIST, "chats/$chatId/messages") { awaitTask(latestMessages(chatId, RELAY_LIMIT).get()).documents }
        .getOrNull() ?: return
    relayChatMessages(this, chatId, visibleMessages(chatId, docs, uid), uid)
}

/** Keeps the messages on the phone, adds their text to the chat's file and marks the incoming ones delivered. */
suspend fun MobiChatRepository.persistRelayedMessagesToPhone(chatId: String, chatLabel: String, msgs: List<EncryptedMessage>, uid: String) {
    if (msgs.isEmpty()) return
    // A failure to store on the phone is ignored, so the text copy and delivery marking still run.
    runCatching { localChatDao.upsertMessages(msgs.map(LocalMessageEntity::fromEncryptedMessage)) }
    for (m in msgs) {
        // Only TEXT messages go to the chat's text file; one whose plaintext cannot be recovered
        // is skipped.
        if (m.messageType != "TEXT") continue
        val text = plaintextOf(m, uid) ?: continue
        // A message without createdAt is written with time 0.
        DeviceVaultManager.appendChatTextToPhoneStorage(appContext, m.id, chatId, chatLabel, m.senderName.ifBlank { "Member" }, text, m.createdAt?.toDate()?.time ?: 0L)
    }
    // Only other people's messages not yet received by this user are marked, as received and not
    // read.
    markDelivery(chatId, msgs.filter { it.senderId != uid && uid !in it.receivedByUids }, uid, read = false)
}

/** A text message's plaintext for [uid]: with the group key, the sender's key, or the sent-text cache. */
private fun MobiChatRepository.plaintextOf(m: EncryptedMessage, uid: String): String? {
    // Plain messages return their text as stored. Group messages need the group key on this phone.
    // Others' direct messages are decrypted with the sender's key. The user's own direct messages
    // come from the sent-text cache.
    val bytes = when {
        m.encryptionScheme == PLAIN_SCHEME -> return m.ciphertextB64
        m.encryptionScheme == MobiLabsCrypto.SCHEME_GROUP ->
            MobiLabsCrypto.loadGroupAesKey(appContext, m.chatId)?.let { MobiLabsCrypto.decryptWithGroupKey(it, m.ciphertextB64, m.ivB64) }
        m.senderId != uid -> MobiLabsCrypto.decryptDirectMessage(appContext, uid, m.senderPublicKeyB64, m.ciphertextB64, m.ivB64)
        else -> return MobiLabsCrypto.loadSentPlaintextCache(appContext, m.ciphertextB64)
    }
    return bytes?.toString(Charsets.UTF_8)
}

/**
 * The index in this list ranks the states. A state not in the list gets index -1 and ranks below
 * PENDING.
 */
private val DELIVERY_ORDER = listOf("PENDING", "SENT", "DELIVERED", "READ")

/** Adds [uid] to the messages' receivers (and readers); the state follows once every other member has. */
internal suspend fun MobiChatRepository.markDelivery(chatId: String, msgs: List<EncryptedMessage>, uid: String, read: Boolean) {
    // Messages of type DELETED are never marked.
    val due = msgs.filter { it.messageType != "DELETED" }
    if (due.isEmpty()) return
    val batch = db.batch()
    val updated = due.map { m ->
        val received = (m.receivedByUids + uid).distinct()
        val readers = if (read) (m.readByUids + uid).distinct() else m.readByUids
        val others = m.memberUids - m.senderId
        val reached = when {
            // Take sender A and members B and C. When B receives, C is still missing, so the state
            // stays as it was. Once C also receives, the message becomes DELIVERED. With no other
            // members, all() on the empty list yields DELIVERED, and isNotEmpty prevents READ.
            others.isNotEmpty() && others.all { it in readers } -> "READ"
            others.all { it in received } -> "DELIVERED"
            else -> m.deliveryState
        }
        // The higher of the old and new state wins, so a READ message never falls back to
        // DELIVERED.
        val state = maxOf(m.deliveryState, reached, compareBy(DELIVERY_ORDER::indexOf))
        // arrayUnion adds the uid in the cloud without replacing uids that others added meanwhile.
        // deliveryState is overwritten with the value computed from this copy.
        val fields = mutableMapOf<String, Any>("receivedByUids" to FieldValue.arrayUnion(uid), "deliveryState" to state)
        if (read) fields["readByUids"] = FieldValue.arrayUnion(uid)
        batch.update(messageRef(chatId, m.id), fields)
        m.copy(receivedByUids = received, readByUids = readers, deliveryState = state)
    }
    // The phone's rows take the new state only after the batch commits.
    runCloud(OperationType.UPDATE, "chats/$chatId/messages") { awaitTask(batch.commit()) }
        .onSuccess { runCatching { localChatDao.upsertMessages(updated.map(LocalMessageEntity::fromEncryptedMessage)) } }
}

/** The media that a CHUNKED_V1 message keeps in its chunks; null while any chunk is missing. */
internal suspend fun MobiChatRepository.loadMediaChunks(chatId: String, message: EncryptedMessage): ByteArray? {
    // A chunkCount of 0 means the media is not chunked, so there is nothing to join.
    if (message.chunkCount <= 0L) return null
    val chunks = messageRef(chatId, message.id).collection("chunks")
    // Ordered by the numeric chunkIndex, not by document id, since the string ids would sort "10"
    // before "2".
    val docs = runCloud(OperationType.LIST, chunks.path) { awaitTask(chunks.orderBy("chunkIndex").get()).documents }.getOrNull()
    // A count that differs from chunkCount, such as chunks still being written, gives null rather
    // than partial media.
    if (docs == null || docs.size.toLong() != message.chunkCount) return null
    // Invalid Base64 gives null instead of throwing.
    return runCatching { Base64.decode(docs.joinToString("") { it.getString("dataB64").orEmpty() }, Base64.NO_WRAP) }.getOrNull()
}

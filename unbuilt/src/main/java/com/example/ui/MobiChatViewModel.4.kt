/*
 * Bridges the chat UI to MobiChatRepository: most public fields re-expose repository state, while
 * decryptMessage turns stored EncryptedMessage records into displayable DecryptedChatMessage
 * values. Decryption first returns early for special message kinds, then checks two LRU caches
 * keyed by chat, message, ciphertext hash and IV, and only then tries the group key or a series of
 * candidate public keys through MobiLabsCrypto. appContext and featureStore are lateinit, so
 * decryptMessage and sendBroadcastMessage need them assigned before they are called. The remaining
 * helpers pick a default dial code, send a broadcast on the IO dispatcher, map exceptions to
 * user-facing text and maintain the top banner list.
 */
package com.example.ui

import android.content.Context
import android.util.LruCache
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.ChatRoom
import com.example.data.CountryCatalog
import com.example.data.DecryptedChatMessage
import com.example.data.EncryptedMessage
import com.example.data.FeaturePreferencesStore
import com.example.data.FeatureStateSnapshot
import com.example.data.MobiChatRepository
import com.example.data.OzaraBannerItem
import com.example.data.OzaraBannerPolicy
import com.example.data.UiState
import com.example.data.UserPublic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Takes no constructor parameters; each instance builds its own repository, and every exposed
 * field below reads from that one repository.
 */
class MobiChatViewModel : ViewModel() {

    private val repository = MobiChatRepository()
    private lateinit var appContext: Context
    /**
     * Read once when the ViewModel is built; every own-message check and wrapped-key lookup in
     * decryptMessage compares against this value.
     */
    private val currentUserId: String = repository.currentUserUid
    private lateinit var featureStore: FeaturePreferencesStore

    // LruCache to avoid unbounded memory growth — max 500 text / 200 media entries
    private val decryptedTextCache = LruCache<String, DecryptedChatMessage>(500)
    /**
     * Media entries hold decrypted bytes and live in their own smaller cache; text lookups never
     * read it, and media lookups never read the text cache.
     */
    private val decryptedMediaCache = LruCache<String, DecryptedChatMessage>(200)

    /**
     * Each of these is the repository's own object assigned by reference, so observers see the
     * same state the repository updates.
     */
    val isBossAdmin = repository.isBossAdmin
    val isAdminDoc = repository.isAdminDoc
    val myPublicProfile = repository.myPublicProfile
    val myPrivateProfile = repository.myPrivateProfile
    val localThemeConfig = repository.localThemeConfig
    val pinnedChatIds = repository.pinnedChatIds
    val mutedChatIds = repository.mutedChatIds
    val archivedChatIds = repository.archivedChatIds
    val starredMessageIds = repository.starredMessageIds
    val appLockPinHash = repository.appLockPinHash
    val chatDrafts = repository.chatDrafts
    val storageBreakdown = repository.storageBreakdown
    val storageStatus = repository.storageStatus
    val directoryUsers = repository.directoryUsers
    val adminUsers = repository.adminUsers
    val chatsState = repository.chatsState

    // ─── Decryption Engine ───────────────────────────────────────────────────────
    /**
     * Turns an [EncryptedMessage] into a [DecryptedChatMessage]. Deleted, opened view-once,
     * video, sticker, GIF and poll messages are returned without decryption; other messages
     * are decrypted with the group key or by trying the known public keys, and cached.
     */

    fun decryptMessage(chat: ChatRoom, msg: EncryptedMessage, directory: List<UserPublic>): DecryptedChatMessage {
        // Either the type or the sentinel ciphertext marks a deletion; the returned copy forces
        // messageType to DELETED so the UI receives a single form.
        if (msg.messageType == "DELETED" || msg.ciphertextB64 == "__MOBI_DELETED__") {
            return DecryptedChatMessage(
                msg.copy(messageType = "DELETED"),
                "This message was deleted",
                null,
                true
            )
        }

        // A view-once photo counts as opened when its media was cleared or its ciphertext became
        // the VIEWED marker; an unopened one falls through to media decryption.
        if (msg.messageType == "VIEW_ONCE_PHOTO" &&
            (msg.mediaCleared || msg.ciphertextB64 == "VIEWED")
        ) {
            return DecryptedChatMessage(msg, "Opened", null, true)
        }

        // Videos and CHUNKED_V1 payloads are not decrypted here, only named: an AUDIO message with
        // CHUNKED_V1 and no fileName yields Voice_note.m4a, with null bytes.
        if (msg.messageType == "VIDEO" || msg.ivB64 == "CHUNKED_V1") {
            return DecryptedChatMessage(
                msg,
                msg.fileName ?: when (msg.messageType) {
                    "VIDEO" -> "Video.mp4"
                    "AUDIO" -> "Voice_note.m4a"
                    else -> "Attachment"
                },
                null,
                true
            )
        }

        if (msg.messageType == "STICKER" || msg.messageType == "GIF" || msg.messageType == "POLL") {
            // These types carry their payload unencrypted in ciphertextB64; when it is blank, the
            // type name becomes the text, so a blank POLL shows POLL.
            return DecryptedChatMessage(msg, msg.ciphertextB64.ifBlank { msg.messageType }, null, true)
        }

        // Selects which cache is used and whether bytes or a string are returned after decryption.
        val isMediaMessage = msg.messageType == "FILE" || msg.messageType == "IMAGE" || msg.messageType == "AUDIO" || msg.messageType == "VIEW_ONCE_PHOTO"
        // Because the ciphertext hash and IV are part of the key, a re-encrypted message with the
        // same id misses the cache; hits are copied with the current msg so its latest fields
        // replace the cached message object.
        val cacheKey = "${chat.id}:${msg.id}:${msg.ciphertextB64.hashCode()}:${msg.ivB64}"
        if (!isMediaMessage) {
            decryptedTextCache.get(cacheKey)?.let { return it.copy(raw = msg) }
        }
        if (isMediaMessage) {
            decryptedMediaCache.get(cacheKey)?.let { return it.copy(raw = msg) }
        }

        // Plain schemes skip the whole crypto branch and are handled by the fallback at the end of
        // the method.
        if (msg.encryptionScheme == "MOBICHAT-PLAIN-V1" || msg.ivB64 == "PLAINTEXT" || msg.ivB64 == "PLAINB64") {
            // Plain payloads are handled after this block
        } else {
            // Provides this user's own public key, used as a candidate in both the group and
            // direct paths.
            val myKeys = getCachedIdentityKeys()

            val decryptedBytes: ByteArray? = when {
                msg.encryptionScheme == "MOBILABS-GROUP-AESGCM-V1" -> {
                    // Group path: stored group key, or unwrap this user's wrapped key
                    var groupAesKey = com.example.crypto.MobiLabsCrypto.loadGroupAesKey(appContext, chat.id)
                    // This user's wrapped copy is unwrapped only when no group key is stored for
                    // chat.id.
                    if (groupAesKey == null) {
                        val myWrappedKey = chat.wrappedKeys[currentUserId]
                        if (myWrappedKey != null) {
                            // Unwrap candidates, in order: own key if this user created the group,
                            // the creator's directory key, then the key attached to the message;
                            // blanks and duplicates are dropped and the first successful unwrap
                            // wins.
                            val creatorPubKey = if (chat.createdBy == currentUserId) myKeys.publicKeyB64 else null
                            groupAesKey = listOfNotNull(creatorPubKey, directory.firstOrNull { it.userId == chat.createdBy }?.publicKeyB64, msg.senderPublicKeyB64)
                                .filter { it.isNotBlank() }
                                .distinct()
                                .firstNotNullOfOrNull { senderKey ->
                                    com.example.crypto.MobiLabsCrypto.unwrapGroupKey(appContext, currentUserId, senderKey, myWrappedKey)
                                }
                            // The unwrapped key is stored so later messages in this chat take the
                            // stored-key path.
                            if (groupAesKey != null) {
                                com.example.crypto.MobiLabsCrypto.saveGroupAesKey(appContext, chat.id, groupAesKey)
                            }
                        }
                    }
                    if (groupAesKey != null) {
                        // If the group key does not decrypt, the message is retried as a direct
                        // message using the sender's attached key.
                        com.example.crypto.MobiLabsCrypto.decryptWithGroupKey(groupAesKey, msg.ciphertextB64, msg.ivB64)
                            ?: com.example.crypto.MobiLabsCrypto.decryptDirectMessage(appContext, currentUserId, msg.senderPublicKeyB64, msg.ciphertextB64, msg.ivB64)
                    } else {
                        com.example.crypto.MobiLabsCrypto.decryptDirectMessage(appContext, currentUserId, msg.senderPublicKeyB64, msg.ciphertextB64, msg.ivB64)
                    }
                }
                else -> {
                    // Direct path: try each known public key until one decrypts the message
                    // Use sender pub key for incoming, their own pub key for sent messages (sync with other devices)
                    val senderPubKey = if (msg.senderId != currentUserId) msg.senderPublicKeyB64 else null
                    
                    // Attempt 1: Try sender's public key (incoming messages on any device)
                    // Attempt 2: Try their own public key (sent messages synced to other devices)
                    val peerUid = chat.memberUids.firstOrNull { it != currentUserId } ?: currentUserId
                    // In a chat whose only member is this user, peerUid falls back to
                    // currentUserId, so the user's own directory key is tried here.
                    val peerPubKey = directory.firstOrNull { it.userId == peerUid }?.publicKeyB64
                    val senderProfilePubKey = directory.firstOrNull { it.userId == msg.senderId }?.publicKeyB64
                    // Order matters because the loop stops at the first key that decrypts;
                    // duplicates are removed first, so a sender key equal to the peer key is tried
                    // only once.
                    val peerKeys = listOfNotNull(
                        senderPubKey,
                        peerPubKey,
                        senderProfilePubKey,
                        msg.senderPublicKeyB64,
                        myKeys.publicKeyB64
                    ).distinct().filter { it.isNotBlank() }
                    var decrypted: ByteArray? = null
                    for (peerKey in peerKeys) {
                        val attempt = com.example.crypto.MobiLabsCrypto.decryptDirectMessage(
                            appContext, currentUserId, peerKey,
                            msg.ciphertextB64, msg.ivB64
                        )
                        if (attempt != null) {
                            decrypted = attempt
                            break
                        }
                    }
                    // Null here means no candidate key worked; the failure handling below covers
                    // it.
                    decrypted
                }
            }

            if (decryptedBytes == null) {
                // Own TEXT or SYSTEM messages that no key decrypts are looked up in the local
                // sent-plaintext store by ciphertext; a hit is cached and returned as success.
                if (msg.senderId == currentUserId &&
                    (msg.messageType == "TEXT" || msg.messageType == "SYSTEM")
                ) {
                    com.example.crypto.MobiLabsCrypto.loadSentPlaintextCache(appContext, msg.ciphertextB64)?.let { cached ->
                        return DecryptedChatMessage(msg, cached, null, true).also {
                            decryptedTextCache.put(cacheKey, it)
                        }
                    }
                }
                // A string of 16 or more characters drawn only from the base64 or URL-safe
                // alphabet counts as undecryptable ciphertext and is shown empty with decryptedOk
                // false; anything else is shown as is, so "hello there" displays with decryptedOk true
                // while a 24-character base64 blob yields empty text.
                val looksLikeCipherNoise = msg.ciphertextB64.length >= 16 &&
                    !msg.ciphertextB64.contains(' ') &&
                    msg.ciphertextB64.matches(Regex("^[A-Za-z0-9+/=_-]+$"))
                return DecryptedChatMessage(
                    msg,
                    if (looksLikeCipherNoise || msg.ciphertextB64.isBlank()) "" else msg.ciphertextB64,
                    null,
                    decryptedOk = !looksLikeCipherNoise && msg.ciphertextB64.isNotBlank()
                )
            }

            // Decrypted media is returned as bytes with a file name; view-once media is never put
            // into the cache.
            if (isMediaMessage) {
                // The fallback name uses the first six characters of the message id.
                val fileName = msg.fileName ?: "attachment_${msg.id.take(6)}"
                return DecryptedChatMessage(msg, fileName, decryptedBytes, true).also {
                    if (!msg.viewOnce) decryptedMediaCache.put(cacheKey, it)
                }
            }

            // Text payloads are decoded as UTF-8.
            val plaintext = String(decryptedBytes, Charsets.UTF_8)
            return DecryptedChatMessage(msg, plaintext, null, true).also {
                decryptedTextCache.put(cacheKey, it)
            }
        }

        // Fallback for MOBICHAT-PLAIN-V1 / PLAINTEXT / PLAINB64 messages
        if (isMediaMessage) {
            val b64Content = msg.ciphertextB64
            val binaryData = try {
                // Malformed base64 throws IllegalArgumentException, which the catch below turns
                // into null bytes.
                android.util.Base64.decode(b64Content, android.util.Base64.NO_WRAP)
            } catch (e: Exception) {
                null
            }
            val fileName = msg.fileName ?: "attachment_${msg.id.take(6)}"
            // Success when bytes decoded or when an audioUrl is present, so remote audio counts as
            // available without inline data.
            return DecryptedChatMessage(
                msg,
                fileName,
                binaryData,
                binaryData != null || !msg.audioUrl.isNullOrBlank()
            ).also {
                if (!msg.viewOnce) decryptedMediaCache.put(cacheKey, it)
            }
        }

        // A blank plain message displays as "Message".
        val plaintext = msg.ciphertextB64.ifBlank { "Message" }
        return DecryptedChatMessage(msg, plaintext, null, true).also {
            decryptedTextCache.put(cacheKey, it)
        }
    }

    /**
     * Matches the resolved code case-insensitively against CountryCatalog; an unmatched code
     * returns the fixed default dial code.
     */
    fun defaultCountryDial(): String {
        val code = resolveMyCountryCode()
        return CountryCatalog.getCountries().firstOrNull { it.code.equals(code, ignoreCase = true) }?.dialCode
            ?: "+256"
    }

    // ─── Broadcast Lists ─────────────────────────────────────────────────────────
    fun sendBroadcastMessage(listId: String, sender: UserPublic, text: String) {
        // An unknown listId returns silently without sending; the cast requires featureStore.state
        // to hold a FeatureStateSnapshot.
        val broadcast = (featureStore.state.value as FeatureStateSnapshot).broadcastLists.find { it.id == listId } ?: return
        // Directory and chat values are read on the calling thread before launching, so the IO
        // work uses the values current at call time.
        val dirState = directoryUsers.value

        // Null-safe chats flattening
        val chatState = chatsState.value
        // Any state other than Success, or a Success with null data, becomes an empty list.
        val chatsList: List<ChatRoom> = when (chatState) {
            is UiState.Success -> chatState.data ?: emptyList()
            else -> emptyList()
        }

        // Runs in viewModelScope, so the send is cancelled if the ViewModel is cleared first.
        viewModelScope.launch(Dispatchers.IO) {
            repository.sendBroadcastMessage(broadcast, dirState, chatsList, sender, text)
        }
    }

    // ─── Safety helpers ──────────────────────────────────────────────────────────

    fun sanitizeError(err: Throwable?, fallback: String): String {
        // A null error yields the fallback text unchanged.
        if (err == null) return fallback
        // Argument and state exceptions pass their own message through unless it is blank or
        // mentions quota, resource exhaustion, permission denial, grpc or a projects/ path;
        // IllegalStateException("Name too long") returns "Name too long".
        if ((err is IllegalArgumentException || err is IllegalStateException)) {
            val msg = err.message.orEmpty()
            if (msg.isNotBlank() &&
                !msg.contains("QUOTA", ignoreCase = true) &&
                !msg.contains("RESOURCE_EXHAUSTED", ignoreCase = true) &&
                !msg.contains("PERMISSION_DENIED", ignoreCase = true) &&
                !msg.contains("grpc", ignoreCase = true) &&
                !msg.contains("projects/", ignoreCase = true)
            ) {
                return msg
            }
        }

        val msg = err.message.orEmpty()
        // All other errors are classified by message text: permission errors get a sign-in hint,
        // quota or availability errors get the saved-on-device text, and everything else gets the
        // fallback.
        return when {
            msg.contains("PERMISSION_DENIED", ignoreCase = true) ->
                "Permission denied. Make sure you are signed in with your admin Google account."
            msg.contains("RESOURCE_EXHAUSTED", ignoreCase = true) ||
            msg.contains("UNAVAILABLE", ignoreCase = true) ||
            msg.contains("DEADLINE_EXCEEDED", ignoreCase = true) ||
            msg.contains("quota", ignoreCase = true) ->
                "Saved on device. Updates will finish syncing shortly."
            else -> fallback
        }
    }

    /**
     * Holds the latest one-off message for the UI; adminUpsertBannerItem writes here when policy
     * rejects a banner.
     */
    private val _feedbackMessage = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)

    // ─── Feature ViewModel Bridges ───────────────────────────────────────────────

    val topBannerConfig = repository.topBannerConfig

    /**
     * Read from the repository on every call, not cached here.
     */
    fun isBootstrappedAdmin(): Boolean = repository.isCurrentUserBootstrappedAdmin

    /**
     * Adds or replaces a top banner item and saves the enabled config, keeping at most five banners.
     */
    fun adminUpsertBannerItem(item: OzaraBannerItem) {
        // A rejected banner stops here and nothing is saved.
        if (!OzaraBannerPolicy.isAllowed(item.title, item.subtitle, item.sponsorName, item.linkUrl)) {
            _feedbackMessage.value = "Adult, betting, or alcohol ads are strictly blocked."
            return
        }
        val cur = topBannerConfig.value
        // A matching id is replaced in place at the same position, so an edit works even when five
        // banners are already stored.
        val existingIdx = cur.banners.indexOfFirst { it.id == item.id }
        val newList = if (existingIdx >= 0) {
            cur.banners.toMutableList().also { it[existingIdx] = item }
        } else if (cur.banners.size >= 5) {
            // A new banner beyond the five stored ones is refused rather than cut off unsaved.
            _feedbackMessage.value = "Up to 5 banners: delete one first"
            return
        } else {
            (cur.banners + item.copy(id = item.id.ifBlank { "banner_${System.currentTimeMillis()}" }))
        }
        // Saving always sets enabled to true, even if the stored config was disabled.
        adminSaveTopBannerConfig(cur.copy(enabled = true, banners = newList))
    }

}

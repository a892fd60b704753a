/*
 * The chat repository: the app's one way to the Firestore backend (FirestoreProvider.getDb) and the
 * local Room cache. The class holds the shared state and the profile, presence and directory
 * members; the other members are extension functions in the files beside it. This file also holds
 * two of them: publishing the OZARA+ top banner config (a policy check, a cleaned list cached
 * locally, one document overwritten, a Result instead of a throw) and resolving a message's media
 * bytes (the inline Base64 payload, possibly copied to phone storage, else the copy kept in
 * DeviceVaultManager).
 */
package com.example.data

import android.content.Context
import android.util.Base64
import com.example.crypto.IdentityKeys
import com.example.crypto.MobiLabsCrypto
import com.example.data.local.LocalChatDao
import com.example.data.local.MobiChatDatabase
import com.example.storage.DeviceVaultManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Firestore layout. Field names are those of the @Keep models; timestamps are written as
 * FieldValue.serverTimestamp() and read back with [timestampOf].
 * - users/{uid}: the owner's private profile (FirestoreUserProfile: userId, username, displayName,
 *   bio, phoneNumber, phoneVerified, isOnline, lastSeen), email and the UserPrivate preferences
 *   (darkMode, accentColor, iconStyle, languageCode, chatWallpaper, soundEnabled, autoUpdateEnabled).
 * - directory/{uid}: the public profile, UserPublic fields. phoneHash is
 *   ContactsScanner.hashPhoneNumber(phone); accountStatus "ACTIVE" lists the user; online and
 *   lastSeen are presence (lastSeen is removed while the online status is hidden).
 * - chats/{chatId}: ChatRoom fields (memberUids, typingUids, lastMessagePreview, lastSenderId,
 *   updatedAt); chats/{chatId}/messages/{messageId}: EncryptedMessage fields, ordered by createdAt.
 * - chats/{chatId}/pendingPosts/{postId}: PendingGroupPost, a member's post awaiting an admin's review.
 * - statuses/{id}: StatusUpdate; chatRequests/{id}: ChatRequest; announcements/{id}: Announcement;
 *   universalMessages/{id}: UniversalMessage; fcmDevices/{uid}; ozara_ads/top_banner_loop;
 *   appConfig/{name}; cinemaApplications, cinemaMovies, cinemaReports (CinemaRepository).
 *   admins/{uid}, appConfig and notifications: MobiChatRepositoryAdmin.kt, MobiChatRepositoryConfig.kt.
 */
class MobiChatRepository(context: Context) {
    val appContext: Context = context.applicationContext
    val db: FirebaseFirestore = FirestoreProvider.getDb(appContext)
    val auth: FirebaseAuth = FirebaseAuth.getInstance()
    val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + LoggingExceptionHandler())
    val localChatDao: LocalChatDao = MobiChatDatabase.getInstance(appContext).localChatDao()

    private val directory get() = db.collection("directory")
    private val profilePrefs = appContext.getSharedPreferences("mobichat_profile_cache", Context.MODE_PRIVATE)

    private val _quotaSlowMode = MutableStateFlow(false)
    val quotaSlowMode: StateFlow<Boolean> = _quotaSlowMode.asStateFlow()
    @Volatile private var quotaCooldownUntilMs = 0L
    private val _cloudSyncError = MutableStateFlow<String?>(null)
    val cloudSyncError: StateFlow<String?> = _cloudSyncError.asStateFlow()

    @Volatile private var autoSaveMedia = true
    val privacyAutoSaveMedia: Boolean get() = autoSaveMedia
    @Volatile private var privacyOnlineStatusVisible = true

    private val _myProfileCache = MutableStateFlow<Map<String, UserPublic>>(emptyMap())
    val myProfileCache: StateFlow<Map<String, UserPublic>> = _myProfileCache.asStateFlow()
    private val resolvedUsers = ResolvedUsersLru()
    private val _resolvedUsers = MutableStateFlow<Map<String, UserPublic>>(emptyMap())
    /** The chats pinned in AppPreferences, as observeMyChats last saw them (PinnedChatsFirstComparator). */
    val pinnedChatIds: MutableMap<String, Boolean> = java.util.concurrent.ConcurrentHashMap()

    /** Active statuses as the listener or the latest refresh last read them. */
    internal val activeStatuses = MutableStateFlow<List<StatusUpdate>>(emptyList())
    @Volatile internal var statusesRefreshedAtMs = 0L

    init {
        instance = this
    }

    val currentUserUid: String get() = auth.currentUser?.uid.orEmpty()

    fun currentUid(): String = currentUserUid

    fun requireSignedInUid(): String =
        auth.currentUser?.uid ?: throw IllegalStateException("Please sign in with Google first.")

    // ── Cloud health ------------------------------------------------------------
    /** Logs the failure, shows it as the sync error, and starts a quota cooldown on RESOURCE_EXHAUSTED. */
    fun recordFirestoreError(e: Exception, op: OperationType, path: String) {
        handleFirestoreError(e, op, path)
        _cloudSyncError.value = "${op.value} $path: ${e.message ?: e}"
        if (generateSequence<Throwable>(e) { it.cause }.any { (it as? FirebaseFirestoreException)?.code == FirebaseFirestoreException.Code.RESOURCE_EXHAUSTED }) {
            quotaCooldownUntilMs = System.currentTimeMillis() + QUOTA_COOLDOWN_MS
            _quotaSlowMode.value = true
        }
    }

    fun markCloudHealthy() {
        _cloudSyncError.value = null
    }

    fun isInQuotaCooldown(): Boolean {
        val cooling = System.currentTimeMillis() < quotaCooldownUntilMs
        if (!cooling) _quotaSlowMode.value = false
        return cooling
    }

    /** Runs one cloud call: success marks the cloud healthy, a failure is recorded and returned. */
    internal suspend fun <T> runCloud(op: OperationType, path: String, block: suspend () -> T): Result<T> = try {
        Result.success(block()).also { markCloudHealthy() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        recordFirestoreError(e, op, path)
        Result.failure(e)
    }

    /** A document's snapshots; null after a failed read. */
    internal fun docFlow(ref: DocumentReference): Flow<DocumentSnapshot?> = callbackFlow {
        val reg = ref.addSnapshotListener { snap, err ->
            if (err != null) recordFirestoreError(err, OperationType.GET, ref.path)
            trySend(snap)
        }
        awaitClose { reg.remove() }
    }

    /** A query's documents, on every change; a failed listen is recorded and sends nothing. */
    internal fun queryFlow(query: Query, path: String): Flow<List<DocumentSnapshot>> = callbackFlow {
        val reg = query.addSnapshotListener { snap, err ->
            if (err != null) recordFirestoreError(err, OperationType.LIST, path)
            else trySend(snap?.documents.orEmpty())
        }
        awaitClose { reg.remove() }
    }

    // ── Mapping ------------------------------------------------------------------
    fun toUserPublic(doc: DocumentSnapshot): UserPublic = userPublicOf(doc.id) { doc.get(it) }

    private fun userPublicOf(id: String, field: (String) -> Any?): UserPublic {
        fun s(name: String) = field(name) as? String
        fun b(name: String) = field(name) as? Boolean ?: false
        return UserPublic(
            id = id,
            userId = s("userId")?.ifBlank { null } ?: id,
            username = s("username").orEmpty(),
            displayName = s("displayName").orEmpty(),
            bio = s("bio"),
            avatarData = s("avatarData"),
            bannerData = s("bannerData"),
            avatarUrl = s("avatarUrl"),
            phoneHash = s("phoneHash"),
            phoneVerified = b("phoneVerified"),
            publicKeyB64 = s("publicKeyB64").orEmpty(),
            keyFingerprint = s("keyFingerprint").orEmpty(),
            online = b("online"),
            lastSeen = timestampOf(field("lastSeen")),
            verifiedBlackStar = b("verifiedBlackStar"),
            accountStatus = s("accountStatus") ?: "ACTIVE",
            createdAt = timestampOf(field("createdAt")),
            updatedAt = timestampOf(field("updatedAt")),
        )
    }

    fun toEncryptedMessage(doc: DocumentSnapshot, chatId: String): EncryptedMessage {
        fun s(name: String) = doc.get(name) as? String
        fun b(name: String) = doc.get(name) as? Boolean ?: false
        fun l(name: String) = (doc.get(name) as? Number)?.toLong()
        fun strings(name: String) = (doc.get(name) as? List<*>).orEmpty().filterIsInstance<String>()
        fun votes(name: String) = (doc.get(name) as? Map<*, *>).orEmpty().entries
            .associate { (k, v) -> k.toString() to (v as? List<*>).orEmpty().filterIsInstance<String>() }
        return EncryptedMessage(
            id = doc.id,
            chatId = chatId,
            senderId = s("senderId").orEmpty(),
            senderName = s("senderName").orEmpty(),
            memberUids = strings("memberUids"),
            messageType = s("messageType") ?: "TEXT",
            ciphertextB64 = s("ciphertextB64").orEmpty(),
            ivB64 = s("ivB64").orEmpty(),
            senderPublicKeyB64 = s("senderPublicKeyB64").orEmpty(),
            encryptionScheme = s("encryptionScheme").orEmpty(),
            fileName = s("fileName"),
            fileMimeType = s("fileMimeType"),
            fileSizeBytes = l("fileSizeBytes"),
            audioDurationSec = l("audioDurationSec"),
            audioUrl = s("audioUrl"),
            waveform = (doc.get("waveform") as? List<*>).orEmpty().mapNotNull { (it as? Number)?.toInt() },
            replyToId = s("replyToId"),
            replyToSender = s("replyToSender"),
            replyToText = s("replyToText"),
            viewOnce = b("viewOnce"),
            viewOnceOpenedBy = strings("viewOnceOpenedBy"),
            mediaCleared = b("mediaCleared"),
            screenshotAlertBy = s("screenshotAlertBy"),
            forwarded = b("forwarded"),
            forwardCount = l("forwardCount") ?: 0L,
            deliveryState = s("deliveryState") ?: "SENT",
            readByUids = strings("readByUids"),
            receivedByUids = strings("receivedByUids"),
            chunkCount = l("chunkCount") ?: 0L,
            thumbnailB64 = s("thumbnailB64"),
            stickerId = s("stickerId"),
            gifId = s("gifId"),
            reactions = votes("reactions"),
            pollVotes = votes("pollVotes"),
            edited = b("edited"),
            editedAt = timestampOf(doc.get("editedAt")),
            disappearAtMs = l("disappearAtMs") ?: 0L,
            createdAt = timestampOf(doc.get("createdAt")),
            updatedAt = timestampOf(doc.get("updatedAt")),
        )
    }

    fun toChatRoom(doc: DocumentSnapshot): ChatRoom {
        fun s(name: String) = doc.get(name) as? String
        fun b(name: String, default: Boolean) = doc.get(name) as? Boolean ?: default
        fun l(name: String) = (doc.get(name) as? Number)?.toLong()
        fun strings(name: String) = (doc.get(name) as? List<*>).orEmpty().filterIsInstance<String>()
        fun <V> map(name: String, value: (Any?) -> V?) =
            (doc.get(name) as? Map<*, *>).orEmpty().entries.mapNotNull { (k, v) -> value(v)?.let { k.toString() to it } }.toMap()
        val d = ChatRoom()
        return ChatRoom(
            id = doc.id, chatType = s("chatType") ?: d.chatType, title = s("title").orEmpty(), description = s("description"),
            groupColor = s("groupColor"), avatarData = s("avatarData"), bannerData = s("bannerData"), ownerId = s("ownerId").orEmpty(),
            memberUids = strings("memberUids"), adminUids = strings("adminUids"), memberRoles = map("memberRoles") { it as? String },
            wrappedKeys = map("wrappedKeys") { it as? String }, typingUids = map("typingUids") { (it as? Number)?.toLong() },
            whoCanSend = s("whoCanSend") ?: d.whoCanSend, whoCanEdit = s("whoCanEdit") ?: d.whoCanEdit, whoCanAdd = s("whoCanAdd") ?: d.whoCanAdd,
            approveNewMembers = b("approveNewMembers", false), pendingMemberUids = strings("pendingMemberUids"),
            inviteCode = s("inviteCode").orEmpty(), allowViewOnce = b("allowViewOnce", true), pinnedMessageId = s("pinnedMessageId"),
            pinnedMessagePreview = s("pinnedMessagePreview"), pinnedByName = s("pinnedByName"),
            lastMessagePreview = s("lastMessagePreview").orEmpty(), lastSenderId = s("lastSenderId"),
            verified = b("verified", false), blocked = b("blocked", false),
            cinemaApproved = b("cinemaApproved", false), cinemaSuspended = b("cinemaSuspended", false), cinemaOwnerId = s("cinemaOwnerId").orEmpty(),
            cinemaName = s("cinemaName").orEmpty(), cinemaWelcomeMessage = s("cinemaWelcomeMessage").orEmpty(),
            mtnMerchantCode = s("mtnMerchantCode").orEmpty(), airtelMerchantCode = s("airtelMerchantCode").orEmpty(), merchantName = s("merchantName").orEmpty(),
            singleMoviePriceUgx = l("singleMoviePriceUgx") ?: d.singleMoviePriceUgx, planPricesUgx = map("planPricesUgx") { (it as? Number)?.toLong() },
            planEnabled = map("planEnabled") { it as? Boolean }, boardNames = map("boardNames") { it as? String },
            isPublic = b("isPublic", true), groupWhatsApp = s("groupWhatsApp").orEmpty(), groupLocation = s("groupLocation").orEmpty(),
            cinemaLayout = s("cinemaLayout") ?: d.cinemaLayout, featuredMovieId = s("featuredMovieId").orEmpty(),
            showMoviePrice = b("showMoviePrice", true), showMovieRating = b("showMovieRating", true), showMovieViews = b("showMovieViews", true),
            approvePosts = b("approvePosts", false), disappearingSec = l("disappearingSec") ?: 0L, slowModeSec = l("slowModeSec")?.toInt() ?: 0,
            createdBy = s("createdBy").orEmpty(), createdAt = timestampOf(doc.get("createdAt")), updatedAt = timestampOf(doc.get("updatedAt")),
        )
    }

    // ── Profile caches -----------------------------------------------------------
    fun loadLocalProfileCache(uid: String): UserPublic? {
        val json = profilePrefs.getString(uid, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        return userPublicOf(uid) { json.opt(it)?.takeUnless { v -> v == JSONObject.NULL } }
    }

    /** Keeps the signed-in user's own directory document in memory and on the phone. */
    private fun cacheMyProfile(doc: DocumentSnapshot) {
        val profile = toUserPublic(doc)
        _myProfileCache.update { it + (profile.userId to profile) }
        val fields = doc.data.orEmpty().mapValues { (_, v) -> if (v is com.google.firebase.Timestamp) v.toDate().time else v }
        profilePrefs.edit().putString(profile.userId, JSONObject(fields).toString()).apply()
    }

    fun buildDefaultUserPublic(uid: String): UserPublic {
        val session = UserSessionStore.currentSession(appContext)?.takeIf { it.uid == uid }
        val phone = session?.phoneNumber.orEmpty()
        return UserPublic(
            id = uid,
            userId = uid,
            username = session?.username.orEmpty(),
            displayName = session?.displayName ?: "Member",
            phoneHash = phone.takeIf { it.isNotBlank() }?.let(ContactsScanner::hashPhoneNumber),
        )
    }

    fun cacheResolvedUsers(users: List<UserPublic>) {
        if (users.isEmpty()) return
        _resolvedUsers.value = synchronized(resolvedUsers) {
            users.forEach { resolvedUsers[it.userId] = it }
            LinkedHashMap(resolvedUsers)
        }
    }

    fun getResolvedUsersFlow(): StateFlow<Map<String, UserPublic>> = _resolvedUsers.asStateFlow()

    // ── My profile ---------------------------------------------------------------
    fun observeMyPublicProfile(uid: String): Flow<UserPublic?> = docFlow(directory.document(uid)).map { snap ->
        val remote = snap?.takeIf { it.exists() }?.also(::cacheMyProfile)?.let(::toUserPublic)
        resolvePublicProfile(uid, UserSessionStore.currentSession(appContext), myProfileCache.value, remote)
    }

    fun observeMyPrivateProfile(uid: String): Flow<UserPrivate?> = UserSessionStore.session.observeMyPrivateProfileMap(uid)

    suspend fun saveProfileOnboarding(
        username: String,
        displayName: String,
        bio: String?,
        phoneNumber: String?,
        phoneVerified: Boolean,
        avatarB64: String?,
    ): Result<Unit> {
        FirestoreUserProfileRepository.saveOrUpdateUserProfile(appContext, currentUserUid, username, displayName, bio, phoneNumber, phoneVerified)
            .onFailure { return Result.failure(it) }
        return publishProfile(null, listOfNotNull(avatarB64?.let { "avatarData" to it }).toMap())
    }

    suspend fun updateProfileDetails(
        username: String,
        displayName: String,
        bio: String?,
        phoneNumber: String?,
        email: String?,
    ): Result<Unit> {
        val uid = currentUserUid
        val current = FirestoreUserProfileRepository.fetchUserProfile(appContext, uid).getOrElse { return Result.failure(it) }
        FirestoreUserProfileRepository.saveOrUpdateUserProfile(appContext, uid, username, displayName, bio, phoneNumber, current?.phoneVerified ?: false)
            .onFailure { return Result.failure(it) }
        return publishProfile(email?.trim()?.takeIf { it.isNotEmpty() }, emptyMap())
    }

    /**
     * Copies the saved private profile (users/{uid}) into the session and the public directory
     * entry, with the identity key and [extra] fields. A new entry starts ACTIVE and online.
     */
    private suspend fun publishProfile(email: String?, extra: Map<String, Any?>): Result<Unit> {
        val uid = currentUserUid
        val saved = FirestoreUserProfileRepository.fetchUserProfile(appContext, uid).getOrElse { return Result.failure(it) }
            ?: return Result.failure(IllegalStateException("Profile was not saved."))
        UserSessionStore.updateSessionDetails(appContext, saved.displayName, saved.username, saved.phoneNumber, email)
        val keys = peerIdentityKeys()
        return runCloud(OperationType.WRITE, "directory/$uid") {
            if (email != null) awaitTask(db.collection("users").document(uid).update("email", email))
            val ref = directory.document(uid)
            val fields = hashMapOf<String, Any?>(
                "id" to uid,
                "userId" to uid,
                "username" to saved.username,
                "displayName" to saved.displayName,
                "bio" to saved.bio,
                "phoneHash" to saved.phoneNumber?.let(ContactsScanner::hashPhoneNumber),
                "phoneVerified" to saved.phoneVerified,
                "publicKeyB64" to keys.publicKeyB64,
                "keyFingerprint" to keys.fingerprint,
                "updatedAt" to FieldValue.serverTimestamp(),
            )
            if (!awaitTask(ref.get()).exists()) {
                fields += mapOf("accountStatus" to "ACTIVE", "verifiedBlackStar" to false, "online" to true,
                    "lastSeen" to FieldValue.serverTimestamp(), "createdAt" to FieldValue.serverTimestamp())
            }
            awaitTask(ref.set(fields.filterValues { it != null } + extra, SetOptions.merge()))
            Unit
        }
    }

    private suspend fun updateMyDirectoryEntry(fields: Map<String, Any?>): Result<Unit> =
        runCloud(OperationType.UPDATE, "directory/$currentUserUid") {
            awaitTask(directory.document(requireSignedInUid()).update(fields))
            Unit
        }

    suspend fun updateAvatar(avatarB64: String): Result<Unit> =
        updateMyDirectoryEntry(mapOf("avatarData" to avatarB64, "updatedAt" to FieldValue.serverTimestamp()))

    suspend fun updateProfileBanner(bannerB64: String): Result<Unit> =
        updateMyDirectoryEntry(mapOf("bannerData" to bannerB64, "updatedAt" to FieldValue.serverTimestamp()))

    suspend fun peerIdentityKeys(): IdentityKeys =
        withContext(Dispatchers.IO) { MobiLabsCrypto.getOrCreateIdentityKeys(appContext, currentUserUid) }

    /** Publishes this device's identity key when the directory holds another one. */
    suspend fun syncIdentityPublicKeyIfNeeded(profile: UserPublic) {
        if (profile.userId != currentUserUid) return
        val keys = peerIdentityKeys()
        if (profile.publicKeyB64 != keys.publicKeyB64 || profile.keyFingerprint != keys.fingerprint) {
            updateMyDirectoryEntry(mapOf("publicKeyB64" to keys.publicKeyB64, "keyFingerprint" to keys.fingerprint))
        }
    }

    // ── Presence and privacy -------------------------------------------------------
    fun setPrivacyOnlineStatusVisible(visible: Boolean) {
        privacyOnlineStatusVisible = visible
    }

    fun setPrivacyAutoSaveMedia(enabled: Boolean) {
        autoSaveMedia = enabled
    }

    /** While the online status is hidden, others see the user offline with no last seen. */
    suspend fun updatePresence(online: Boolean, force: Boolean = false) {
        if (auth.currentUser == null || (!force && isInQuotaCooldown())) return
        updateMyDirectoryEntry(
            if (privacyOnlineStatusVisible) mapOf("online" to online, "lastSeen" to FieldValue.serverTimestamp())
            else mapOf("online" to false, "lastSeen" to FieldValue.delete())
        )
    }

    suspend fun updatePreferences(
        darkMode: DarkModePreference,
        accentColor: AccentColorOption,
        iconStyle: IconStyleOption,
        language: AppLanguage,
        chatWallpaper: ChatWallpaperOption,
        chatSoundEnabled: Boolean,
        autoUpdateEnabled: Boolean,
    ): Result<Unit> = runCloud(OperationType.WRITE, "users/$currentUserUid") {
        val prefs = mapOf(
            "darkMode" to darkMode.name,
            "accentColor" to accentColor.name,
            "iconStyle" to iconStyle.name,
            "languageCode" to language.code,
            "chatWallpaper" to chatWallpaper.name,
            "soundEnabled" to chatSoundEnabled,
            "autoUpdateEnabled" to autoUpdateEnabled,
            "updatedAt" to FieldValue.serverTimestamp(),
        )
        awaitTask(db.collection("users").document(requireSignedInUid()).set(prefs, SetOptions.merge()))
        Unit
    }

    /** Empties the local chat cache, the synced media and the profile caches; the cloud is left as is. */
    suspend fun resetLocalAppData(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            localChatDao.clearAllMessages()
            localChatDao.clearAllChats()
            DeviceVaultManager.clearSyncedCache(appContext)
            profilePrefs.edit().clear().apply()
            _myProfileCache.value = emptyMap()
            synchronized(resolvedUsers) { resolvedUsers.clear() }
            _resolvedUsers.value = emptyMap()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ── Directory and contacts ---------------------------------------------------
    fun observeActiveDirectory(uid: String): Flow<List<UserPublic>> =
        queryFlow(directory.whereEqualTo("accountStatus", "ACTIVE").limit(DIRECTORY_LIMIT), "directory")
            .map { docs -> docs.map(::toUserPublic).filter { it.userId != uid } }

    suspend fun fetchUserById(id: String): UserPublic? {
        if (id.isBlank()) return null
        val snap = runCloud(OperationType.GET, "directory/$id") { awaitTask(directory.document(id).get()) }.getOrNull()
        return snap?.takeIf { it.exists() }?.let(::toUserPublic)?.also { cacheResolvedUsers(listOf(it)) }
    }

    suspend fun fetchDirectoryUsersByIds(ids: List<String>): List<UserPublic> = directoryWhereIn("userId", ids)

    /** Directory users whose [field] is one of [values], in queries of ten values; each is cached. */
    private suspend fun directoryWhereIn(field: String, values: List<String>): List<UserPublic> =
        values.filter { it.isNotBlank() }.distinct().chunked(10).flatMap { chunk ->
            runCloud(OperationType.LIST, "directory") { awaitTask(directory.whereIn(field, chunk).get()).documents.map(::toUserPublic) }
                .getOrDefault(emptyList())
        }.also(::cacheResolvedUsers)

    /** Name or @username contains the query, case-insensitively; admins also find inactive accounts. */
    suspend fun searchDirectoryUsers(query: String, isAdmin: Boolean): List<UserPublic> {
        val needle = query.trim().removePrefix("@").lowercase()
        if (needle.isEmpty()) return emptyList()
        val source = if (isAdmin) directory else directory.whereEqualTo("accountStatus", "ACTIVE")
        val me = currentUserUid
        return runCloud(OperationType.LIST, "directory") { awaitTask(source.limit(DIRECTORY_LIMIT).get()).documents.map(::toUserPublic) }
            .getOrDefault(emptyList())
            .filter { (isAdmin || it.userId != me) && (needle in it.username.lowercase() || needle in it.displayName.lowercase()) }
            .sortedWith(DisplayNameComparator())
            .also(::cacheResolvedUsers)
    }

    suspend fun findDirectoryUserByPhoneVariants(rawPhone: String, countryDial: String): UserPublic? =
        matchPhoneHashesInDirectory(ContactsScanner.hashVariantsForPhone(rawPhone, countryDial)).firstOrNull()

    /** Active directory users, other than the signed-in one, whose phone hash is among [hashes]. */
    suspend fun matchPhoneHashesInDirectory(hashes: List<String>): List<UserPublic> {
        val me = currentUserUid
        return directoryWhereIn("phoneHash", hashes).filter { it.accountStatus == "ACTIVE" && it.userId != me }.distinctBy { it.userId }
    }

    companion object {
        private const val QUOTA_COOLDOWN_MS = 5 * 60_000L
        private const val DIRECTORY_LIMIT = 500L
        @Volatile private var instance: MobiChatRepository? = null

        /** The repository that the app created last. */
        fun getInstance(): MobiChatRepository = checkNotNull(instance) { "MobiChatRepository has not been created yet" }
    }
}

/** A stored timestamp (Firestore's, or epoch milliseconds in local caches) as the models' Timestamp. */
internal fun timestampOf(value: Any?): Timestamp? = when (value) {
    is com.google.firebase.Timestamp -> Timestamp(value.seconds, value.nanoseconds)
    is Number -> Timestamp.fromMillis(value.toLong())
    else -> null
}

/**
 * Returns a failure without touching the cache or Firestore if any banner fails OzaraBannerPolicy,
 * including blank-titled banners that would be dropped later.
 */
suspend fun MobiChatRepository.adminSaveTopBannerConfig(cfg: OzaraTopBannerConfig): Result<Unit> {
    val blocked = cfg.banners.any { b ->
        !OzaraBannerPolicy.isAllowed(b.title, b.subtitle, b.sponsorName, b.linkUrl)
    }
    if (blocked) {
        return Result.failure(IllegalArgumentException(
            "Adult, betting, or alcohol sponsor content is strictly prohibited in OZARA+."
        ))
    }

    // Blank titles are removed before the cap, so seven banners with two blank titles keep five.
    val cleanedBanners = cfg.banners
        .filter { it.title.isNotBlank() }
        .take(5)

    val finalCfg = cfg.copy(
        enabled     = cfg.enabled && cleanedBanners.isNotEmpty(),
        banners     = cleanedBanners,
        updatedAtMs = System.currentTimeMillis()
    )
    // The cache is written before the sign-in check and the network write, so it keeps the new
    // config even when the result is a failure.
    OzaraConfigCacheStore.saveBannerCache(appContext, finalCfg)

    // Inside the write, slideDuration is clamped to 2000 to 10000 ms (500 becomes 2000), and a
    // blank showTo becomes "ALL".
    return try {
        requireSignedInUid()

        // Firestore list of banner maps; blank ids get a generated one
        val firestoreBanners = finalCfg.banners.map { b ->
            mapOf(
                "id"          to (b.id.ifBlank { "banner_${UUID.randomUUID().toString().take(6)}" }),
                "imageUrl"    to (b.imageUrl.trim()),
                "title"       to (b.title.trim()),
                "subtitle"    to (b.subtitle.trim()),
                "linkUrl"     to (b.linkUrl.trim()),
                "sponsorName" to (b.sponsorName.trim()),
                "active"      to b.active,
                "views"       to b.views,
                "clicks"      to b.clicks
            )
        }

        // Single write of the whole banner config document
        awaitTask(db.collection("ozara_ads")
            .document("top_banner_loop")
            .set(mapOf(
                "enabled"       to finalCfg.enabled,
                "autoPlay"      to finalCfg.autoPlay,
                "slideDuration" to finalCfg.slideDuration.coerceIn(2000L, 10000L),
                "showTo"        to finalCfg.showTo.ifBlank { "ALL" },
                "banners"       to firestoreBanners,
                "updatedAt"     to FieldValue.serverTimestamp()
            )))

        Result.success(Unit)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of becoming a Result.failure.
        throw e
    } catch (e: Exception) {
        // Anything else, including a throw from requireSignedInUid, is recorded against the
        // document path and returned as a failure.
        recordFirestoreError(
            e, OperationType.WRITE,
            "ozara_ads/top_banner_loop"
        )
        Result.failure(e)
    }
}

suspend fun MobiChatRepository.loadMessageMediaBytes(chatId: String, message: EncryptedMessage): ByteArray? {
    // A blank payload or one marked with the LOCAL_MEDIA: prefix skips decoding and goes straight
    // to the local vault.
    val remotePayload = message.ciphertextB64.takeIf { it.isNotBlank() && !it.startsWith("LOCAL_MEDIA:") }
    if (remotePayload != null) {
        // Malformed Base64 gives null here rather than an exception, and the code falls back to
        // the local copy.
        val downloadedBytes = runCatching { Base64.decode(remotePayload, Base64.NO_WRAP) }.getOrNull()
        if (downloadedBytes != null && downloadedBytes.isNotEmpty()) {
            // Automatically save downloaded photos/media to the phone's physical gallery
            if (privacyAutoSaveMedia && !message.viewOnce && message.messageType != "VIEW_ONCE_PHOTO") {
                DeviceVaultManager.autoSaveMediaToPhoneStorage(
                    context = appContext,
                    messageId = message.id,
                    messageType = message.messageType,
                    fileName = message.fileName,
                    mimeType = message.fileMimeType,
                    bytes = downloadedBytes,
                    isCaptured = false
                )
            }
            return downloadedBytes
        }
    }
    // Without a local copy, a chunked payload is fetched from the chat; this may return null.
    return DeviceVaultManager.loadLocalSyncedMediaBytes(
        context = appContext,
        messageId = message.id,
        messageType = message.messageType,
        fileName = message.fileName
    ) ?: loadMediaChunks(chatId, message)
}

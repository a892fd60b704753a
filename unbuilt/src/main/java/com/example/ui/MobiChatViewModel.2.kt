/*
 * Turns repository listeners, local preferences and app-wide singleton stores into StateFlows for
 * the chat UI, and holds the state the UI edits, such as the open chat, the search text and the
 * optimistic sends. Most flows use stateIn with WhileSubscribed(5000), so their upstream query
 * runs only while someone collects, plus a five-second grace period. _activeChatId is the main
 * switch: flatMapLatest re-points the message, cinema and pending-post flows whenever a different
 * chat opens. _isAdminConsoleActive gates the admin queries the same way. inboxSummaries builds
 * the previews and unread counts and plays the incoming sound. The init block at the end loads the
 * local stores, starts the observers and restores the last open chat.
 */
package com.example.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.BuildConfig
import com.example.audio.MobiSoundEffects
import com.example.data.AppPreferences
import com.example.data.AppUpdateConfig
import com.example.data.ChatDraftsStore
import com.example.data.ChatRequest
import com.example.data.ChatRoom
import com.example.data.CinemaApplication
import com.example.data.CinemaPayment
import com.example.data.CinemaReport
import com.example.data.CinemaRepository
import com.example.data.CinemaSubscription
import com.example.data.ContactsScanner
import com.example.data.DecryptedChatMessage
import com.example.data.DeviceContactCandidate
import com.example.data.EncryptedMessage
import com.example.data.FeaturePreferencesStore
import com.example.data.FirestoreAdminCounts
import com.example.data.FirestoreConnectionState
import com.example.data.CinemaMovie
import com.example.data.InternetSongsCatalog
import com.example.data.LiveAndWatchPartyRepository
import com.example.data.LiveTvCatalog
import com.example.data.LocalLinkBrowserStore
import com.example.data.LocalThemeConfig
import com.example.data.MobiChatRepository
import com.example.data.OzaraAdminControlStore
import com.example.data.OzaraPricingConfig
import com.example.data.InternetSong
import com.example.data.OzaraTopBannerConfig
import com.example.data.PendingGroupPost
import com.example.data.PollCodec
import com.example.data.SavedContactsStore
import com.example.data.StatusUpdate
import com.example.data.UiState
import com.example.data.UniversalMessage
import com.example.data.UserPrivate
import com.example.data.UserPublic
import com.example.data.UserSessionStore
import com.example.data.filterStatusesForContacts
import com.example.data.resolveUserDisplayName
import com.example.data.local.DeviceStorageMonitor
import com.example.notifications.OzaraFcmManager
import com.example.storage.AppUpdateManager
import com.example.storage.StorageBreakdown
import com.example.storage.ToobieDownloadManager
import java.io.File
import java.util.Collections
import java.util.LinkedHashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Built for one signed-in user: currentUserId is fixed for the ViewModel's lifetime and is used
 * throughout to drop the user from lists, count unread messages and address requests. Kotlin runs
 * property initializers and the init block in textual order, so every flow below exists before
 * init starts its observers.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MobiChatViewModel(
    private val repository: MobiChatRepository,
    private val appPreferences: AppPreferences,
    private val appContext: Context,
    private val currentUserId: String
) : ViewModel() {

    /**
     * Created per ViewModel from the application context; it must be declared before the cinema
     * and watermark flows that read it during initialization.
     */
    private val cinemaRepository = CinemaRepository(appContext)

    // ── Live & Watch Party Repository ──
    val liveRepository = LiveAndWatchPartyRepository(appContext)

    // ── Feature preferences ──
    private val featureStore = FeaturePreferencesStore.getInstance(appContext)
    /**
     * Exposed directly from the singleton store without stateIn, so every ViewModel instance
     * shares the same state.
     */
    val featureState = featureStore.state

    // Last selected tab, persisted in preferences
    val lastSelectedTab: StateFlow<Int> = appPreferences.getLastSelectedTabFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // ── Per-chat media storage ──
    private val _perChatStorage = MutableStateFlow<List<Pair<String, Long>>>(emptyList())
    /**
     * Holds pairs of a String and a Long; the list can only be replaced through the private
     * _perChatStorage.
     */
    val perChatStorage: StateFlow<List<Pair<String, Long>>> = _perChatStorage.asStateFlow()

    // ── Public groups ──
    val publicGroups: StateFlow<List<ChatRoom>> = repository.observePublicGroups()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ── Cinema & Watermark ──
    val globalWatermarkEnabled = cinemaRepository.observeGlobalWatermarkEnabled()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)
    /**
     * Both download flows come from the ToobieDownloadManager singleton, which init initializes
     * before use.
     */
    val toobieDownloads = ToobieDownloadManager.downloadsList
    /**
     * Progress values are keyed the same way as the manager keeps them; this ViewModel only passes
     * them through.
     */
    val toobieProgressMap = ToobieDownloadManager.downloadProgressMap
    
    /**
     * catch only logs. Once the source fails, the flow completes and the StateFlow keeps its last
     * value, null at first, instead of surfacing an error.
     */
    val appUpdateConfig = repository.observeAppUpdateConfig()
        .catch { android.util.Log.e("MobiChatVM", "appUpdateConfig", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Starts from a default OzaraPricingConfig(), so the UI always has a non-null config even
     * before the first read or after a failure.
     */
    val pricingConfig = repository.observePricingConfig()
        .catch { android.util.Log.e("MobiChatVM", "pricingConfig", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), OzaraPricingConfig())
    /**
     * Same pattern as pricingConfig: a default-constructed config until the repository emits, and
     * a log-only failure.
     */
    val topBannerConfig = repository.observeTopBannerConfig()
        .catch { android.util.Log.e("MobiChatVM", "topBannerConfig", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), OzaraTopBannerConfig())

    /**
     * Private mutable source; the UI sees only the read-only firestoreHealth below.
     */
    private val _firestoreHealth = MutableStateFlow(FirestoreConnectionState())
    val firestoreHealth: StateFlow<FirestoreConnectionState> = _firestoreHealth.asStateFlow()
    /**
     * Starts from default counts; it is written only through _adminCounts inside this class.
     */
    private val _adminCounts = MutableStateFlow(FirestoreAdminCounts())
    val adminCounts: StateFlow<FirestoreAdminCounts> = _adminCounts.asStateFlow()

    // ── FCM push delivery diagnostics (local device) ──
    val fcmInfoState = OzaraFcmManager.state

    // ── App update download progress/state ──
    val appUpdateDownloadState = AppUpdateManager.state

    // ── Update reminder: snooze + skipped version persistence ──
    // updateSnoozeUntilMs: epoch ms; defaults to 0.
    val updateSnoozeUntilMs: StateFlow<Long> = appPreferences.getUpdateSnoozeUntilMsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)

    // skippedUpdateVersion: the version the user chose to skip; blank by default.
    val skippedUpdateVersion: StateFlow<String> = appPreferences.getSkippedUpdateVersionFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // ── Last seen app version + Background permission ──
    val lastSeenAppVersion: StateFlow<String> = appPreferences
        .getLastSeenVersionFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "12.0")

    // bgPermPromptShown: whether the background-permission prompt has been shown.
    val bgPermPromptShown: StateFlow<Boolean> = appPreferences
        .getBgPermPromptShownFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    // Quota slow-mode flag from the repository
    val quotaSlowMode: StateFlow<Boolean> = repository.quotaSlowMode

    // Offline outbox count
    val pendingOutboxCount = repository.observePendingOutboxCount()
        .catch { android.util.Log.e("MobiChatVM", "pendingOutboxCount", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // Network connectivity state and flow
    private val _isNetworkConnected = MutableStateFlow(true)
    /**
     * Starts as true, so the UI assumes it is online until something writes _isNetworkConnected.
     */
    val isNetworkConnected: StateFlow<Boolean> = _isNetworkConnected.asStateFlow()

    // Manual update popup triggers
    private val _manualUpdatePopupTrigger = MutableStateFlow(0)
    /**
     * A counter rather than a Boolean. StateFlow drops a value equal to the current one, so
     * changing the number is what lets a repeated request still reach collectors.
     */
    val manualUpdatePopupTrigger: StateFlow<Int> = _manualUpdatePopupTrigger.asStateFlow()

    // Test-mode update config override
    private val _testUpdateConfigOverride = MutableStateFlow<AppUpdateConfig?>(null)
    /**
     * null means no override is set; a non-null config stands in for the remote update config in
     * test mode.
     */
    val testUpdateConfigOverride: StateFlow<AppUpdateConfig?> = _testUpdateConfigOverride.asStateFlow()

    // Search query state for filtering active lists
    private val _searchQuery = MutableStateFlow("")
    /**
     * The shared filter text for the active lists; an empty string means no filtering.
     */
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    // Select currently active chat
    private val _activeChatId = MutableStateFlow<String?>(null)
    /**
     * null means no chat is open. The value drives activeMessagesPairFlow, activeChatCinemaMovies
     * and activePendingPosts through flatMapLatest, and inboxSummaries reads it to skip the sound
     * for the chat on screen.
     */
    val activeChatId: StateFlow<String?> = _activeChatId.asStateFlow()

    // Vault files list
    private val _vaultFiles = MutableStateFlow<List<File>>(emptyList())
    /**
     * Filled by refreshVaultFiles, which init calls once.
     */
    val vaultFiles: StateFlow<List<File>> = _vaultFiles.asStateFlow()

    // Contacts integration state
    private val _rawDeviceContacts = MutableStateFlow<List<DeviceContactCandidate>>(emptyList())
    /**
     * Comes straight from SavedContactsStore, which init loads for currentUserId; it is also one
     * of the inputs of contactMatches.
     */
    val savedContacts: StateFlow<List<com.example.data.LocalAddedContact>> = SavedContactsStore.contacts

    // Global feedback message
    private val _feedbackMessage = MutableStateFlow<String?>(null)
    /**
     * null means there is no message to show.
     */
    val feedbackMessage: StateFlow<String?> = _feedbackMessage.asStateFlow()

    // Repository cloud sync diagnostics
    val cloudSyncError = repository.cloudSyncError

    // Onboarding save error retry states
    private val _isSavingOnboarding = MutableStateFlow(false)
    /**
     * True while an onboarding save is running; the UI pairs it with onboardingError to offer a
     * retry.
     */
    val isSavingOnboarding: StateFlow<Boolean> = _isSavingOnboarding.asStateFlow()

    /**
     * null means there is no error; a non-null text is the message from the last failed onboarding
     * save.
     */
    private val _onboardingError = MutableStateFlow<String?>(null)
    val onboardingError: StateFlow<String?> = _onboardingError.asStateFlow()

    // ── Optimistic UI send state ──
    // Sent messages are held here with a pending state until the server confirms the write.
    private val _optimisticMessages = MutableStateFlow<Map<String, EncryptedMessage>>(emptyMap())
    /**
     * Message ids sent from this device that the server has not yet confirmed.
     */
    private val _pendingSendIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Message ids removed on this device; they are tracked apart from _deletedUniversalIds.
     */
    private val _deletedMessageIds = MutableStateFlow<Set<String>>(emptySet())
    // Universal message IDs deleted locally; filtered out of universalMessages below.
    private val _deletedUniversalIds = MutableStateFlow<Set<String>>(emptySet())

    // Cached identity keys and decrypted message caches
    private val cachedIdentityKeys by lazy { runBlocking { repository.peerIdentityKeys() } }
    /**
     * The decrypted-text cache holds at most 600 entries, because android.util.LruCache counts
     * each entry as 1 unless sizeOf is overridden; the least recently used entry is evicted first.
     */
    private val decryptedTextCache = android.util.LruCache<String, DecryptedChatMessage>(600)
    /**
     * The media cache is kept much smaller, at 32 entries, and uses the same least-recently-used
     * eviction.
     */
    private val decryptedMediaCache = android.util.LruCache<String, DecryptedChatMessage>(32)

    // Search/Directory flows
    private val _searchDirectoryResults = MutableStateFlow<List<UserPublic>>(emptyList())
    /**
     * Directory search results; the list is empty until a search writes _searchDirectoryResults.
     */
    val searchDirectoryResults: StateFlow<List<UserPublic>> = _searchDirectoryResults.asStateFlow()

    /**
     * The admin search is kept separate from the directory search, so the two screens never
     * overwrite each other's results.
     */
    private val _adminSearchResults = MutableStateFlow<List<UserPublic>>(emptyList())
    val adminSearchResults: StateFlow<List<UserPublic>> = _adminSearchResults.asStateFlow()

    // Song search query/results
    private val _songSearchQuery = MutableStateFlow("")
    /**
     * The song search text; an empty string means no query.
     */
    val songSearchQuery: StateFlow<String> = _songSearchQuery.asStateFlow()

    /**
     * Seeded with the full InternetSongsCatalog, so the song list shows every song before any
     * search runs.
     */
    private val _songSearchResults = MutableStateFlow<List<InternetSong>>(InternetSongsCatalog.getSongs())
    val songSearchResults: StateFlow<List<InternetSong>> = _songSearchResults.asStateFlow()

    /**
     * True while a song search is in progress.
     */
    private val _isSearchingSongs = MutableStateFlow(false)
    val isSearchingSongs: StateFlow<Boolean> = _isSearchingSongs.asStateFlow()

    /**
     * Any new value makes the flatMapLatest in myPublicProfile cancel the current profile listener
     * and subscribe again. This is how a failed profile load is retried.
     */
    private val _profileRetryTrigger = MutableStateFlow(0)

    // ── Admin Panel console state ──
    private val _isAdminConsoleActive = MutableStateFlow(false)

    /**
     * True only when the session email equals BuildConfig.OZARA_ADMIN_EMAIL, ignoring case. A null
     * session or a null email gives false. The initial value from isCurrentUserBootstrappedAdmin()
     * is read once, at construction, and shows until the session first emits.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val isBossAdmin: StateFlow<Boolean> = UserSessionStore.session
        .map { session ->
            session?.email?.equals(BuildConfig.OZARA_ADMIN_EMAIL, ignoreCase = true) == true
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), repository.isCurrentUserBootstrappedAdmin())

    /**
     * combine emits only after both the admin document and the session have emitted at least once.
     * Until then, the bootstrapped-admin value read at construction is what collectors see.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val isAdminDoc: StateFlow<Boolean> = combine(
        repository.observeIsAdminDoc(currentUserId),
        UserSessionStore.session
    ) { docValue, session ->
        val isBossByEmail = session?.email?.equals(BuildConfig.OZARA_ADMIN_EMAIL, ignoreCase = true) == true
        // Either the admin flag on the document or the admin email is enough. For example,
        // docValue false with a matching email gives true.
        docValue || isBossByEmail
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), repository.isCurrentUserBootstrappedAdmin())

    // Profile flows
    @OptIn(ExperimentalCoroutinesApi::class)
    val myPublicProfile: StateFlow<UiState<UserPublic?>> = toUiStateFlow(
        _profileRetryTrigger.flatMapLatest {
            // Re-created on every _profileRetryTrigger change; flatMapLatest drops the previous
            // profile listener before the new one starts.
            repository.observeMyPublicProfile(currentUserId)
        },
        "load profile"
    )

    /**
     * Failures are logged and the profile stays at its last value, null at first.
     */
    val myPrivateProfile: StateFlow<UserPrivate?> = repository.observeMyPrivateProfile(currentUserId)
        .catch { android.util.Log.e("MobiChatVM", "myPrivateProfile", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // Local persisted settings preferences flows
    val localThemeConfig = appPreferences.getThemeConfigFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), LocalThemeConfig())

    /**
     * Set of pinned chat ids, read from preferences; empty until the first read.
     */
    val pinnedChatIds = appPreferences.getPinnedChatIdsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /**
     * The muted chat ids also feed inboxSummaries, where a muted chat never plays the
     * incoming-message sound.
     */
    val mutedChatIds = appPreferences.getMutedChatIdsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /**
     * Set of archived chat ids, read from preferences; empty until the first read.
     */
    val archivedChatIds = appPreferences.getArchivedChatIdsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    // Starred message ids from local preferences.
    val starredMessageIds = appPreferences.getStarredMessageIdsFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    // App lock PIN hash from local preferences; empty by default.
    val appLockPinHash = appPreferences.getAppLockPinHashFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // Per-chat drafts loaded from ChatDraftsStore
    private val _chatDrafts = MutableStateFlow(ChatDraftsStore.getAllDrafts(appContext))
    /**
     * Read synchronously from ChatDraftsStore when the ViewModel is built, so existing drafts are
     * present from the first frame. Later changes must go through _chatDrafts to be seen.
     */
    val chatDrafts: StateFlow<Map<String, String>> = _chatDrafts.asStateFlow()

    /**
     * Starts from an empty StorageBreakdown(); refreshStorageBreakdown in init is the call that
     * fills it.
     */
    private val _storageBreakdown = MutableStateFlow(StorageBreakdown())
    val storageBreakdown: StateFlow<StorageBreakdown> = _storageBreakdown.asStateFlow()

    /**
     * A concurrent map from String to Long, so it can be read and written from several threads
     * without extra locking.
     */
    private val lastSentAtMsByChat = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /**
     * Wraps the DeviceStorageMonitor status with a default DeviceStorageStatus() until the monitor
     * emits.
     */
    val storageStatus = DeviceStorageMonitor.status
        .stateIn(
            viewModelScope,
            kotlinx.coroutines.flow.SharingStarted.WhileSubscribed(5_000L),
            com.example.data.local.DeviceStorageStatus()
        )

    // Directory users merged with locally resolved users.
    val directoryUsers: StateFlow<List<UserPublic>> = combine(
        repository.observeActiveDirectory(currentUserId)
            .catch { android.util.Log.e("MobiChatVM", "directoryUsers", it) },
        repository.getResolvedUsersFlow()
    ) { liveList, resolvedMap ->
        val combinedMap = liveList.associateBy { it.userId }.toMutableMap()
        // Add active resolved users that the directory query has not returned
        resolvedMap.values.forEach { user ->
            if (user.userId != currentUserId && user.accountStatus == "ACTIVE" && !combinedMap.containsKey(user.userId)) {
                // A resolved user is added only if it is not the current user, its accountStatus
                // is exactly "ACTIVE" (case-sensitive) and the directory does not already hold
                // that id. Directory entries therefore win. For example, directory [A] plus
                // resolved {A, B ACTIVE, C BLOCKED} yields A from the directory and B.
                combinedMap[user.userId] = user
            }
        }
        // Sorted by the lowercased display name, so "alice", "Bob" and "carl" come out in that
        // order whatever their case.
        combinedMap.values.sortedBy { it.displayName.lowercase() }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The all-users query runs only while the admin console is active. Setting the flag to false
     * cancels the listener and emits an empty list.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val adminUsers: StateFlow<List<UserPublic>> = _isAdminConsoleActive
        .flatMapLatest { active ->
            if (active) {
                // The current user is removed from the admin list.
                repository.observeAllUsers().map { it.filter { u -> u.userId != currentUserId } }
            } else {
                // An inactive console gives an empty list rather than keeping the last admin
                // results.
                flowOf(emptyList())
            }
        }
        .catch { android.util.Log.e("MobiChatVM", "adminUsers", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * ozaraContacts, visibleStatuses and inboxSummaries read only the Success state of this flow.
     * While chats are loading or have failed, those flows behave as if there were no chats.
     */
    val chatsState: StateFlow<UiState<List<ChatRoom>>> = toUiStateFlow(
        repository.observeMyChats(currentUserId).map { chats -> chats },
        "load chats"
    )

    /**
     * The same gating as adminUsers: the all-chats query runs only while _isAdminConsoleActive is
     * true.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val adminAllChats: StateFlow<List<ChatRoom>> = _isAdminConsoleActive
        .flatMapLatest { active ->
            if (active) repository.observeAllChatsForAdmin() else flowOf(emptyList())
        }
        .catch { android.util.Log.e("MobiChatVM", "adminAllChats", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The set of admin uids is fetched only while the console is active and is empty otherwise.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val adminUids: StateFlow<Set<String>> = _isAdminConsoleActive
        .flatMapLatest { active ->
            if (active) repository.observeAdminUids() else flowOf(emptySet())
        }
        .catch { android.util.Log.e("MobiChatVM", "adminUids", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /**
     * The device token list is fetched only while the console is active and is empty otherwise.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val adminFcmDevices: StateFlow<List<com.example.data.OzaraFcmDeviceRecord>> = _isAdminConsoleActive
        .flatMapLatest { active ->
            if (active) repository.observeAllFcmTokens() else flowOf(emptyList())
        }
        .catch { android.util.Log.e("MobiChatVM", "adminFcmDevices", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * With no open chat, this emits an empty Success and an empty pending set right away.
     * Otherwise each chat change cancels the previous listeners. The new chat starts with Loading,
     * and a failure becomes Error with the exception message, or "Failed to load messages" when
     * the message is null.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val activeMessagesPairFlow: StateFlow<Pair<UiState<List<EncryptedMessage>>, Set<String>>> = _activeChatId.flatMapLatest { chatId ->
        if (chatId == null) return@flatMapLatest flowOf(UiState.Success(emptyList<EncryptedMessage>()) to emptySet<String>())
        // Pairs the chat's message state with the ids of outbox entries for this chat only. An
        // outbox failure is only logged, so the message state keeps flowing.
        combine(
            repository.observeMessages(chatId, 120)
                .map<List<EncryptedMessage>, UiState<List<EncryptedMessage>>> { UiState.Success(it) }
                .onStart { emit(UiState.Loading) }
                .catch { emit(UiState.Error(it.message ?: "Failed to load messages")) },
            repository.observePendingOutboxMessages()
                .catch { android.util.Log.e("MobiChatVM", "pendingOutboxFlow", it) }
                .onStart { emit(emptyList()) }
        ) { state, outbox ->
            state to outbox.filter { it.chatId == chatId }.map { it.messageId }.toSet()
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading to emptySet())

    /**
     * activeMessages and pendingMessageIds both read the same shared pair flow, so the two
     * listeners run once for both.
     */
    val activeMessages: StateFlow<UiState<List<EncryptedMessage>>> = activeMessagesPairFlow
        .map { pair -> pair.first }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)

    /**
     * Ids of this chat's messages still waiting in the offline outbox. For example, outbox entries
     * for chats X and Y with X open give only X's ids.
     */
    val pendingMessageIds: StateFlow<Set<String>> = activeMessagesPairFlow
        .map { pair -> pair.second }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /**
     * The local delete set is applied on every emission, so deleting a message hides it at once
     * without a new query.
     */
    val universalMessages: StateFlow<UiState<List<UniversalMessage>>> = toUiStateFlow(
        combine(
            repository.observeUniversalMessages(currentUserId),
            _deletedUniversalIds
        ) { messages, deletedIds -> messages.filter { it.id !in deletedIds } },
        "load universal chat"
    )

    // Statuses
    val statuses: StateFlow<List<StatusUpdate>> = repository.observeActiveStatuses(currentUserId)
        .catch { android.util.Log.e("MobiChatVM", "statuses", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Recomputed whenever the device contacts, the saved contacts or the directory users change.
     * defaultCountryDial() is read on each pass and passed to both calls.
     */
    val contactMatches: StateFlow<List<DeviceContactCandidate>> =
        combine(_rawDeviceContacts, savedContacts, directoryUsers) { deviceEntries, saved, directory ->
            val defDial = defaultCountryDial()
            // Runs as a side effect on every recomputation, before the candidates are built.
            // Because viewModelScope uses the main dispatcher and this chain has no flowOn, the
            // call runs on the main thread.
            SavedContactsStore.syncMatchedUsers(appContext, currentUserId, directory, defDial)
            ContactsScanner.buildContactCandidates(deviceEntries, directory, saved, defDial)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val ozaraContacts: StateFlow<List<UserPublic>> =
        combine(contactMatches, chatsState, directoryUsers) { matches, chats, directory ->
            val directoryMap = directory.associateBy { it.userId }
            // Collects the other members of DIRECT chats; loading or failed chats give an empty
            // set.
            val directChatUserIds = (chats as? UiState.Success)?.data.orEmpty()
                .filter { it.chatType == "DIRECT" }
                .flatMap { it.memberUids }
                .filter { it != currentUserId }
                .toSet()

            // A linked map keyed by userId removes duplicates. Contact matches go in first, so a
            // chat partner who is also a contact keeps the matched entry.
            val merged = linkedMapOf<String, UserPublic>()
            matches.mapNotNull { it.matchedUser }
                .filter { it.userId != currentUserId }
                .forEach { merged[it.userId] = it }

            // Chat partners are added only if they are not already present and can be found in the
            // directory; partners missing from the directory are left out.
            directChatUserIds.forEach { uid ->
                if (uid !in merged) {
                    directoryMap[uid]?.let { merged[uid] = it }
                }
            }

            // The final order comes only from the case-insensitive sort by display name, not from
            // the order of insertion.
            merged.values.sortedBy { it.displayName.lowercase() }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The allowed uids are the matched contacts plus the partners in DIRECT chats, without the
     * current user. For example, matches {B} and a DIRECT chat with C allow B and C.
     */
    val visibleStatuses: StateFlow<List<StatusUpdate>> = combine(
        statuses,
        contactMatches,
        chatsState
    ) { allStatuses, matches, chats ->
        val allowedContactUids = matches.mapNotNull { it.matchedUser?.userId }.toMutableSet()
        (chats as? UiState.Success)?.data.orEmpty()
            .filter { it.chatType == "DIRECT" }
            .flatMap { it.memberUids }
            .filter { it != currentUserId }
            .forEach { allowedContactUids.add(it) }
        // The chosen uid set is handed to filterStatusesForContacts together with currentUserId.
        filterStatusesForContacts(allStatuses, currentUserId, allowedContactUids)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Ids already taken into account for the incoming sound. The set is synchronized because it is
     * written on Dispatchers.Default, and it is backed by a LinkedHashMap, so it keeps insertion
     * order.
     */
    private val seenInboxMessageIds = Collections.synchronizedSet(
        Collections.newSetFromMap(java.util.LinkedHashMap<String, Boolean>())
    )
    /**
     * Stays false until the first pass that has at least one chat. That pass only records the
     * existing ids, so messages already present when the app opens never play a sound.
     */
    private var inboxNotificationBaselineReady = false

    /**
     * Any change in the chats, the messages, the directory, the theme or the mute set recomputes
     * every summary, including decrypting each chat's latest message. flowOn moves this work to
     * Dispatchers.Default.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val inboxSummaries: StateFlow<Map<String, ChatInboxSummary>> = combine(
        chatsState,
        repository.observeAllMyMessages(currentUserId)
            .catch { android.util.Log.e("MobiChatVM", "inboxMessages", it) },
        directoryUsers,
        localThemeConfig,
        mutedChatIds
    ) { chatsUi, allMessages, directoryUsers, themeConfig, mutedIds ->
        val chats = (chatsUi as? UiState.Success)?.data.orEmpty()
        // An empty or not-yet-loaded chat list returns early and leaves the baseline untouched.
        val summaries = if (chats.isEmpty()) {
            emptyMap()
        } else {
            // Groups messages by chatId, keeping their input order. The last message of each group
            // is treated as the latest, so the ordering from observeAllMyMessages decides which
            // message becomes the preview.
            val messagesByChat = allMessages
                .fold(mutableMapOf<String, MutableList<EncryptedMessage>>()) { acc, message ->
                    val group = acc.getOrPut(message.chatId) { mutableListOf() }
                    group.add(message)
                    acc
                }
            // Maps the directory by userId, so the sender name lookup below is a single map read.
            val userMap = directoryUsers.associateBy { it.userId }
            val summaryMap = mutableMapOf<String, ChatInboxSummary>()
            val initialSeenBaseline = mutableListOf<String>()
            for (chat in chats) {
                val messages = messagesByChat[chat.id].orEmpty()
                // A message counts as unread when someone else sent it and currentUserId is not in
                // its readByUids.
                val unreadMessages = messages.filter { msg ->
                    msg.senderId != currentUserId &&
                        !msg.readByUids.contains(currentUserId)
                }
                val latest = messages.lastOrNull()
                // A chat with no loaded messages falls back to the stored preview, with
                // "encrypted" replaced by "direct" ignoring case. For example, "Encrypted message"
                // becomes "direct message".
                val text = if (latest == null) {
                    chat.lastMessagePreview.replace("encrypted", "direct", ignoreCase = true)
                } else {
                    // Only FILE, POLL, SYSTEM and the default case use the decrypted text. The
                    // media types use fixed labels.
                    val decrypted = decryptMessage(chat, latest, directoryUsers)
                    // Every case except SYSTEM starts with "You: " when the current user sent the
                    // message.
                    val prefix = if (latest.senderId == currentUserId) "You: " else ""
                    // For example, an AUDIO message from the current user with audioDurationSec 12
                    // shows "You: 🎤 Voice note (12s)", and a null duration shows 0s. POLL shows
                    // the decoded question, or "Poll" when PollCodec returns null.
                    when (latest.messageType) {
                        "IMAGE" -> "${prefix}📷 Photo"
                        "VIEW_ONCE_PHOTO" -> "${prefix}😊 View once photo"
                        "VIDEO" -> "${prefix}🎬 Video"
                        "AUDIO" -> "${prefix}🎤 Voice note (${latest.audioDurationSec ?: 0L}s)"
                        "FILE" -> "${prefix}📎 ${decrypted.plaintext}"
                        "STICKER" -> "${prefix}🏷️ Sticker"
                        "GIF" -> "${prefix}🎞️ GIF"
                        "POLL" -> "${prefix}📊 ${PollCodec.decode(decrypted.plaintext)?.question ?: "Poll"}"
                        "SYSTEM" -> if (decrypted.decryptedOk && decrypted.plaintext.isNotBlank()) {
                            // SYSTEM messages never get a sender prefix; unreadable or blank text
                            // becomes "Group updated".
                            decrypted.plaintext
                        } else {
                            "Group updated"
                        }
                        else -> {
                            // Falls back in this order: the decrypted text with its prefix; "Tap
                            // to message" if the stored preview mentions "Encrypted" in any case;
                            // otherwise the stored preview, or "Tap to message" if that preview is
                            // blank.
                            if (decrypted.decryptedOk && decrypted.plaintext.isNotBlank()) {
                                "$prefix${decrypted.plaintext}"
                            } else if (chat.lastMessagePreview.contains("Encrypted", ignoreCase = true)) {
                                "Tap to message"
                            } else {
                                chat.lastMessagePreview.ifBlank { "Tap to message" }
                            }
                        }
                    }
                }
                // The sender name prefers the directory entry and falls back to the name stored on
                // the message. The username is null when the sender is not in the directory. The
                // name is null when the chat has no messages.
                val latestSenderName = latest?.let {
                    val sender = userMap[it.senderId]
                    resolveUserDisplayName(
                        displayName = sender?.displayName ?: it.senderName,
                        username = sender?.username
                    )
                }
                // Holds one summary for each chat in chatsState, even chats without messages.
                summaryMap[chat.id] = ChatInboxSummary(
                    unreadCount = unreadMessages.size,
                    latestSenderId = latest?.senderId,
                    latestDeliveryState = latest?.deliveryState,
                    latestMessagePreview = text,
                    latestMessageSenderName = latestSenderName,
                    latestMessageId = latest?.id
                )

                // During the first pass, ids are only collected here; they are added to the seen
                // set after the loop.
                if (!inboxNotificationBaselineReady) {
                    initialSeenBaseline += messages.map { it.id }
                } else {
                    // A message is new if it has not been seen before, was not sent by the current
                    // user and has not been read by them.
                    val newIncoming = messages.filter { message ->
                        message.id !in seenInboxMessageIds &&
                            message.senderId != currentUserId &&
                            !message.readByUids.contains(currentUserId)
                    }
                    // New ids are marked seen before any sound plays, so the same message never
                    // plays a second time.
                    if (newIncoming.isNotEmpty()) {
                        newIncoming.forEach { seenInboxMessageIds += it.id }
                        val isMuted = mutedIds.contains(chat.id)
                        // No sound plays for the chat on screen or for a muted chat, and only one
                        // sound plays per chat per pass, however many messages arrived.
                        if (_activeChatId.value != chat.id && !isMuted) {
                            MobiSoundEffects.playIncomingMessageSound(themeConfig.soundEnabled)
                        }
                    }
                    // Every message in the chat, including the user's own and already read ones,
                    // is marked seen, so none of them can count as new later.
                    messages.forEach { seenInboxMessageIds += it.id }
                }
            }
            // Applied once, after all chats are processed, so the whole first snapshot becomes the
            // baseline.
            if (!inboxNotificationBaselineReady) {
                seenInboxMessageIds += initialSeenBaseline
                inboxNotificationBaselineReady = true
            }
            // A read-only copy is returned, so collectors cannot change the map.
            summaryMap.toMap()
        }
        summaries
    }.flowOn(Dispatchers.Default)
     .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    // Derived unread count computation
    @OptIn(ExperimentalCoroutinesApi::class)
    val totalUnreadCount = inboxSummaries.map { summaries ->
        summaries.values.sumOf { it.unreadCount }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // Announcements
    val announcements = repository.observeAnnouncements(currentUserId)
        .catch { android.util.Log.e("MobiChatVM", "announcements", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Failures are logged and the list keeps its last value.
     */
    val chatRequests: StateFlow<List<ChatRequest>> = repository.observeMyChatRequests(currentUserId)
        .catch { android.util.Log.e("MobiChatVM", "chatRequests", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Counts only requests whose status is exactly "PENDING" and whose toUid is the current user;
     * requests the user sent are left out.
     */
    val pendingIncomingRequestsCount: StateFlow<Int> = chatRequests.map { list ->
        list.count { it.status == "PENDING" && it.toUid == currentUserId }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // ── Cinema flows ──
    val myCinemaApplications: StateFlow<List<CinemaApplication>> = cinemaRepository.observeMyCinemaApplications(currentUserId)
        .catch { android.util.Log.e("MobiChatVM", "myCinemaApplications", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The admin queries run only when the console is active and the user is either a bootstrapped
     * admin or an admin by document. A change in either source switches the listener on or off.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val adminCinemaApplications: StateFlow<List<CinemaApplication>> = combine(_isAdminConsoleActive, isAdminDoc) { active, isAdmin -> active && (isBootstrappedAdmin() || isAdmin) }
        .flatMapLatest { active ->
            if (active) cinemaRepository.observeAllCinemaApplicationsForAdmin() else flowOf(emptyList())
        }
        .catch { android.util.Log.e("MobiChatVM", "adminCinemaApplications", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The same gate as adminCinemaApplications, applied to the report query.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val adminCinemaReports: StateFlow<List<CinemaReport>> = combine(_isAdminConsoleActive, isAdminDoc) { active, isAdmin -> active && (isBootstrappedAdmin() || isAdmin) }
        .flatMapLatest { active ->
            if (active) cinemaRepository.observeCinemaReportsForAdmin() else flowOf(emptyList())
        }
        .catch { android.util.Log.e("MobiChatVM", "adminCinemaReports", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Follows the open chat and is empty when no chat is open.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val activeChatCinemaMovies: StateFlow<List<CinemaMovie>> = _activeChatId.flatMapLatest { chatId ->
        if (chatId == null) flowOf(emptyList()) else cinemaRepository.observeCinemaMoviesForGroup(chatId)
    }.catch { android.util.Log.e("MobiChatVM", "activeChatCinemaMovies", it) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Covers all active cinema movies, independent of the open chat.
     */
    val allActiveCinemaMovies: StateFlow<List<CinemaMovie>> = cinemaRepository.observeAllActiveCinemaMovies()
        .catch { android.util.Log.e("MobiChatVM", "allActiveCinemaMovies", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The current user's payments; failures are logged and the list keeps its last value.
     */
    val myCinemaPayments: StateFlow<List<CinemaPayment>> = cinemaRepository.observeMyPayments(currentUserId)
        .catch { android.util.Log.e("MobiChatVM", "myCinemaPayments", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The current user's subscriptions; the same log-only failure handling.
     */
    val myCinemaSubscriptions: StateFlow<List<CinemaSubscription>> = cinemaRepository.observeMySubscriptions(currentUserId)
        .catch { android.util.Log.e("MobiChatVM", "myCinemaSubscriptions", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Payments for groups the current user administers.
     */
    val managedCinemaPayments: StateFlow<List<CinemaPayment>> = cinemaRepository.observePaymentsForGroupAdmin(currentUserId)
        .catch { android.util.Log.e("MobiChatVM", "managedCinemaPayments", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Subscriptions for groups the current user administers.
     */
    val managedCinemaSubscriptions: StateFlow<List<CinemaSubscription>> = cinemaRepository.observeSubscriptionsForGroupAdmin(currentUserId)
        .catch { android.util.Log.e("MobiChatVM", "managedCinemaSubscriptions", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ── Active chat pending posts and watch parties ──
    @OptIn(ExperimentalCoroutinesApi::class)
    val activePendingPosts: StateFlow<List<PendingGroupPost>> = _activeChatId.flatMapLatest { chatId ->
        if (chatId == null) flowOf(emptyList()) else repository.observePendingPosts(chatId)
    }.catch { android.util.Log.e("MobiChatVM", "activePendingPosts", it) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Not tied to the open chat, unlike activePendingPosts above.
     */
    val activeWatchParties: StateFlow<List<com.example.data.WatchParty>> = liveRepository.observeWatchParties()
        .catch { android.util.Log.e("MobiChatVM", "activeWatchParties", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * A set of String operation names; an empty set means nothing is busy.
     */
    private val _busyOperations = MutableStateFlow<Set<String>>(emptySet())
    val busyOperations: StateFlow<Set<String>> = _busyOperations.asStateFlow()

    // ── Saved Media & TV flows ──
    val savedMedia = com.example.storage.SavedMediaManager.savedMedia
    /**
     * Keeps only saved items whose source is exactly "tv".
     */
    val savedTvRecordings = savedMedia.map { list -> list.filter { it.source == "tv" } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Passed through from SavedMediaManager, whose data init refreshes on the IO dispatcher.
     */
    val savedSongs = com.example.storage.SavedMediaManager.savedSongs
    /**
     * Both call flows come from CallHistoryStore, which init loads before anything collects them.
     */
    val callHistory = com.example.data.CallHistoryStore.calls
    val unreadMissedCallsCount = com.example.data.CallHistoryStore.unreadMissedCount

    // ── Active Call flows ──
    private val _activeCall = MutableStateFlow<com.example.data.ActiveCallSession?>(null)
    /**
     * null means there is no active call.
     */
    val activeCall: StateFlow<com.example.data.ActiveCallSession?> = _activeCall.asStateFlow()

    /**
     * True while a refresh is running.
     */
    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    // ── Admin Panel control flows ──
    val maintenanceConfig = OzaraAdminControlStore.maintenance
    /**
     * The admin control flows come from OzaraAdminControlStore and are filled once init calls
     * load.
     */
    val countryControl = OzaraAdminControlStore.countryControl
    val userExpiryMap = OzaraAdminControlStore.userExpiryMap
    val userCountryMap = OzaraAdminControlStore.userCountryMap
    val localExtendUntilMs = OzaraAdminControlStore.localExtendUntilMs
    val reportedItems = OzaraAdminControlStore.reportedItems

    // ── TV Channel Flow ──
    val tvChannels = LiveTvCatalog.activeChannelsFlow

    // ── Local Browser Flows ──
    val localSavedLinks = LocalLinkBrowserStore.savedLinks
    /**
     * The last URL the local browser visited, from LocalLinkBrowserStore.
     */
    val browserLastUrl = LocalLinkBrowserStore.lastVisitedUrl

    // ── Drafted Link cross-screen requests ──
    private val _browserDraftDriveUrl = MutableStateFlow<String?>(null)
    /**
     * null means no screen has a pending Drive link request.
     */
    val browserDraftDriveUrl: StateFlow<String?> = _browserDraftDriveUrl.asStateFlow()

    private val _browserDraftBannerUrl = MutableStateFlow<String?>(null)
    /**
     * null means no screen has a pending banner link request.
     */
    val browserDraftBannerUrl: StateFlow<String?> = _browserDraftBannerUrl.asStateFlow()

    /**
     * Runs after every property declared above is initialized, but before
     * recordedBannerViewsThisSession, which is declared after this block.
     */
    init {
        // Each store load is wrapped on its own, so one failing load neither stops the others nor
        // fails construction. The exceptions are discarded.
        runCatching { ToobieDownloadManager.init(appContext) }
        runCatching { com.example.data.CallHistoryStore.load(appContext) }
        runCatching { OzaraAdminControlStore.load(appContext) }
        runCatching { LocalLinkBrowserStore.load(appContext) }
        runCatching { com.example.data.LiveTvCatalog.loadLocal(appContext) }
        runCatching { com.example.data.SavedContactsStore.load(appContext, currentUserId) }

        // ── Start admin control observers ──
        startOzaraControlObservers()

        // ── Process Device Contacts scan on load ──
        scanContacts()
        refreshVaultFiles()

        // ── Refresh saved media off the main thread ──
        viewModelScope.launch(Dispatchers.IO) {
            // The saved media refresh runs off the main thread, and a failure is ignored.
            runCatching { com.example.storage.SavedMediaManager.refresh(appContext) }
        }

        refreshStorage()
        refreshStorageBreakdown()

        // ── Start background keep-alive and sync ──
        com.example.service.MobiKeepAliveService.start(appContext)
        com.example.service.MobiBackgroundSyncWorker.schedule(appContext)
        startChatQueueRelays()
        startCinemaNotificationObservers()
        startConnectivityMonitor()
        startPeerHydrationMonitor()
        startScheduledAndReminderTicker()

        // The FCM token sync runs in the background; any failure is swallowed, so construction
        // never waits for it or fails because of it.
        viewModelScope.launch {
            runCatching {
                com.example.notifications.OzaraFcmManager.refreshTokenAndSync(appContext, repository)
            }
        }

        // Restore the last active chat on startup unless a chat is already open.
        viewModelScope.launch {
            // Reads only the first stored value; a failed read gives null.
            val savedId = runCatching {
                appPreferences.getLastActiveChatIdFlow().first()
            }.getOrNull()
            // The saved chat is restored only if no chat was opened in the meantime and the saved
            // id is not blank, so a chat the user opened first is never replaced.
            if (_activeChatId.value == null && !savedId.isNullOrBlank()) {
                _activeChatId.value = savedId
                // The keep-alive service is told about the restored chat, the same as for a chat
                // the user opens.
                com.example.service.MobiKeepAliveService.setActiveForegroundChatId(savedId)
            }
        }

        viewModelScope.launch {
            // Collected in viewModelScope for the ViewModel's whole lifetime, so localThemeConfig
            // stays subscribed and its WhileSubscribed timeout never stops it. Each emission,
            // including the first, applies soundEnabled again.
            localThemeConfig.collect { config ->
                val store = com.example.notifications.RecordingNotificationStore.getInstance(appContext)
                val all = store.records.value
                // Only recordings that are neither muted nor stopped get rec_soundOn updated and
                // their notification refreshed.
                all.forEach { record ->
                    if (!record.isMuted && !record.isStopped) {
                        store.updateRecordingAndRefreshNotification(appContext, record.chatId) { it.copy(rec_soundOn = config.soundEnabled) }
                    }
                }
            }
        }
    }

    /**
     * A synchronized, insertion-ordered set of Strings that lasts only as long as this ViewModel;
     * nothing in init can read it, because it is initialized after that block.
     */
    private val recordedBannerViewsThisSession: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())

}

/*
 * Turns repository listeners, local preferences and app-wide singleton stores into StateFlows for
 * the chat UI, and holds the state the UI edits, such as the open chat, the search text and the
 * optimistic sends. Most flows use stateIn with WhileSubscribed(5000), so their upstream query
 * runs only while someone collects, plus a five-second grace period. _activeChatId is the main
 * switch: flatMapLatest re-points the message, cinema and pending-post flows whenever a different
 * chat opens. _isAdminConsoleActive gates the admin queries the same way. inboxSummaries builds
 * the previews and unread counts and plays the incoming sound. The init block at the end loads the
 * local stores, starts the observers and restores the last open chat. The user actions follow
 * it; they call the repository (whose members are extension functions in com.example.data), the
 * stores, and the helper bodies in the files beside this one.
 */
package com.example.ui

import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.BuildConfig
import com.example.audio.MobiSoundEffects
import com.example.crypto.IdentityKeys
import com.example.crypto.MobiLabsCrypto
import com.example.data.AccentColorOption
import com.example.data.ActiveCallSession
import com.example.data.AppLanguage
import com.example.data.AppPreferences
import com.example.data.AppUpdateConfig
import com.example.data.BusinessLabelType
import com.example.data.BusinessProductItem
import com.example.data.BusinessProfileConfig
import com.example.data.CallDirection
import com.example.data.CallHistoryStore
import com.example.data.CallRecord
import com.example.data.CallType
import com.example.data.ChatDraftsStore
import com.example.data.ChatFolderCategory
import com.example.data.ChatRequest
import com.example.data.ChatRoom
import com.example.data.DriveMovieProbeResult
import com.example.data.ChatWallpaperOption
import com.example.data.CinemaApplication
import com.example.data.CinemaMovie
import com.example.data.CinemaPayment
import com.example.data.CinemaReport
import com.example.data.CinemaRepository
import com.example.data.CinemaSubscription
import com.example.data.ContactsScanner
import com.example.data.CountryCatalog
import com.example.data.DarkModePreference
import com.example.data.DecryptedChatMessage
import com.example.data.DeviceContactCandidate
import com.example.data.EncryptedMessage
import com.example.data.FeaturePreferencesStore
import com.example.data.FirestoreAdminCounts
import com.example.data.FirestoreConnectionState
import com.example.data.FontStyleOption
import com.example.data.IconStyleOption
import com.example.data.InternetMusicRepository
import com.example.data.InternetSong
import com.example.data.InternetSongsCatalog
import com.example.data.LiveAndWatchPartyRepository
import com.example.data.LiveTvCatalog
import com.example.data.LocalAddedContact
import com.example.data.LocalLinkBrowserStore
import com.example.data.LocalLinkCategory
import com.example.data.LocalThemeConfig
import com.example.data.MobiChatRepository
import com.example.data.OzaraAdminControlStore
import com.example.data.OzaraBannerItem
import com.example.data.OzaraBannerPolicy
import com.example.data.OzaraPricingConfig
import com.example.data.OzaraTopBannerConfig
import com.example.data.PendingGroupPost
import com.example.data.PLAIN_SCHEME
import com.example.data.PollCodec
import com.example.data.PrivacyAudience
import com.example.data.SavedContactsStore
import com.example.data.ServiceMaintenanceConfig
import com.example.data.StatusUpdate
import com.example.data.TargetedNotificationPayload
import com.example.data.Timestamp
import com.example.data.TvCategory
import com.example.data.UiState
import com.example.data.UniversalMessage
import com.example.data.UserPrivate
import com.example.data.UserPublic
import com.example.data.UserSessionStore
import com.example.data.addMemberToGroup
import com.example.data.adminDeleteGroup
import com.example.data.adminDeleteUser
import com.example.data.adminPublishAppUpdateConfig
import com.example.data.adminPushAnnouncement
import com.example.data.adminRemoveAppUpdateConfig
import com.example.data.adminSaveDirectoryMeta
import com.example.data.adminSavePricingConfig
import com.example.data.adminSaveTopBannerConfig
import com.example.data.adminSendTargetedNotification
import com.example.data.adminSetAccountStatus
import com.example.data.adminSetBlackStar
import com.example.data.adminSetGroupBlocked
import com.example.data.adminSetMaintenanceConfig
import com.example.data.approveOrDeclinePendingMember
import com.example.data.checkFirestoreConnection
import com.example.data.createGroupChat
import com.example.data.customizeGroup
import com.example.data.deleteChat
import com.example.data.deleteMessage
import com.example.data.deleteMessageForMe
import com.example.data.deleteStatus
import com.example.data.deleteUniversalMessage
import com.example.data.editTextMessage
import com.example.data.ensureBootstrappedAdminDoc
import com.example.data.fetchRealAdminCounts
import com.example.data.filterStatusesForContacts
import com.example.data.flushPendingOutboxMessages
import com.example.data.forwardMessage
import com.example.data.isCurrentUserBootstrappedAdmin
import com.example.data.joinGroupViaInviteLink
import com.example.data.joinPublicGroup
import com.example.data.leaveGroup
import com.example.data.loadMessageMediaBytes
import com.example.data.local.DeviceStorageMonitor
import com.example.data.local.MobiChatDatabase
import com.example.data.markMessagesDeliveredOrRead
import com.example.data.markStatusViewed
import com.example.data.markViewOnceOpened
import com.example.data.observeActiveStatuses
import com.example.data.observeAdminDirectoryMeta
import com.example.data.observeAdminUids
import com.example.data.observeAllChatsForAdmin
import com.example.data.observeAllFcmTokens
import com.example.data.observeAllMyMessages
import com.example.data.observeAllUsers
import com.example.data.observeAnnouncements
import com.example.data.observeAppUpdateConfig
import com.example.data.observeChatMessagesForAdmin
import com.example.data.observeChatMessagesWithPending
import com.example.data.observeCountryControl
import com.example.data.observeIsAdminDoc
import com.example.data.observeMaintenanceConfig
import com.example.data.observeMyChatRequests
import com.example.data.observeMyChats
import com.example.data.observePendingOutboxCount
import com.example.data.observePendingPosts
import com.example.data.observePricingConfig
import com.example.data.observePublicGroups
import com.example.data.observeTargetedNotification
import com.example.data.observeTopBannerConfig
import com.example.data.observeTvChannelOverrides
import com.example.data.observeUniversalMessages
import com.example.data.openOrCreateDirectChat
import com.example.data.pinOrUnpinChatMessage
import com.example.data.postStatus
import com.example.data.recordBannerStat
import com.example.data.refreshDirectoryIfStale
import com.example.data.refreshStatusTabAndViewers
import com.example.data.refreshStatusesIfStale
import com.example.data.removeGroupMember
import com.example.data.reportViewOnceScreenshot
import com.example.data.resetGroupCustomization
import com.example.data.resetGroupInviteCode
import com.example.data.resolveUserDisplayName
import com.example.data.respondToChatRequest
import com.example.data.reviewPendingPost
import com.example.data.sendBroadcastMessage
import com.example.data.sendChatRequest
import com.example.data.sendEncryptedMessage
import com.example.data.sendUniversalMessage
import com.example.data.setChatDisappearingTimer
import com.example.data.setMemberAdminRole
import com.example.data.setTypingState
import com.example.data.startChatByPhoneOrName
import com.example.data.submitPendingPost
import com.example.data.toggleLikeStatus
import com.example.data.toggleMessageReaction
import com.example.data.updateGroupAvatar
import com.example.data.updateGroupBanner
import com.example.data.updateGroupInfo
import com.example.data.updateGroupSettings
import com.example.data.votePoll
import com.example.notifications.MobiNotificationHelper
import com.example.notifications.OzaraFcmManager
import com.example.service.MobiKeepAliveService
import com.example.storage.AppUpdateManager
import com.example.storage.DeviceVaultManager
import com.example.storage.SavedMediaManager
import com.example.storage.StorageBreakdown
import com.example.storage.ToobieDownloadManager
import com.example.ui.applyBrowserLinkAsWallpaper as applyBrowserLinkAsWallpaperInternal
import com.example.ui.exportChatTranscript as exportChatTranscriptUi
import com.example.ui.removeTvChannel as adminRemoveTvChannelInternal
import com.example.ui.runAdminAddTvChannel as adminAddTvChannelInternal
import com.example.ui.setCustomChatWallpaper as applyCustomChatWallpaper
import com.example.ui.setCustomSplashVideo as applyCustomSplashVideo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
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
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Built for one signed-in user: currentUserId is fixed for the ViewModel's lifetime and is used
 * throughout to drop the user from lists, count unread messages and address requests. Kotlin runs
 * property initializers and the init block in textual order, so every flow below exists before
 * init starts its observers.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class MobiChatViewModel(
    internal val repository: MobiChatRepository,
    internal val appPreferences: AppPreferences,
    internal val appContext: Context,
    val currentUserId: String,
    internal val cinemaRepository: CinemaRepository = CinemaRepository(appContext),
    internal val featureStore: FeaturePreferencesStore = FeaturePreferencesStore.getInstance(appContext)
) : ViewModel() {

    // ── Live & Watch Party Repository ──
    val liveRepository = LiveAndWatchPartyRepository(appContext)

    // ── Feature preferences ──
    /**
     * Exposed directly from the singleton store without stateIn, so every ViewModel instance
     * shares the same state.
     */
    val featureState = featureStore.state

    // Last selected tab, persisted in preferences
    val lastSelectedTab: StateFlow<Int> = appPreferences.lastSelectedTabFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    // ── Per-chat media storage ──
    private val _perChatStorage = MutableStateFlow<Map<String, Long>>(emptyMap())
    val perChatStorage: StateFlow<Map<String, Long>> = _perChatStorage.asStateFlow()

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
    val updateSnoozeUntilMs: StateFlow<Long> = appPreferences.updateSnoozeUntilMsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)

    // skippedUpdateVersion: the version the user chose to skip; blank by default.
    val skippedUpdateVersion: StateFlow<String> = appPreferences.skippedUpdateVersionFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    // ── Last seen app version + Background permission ──
    val lastSeenAppVersion: StateFlow<String> = appPreferences
        .lastSeenVersionFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "12.0")

    // bgPermPromptShown: whether the background-permission prompt has been shown.
    val bgPermPromptShown: StateFlow<Boolean> = appPreferences
        .bgPermPromptShownFlow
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
    internal val _activeChatId = MutableStateFlow<String?>(null)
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
    private val _rawDeviceContacts = MutableStateFlow<List<ContactsScanner.RawDeviceContact>>(emptyList())
    /**
     * Comes straight from SavedContactsStore, which init loads for currentUserId; it is also one
     * of the inputs of contactMatches.
     */
    val savedContacts: StateFlow<List<com.example.data.LocalAddedContact>> = SavedContactsStore.contacts

    // Global feedback message
    internal val _feedbackMessage = MutableStateFlow<String?>(null)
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
    internal val _optimisticMessages = MutableStateFlow<Map<String, List<EncryptedMessage>>>(emptyMap())
    /**
     * Message ids sent from this device that the server has not yet confirmed.
     */
    internal val _pendingSendIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Message ids removed on this device; they are tracked apart from _deletedUniversalIds.
     */
    internal val _deletedMessageIds = MutableStateFlow<Set<String>>(emptySet())
    // Universal message IDs deleted locally; filtered out of universalMessages below.
    private val _deletedUniversalIds = MutableStateFlow<Set<String>>(emptySet())

    // Cached identity keys and decrypted message caches
    /** Identity keys for the current user, created or loaded on first use and then cached. */
    private val cachedIdentityKeysDelegate = lazy { MobiLabsCrypto.getOrCreateIdentityKeys(appContext, currentUserId) }
    /**
     * The first read runs getOrCreateIdentityKeys on the calling thread, and later reads return
     * the same instance.
     */
    val cachedIdentityKeys: IdentityKeys get() = cachedIdentityKeysDelegate.value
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
    val myPublicProfile: StateFlow<UiState<UserPublic?>> =
        _profileRetryTrigger.flatMapLatest {
            // Re-created on every _profileRetryTrigger change; flatMapLatest drops the previous
            // profile listener before the new one starts.
            repository.observeMyPublicProfile(currentUserId)
        }.toUiStateFlow("load profile")

    /**
     * Failures are logged and the profile stays at its last value, null at first.
     */
    val myPrivateProfile: StateFlow<UserPrivate?> = repository.observeMyPrivateProfile(currentUserId)
        .catch { android.util.Log.e("MobiChatVM", "myPrivateProfile", it) }
        // Eager: resolveMyCountryCode reads its phone number with no collector of its own.
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Local persisted settings preferences flows
    val localThemeConfig = appPreferences.themeConfigFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), LocalThemeConfig())

    /**
     * Set of pinned chat ids, read from preferences; empty until the first read.
     */
    val pinnedChatIds = appPreferences.pinnedChatIdsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /**
     * The muted chat ids also feed inboxSummaries, where a muted chat never plays the
     * incoming-message sound.
     */
    val mutedChatIds = appPreferences.mutedChatIdsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /**
     * Set of archived chat ids, read from preferences; empty until the first read.
     */
    val archivedChatIds = appPreferences.archivedChatIdsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    // Starred message ids from local preferences.
    val starredMessageIds = appPreferences.starredMessageIdsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    // App lock PIN hash from local preferences; empty by default.
    val appLockPinHash = appPreferences.appLockPinHashFlow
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
    val chatsState: StateFlow<UiState<List<ChatRoom>>> =
        repository.observeMyChats(currentUserId).map { chats -> chats }.toUiStateFlow("load chats")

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
     * Otherwise the stored messages of the open chat are merged with this device's optimistic
     * sends, less the locally deleted ids (mergeActiveMessages).
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val activeMessagesPairFlow: StateFlow<Pair<UiState<List<EncryptedMessage>>, Set<String>>> = _activeChatId.flatMapLatest { chatId ->
        if (chatId == null) return@flatMapLatest flowOf(UiState.Success(emptyList<EncryptedMessage>()) to emptySet<String>())
        combine(
            repository.observeChatMessagesWithPending(chatId, currentUserId),
            _optimisticMessages,
            _pendingSendIds,
            _deletedMessageIds
        ) { pair, optMap, localPending, deletedIds ->
            mergeActiveMessages(chatId, pair, optMap, localPending, deletedIds)
        }.catch { catchActiveMessagesPair(it) }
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
    val universalMessages: StateFlow<UiState<List<UniversalMessage>>> =
        combine(
            repository.observeUniversalMessages(currentUserId),
            _deletedUniversalIds
        ) { messages, deletedIds -> messages.filter { it.id !in deletedIds } }.toUiStateFlow("load universal chat")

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
            // call runs on the main thread. Only the signed-in user's view model syncs: the view
            // model of an account signed in earlier on this device keeps running, and its sync
            // would load its own list into the one shared store.
            if (UserSessionStore.session.value?.uid == currentUserId) {
                SavedContactsStore.syncMatchedUsers(appContext, currentUserId, directory, defDial)
            }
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
                    lastMessageFromId = latest?.senderId,
                    lastMessageDeliveryState = latest?.deliveryState,
                    previewText = text,
                    senderName = latestSenderName,
                    latestMsgId = latest?.id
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
        .transformLatest { emitAdminCinemaApplications(this, it) }
        .catch { android.util.Log.e("MobiChatVM", "adminCinemaApplications", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The same gate as adminCinemaApplications, applied to the report query.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val adminCinemaReports: StateFlow<List<CinemaReport>> = combine(_isAdminConsoleActive, isAdminDoc) { active, isAdmin -> active && (isBootstrappedAdmin() || isAdmin) }
        .transformLatest { emitAdminCinemaReports(this, it) }
        .catch { android.util.Log.e("MobiChatVM", "adminCinemaReports", it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Follows the open chat and is empty when no chat is open.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val activeChatCinemaMovies: StateFlow<List<CinemaMovie>> = _activeChatId.transformLatest { emitGroupCinemaMovies(this, it) }
        .catch { android.util.Log.e("MobiChatVM", "activeChatCinemaMovies", it) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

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
     * Keeps only saved items whose source is exactly "TV".
     */
    val savedTvRecordings = savedMedia.map { list -> list.filter { it.sourceType == "TV" } }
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
     * Holds the pending search so that the next keystroke can cancel it.
     */
    private var directorySearchJob: Job? = null
    private var adminSearchJob: Job? = null
    var songSearchJob: Job? = null
    /**
     * Kept so that onCleared can unregister this same callback object.
     */
    private var networkCallbackRef: android.net.ConnectivityManager.NetworkCallback? = null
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
        startRequestAndStatusNotifications()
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
                appPreferences.lastActiveChatIdFlow.first()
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
    }

    /**
     * A synchronized, insertion-ordered set of Strings that lasts only as long as this ViewModel;
     * nothing in init can read it, because it is initialized after that block.
     */
    private val recordedBannerViewsThisSession: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())



    /**
     * Each upstream value is wrapped in Success and errors go to ToUiStateFlowErrorHandler.
     * Collectors see Loading first, and the upstream stays active for 5000 ms after the last
     * subscriber leaves, so a brief resubscribe reuses it.
     */
    fun <T> Flow<T>.toUiStateFlow(label: String): StateFlow<UiState<T>> {
        return UiStateMappedFlow(this)
            .catch(ToUiStateFlowErrorHandler(label, this@MobiChatViewModel))
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)
    }

    fun retryProfileSync() {
        _profileRetryTrigger.value += 1
        refreshStorage()
    }

    /**
     * Sets whether the admin console is open. Opening it as the bootstrapped admin or the boss admin
     * also makes sure the bootstrapped admin doc exists and refreshes the Firestore connection health
     * and the admin counts.
     */
    fun setAdminConsoleActive(active: Boolean) {
        _isAdminConsoleActive.value = active
        // Reads isBossAdmin as it is at this moment, so a later change does not trigger the
        // refresh.
        if (active && (isBootstrappedAdmin() || isBossAdmin.value)) {
            viewModelScope.launch {
                repository.ensureBootstrappedAdminDoc()
            }
            // These run right after launching the doc check and do not wait for it to finish.
            checkFirestoreConnection()
            refreshRealAdminCounts()
        }
    }



    fun refreshStatusesIfStale(force: Boolean) {
        viewModelScope.launch { repository.refreshStatusesIfStale(currentUserId, force) }
    }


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
        if (msg.encryptionScheme == PLAIN_SCHEME || msg.ivB64 == "PLAINTEXT" || msg.ivB64 == "PLAINB64") {
            // Plain payloads are handled after this block
        } else {
            // Provides this user's own public key, used as a candidate in both the group and
            // direct paths.
            val myKeys = cachedIdentityKeys

            val decryptedBytes: ByteArray? = when {
                msg.encryptionScheme == MobiLabsCrypto.SCHEME_GROUP -> {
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
        // An unknown listId returns silently without sending.
        val broadcast = featureStore.state.value.broadcastLists.find { it.id == listId } ?: return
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
     * Read from the repository on every call, not cached here.
     */
    fun isBootstrappedAdmin(): Boolean = repository.isCurrentUserBootstrappedAdmin()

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


    /**
     * Saves a contact to the current user's local phone book and reports whether the number
     * belongs to a directory user.
     */
    fun addAndSyncContact(
        name: String,
        countryDial: String,
        rawPhone: String,
        onResult: (UserPublic?, String, String?) -> Unit
    ) {
        // Only digits count toward the length check, so "+1 (555) 12" yields "155512", six digits,
        // and is rejected.
        val digits = rawPhone.filter { it.isDigit() }
        if (digits.length < 7) {
            // This error path calls onResult synchronously, before any coroutine starts; the
            // success path calls it later from viewModelScope.
            onResult(null, rawPhone, "Enter a valid phone number (at least 7 digits)")
            return
        }
        viewModelScope.launch {
            val key = "add_contact"
            // A new set is built and assigned rather than mutated, which is what makes the
            // StateFlow emit the change.
            _busyOperations.value = _busyOperations.value + key
            try {
                // A blank dial code falls back to the default, so the number is still normalized
                // with a country prefix.
                val dial = if (countryDial.isBlank()) defaultCountryDial() else countryDial
                val normalizedPhone = ContactsScanner.formatWithCountryDial(rawPhone, dial)
                // The hash is taken of the normalized form, not the raw input, and it feeds both
                // the stored contact and its id.
                val hash = ContactsScanner.hashPhoneNumber(normalizedPhone)

                // 1. Look up a directory user for the phone number
                val found = repository.findDirectoryUserByPhoneVariants(rawPhone, dial)

                // 2. Add to the current account's local phone book
                val contactId = "c_" + hash.take(16)
                // The id is "c_" plus the first 16 characters of the hash, so adding the same
                // normalized number again yields the same id. A blank name falls back to the
                // normalized phone, and ozaraUserId stays null when no directory user matched.
                val localContact = LocalAddedContact(
                    id = contactId,
                    contactName = name.trim().ifBlank { normalizedPhone },
                    phoneDisplay = normalizedPhone,
                    phoneHash = hash,
                    countryDial = dial,
                    matchedUserId = found?.userId
                )
                // The store is scoped to the current user's id, so each account keeps its own
                // phone book.
                SavedContactsStore.upsertContact(appContext, currentUserId, localContact)

                if (found != null) {
                    _feedbackMessage.value = "${localContact.contactName} is on OZARA+!"
                } else {
                    _feedbackMessage.value = "${localContact.contactName} is not on OZARA+ yet — tap Invite!"
                }
                // On success the callback gets the matched user or null, the normalized phone, and
                // a null error.
                onResult(found, normalizedPhone, null)
            } finally {
                // Runs even if the lookup or the store throws, so the busy key never outlives this
                // coroutine.
                _busyOperations.value = _busyOperations.value - key
            }
        }
    }

    /**
     * Admin: publish a specific APK via a Drive link.
     */
    fun adminPublishDriveUpdate(
        versionCode: Long,
        versionName: String,
        driveUrl: String,
        whatsNew: String,
        forceUpdate: Boolean
    ) {
        // Rejects the call unless one of the two admin checks passes, before any coroutine or busy
        // key is created.
        if (!isBootstrappedAdmin() && !isBossAdmin.value) {
            _feedbackMessage.value = "Only admin@ozara.example can publish app updates."
            return
        }
        // Each non-blank line becomes one trimmed bullet: "Fix A\n\n  Faster  " gives ["Fix A",
        // "Faster"].
        val bullets = whatsNew
            .lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
        viewModelScope.launch {
            val key = "publish_drive_update"
            _busyOperations.value = _busyOperations.value + key
            try {
                // For a forced update, the minimum version and build are the new ones.
                val minVersion = if (forceUpdate) versionName.trim() else "1.0"
                // With forceUpdate the minimum equals the published build, so every lower build
                // falls below it; otherwise the floor is "1.0" and build 1.
                val minBuild = if (forceUpdate) versionCode else 1L

                // The result is handled through onSuccess and onFailure; a failure's message, or a
                // default text when it has none, goes to the feedback flow.
                repository.adminPublishAppUpdateConfig(
                    versionName.trim(),
                    versionCode,
                    minVersion,
                    minBuild,
                    driveUrl.trim(),
                    whatsNew.trim().ifBlank { "New OZARA+ update v$versionName available." },
                    bullets,
                    forceUpdate
                )
                    .onSuccess {
                        _feedbackMessage.value = "Published update v$versionName (Drive Link)!"
                    }
                    .onFailure { err ->
                        val msg = err.message ?: "Failed to publish Drive update"
                        _feedbackMessage.value = "Firestore Error: $msg"
                    }
            } finally {
                _busyOperations.value = _busyOperations.value - key
            }
        }
    }

    /**
     * Admin: preview the update popup instantly (no repository write) using a local override config.
     * Bumps [_manualUpdatePopupTrigger] to show it.
     */
    fun adminTestDriveUpdate(
        versionCode: Long,
        versionName: String,
        driveUrl: String,
        whatsNew: String,
        forceUpdate: Boolean
    ) {
        val bulletsTest = whatsNew.lines().map { it.trim() }.filter { it.isNotBlank() }
        // Nothing is written to the repository, and the new config replaces any earlier preview.
        // The build floor means a versionCode of 5 becomes 13, while 20 stays 20.
        _testUpdateConfigOverride.value = AppUpdateConfig(
            active = true,
            // Falls back to a high version name and a build floor of 13 so the preview reads as newer.
            latestVersion = versionName.trim().ifBlank { "99.0" },
            latestVersionCode = maxOf(versionCode, 13L),
            minRequiredVersion = if (forceUpdate) versionName.trim() else "1.0",
            minRequiredVersionCode = if (forceUpdate) versionCode else 1L,
            updateUrl = driveUrl.trim(),
            updateMessage = whatsNew.trim().ifBlank { "Preview of Drive APK update dialog." },
            whatsNewBullets = bulletsTest,
            isForceUpdate = forceUpdate
        )
        // Incrementing instead of setting a flag gives every call a new value, so each repeated
        // preview emits again.
        _manualUpdatePopupTrigger.value = _manualUpdatePopupTrigger.value + 1
    }

    fun sendPoll(
        chat: ChatRoom,
        sender: UserPublic,
        peer: UserPublic?,
        question: String,
        options: List<String>,
        allowMultiple: Boolean
    ) {
        // Options are trimmed, blanks are dropped, exact duplicates are removed and the list is
        // capped at eight. For example, [" Yes", "yes", "Yes ", ""] becomes ["Yes", "yes"],
        // because distinct is case-sensitive.
        val cleanOpts = options.map { it.trim() }.filter { it.isNotBlank() }.distinct().take(8)
        // The question must be non-blank after trimming, and at least two distinct options must
        // remain.
        if (question.trim().isEmpty() || cleanOpts.size < 2) {
            _feedbackMessage.value = "Enter a poll question and at least 2 options"
            return
        }
        // The encoded poll is sent as the text of a "POLL" message through the normal send path.
        val payload = PollCodec.encode(question.trim(), cleanOpts, allowMultiple)
        sendMessage(chat, sender, peer, "POLL", payload)
    }


    /**
     * If no banner has this id, the unchanged list is still saved through a copy of the config.
     */
    fun adminDeleteBannerItem(bannerId: String) {
        val cur = topBannerConfig.value
        adminSaveTopBannerConfig(cur.copy(banners = cur.banners.filter { it.id != bannerId }))
    }

    fun deleteMessage(chatId: String, messageId: String) {
        _deletedMessageIds.value = _deletedMessageIds.value + messageId
        // Example: with {"c1":[m1]}, deleting m1 from c1 leaves an empty list, so the key is
        // removed and the map never keeps empty lists.
        val localMap = _optimisticMessages.value.toMutableMap()
        val list = localMap[chatId] ?: emptyList()
        localMap[chatId] = list.filter { it.id != messageId }
        if (localMap[chatId].isNullOrEmpty()) localMap.remove(chatId)
        _optimisticMessages.value = localMap
        _pendingSendIds.value = _pendingSendIds.value - messageId
        // The local removal is not undone if the server call fails; only the feedback text
        // differs.
        viewModelScope.launch(Dispatchers.IO) {
            val r = repository.deleteMessage(chatId, messageId)
            if (r.isSuccess) { refreshStorageBreakdown(); _feedbackMessage.value = "Message deleted" }
            r.exceptionOrNull()?.let { _feedbackMessage.value = sanitizeError(it, "Deleted locally") }
        }
    }

    /**
     * Same local steps as deleteMessage; only the repository call and the feedback strings differ.
     */
    fun deleteMessageForMe(chatId: String, messageId: String) {
        _deletedMessageIds.value = _deletedMessageIds.value + messageId
        val localMap = _optimisticMessages.value.toMutableMap()
        val list = localMap[chatId] ?: emptyList()
        localMap[chatId] = list.filter { it.id != messageId }
        if (localMap[chatId].isNullOrEmpty()) localMap.remove(chatId)
        _optimisticMessages.value = localMap
        _pendingSendIds.value = _pendingSendIds.value - messageId
        viewModelScope.launch(Dispatchers.IO) {
            val r = repository.deleteMessageForMe(chatId, messageId)
            if (r.isSuccess) { refreshStorageBreakdown(); _feedbackMessage.value = "Deleted from your phone" }
            r.exceptionOrNull()?.let { _feedbackMessage.value = sanitizeError(it, "Could not delete message") }
        }
    }

    // Every 15 seconds: sends scheduled messages that are due and fires due reminders
    fun startScheduledAndReminderTicker() {
        // The loop runs until viewModelScope is cancelled, and each call to this method starts
        // another loop.
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                delay(15_000L)
                val now = System.currentTimeMillis()
                // The snapshot is taken once per tick, so items added during a tick are handled on
                // the next one.
                val snap = featureStore.state.value

                val dueScheduled = snap.scheduledMessages.filter { it.sendAtMs <= now }
                if (dueScheduled.isNotEmpty()) {
                    val rooms = (chatsState.value as? UiState.Success)?.data
                    val me = (myPublicProfile.value as? UiState.Success)?.data
                    val users = directoryUsers.value
                    // If the profile or the chat list has not loaded, due messages stay in the
                    // store and are tried again on the next tick.
                    if (me != null && rooms != null) {
                        dueScheduled.forEach { sched ->
                            rooms.find { it.id == sched.chatId }?.let { room ->
                                val otherUid = room.memberUids.firstOrNull { it != currentUserId }
                                val other = otherUid?.let { uid -> users.find { it.userId == uid } }
                                repository.sendEncryptedMessage(room, me, other, users, "TEXT", sched.text)
                                    .onFailure { error -> _feedbackMessage.value = sanitizeError(error, "Scheduled message failed to send") }
                            }
                            // The scheduled message is removed even when no loaded room matches
                            // its chatId, so it is dropped without being sent.
                            featureStore.removeScheduledMessage(sched.id)
                        }
                    }
                }

                snap.reminders
                    .filter { !it.fired && it.remindAtMs <= now }
                    .forEach { r ->
                        featureStore.markReminderFired(r.id)
                        // The notification id comes from the reminder id's hashCode, and a blank
                        // preview is replaced with fallback text.
                        MobiNotificationHelper.showBroadcastNotification(appContext, r.id.hashCode(), "Reminder: ${r.chatTitle}", r.previewText.ifBlank { "Tap to review message" })
                    }
            }
        }
    }



    /**
     * Watches chats, inbox requests and statuses for the peers they name (candidatePeerUids) and
     * looks their directory entries up (PeerHydrationCollector).
     */
    fun startPeerHydrationMonitor() {
        viewModelScope.launch(Dispatchers.IO) {
            combine(chatsState, chatRequests, statuses, ::candidatePeerUids)
                .collect(PeerHydrationCollector(this@MobiChatViewModel))
        }
    }

    /**
     * The old job is cancelled first. With "ab" then "abc" typed within 280 ms, the first job dies
     * during its delay and only "abc" reaches the repository.
     */
    fun searchDirectoryUsers(query: String) {
        directorySearchJob?.cancel()
        // A query of " a " trims to "a", which has length 1, so the results are cleared and
        // nothing is launched.
        val q = query.trim()
        if (q.length < 2) {
            _searchDirectoryResults.value = emptyList()
            return
        }
        directorySearchJob = viewModelScope.launch {
            delay(280) // debounce typing
            val results = repository.searchDirectoryUsers(q, isAdmin = false)
            _searchDirectoryResults.value = results
        }
    }

    // ==========================================
    // ADMIN SEARCH
    // ==========================================
    /**
     * Works like the directory search but passes isAdmin = true and keeps its own job and results,
     * so the two searches never cancel each other.
     */
    fun searchAdminUsers(query: String) {
        adminSearchJob?.cancel()
        val q = query.trim()
        if (q.length < 2) {
            _adminSearchResults.value = emptyList()
            return
        }
        adminSearchJob = viewModelScope.launch {
            delay(280) // debounce
            val fetched = repository.searchDirectoryUsers(q, isAdmin = true)
            _adminSearchResults.value = fetched
        }
    }

    fun startConnectivityMonitor() {
        try {
            // If the service can't be obtained, the method returns without registering anything
            // and the flag keeps its value.
            val cm = appContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return
            val activeNetwork = cm.getNetworkCapabilities(cm.activeNetwork)
            // The device counts as connected only when the active network reports internet
            // capability. A null network or null capabilities give false.
            _isNetworkConnected.value = activeNetwork?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            if (_isNetworkConnected.value) {
                flushPendingOutboxNow()
            }

            val callback = object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    _isNetworkConnected.value = true
                    // Every newly available network triggers an outbox flush.
                    flushPendingOutboxNow()
                }
                override fun onLost(network: android.net.Network) {
                    // onLost reports only the lost network, and another network may still be the
                    // default, so the state is recomputed from the current active network rather
                    // than set to false.
                    _isNetworkConnected.value = cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
                }
            }
            // If any step throws, the empty catch leaves the flag as last set and stores no
            // callback.
            cm.registerDefaultNetworkCallback(callback)
            networkCallbackRef = callback
        } catch (e: Exception) {}
    }

    fun flushPendingOutboxNow() {
        // Each call launches its own coroutine, so rapid reconnects can start overlapping flushes.
        viewModelScope.launch(Dispatchers.IO) {
            repository.flushPendingOutboxMessages()
        }
    }

    /**
     * Unregisters the callback saved at registration. Failures are ignored, and nothing happens if
     * the monitor was never started.
     */
    public override fun onCleared() {
        super.onCleared()
        try {
            networkCallbackRef?.let { cb ->
                val cm = appContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
                cm?.unregisterNetworkCallback(cb)
            }
        } catch (e: Exception) {}
    }

    /**
     * Notifies once per final status of the user's own cinema applications, once per new movie in
     * the user's groups by someone else, and (bootstrapped admin) once per pending application.
     * The notified keys persist in the "mobichat_notif_seen" preferences.
     */
    fun startCinemaNotificationObservers() {
        val notifPrefs = appContext.getSharedPreferences("mobichat_notif_seen", android.content.Context.MODE_PRIVATE)

        // 1. Clean up old cinema notifications
        viewModelScope.launch(Dispatchers.IO) {
            // Runs concurrently with the observers below and is not guaranteed to finish before
            // they push.
            cinemaRepository.cleanupOldNotifications(currentUserId, isBootstrappedAdmin())
        }

        // Observer 1: Own application status notifications
        viewModelScope.launch(Dispatchers.Default) {
            myCinemaApplications.catch { logCinemaApplicationsPaused(it) }
                .collect(CinemaApplicationNotifier(notifPrefs, this@MobiChatViewModel))
        }

        // Observer 2: New movies in the user's groups
        viewModelScope.launch(Dispatchers.Default) {
            combine(allActiveCinemaMovies, chatsState) { movies, cState ->
                filterNotifiableCinemaMovies(movies, cState, this@MobiChatViewModel)
            }
                .catch { logCinemaMoviesPaused(it) }
                .collect(CinemaMovieNotifier(notifPrefs, this@MobiChatViewModel))
        }

        // Observer 3: New application alerts for admins
        if (isBootstrappedAdmin()) {
            viewModelScope.launch(Dispatchers.Default) {
                cinemaRepository.observeAllCinemaApplicationsForAdmin()
                    .catch { pauseCinemaApprovalsObserver(it) }
                    .collect(CinemaApprovalsCollector(notifPrefs, this@MobiChatViewModel))
            }
        }
    }

    /**
     * A new incoming chat request, and a new status of a contact, are notified once each; the ids
     * shown are kept beside the chats' in "mobichat_notif_seen".
     */
    private fun startRequestAndStatusNotifications() {
        val seen = appContext.getSharedPreferences("mobichat_notif_seen", android.content.Context.MODE_PRIVATE)
        val isNew = { key: String -> !seen.getBoolean(key, false).also { if (!it) seen.edit().putBoolean(key, true).apply() } }
        val myName = { UserSessionStore.currentSession(appContext)?.displayName }
        viewModelScope.launch {
            chatRequests.collect { requests ->
                // A request sent again after a decline keeps its id: its time tells it apart.
                requests.filter { it.toUid == currentUserId && it.status == "PENDING" && isNew("chat_req_${it.id}_${it.createdAt?.seconds}") }.forEach {
                    MobiNotificationHelper.showChatRequestNotification(appContext, myName(), it.id, it.fromName, it.fromUsername, it.fromAvatarData)
                }
            }
        }
        viewModelScope.launch {
            visibleStatuses.collect { statuses ->
                statuses.filter { it.userId != currentUserId && isNew("status_${it.id}") }.forEach {
                    MobiNotificationHelper.showNewStatusNotification(appContext, myName(), it.id, it.userId, it.displayName, it.caption)
                }
            }
        }
    }

    // ── Cinema club actions (CinemaRepository) ──

    /** Runs one cinema call; its outcome becomes the feedback message, and [onDone] hears success. */
    private fun cinemaAction(done: String, fallback: String, onDone: (Boolean) -> Unit = {}, call: suspend () -> Result<*>) {
        viewModelScope.launch {
            val result = call()
            _feedbackMessage.value = result.fold({ done }, { sanitizeError(it, fallback) })
            onDone(result.isSuccess)
        }
    }

    fun submitCinemaApplication(
        group: ChatRoom,
        applicantName: String,
        phoneNumber: String,
        idProofB64: String,
        movieTypes: List<String>,
        mtnMerchantCode: String,
        airtelMerchantCode: String,
        merchantName: String,
    ) = cinemaAction("Cinema application sent for review", "Could not send the application") {
        cinemaRepository.submitCinemaApplication(group, applicantName, phoneNumber, idProofB64, movieTypes, mtnMerchantCode, airtelMerchantCode, merchantName)
    }

    fun adminReviewCinemaApplication(application: CinemaApplication, approve: Boolean, reason: String = "") =
        cinemaAction(if (approve) "Cinema approved" else "Cinema application rejected", "Review failed") {
            cinemaRepository.adminReviewCinemaApplication(application, approve, reason)
        }

    fun addCinemaMovie(
        group: ChatRoom,
        uploader: UserPublic,
        title: String,
        description: String,
        category: String,
        priceUgx: Long,
        boardTag: String,
        probe: DriveMovieProbeResult,
        customPosterB64: String?,
        posterDrawableKey: String?,
        onDone: (Boolean) -> Unit = {},
    ) = cinemaAction("Movie posted to ${group.title}", "Could not post the movie", onDone) {
        cinemaRepository.addCinemaMovie(group, uploader, title, description, category, priceUgx, boardTag, probe, customPosterB64, posterDrawableKey)
    }

    fun toggleMovieFavorite(movieId: String, isFav: Boolean) =
        cinemaAction(if (isFav) "Added to favourites" else "Removed from favourites", "Could not update favourites") {
            cinemaRepository.toggleMovieFavorite(movieId, isFav)
        }

    fun recordCinemaMovieView(movie: CinemaMovie) {
        viewModelScope.launch { cinemaRepository.recordCinemaMovieView(movie) }
    }

    fun deleteCinemaMovie(movieId: String) =
        cinemaAction("Movie deleted", "Could not delete the movie") { cinemaRepository.deleteCinemaMovie(movieId) }

    fun submitCinemaReport(group: ChatRoom, movieId: String, reporter: UserPublic, reason: String, details: String) =
        cinemaAction("Report sent to the admins", "Could not send the report") {
            cinemaRepository.submitCinemaReport(group, movieId, reporter, reason, details)
        }

    fun adminResolveCinemaReport(reportId: String, status: String) =
        cinemaAction("Report marked $status", "Could not update the report") { cinemaRepository.adminResolveCinemaReport(reportId, status) }

    // Keeps the open chat's messages relayed, and syncs the other chats whose update time moved
    // past the last one synced for that chat (ChatQueueRelayCollector).
    @OptIn(ExperimentalCoroutinesApi::class)
    fun startChatQueueRelays() {
        viewModelScope.launch {
            _activeChatId
                .transformLatest<String?, List<*>> { transformChatQueueMessages(this@MobiChatViewModel, this, it) }
                .collect(ChatQueueRelaysSink)
        }
        // These maps are shared by the child coroutines launched below, which may run at the same
        // time, hence the concurrent types.
        val lastSyncedChatVersion = ConcurrentHashMap<String, Long>()
        val lastSyncedWallTime = ConcurrentHashMap<String, Long>()
        val inFlightChatIds = Collections.synchronizedSet(HashSet<String>())
        viewModelScope.launch {
            chatsState.collect(
                ChatQueueRelayCollector(this@MobiChatViewModel, lastSyncedWallTime, lastSyncedChatVersion, inFlightChatIds, viewModelScope)
            )
        }
    }

    fun searchInternetSongs(query: String) {
        _songSearchQuery.value = query
        // Cancels the previous search job before starting one for the new query.
        songSearchJob?.cancel()
        songSearchJob = viewModelScope.launch {
            _isSearchingSongs.value = true
            try {
                _songSearchResults.value = InternetMusicRepository.searchSongs(query)
            } finally {
                _isSearchingSongs.value = false
            }
        }
    }

    fun refreshSavedMedia() {
        // Runs the refresh on the IO dispatcher.
        viewModelScope.launch(Dispatchers.IO) { SavedMediaManager.refresh(appContext) }
    }

    fun saveStatusMedia(status: StatusUpdate) {
        viewModelScope.launch {
            val op = "save_status_${status.id}"
            _busyOperations.value = _busyOperations.value + op
            try {
                SavedMediaManager.saveStatusToPhone(appContext, status)
                    .onSuccess { saved ->
                        _feedbackMessage.value =
                            if (saved.kind == "VIDEO") "Saved video to My Saved"
                            else "Saved photo to My Saved"
                    }
                    .onFailure { _feedbackMessage.value = sanitizeError(it, "Could not save status") }
            } finally {
                // Removing the key in finally clears the busy mark after success, failure or
                // cancellation.
                _busyOperations.value = _busyOperations.value - op
            }
        }
    }

    fun saveStatusSongToMyMusic(status: StatusUpdate) {
        viewModelScope.launch {
            val op = "save_status_song_${status.id}"
            _busyOperations.value = _busyOperations.value + op
            try {
                SavedMediaManager.saveSongFromStatus(appContext, status)
                    .onSuccess { saved -> _feedbackMessage.value = "Saved \"${saved.title}\" to My Music!" }
                    .onFailure { _feedbackMessage.value = sanitizeError(it, "Could not save song") }
            } finally {
                // Clears the song save key the same way, whatever the result.
                _busyOperations.value = _busyOperations.value - op
            }
        }
    }


    /**
     * Save an internet song into My Music.
     */
    fun saveInternetSongToMyMusic(song: InternetSong) {
        viewModelScope.launch {
            // A blank trackId falls back to the title, so trackId "" with title "Hello" gives
            // "save_song_Hello". Two saves that build the same id share one entry in the set.
            val id = "save_song_${song.trackId.ifBlank { song.title }}"
            // The plus operator builds a new set, so the StateFlow sees a new value and emits it
            // to collectors.
            _busyOperations.value = _busyOperations.value + id
            try {
                val result = SavedMediaManager.saveInternetSongToMyMusic(appContext, song)
                result.onSuccess { saved ->
                    _feedbackMessage.value = "Saved \"${saved.title}\" to My Music!"
                }
                result.onFailure { err ->
                    _feedbackMessage.value = sanitizeError(err, "Could not save song")
                }
            } finally {
                // Runs even if the save throws or the coroutine is cancelled, so the button's
                // loading state is always cleared.
                _busyOperations.value = _busyOperations.value - id
            }
        }
    }

    /**
     * Save chat media bytes into My Saved; the feedback message depends on
     * the kind of the saved entry.
     */
    fun saveChatMediaToPhone(messageId: String, messageType: String, fileName: String?, mimeType: String?, bytes: ByteArray, subtitle: String = "Saved from Chat") {
        viewModelScope.launch {
            val id = "save_chat_$messageId"
            _busyOperations.value = _busyOperations.value + id
            try {
                // The saved kind picks the message: AUDIO, IMAGE and VIDEO each have their own
                // text, and every other kind falls to the else text.
                SavedMediaManager.saveChatMediaToPhone(appContext, messageId, messageType, fileName, mimeType, bytes, subtitle)
                    .onSuccess { saved ->
                        _feedbackMessage.value = when (saved.kind) {
                            "AUDIO" -> "Voice note saved to My Saved"
                            "IMAGE" -> "Photo saved to My Saved"
                            "VIDEO" -> "Video saved to My Saved"
                            else -> "Document saved inside OLI OTYA"
                        }
                    }
                    .onFailure { err ->
                        _feedbackMessage.value = sanitizeError(err, "Could not save media")
                    }
            } finally {
                _busyOperations.value = _busyOperations.value - id
            }
        }
    }

    fun deleteSavedMedia(entryId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            SavedMediaManager.deleteSavedMedia(appContext, entryId)
            // Posted once the delete call returns.
            _feedbackMessage.value = "Removed from My Saved"
        }
    }

    fun refreshVaultFiles() {
        viewModelScope.launch(Dispatchers.IO) {
            _vaultFiles.value = DeviceVaultManager.listVaultFiles(appContext)
        }
    }

    fun deleteVaultFile(fileName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            DeviceVaultManager.deleteVaultFile(appContext, fileName)
            // Re-lists the folder after the delete instead of removing the name from the old list,
            // so the flow matches what is on disk.
            _vaultFiles.value = DeviceVaultManager.listVaultFiles(appContext)
        }
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun selectChat(chatId: String?) {
        _activeChatId.value = chatId
        // Mirror the open chat to the keep-alive service.
        MobiKeepAliveService.setActiveForegroundChatId(chatId)

        // Opening a chat clears its mark-unread flag.
        if (!chatId.isNullOrBlank()) {
            // A null or blank id means no chat is open, so that case skips this step.
            featureStore.clearMarkUnread(chatId)
        }

        // Save active chat context to preference
        viewModelScope.launch {
            // A null id is stored too, which records that no chat is open.
            appPreferences.setLastActiveChatId(chatId)
        }
    }

    fun setLastSelectedTab(tabIndex: Int) {
        viewModelScope.launch {
            // The index is passed to AppPreferences unchanged.
            appPreferences.setLastSelectedTab(tabIndex)
        }
    }

    companion object


    fun togglePinChat(chatId: String) {
        viewModelScope.launch { appPreferences.togglePinChat(chatId) }
    }

    fun toggleMuteChat(chatId: String) {
        viewModelScope.launch {
            // The call returns the state after toggling, so true means the chat is now muted.
            val muted = appPreferences.toggleMuteChat(chatId)
            _feedbackMessage.value = if (muted) "Notifications muted" else "Notifications unmuted"
        }
    }

    fun toggleArchiveChat(chatId: String) {
        viewModelScope.launch {
            val archived = appPreferences.toggleArchiveChat(chatId)
            _feedbackMessage.value = if (archived) "Chat archived" else "Chat unarchived"
        }
    }

    fun toggleStarMessage(messageId: String) {
        viewModelScope.launch {
            val starred = appPreferences.toggleStarMessage(messageId)
            _feedbackMessage.value = if (starred) "Message starred ★" else "Removed from starred"
        }
    }

    fun saveChatDraft(chatId: String, draftText: String) {
        // Blank ids are ignored, so no draft is ever stored under a blank key.
        if (chatId.isBlank()) return
        ChatDraftsStore.saveDraft(appContext, chatId, draftText)
        _chatDrafts.value = ChatDraftsStore.getAllDrafts(appContext)
    }

    fun clearChatDraft(chatId: String) {
        if (chatId.isBlank()) return
        ChatDraftsStore.clearDraft(appContext, chatId)
        _chatDrafts.value = ChatDraftsStore.getAllDrafts(appContext)
    }

    /** Privacy: show or hide online status. */
    fun setOnlineStatusVisible(visible: Boolean) {
        viewModelScope.launch {
            repository.setPrivacyOnlineStatusVisible(visible)
            appPreferences.setOnlineStatusVisible(visible)
            // Stored inverted because this store tracks hiding: visible=true writes false.
            featureStore.setHideOnlineStatus(!visible)
            // Presence is pushed only after both preference stores are updated, since the steps
            // run in order inside one coroutine.
            repository.updatePresence(visible, true)
            _feedbackMessage.value = if (visible) "Online status visible" else "Online status hidden"
        }
    }

    /** Turns App Lock on or off, together with the biometric lock. */
    fun setAppLockEnabled(enabled: Boolean) {
        viewModelScope.launch {
            appPreferences.setAppLockEnabled(enabled)
            featureStore.setBiometricLockEnabled(enabled)
            _feedbackMessage.value = if (enabled) "App Lock enabled" else "App Lock disabled"
        }
    }

    fun setAppLockPin(pinPlain: String?) {
        viewModelScope.launch {
            appPreferences.setAppLockPinHash(pinPlain)
            featureStore.setTwoStepPin(pinPlain)
            // Null and blank both count as clearing, so "" or "  " gives the cleared message.
            val cleared = pinPlain.isNullOrBlank()
            _feedbackMessage.value = if (cleared) "PIN lock cleared" else "Two-Step Verification PIN updated"
        }
    }

    /** Refresh on-device storage usage, overall and per chat. */
    fun refreshStorageBreakdown() {
        viewModelScope.launch(Dispatchers.IO) {
            // Totals are published before per-chat sizes, so observers may briefly see new totals
            // beside old per-chat values.
            _storageBreakdown.value = DeviceVaultManager.computeStorageBreakdown(appContext)
            val dao = MobiChatDatabase.getInstance(appContext).localChatDao()
            val perChat = DeviceVaultManager.computePerChatStorage(dao)
            _perChatStorage.value = perChat
            DeviceStorageMonitor.refresh(appContext, dao)
        }
    }

    /**
     * Auto-delete of videos older than 7 days on this device, keeping the text.
     */
    fun toggleAutoDeleteVideos30d(enabled: Boolean) {
        // The preference and the message are set on the caller's thread; only the cleanup is
        // deferred.
        featureStore.setAutoDeleteVideos30d(enabled)
        _feedbackMessage.value = if (enabled) {
            "Auto-delete videos older than 7 days enabled (text kept)"
        } else {
            "Auto-delete 7-day videos disabled"
        }
        if (enabled) {
            viewModelScope.launch(Dispatchers.IO) {
                val dao = MobiChatDatabase.getInstance(appContext).localChatDao()
                DeviceStorageMonitor.autoDeleteOldVideosKeepingText(appContext, dao, 7)
                // Runs after the cleanup so the figures reflect removed videos; it starts its own
                // IO coroutine rather than finishing inside this one.
                refreshStorageBreakdown()
            }
        }
    }




    /**
     * Written only by setPresence. Starting at null and 0 means the first online call always
     * passes the throttle.
     */
    private var lastPresenceSent: Boolean? = null
    private var lastPresenceSentAtMs: Long = 0L

    // --- HISTORY & BACKUP SETTINGS ---

    /** Deletes only large videos & old photos; all text stays. */
    fun deleteLargeMediaKeepingText(chatId: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            val freed = DeviceStorageMonitor.deleteLargeMediaKeepingText(
                appContext,
                MobiChatDatabase.getInstance(appContext).localChatDao(),
                chatId
            )
            refreshStorageBreakdown()
            // Values of 1 MiB or more show one decimal in MB, so 3,145,728 bytes gives "3.0 MB".
            // Smaller values show whole KB, so 512,000 gives "500 KB". A negative count is shown
            // as 0 KB.
            val label = if (freed >= 1024L * 1024) {
                "${"%.1f".format(freed / (1024f * 1024f))} MB"
            } else {
                "${(freed / 1024L).coerceAtLeast(0)} KB"
            }
            _feedbackMessage.value = "Cleaned big videos & old photos ($label freed, text messages kept)"
        }
    }

    fun clearSyncedCache() {
        viewModelScope.launch(Dispatchers.IO) {
            val freed = DeviceVaultManager.clearSyncedCache(appContext)
            refreshStorageBreakdown()
            // The MB figure comes from the KB count, so 2,097,152 bytes gives 2048 KB and then
            // "2.0 MB".
            val kb = (freed / 1024L).coerceAtLeast(0)
            val label = if (kb >= 1024L) "${"%.1f".format(kb / 1024f)} MB" else "$kb KB"
            _feedbackMessage.value = "Cleared cache ($label freed)"
        }
    }

    fun exportChatTranscript(chat: ChatRoom, messages: List<EncryptedMessage>) {
        viewModelScope.launch(Dispatchers.IO) {
            val dir = directoryUsers.value
            // The formatter is created on each call and used only inside this coroutine.
            val fmt = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())
            val lines = messages.map { msg ->
                val decoded = decryptMessage(chat, msg, dir)
                // A message without createdAt gets empty brackets, as in "[] Member: hi".
                val ts = msg.createdAt?.toDate()?.let { fmt.format(it) } ?: ""
                val sender = msg.senderName.ifBlank { "Member" }
                // FILE uses fileName when it is not null and falls back to the decrypted text
                // otherwise. A POLL that PollCodec cannot decode becomes "[Poll]". AUDIO with no
                // duration shows "0s".
                val body = when (msg.messageType) {
                    "FILE" -> "[File] ${msg.fileName ?: decoded.plaintext}"
                    "POLL" -> PollCodec.decode(decoded.plaintext)
                        ?.let { "[Poll] ${it.question}: ${it.options.joinToString(" | ")}" }
                        ?: "[Poll]"
                    "AUDIO" -> "[Voice note ${msg.audioDurationSec ?: 0L}s]"
                    "IMAGE" -> "[Photo] ${decoded.plaintext}"
                    "VIDEO" -> "[Video] ${decoded.plaintext}"
                    else -> decoded.plaintext
                }
                "[$ts] $sender: $body"
            }
            // A blank title falls back to the chat id. A null uri is treated as a failed export.
            val uri = DeviceVaultManager.exportChatTranscriptToFile(
                appContext,
                chat.title.ifBlank { chat.id },
                lines
            )
            if (uri != null) {
                // The UI handoff runs on the main thread. The feedback line that follows runs back
                // on the IO dispatcher.
                withContext(Dispatchers.Main) {
                    exportChatTranscriptUi(uri, chat)
                }
                _feedbackMessage.value = "Chat transcript exported to OLI OTYA Documents"
            } else {
                _feedbackMessage.value = "Could not export chat transcript"
            }
        }
    }

    // --- FEEDBACK MESSAGING ---
    fun clearFeedback() { _feedbackMessage.value = null }
    fun showFeedback(msg: String) { _feedbackMessage.value = msg }

    fun triggerWelcomeNotificationIfNeeded(profile: UserPublic) {
        viewModelScope.launch {
            // first() reads the stored flag once. The flag is marked before the notification is
            // shown, so a later call finds it already set.
            val alreadyNotified = appPreferences.welcomeNotifiedFlow.first()
            if (!alreadyNotified) {
                appPreferences.markWelcomeNotified()
                val name = profile.displayName.ifBlank { profile.username }
                MobiNotificationHelper.showWelcomeNotification(appContext, name, profile.avatarData)
            }
        }
    }

    fun syncIdentityKeyIfNeeded(myProfile: UserPublic) {
        viewModelScope.launch {
            repository.syncIdentityPublicKeyIfNeeded(myProfile)
        }
    }

    /**
     * Updates online presence. [force] bypasses the throttle; offline is only sent when forced.
     */
    fun setPresence(online: Boolean, force: Boolean = false) {
        // Unforced offline calls are always dropped. An unforced repeat of the same online value
        // within 600,000 ms is also dropped. For example, after a send at t=0, a call at t=300,000
        // is ignored and a call at t=600,000 is sent.
        if (!force && !online) return
        val now = System.currentTimeMillis()
        if (!force && lastPresenceSent == online && now - lastPresenceSentAtMs < 10 * 60 * 1000L) return
        // Both fields are updated before the launch, so rapid calls are throttled even if the
        // first repository update has not finished.
        lastPresenceSent = online
        lastPresenceSentAtMs = now
        viewModelScope.launch { PrivacySettingsCollector(this@MobiChatViewModel).emit(appPreferences.themeConfigFlow.first()); repository.updatePresence(online) }
    }


    fun refreshStorage() {
        // Runs on the IO dispatcher because it opens the database and queries device storage, and
        // callers get no result or completion signal.
        viewModelScope.launch(Dispatchers.IO) {
            DeviceStorageMonitor.refresh(
                appContext,
                MobiChatDatabase.getInstance(appContext).localChatDao()
            )
        }
    }

    fun saveOnboardingProfile(
        username: String,
        displayName: String,
        bio: String?,
        phoneNumber: String?,
        phoneVerified: Boolean,
        avatarB64: String?
    ) {
        viewModelScope.launch {
            // Raising the flag and clearing the old error before the call means a retry never
            // shows a stale error while it saves.
            _isSavingOnboarding.value = true
            _onboardingError.value = null
            try {
                val result = repository.saveProfileOnboarding(
                    username, displayName, bio, phoneNumber, phoneVerified, avatarB64
                )
                // A failure writes the same text to both the onboarding error and the general
                // feedback.
                result.onFailure { error ->
                    val friendlyError = sanitizeError(error, "Failed to save profile")
                    _onboardingError.value = friendlyError
                    _feedbackMessage.value = friendlyError
                }
                result.onSuccess {
                    _onboardingError.value = null
                    _feedbackMessage.value = "OLI OTYA profile ready!"
                }
            } finally {
                // Inside finally, so the saving flag drops even when the repository throws or the
                // coroutine is cancelled, rather than leaving the screen stuck in a saving state.
                _isSavingOnboarding.value = false
            }
        }
    }


    fun updateProfileDetails(
        username: String,
        displayName: String,
        bio: String?,
        phoneNumber: String?,
        email: String?,
        onDone: () -> Unit
    ) {
        viewModelScope.launch {
            val key = "update_profile"
            // Two overlapping calls share one "update_profile" entry. For example, {} becomes
            // {"update_profile"} on both, and the first to finish removes it while the second is
            // still running.
            _busyOperations.value = _busyOperations.value + key
            try {
                val result = repository.updateProfileDetails(username, displayName, bio, phoneNumber, email)
                result.onSuccess {
                    _feedbackMessage.value = "Profile updated!"
                    // Called only on success, after the feedback is set, so a failed update leaves
                    // the caller's screen open.
                    onDone()
                }
                result.onFailure { error ->
                    _feedbackMessage.value = sanitizeError(error, "Failed to update profile")
                }
            } finally {
                _busyOperations.value = _busyOperations.value - key
            }
        }
    }


    fun updateAvatar(avatarB64: String) {
        // No busy key or flag is tracked here, so the only outcome signal is the feedback message;
        // the same holds for updateProfileBanner.
        viewModelScope.launch {
            val result = repository.updateAvatar(avatarB64)
            result.onSuccess {
                _feedbackMessage.value = "Profile picture updated"
            }
            result.onFailure { error ->
                _feedbackMessage.value = sanitizeError(error, "Failed to update photo")
            }
        }
    }

    fun updateProfileBanner(bannerB64: String) {
        viewModelScope.launch {
            val result = repository.updateProfileBanner(bannerB64)
            result.onSuccess {
                _feedbackMessage.value = "Profile banner updated"
            }
            result.onFailure { error ->
                _feedbackMessage.value = sanitizeError(error, "Failed to update banner")
            }
        }
    }


    fun updateThemeAndIcon(
        darkMode: DarkModePreference,
        accentColor: AccentColorOption,
        iconStyle: IconStyleOption,
        language: AppLanguage,
        chatWallpaper: ChatWallpaperOption,
        soundEnabled: Boolean,
        autoUpdateEnabled: Boolean,
        clearCustomWallpaper: Boolean = false
    ) {
        viewModelScope.launch(
            block = ThemeAndIconUpdate(
                clearCustomWallpaper, this, darkMode, accentColor, iconStyle, language,
                chatWallpaper, soundEnabled, autoUpdateEnabled
            )
        )
    }

    fun setCustomChatWallpaper(path: String?) {
        // Null or blank clears the stored path and the saved files; this runs on IO, like the
        // splash video setter below.
        viewModelScope.launch(Dispatchers.IO) {
            applyCustomChatWallpaper(path)
        }
    }

    fun updateFontStyle(fontStyle: FontStyleOption) {
        viewModelScope.launch {
            appPreferences.setFontStyle(fontStyle)
            // The message is built from the option's label, so it matches the name the user
            // picked.
            _feedbackMessage.value = "Font style set to ${fontStyle.label}"
        }
    }

    fun setCustomSplashVideo(path: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            applyCustomSplashVideo(path)
        }
    }



    fun scanContacts() {

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Runs for the current user's id before any hashing or syncing starts.
                SavedContactsStore.load(appContext, currentUserId)
                // The same dial code is used to normalise device numbers and as the fallback for
                // saved contacts that store none.
                val dial = defaultCountryDial()

                // 1. Read the device contacts and put them into the raw device contacts holder
                val entries = ContactsScanner.extractDeviceContactEntries(appContext, dial)
                _rawDeviceContacts.value = entries

                // 2. Hash saved contacts, falling back to the default dial code when none is stored
                val savedHashes = savedContacts.value.flatMap { saved ->
                    ContactsScanner.hashVariantsForPhone(saved.phoneDisplay, saved.countryDial.ifBlank { dial })
                }

                // 3. Extract all hashed variants from the device and append the saved hashes
                val allLocalHashes = (entries.flatMap { contact -> contact.hashVariants } + savedHashes).distinct()

                // 4. Match them against the directory
                if (allLocalHashes.isNotEmpty()) {
                    // Runs only when there is at least one hash, so an empty directory query is
                    // never made.
                    val matchedUsers = repository.matchPhoneHashesInDirectory(allLocalHashes)
                    if (matchedUsers.isNotEmpty()) {
                        // 5. Store the matched users with the saved contacts
                        SavedContactsStore.syncMatchedUsers(
                            appContext, 
                            currentUserId, 
                            matchedUsers, 
                            dial
                        )
                    }
                }
            } catch (ce: CancellationException) {
                // Rethrown so that cancelling viewModelScope still stops the coroutine instead of
                // being swallowed by the general catch below.
                throw ce
            } catch (e: Exception) {
                // Other failures are only logged, and no feedback message is set for the user.
                Log.w("MobiChatVM", "Contact scan skipped: ${e.message}")
            }
        }
    }

    /** Opens or creates a 1:1 chat with the given peer. */
    fun openDirectChat(peer: UserPublic, onOpened: (String) -> Unit) {
        viewModelScope.launch {
            // The active chat id is set before onOpened runs, so observers already see it when the
            // callback fires.
            repository.openOrCreateDirectChat(peer).onSuccess { chatId ->
                _activeChatId.value = chatId
                onOpened(chatId)
            }.onFailure { e ->
                _feedbackMessage.value = sanitizeError(e, "Could not open chat")
            }
        }
    }

    /**
     * The label and callback have defaults, so a caller can pass only the query.
     */
    fun startChatByPhoneOrName(query: String, labelOverride: String = "", onOpened: (String) -> Unit = {}) {
        viewModelScope.launch {
            val key = "start_phone_chat"
            _busyOperations.value += key
            try {
                repository.startChatByPhoneOrName(query, labelOverride).onSuccess { chatId ->
                    _activeChatId.value = chatId
                    onOpened(chatId)
                }.onFailure { e ->
                    val msg = e.message ?: ""
                    // For example, a failure message "NOT_ON_OZARA:Book club" is shown as "Book
                    // club is not using OZARA+ yet — Add Contact & Invite!".
                    _feedbackMessage.value = if (msg.startsWith("NOT_ON_OZARA:")) {
                        "${msg.removePrefix("NOT_ON_OZARA:")} is not using OZARA+ yet — Add Contact & Invite!"
                    } else {
                        sanitizeError(e, "Enter a phone number or group name")
                    }
                }
            } finally {
                _busyOperations.value -= key
            }
        }
    }

    fun createGroup(
        title: String,
        members: List<String>,
        groupColorHex: String,
        isPublic: Boolean,
        onCreated: (String) -> Unit
    ) {
        viewModelScope.launch {
            val key = "create_group"
            _busyOperations.value += key
            try {
                // The fourth argument is always an empty string here.
                repository.createGroupChat(title, members, groupColorHex, "", isPublic).onSuccess { chatId ->
                    _activeChatId.value = chatId
                    // The success message is set before onCreated, so it is already in place when
                    // the caller navigates.
                    _feedbackMessage.value = "Group created!"
                    onCreated(chatId)
                }.onFailure { e ->
                    _feedbackMessage.value = sanitizeError(e, "Failed to create group")
                }
            } finally {
                _busyOperations.value -= key
            }
        }
    }



    // === Group Chat & Loading Status ===

    // Member Management
    fun joinPublicGroup(chat: ChatRoom, onJoined: (String) -> Unit) {
        viewModelScope.launch {
            // The key carries the chat id, so joins of different groups appear as separate entries
            // in the busy set.
            val busyKey = "join_group_${chat.id}"
            _busyOperations.value = _busyOperations.value + busyKey
            try {
                val result = repository.joinPublicGroup(chat)
                // Either way onJoined gets the full returned string, prefix included.
                result.onSuccess { s ->
                    // A "PENDING:" prefix means the group needs admin approval
                    if (s.startsWith("PENDING:")) {
                        // For example "PENDING:Hikers" gives the message "Join request sent to
                        // Hikers admins" and leaves the active chat unchanged.
                        val gName = s.removePrefix("PENDING:")
                        _feedbackMessage.value = "Join request sent to $gName admins"
                        onJoined(s)
                    } else {
                        // Without the prefix the returned string is treated as a chat id and
                        // becomes the active chat.
                        _activeChatId.value = s
                        _feedbackMessage.value = "Joined public group!"
                        onJoined(s)
                    }
                }
                result.onFailure { e ->
                    _feedbackMessage.value = sanitizeError(e, "Could not join group")
                }
            } finally {
                // The finally block runs after success, failure or cancellation, so the busy key
                // never stays in the set once the coroutine ends.
                _busyOperations.value = _busyOperations.value - busyKey
            }
        }
    }

    fun addMemberToGroup(chat: ChatRoom, newMember: UserPublic, actorName: String) {
        viewModelScope.launch {
            // Passes whatever directoryUsers holds at the moment the coroutine runs, not a later
            // update.
            val result = repository.addMemberToGroup(chat, newMember, directoryUsers.value, actorName)
            result
                .onSuccess {
                    _feedbackMessage.value = "Added @${newMember.username} to ${chat.title}"
                }
                .onFailure { err ->
                    _feedbackMessage.value = sanitizeError(err, "Failed to add member")
                }
        }
    }

    /**
     * Updates group permissions with error handling.
     */
    fun updateGroupSettings(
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
        onDone: () -> Unit = {}
    ) {
        viewModelScope.launch {
            val busyKey = "group_settings_${chatId}"
            _busyOperations.value = _busyOperations.value + busyKey
            try {
                // The nullable options are forwarded unchanged, so null reaches the repository as
                // is.
                val result = repository.updateGroupSettings(
                    chatId, whoCanSend, whoCanEdit, whoCanAdd, approveNewMembers, allowViewOnce,
                    isPublic, approvePosts, disappearingSec, slowModeSec
                )
                result
                    .onSuccess {
                        _feedbackMessage.value = "Group settings updated"
                        // onDone runs only on success; on failure the caller gets just the
                        // feedback message.
                        onDone()
                    }
                    .onFailure { err ->
                        _feedbackMessage.value = sanitizeError(err, "Failed to update group settings")
                    }
            } finally {
                _busyOperations.value = _busyOperations.value - busyKey
            }
        }
    }

    fun setChatDisappearingTimer(chatId: String, disappearingSec: Long) {
        viewModelScope.launch {
            val result = repository.setChatDisappearingTimer(chatId, disappearingSec)
            result
                .onSuccess {
                    // Reports in buckets, not the exact value: 0 or less turns it off, 86400 gives
                    // the 24-hour text, 604800 gives the 7-day text.
                    _feedbackMessage.value = when {
                        disappearingSec <= 0L -> "Disappearing messages turned off"
                        disappearingSec <= 24 * 3600L -> "Disappearing timer set to 24 hours"
                        else -> "Disappearing timer set to 7 days"
                    }
                }
                .onFailure { err ->
                    _feedbackMessage.value = sanitizeError(err, "Only chat admins can update timer")
                }
        }
    }


    // ========== GROUP CUSTOMIZATION ==========

    fun customizeGroup(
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
        onDone: () -> Unit
    ) {
        viewModelScope.launch {
            // Keys embed the target id, so chatId "42" gives "customize_group_42" and work on
            // different chats is tracked separately; adding a key already in the set leaves the
            // set unchanged.
            val busyKey = "customize_group_$chatId"
            _busyOperations.value = _busyOperations.value + busyKey
            try {
                val result = repository.customizeGroup(
                    chatId, groupName, description, groupColorHex,
                    groupWhatsApp, groupLocation, cinemaName, cinemaLayout,
                    featuredMovieId, showMoviePrice, showMovieRating, showMovieViews,
                    avatarData, bannerData
                )
                // A Result is either success or failure, so exactly one of this branch and the
                // exceptionOrNull branch below runs; onDone is called only on success, after the
                // message is set.
                if (result.isSuccess) {
                    _feedbackMessage.value = "Group customization saved!"
                    onDone()
                }
                result.exceptionOrNull()?.let {
                    _feedbackMessage.value = sanitizeError(it, "Failed to save customization")
                }
            } finally {
                // Done in finally so the key is removed even when the repository call throws or
                // the coroutine is cancelled; otherwise the busy flag would stay set.
                _busyOperations.value = _busyOperations.value - busyKey
            }
        }
    }

    /**
     * Follows the same steps as customizeGroup but uses its own "reset_group_" key, so a reset and
     * a customization of the same chat count as separate busy operations.
     */
    fun resetGroupCustomization(chatId: String, onDone: () -> Unit) {
        viewModelScope.launch {
            val busyKey = "reset_group_$chatId"
            _busyOperations.value = _busyOperations.value + busyKey
            try {
                val result = repository.resetGroupCustomization(chatId)
                if (result.isSuccess) {
                    _feedbackMessage.value = "Group reset to OZARA+ default"
                    onDone()
                }
                result.exceptionOrNull()?.let {
                    _feedbackMessage.value = sanitizeError(it, "Failed to reset group")
                }
            } finally {
                _busyOperations.value = _busyOperations.value - busyKey
            }
        }
    }

    // ========== PENDING POSTS (Admin Approval) ==========

    fun submitPendingPost(
        chat: ChatRoom,
        sender: UserPublic,
        messageType: String,
        content: String,
        mediaB64: String?
    ) {
        viewModelScope.launch {
            // Keyed by chat id, so chat "7" gives "pending_post_submit_7". No callback is taken,
            // so success reaches the caller only through the feedback message.
            val busyKey = "pending_post_submit_${chat.id}"
            _busyOperations.value = _busyOperations.value + busyKey
            try {
                val result = repository.submitPendingPost(
                    chat, sender, messageType, content, mediaB64
                )
                if (result.isSuccess) {
                    _feedbackMessage.value = "Waiting for admin approval"
                }
                result.exceptionOrNull()?.let {
                    _feedbackMessage.value = sanitizeError(it, "Could not submit post for approval")
                }
            } finally {
                _busyOperations.value = _busyOperations.value - busyKey
            }
        }
    }

    fun reviewPendingPost(
        chat: ChatRoom,
        post: PendingGroupPost,
        approve: Boolean
    ) {
        viewModelScope.launch {
            // Keyed by post id rather than chat id, so several posts in one chat can be reviewed
            // at once and each shows its own busy state.
            val busyKey = "pending_post_${post.id}"
            _busyOperations.value = _busyOperations.value + busyKey
            try {
                // Reads the current value of directoryUsers when the coroutine runs and hands it
                // to the repository along with the approve flag.
                val currentUsers = directoryUsers.value
                val result = repository.reviewPendingPost(
                    chat, post, approve, currentUsers
                )
                if (result.isSuccess) {
                    // The approve flag picks the text: true gives "Post approved & published" and
                    // false gives "Post declined".
                    _feedbackMessage.value = if (approve) "Post approved & published" else "Post declined"
                }
                result.exceptionOrNull()?.let {
                    _feedbackMessage.value = sanitizeError(it, "Action failed")
                }
            } finally {
                // Clearing the key in finally covers every exit path, including a thrown exception
                // or cancellation.
                _busyOperations.value = _busyOperations.value - busyKey
            }
        }
    }


    fun startOrResumeAppUpdate(url: String) {
        com.example.storage.AppUpdateManager.startOrResumeDownload(appContext, url, viewModelScope)
    }

    fun pauseAppUpdate() {
        com.example.storage.AppUpdateManager.pauseDownload()
    }

    fun cancelAppUpdate() {
        com.example.storage.AppUpdateManager.cancelDownload(appContext)
    }

    fun snoozeUpdateFor24Hours() {
        viewModelScope.launch {
            appPreferences.snoozeUpdateFor24Hours()
        }
    }

    fun triggerManualUpdateCheck() {
        // When triggered manually, issue a toast via feedback if they are already up-to-date,
        // or trigger the visual prompt check if an update is available.
        val config = appUpdateConfig.value
        // A null config, when none has arrived yet or nothing is collecting, takes the else branch
        // and reports the app as up to date.
        if (config != null && com.example.storage.AppUpdateManager.isUpdateAvailable(config)) {
            _manualUpdatePopupTrigger.value += 1
        } else {
            _feedbackMessage.value = "You are on the latest version (v12.0)"
        }
    }

    fun updateGroupInfo(chatId: String, title: String, description: String, onDone: () -> Unit) {
        viewModelScope.launch {
            val key = "group_info_$chatId"
            // Assigns a new set instead of mutating it, so the StateFlow sees a changed value and
            // emits it.
            _busyOperations.value = _busyOperations.value + key
            try {
                repository.updateGroupInfo(chatId, title, description)
                    .onSuccess {
                        _feedbackMessage.value = "Group info updated"
                        // onDone runs only on success, after the message is set.
                        onDone()
                    }
                    .onFailure {
                        _feedbackMessage.value = sanitizeError(it, "Failed to update group info")
                    }
            } finally {
                // Runs in finally so the key is cleared on failure, exception or cancellation
                // alike.
                _busyOperations.value = _busyOperations.value - key
            }
        }
    }

    fun updateGroupAvatar(chatId: String, avatarB64: String) {
        viewModelScope.launch {
            // Unlike updateGroupInfo, this adds no busy key, so the UI gets only the final
            // message.
            repository.updateGroupAvatar(chatId, avatarB64)
                .onSuccess {
                    _feedbackMessage.value = "Group icon updated"
                }
                .onFailure {
                    _feedbackMessage.value = sanitizeError(it, "Failed to update group icon")
                }
        }
    }

    fun updateGroupBanner(chatId: String, bannerB64: String) {
        viewModelScope.launch {
            repository.updateGroupBanner(chatId, bannerB64)
                .onSuccess {
                    _feedbackMessage.value = "Group banner updated"
                }
                .onFailure {
                    _feedbackMessage.value = sanitizeError(it, "Failed to update group banner")
                }
        }
    }

    fun setMemberAdminRole(chat: com.example.data.ChatRoom, targetUid: String, makeAdmin: Boolean, actor: com.example.data.UserPublic, targetName: String) {
        viewModelScope.launch {
            repository.setMemberAdminRole(chat, targetUid, makeAdmin, actor, targetName)
                .onSuccess {
                    // The wording follows makeAdmin, so one call handles both promotion and
                    // dismissal.
                    _feedbackMessage.value = if (makeAdmin) "$targetName is now Admin" else "$targetName dismissed as Admin"
                }
                .onFailure {
                    _feedbackMessage.value = sanitizeError(it, "Failed to change role")
                }
        }
    }

    fun removeGroupMember(chat: com.example.data.ChatRoom, targetUid: String, actor: com.example.data.UserPublic, targetName: String) {
        viewModelScope.launch {
            repository.removeGroupMember(chat, targetUid, actor, targetName)
                .onSuccess {
                    _feedbackMessage.value = "Removed $targetName"
                }
                .onFailure {
                    _feedbackMessage.value = sanitizeError(it, "Failed to remove member")
                }
        }
    }




    fun approveOrDeclinePendingMember(
        chat: ChatRoom,
        targetUid: String,
        approve: Boolean,
        actor: UserPublic,
        targetUser: UserPublic?,
    ) {
        viewModelScope.launch {
            // The key depends only on targetUid, so the busy state is tracked per target user and
            // not per chat.
            val busyKey = "pending_member_$targetUid"
            // The key is added before the repository call and removed in finally, so it clears
            // after success, failure or cancellation alike.
            _busyOperations.value = _busyOperations.value + busyKey
            try {
                // Passes the directory users as they are at this moment, not a live stream.
                repository.approveOrDeclinePendingMember(chat, targetUid, approve, actor, targetUser, directoryUsers.value)
                    .onSuccess {
                        _feedbackMessage.value = if (approve) "Member approved" else "Request declined"
                    }
                    .onFailure { _feedbackMessage.value = sanitizeError(it, "Action failed") }
            } finally {
                _busyOperations.value = _busyOperations.value - busyKey
            }
        }
    }

    fun resetGroupInviteCode(chatId: String) {
        viewModelScope.launch {
            repository.resetGroupInviteCode(chatId)
                .onSuccess { _feedbackMessage.value = "Group invite link reset" }
                .onFailure { _feedbackMessage.value = sanitizeError(it, "Could not reset link") }
        }
    }

    fun joinGroupViaInviteLink(linkOrId: String, onJoined: (String) -> Unit) {
        viewModelScope.launch {
            repository.joinGroupViaInviteLink(linkOrId)
                .onSuccess { result ->
                    if (result.startsWith("PENDING:")) {
                        // For a result of "PENDING:3", admins becomes "3" and the message reads
                        // "Join request sent to 3 admins"; no chat is activated in this case.
                        val admins = result.removePrefix("PENDING:")
                        _feedbackMessage.value = "Join request sent to $admins admins"
                    } else {
                        // Any result without the prefix is treated as the joined chat id and made
                        // active before onJoined runs.
                        _activeChatId.value = result
                        _feedbackMessage.value = "Joined group!"
                        onJoined(result)
                    }
                }
                .onFailure { _feedbackMessage.value = sanitizeError(it, "Could not join group") }
        }
    }

    fun pinOrUnpinChatMessage(chatId: String, messageId: String?, preview: String?, pinnedByName: String?) {
        viewModelScope.launch {
            repository.pinOrUnpinChatMessage(chatId, messageId, preview, pinnedByName)
                .onSuccess {
                    // A null messageId means the call unpinned, so the message text follows that
                    // argument.
                    _feedbackMessage.value = if (messageId == null) "Message unpinned" else "Message pinned"
                }
                .onFailure { _feedbackMessage.value = sanitizeError(it, "Could not update pin") }
        }
    }

    /**
     * Returns the remaining cooldown in seconds for the current user in this chat, or 0 if they can send.
     * Always 0 for admins/owners (slow mode exempts them).
     */
    fun slowModeRemainingSeconds(chat: ChatRoom): Int {
        if (chat.slowModeSec <= 0 || chat.isAdminOrOwner(currentUserId)) return 0
        // With no recorded send for this chat, the user can send at once.
        val lastSent = lastSentAtMsByChat[chat.id] ?: return 0
        // Integer division drops partial seconds, so a send 12.5 s ago counts as 12 s elapsed.
        val elapsedSec = ((System.currentTimeMillis() - lastSent) / 1000L).toInt()
        // With slowModeSec 30 and 12 s elapsed this returns 18; once elapsed passes 30 the result
        // stays at 0.
        return (chat.slowModeSec - elapsedSec).coerceAtLeast(0)
    }

    fun votePoll(chatId: String, messageId: String, optionIndex: Int, allowMultiple: Boolean) {
        // Votes and reactions run on the IO dispatcher and set a message only on failure.
        viewModelScope.launch(Dispatchers.IO) {
            repository.votePoll(chatId, messageId, optionIndex, allowMultiple)
                .onFailure { _feedbackMessage.value = sanitizeError(it, "Could not record vote") }
        }
    }

    fun toggleReaction(chatId: String, messageId: String, emoji: String) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.toggleMessageReaction(chatId, messageId, emoji)
                .onFailure { _feedbackMessage.value = sanitizeError(it, "Could not add reaction") }
        }
    }



    /**
     * Edits the text of a message. On success the decrypted-text cache is
     * cleared so the new text is shown; on failure a feedback message is set.
     */
    fun editMessage(chatId: String, messageId: String, newText: String) {
        // The result is handled inside the coroutine, so feedback is set from the IO thread once
        // the edit finishes.
        viewModelScope.launch(Dispatchers.IO) {
            repository.editTextMessage(chatId, messageId, newText)
                .onSuccess {
                    // Every chat's cached plaintext is dropped, so all visible messages are
                    // decrypted again on next display.
                    decryptedTextCache.evictAll()
                    _feedbackMessage.value = "Message edited"
                }
                .onFailure { error ->
                    _feedbackMessage.value = sanitizeError(error, "Could not edit message")
                }
        }
    }

    /**
     * Central send path. Encrypts and writes a message, and keeps an
     * OPTIMISTIC local copy in [_optimisticMessages] under a client-generated
     * id until the repository write finishes.
     *
     * @param audioDurationSec length of a voice note.
     * @param replyToId/replyToSender/replyToText quote a prior message.
     * @param viewOnce marks a media message as open-once.
     * @param forwarded marks a message as forwarded from another chat.
     */
    fun sendMessage(
        chat: ChatRoom,
        sender: UserPublic,
        peer: UserPublic?,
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
        // Optional Base64 thumbnail preview.
        thumbnailB64: String? = null,
        stickerId: String? = null,
        gifId: String? = null
    ) {
        // Slow-mode gate: instant local feedback on the cooldown. SYSTEM
        // messages are exempt.
        val waitSec = slowModeRemainingSeconds(chat)
        // A wait of 0 or less passes. With 3 seconds left, the user sees "wait 3s" and the method
        // returns before the send time is recorded, so a blocked attempt does not restart the
        // cooldown.
        if (waitSec > 0 && messageType != "SYSTEM") {
            _feedbackMessage.value = "Slow mode active: wait ${waitSec}s before sending"
            return
        }
        // The time is stored before the write starts, so a send that later fails still counts
        // toward the cooldown.
        if (messageType != "SYSTEM") {
            lastSentAtMsByChat[chat.id] = System.currentTimeMillis()
        }

        // The random UUID serves as both the placeholder's id and the client message id, which is
        // how the coroutine later finds and removes exactly this copy.
        val optimisticId = java.util.UUID.randomUUID().toString()
        // Honor the room's disappearing-messages window on the optimistic
        // copy too, so a vanishing message shows with its timer.
        val optimisticDeleteAt = if (chat.disappearingSec > 0L && messageType != "SYSTEM")
            // For example, a 30-second window gives now + 30000 ms; 0 means the copy never
            // expires, and SYSTEM messages always get 0.
            System.currentTimeMillis() + chat.disappearingSec * 1000L else 0L

        // Optimistic display text: small media is shown inline as Base64;
        // otherwise the text, the file name or the message type.
        val optimisticCipherText = when {
            // A 200000-byte file fits, so its Base64 form is shown inline; at 500000 bytes the
            // text, file name or type is shown instead.
            fileBytes != null && fileBytes.size <= 360_000 ->
                Base64.encodeToString(fileBytes, Base64.NO_WRAP)
            text.isNotBlank() -> text
            else -> fileName ?: messageType
        }
        val optimisticEncryptionIv = when {
            // Uses the same 360000 boundary as the text choice above: 360000 bytes gives PLAINB64
            // with inline Base64, and 360001 gives CHUNKED_V1 with no inline bytes.
            fileBytes != null && fileBytes.size > 360_000 -> "CHUNKED_V1"
            fileBytes != null -> "PLAINB64"
            else -> "PLAINTEXT"
        }

        // The sender is added to memberUids and then deduplicated, so it appears once even if
        // already a member, and readByUids starts with the sender alone.
        val optimisticMessage = EncryptedMessage(
            id = optimisticId,
            chatId = chat.id,
            senderId = sender.userId,
            senderName = sender.displayName,
            memberUids = (chat.memberUids + sender.userId).distinct(),
            messageType = messageType,
            ciphertextB64 = optimisticCipherText,
            ivB64 = optimisticEncryptionIv,
            encryptionScheme = PLAIN_SCHEME,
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
            deliveryState = "SENT",
            readByUids = listOf(sender.userId),
            thumbnailB64 = thumbnailB64,
            stickerId = stickerId,
            gifId = gifId,
            disappearAtMs = optimisticDeleteAt,
            createdAt = Timestamp.now(),
            updatedAt = Timestamp.now()
        )
        // Mark the message as pending until the repository write resolves.
        _pendingSendIds.update { it + optimisticId }

        // Show the optimistic copy right away, before the send coroutine starts.
        _optimisticMessages.update { current ->
            val immOpt = current.toMutableMap()
            // Appending keeps several quick sends to the same chat in the order they were made.
            immOpt[chat.id] = (immOpt[chat.id] ?: emptyList()) + optimisticMessage
            // Returning a new map instead of mutating the old one is what lets collectors of the
            // flow see the change.
            immOpt
        }

        // The cooldown check and the optimistic insert above run on the caller's thread before
        // this coroutine starts, so the copy is visible even if the write takes long.
        viewModelScope.launch(Dispatchers.IO) {
            // The optimistic id is passed on as the client message id.
            var result = repository.sendEncryptedMessage(
                chat = chat,
                sender = sender,
                peer = peer,
                allUsers = directoryUsers.value,
                messageType = messageType,
                text = text,
                fileName = fileName,
                fileMimeType = fileMimeType,
                fileBytes = fileBytes,
                audioDurationSec = audioDurationSec,
                waveform = waveform,
                replyToId = replyToId,
                replyToSender = replyToSender,
                replyToText = replyToText,
                viewOnce = viewOnce,
                forwarded = forwarded,
                thumbnailB64 = thumbnailB64,
                stickerId = stickerId,
                gifId = gifId,
                clientMessageId = optimisticId
            )
            // Retry once after a short delay on failure.
            if (result.isFailure) {
                // At most two attempts are made, 500 ms apart, and both reuse the same client
                // message id.
                delay(500L)
                result = repository.sendEncryptedMessage(
                    chat = chat,
                    sender = sender,
                    peer = peer,
                    allUsers = directoryUsers.value,
                    messageType = messageType,
                    text = text,
                    fileName = fileName,
                    fileMimeType = fileMimeType,
                    fileBytes = fileBytes,
                    audioDurationSec = audioDurationSec,
                    waveform = waveform,
                    replyToId = replyToId,
                    replyToSender = replyToSender,
                    replyToText = replyToText,
                    viewOnce = viewOnce,
                    forwarded = forwarded,
                    thumbnailB64 = thumbnailB64,
                    stickerId = stickerId,
                    gifId = gifId,
                    clientMessageId = optimisticId
                )
            }

            // Whatever the outcome, clear this id from the in-flight set so the
            // "sending…" indicator stops as soon as the write resolves.
            _pendingSendIds.update { it - optimisticId }

            // Remove the optimistic copy for this chat.
            _optimisticMessages.update { current ->
                val updatedOpt = current.toMutableMap()
                // Filtering by id leaves other in-flight placeholders for the same chat in place.
                val currentChatOpt = updatedOpt[chat.id] ?: emptyList()
                val filteredOpt = currentChatOpt.filterNot { it.id == optimisticId }
                // Dropping the key when the list empties keeps the rule that a present key always has
                // at least one message.
                if (filteredOpt.isEmpty()) updatedOpt.remove(chat.id) else updatedOpt[chat.id] = filteredOpt
                updatedOpt
            }

            // Refresh the vault file list.
            refreshVaultFiles()

            // Only a failure produces feedback, and it uses the error from the second attempt; a
            // success sets no message.
            result.onFailure { error ->
                _feedbackMessage.value = sanitizeError(error, "Message failed to send")
            }
        }
    }

    /**
     * Loads the media bytes attached to a message on the IO dispatcher.
     * Suspends — call from a coroutine.
     */
    suspend fun loadMessageMediaBytes(chatId: String, message: EncryptedMessage): ByteArray? =
        withContext(Dispatchers.IO) { repository.loadMessageMediaBytes(chatId, message) }

    /** Marks a view-once message as opened; the result is ignored. */
    fun markViewOnceOpened(chatId: String, messageId: String) {
        // The coroutine belongs to viewModelScope, so it is cancelled if the view model is cleared
        // before the call finishes.
        viewModelScope.launch(Dispatchers.IO) { repository.markViewOnceOpened(chatId, messageId) }
    }


    /**
     * This is fire-and-forget: the repository result is dropped and no feedback is set.
     */
    fun reportViewOnceScreenshot(chatId: String, messageId: String, viewerName: String) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.reportViewOnceScreenshot(chatId, messageId, viewerName)
        }
    }

    fun setTypingState(chatId: String, isTyping: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            repository.setTypingState(chatId, isTyping)
        }
    }

    fun sendUniversalMessage(
        sender: UserPublic,
        messageType: String,
        text: String,
        mediaBytes: ByteArray? = null,
        audioDurationSec: Long? = null,
        replyToId: String? = null,
        replyToSender: String? = null,
        replyToText: String? = null,
        forwarded: Boolean = false
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.sendUniversalMessage(
                sender,
                messageType,
                text,
                mediaBytes?.let { Base64.encodeToString(it, Base64.NO_WRAP) },
                audioDurationSec,
                replyToId,
                replyToSender,
                replyToText,
                forwarded
            )
            // A Result is either a success or a failure, so exactly one of this check and the
            // exceptionOrNull branch below sets the feedback.
            if (result.isSuccess) {
                _feedbackMessage.value = "Message sent"
            }
            result.exceptionOrNull()?.let {
                _feedbackMessage.value = sanitizeError(it, "Failed to send message")
            }
        }
    }

    fun deleteUniversalMessage(messageId: String) {
        // Hidden locally right away, before the remote delete finishes
        _deletedUniversalIds.value = _deletedUniversalIds.value + messageId
        // If the remote delete fails, the id stays in _deletedUniversalIds, so the message stays
        // hidden on this device.
        viewModelScope.launch(Dispatchers.IO) {
            val result = repository.deleteUniversalMessage(messageId)
            if (result.isSuccess) {
                _feedbackMessage.value = "Message deleted"
            }
            result.exceptionOrNull()?.let {
                _feedbackMessage.value = sanitizeError(it, "Deleted from device")
            }
        }
    }

    fun forwardMessage(
        targetChats: List<String>,
        sender: UserPublic,
        decrypted: DecryptedChatMessage,
        toUniversal: Boolean
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            // Targets are forwarded one after another with one repository call each, and each
            // result overwrites the feedback. For targets A and B, where A fails and B succeeds,
            // the final text is "Message forwarded". An empty list makes no calls and leaves the
            // feedback unchanged.
            for (targetId in targetChats) {
                val result = repository.forwardMessage(decrypted, sender, targetId, toUniversal)
                if (result.isSuccess) {
                    _feedbackMessage.value = "Message forwarded"
                }
                result.exceptionOrNull()?.let {
                    _feedbackMessage.value = sanitizeError(it, "Failed to forward message")
                }
            }
        }
    }

    /**
     * Marks the given messages of the chat as read.
     */
    fun markMessagesRead(chatId: String, messages: List<DecryptedChatMessage>) {
        viewModelScope.launch(Dispatchers.IO) {
            // isRead = true makes the shared repository method record the read state.
            repository.markMessagesDeliveredOrRead(chatId, messages, isRead = true)
        }
    }

    fun leaveGroup(chatId: String, actorName: String = "Member", onLeft: () -> Unit = {}) {
        viewModelScope.launch(Dispatchers.IO) {
            // The active chat is cleared before the repository call, so it is dropped even when
            // leaving fails.
            if (_activeChatId.value == chatId) _activeChatId.value = null
            val result = repository.leaveGroup(chatId, actorName)
            if (result.isSuccess) {
                _feedbackMessage.value = "Left group"
                // onLeft runs only on success, and it is switched to the main thread before it
                // runs.
                withContext(Dispatchers.Main) { onLeft() }
            }
            result.exceptionOrNull()?.let {
                _feedbackMessage.value = sanitizeError(it, "Failed to leave group")
            }
        }
    }

    fun deleteChat(chatId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // As in leaveGroup, a matching active chat is cleared whether or not the delete
            // succeeds.
            if (_activeChatId.value == chatId) _activeChatId.value = null
            val result = repository.deleteChat(chatId)
            if (result.isSuccess) {
                _feedbackMessage.value = "Chat deleted"
            }
            result.exceptionOrNull()?.let {
                _feedbackMessage.value = sanitizeError(it, "Failed to delete chat")
            }
        }
    }

    fun resetAppData() {
        viewModelScope.launch(Dispatchers.IO) {
            // In-memory state and both caches are cleared first, then the preferences, and only
            // then is the repository reset, so local state is gone even if the reset fails.
            _activeChatId.value = null
            _optimisticMessages.value = emptyMap()
            _pendingSendIds.value = emptySet()
            _deletedUniversalIds.value = emptySet()
            decryptedTextCache.evictAll()
            decryptedMediaCache.evictAll()
            appPreferences.clearAll()
            val result = repository.resetLocalAppData()
            if (result.isSuccess) {
                // refreshVaultFiles is called only after a successful reset.
                refreshVaultFiles()
                _feedbackMessage.value = "App data reset cleanly"
            }
            result.exceptionOrNull()?.let {
                _feedbackMessage.value = sanitizeError(it, "Failed to reset app data")
            }
        }
    }



    /* Posts a status update that expires after the given number of hours */
    fun postStatus(
        user: UserPublic,
        caption: String,
        bgHex: String,
        feeling: String,
        mediaType: String,
        mediaB64: String?,
        videoB64: String?,
        songTitle: String?,
        songTrackId: String?,
        songAudioB64: String?,
        songArtist: String?,
        songPreviewUrl: String?,
        songArtworkUrl: String?,
        expiryHours: Int,
        onPosted: () -> Unit
    ) {
        viewModelScope.launch {
            val result = repository.postStatus(
                user, caption, bgHex, feeling, mediaType,
                mediaB64, videoB64,
                songTitle, songTrackId, songAudioB64, songArtist, songPreviewUrl, songArtworkUrl,
                expiryHours
            )
            // A Result is either a success or a failure, so exactly one of the two feedback
            // branches below sets the message.
            if (result.isSuccess) {
                _feedbackMessage.value = "Status posted (expires in ${expiryHours}h)!"
                // onPosted runs only after a successful post, once the message is set; on failure
                // the caller is never called back.
                onPosted()
            }
            result.exceptionOrNull()?.let {
                _feedbackMessage.value = sanitizeError(it, "Failed to post status")
            }
        }
    }

    /* Toggles the like on a status */
    fun toggleLikeStatus(statusId: String, currentlyLiked: Boolean) {
        viewModelScope.launch {
            // No message is set on success here; only a failure changes the feedback flow, and
            // currentlyLiked is forwarded unchanged rather than flipped.
            val result = repository.toggleLikeStatus(statusId, currentlyLiked)
            result.exceptionOrNull()?.let {
                _feedbackMessage.value = sanitizeError(it, "Could not update like")
            }
        }
    }

    /* Deletes a status */
    fun deleteStatus(statusId: String) {
        viewModelScope.launch {
            val result = repository.deleteStatus(statusId)
            if (result.isSuccess) {
                _feedbackMessage.value = "Status deleted"
            }
            result.exceptionOrNull()?.let {
                _feedbackMessage.value = sanitizeError(it, "Failed to delete status")
            }
        }
    }

    /* Marks a status as viewed */
    fun markStatusViewed(status: StatusUpdate) {
        viewModelScope.launch(Dispatchers.IO) {
            // Forwards the caller's copy of viewerUids; the call's outcome is not read, so nothing
            // is reported either way.
            repository.markStatusViewed(status.id, status.userId, status.viewerUids)
        }
    }

    /** Refreshes the status tab and its viewers, at most once per [minIntervalMs]. */
    fun refreshStatusViewersNow(minIntervalMs: Long = 3_000L) {
        val uid = currentUserId
        // With a blank id no refresh is launched at all; minIntervalMs is only forwarded, so any
        // throttling happens inside the repository.
        if (uid.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            repository.refreshStatusTabAndViewers(uid, minIntervalMs)
        }
    }

    /**
     * Reply to a status from the viewer sheet.
     * Opens/creates a direct chat and sends the reply text.
     */
    fun replyToStatus(myProfile: UserPublic, status: StatusUpdate, replyText: String) {
        val text = replyText.trim()
        // Empty or whitespace-only replies are dropped without any feedback message.
        if (text.isEmpty()) return
        // Replying to one's own status only sets a message and never opens a chat.
        if (status.userId == currentUserId) {
            _feedbackMessage.value = "You reacted to your own status"
            return
        }
        viewModelScope.launch {
            val directory = directoryUsers.value
            // If the author is missing from the directory, a minimal UserPublic is built from the
            // status fields, with "member" used for a blank username.
            val targetUser = directory.find { it.userId == status.userId } ?: UserPublic(
                userId = status.userId,
                username = status.username.ifBlank { "member" },
                displayName = resolveUserDisplayName(status.displayName, status.username),
                verifiedBlackStar = status.verifiedBlackStar
            )
            // A message is sent only once a chat id is obtained; otherwise the failure is reported
            // with the "Failed to reply" fallback.
            val openRes = repository.openOrCreateDirectChat(targetUser)
            if (openRes.isSuccess) {
                val chatId = openRes.getOrThrow()
                // Uses the loaded room when chatsState is Success and holds this id, or else
                // builds a DIRECT room with sorted participants. For example, current "u9" and
                // target "u2" give ["u2","u9"].
                val chatRoom = (chatsState.value as? UiState.Success)?.data?.find { it.id == chatId }
                    ?: ChatRoom(
                        id = chatId,
                        chatType = "DIRECT",
                        memberUids = listOf(currentUserId, targetUser.userId).sorted(),
                        createdBy = currentUserId
                    )
                // A 100-character caption keeps its first 40 characters, and an empty or all-space
                // caption becomes "Status update".
                val captionPreview = status.caption.take(40).ifBlank { "Status update" }
                // directoryUsers.value is read again at send time rather than reusing the snapshot
                // taken above.
                val sendRes = repository.sendEncryptedMessage(
                    chat = chatRoom,
                    sender = myProfile,
                    peer = targetUser,
                    allUsers = directoryUsers.value,
                    messageType = "TEXT",
                    text = "\u21A9\uFE0F Replied to \"$captionPreview\": $text"
                )
                _feedbackMessage.value = if (sendRes.isSuccess) "Reply sent to ${targetUser.displayName}" else sanitizeError(sendRes.exceptionOrNull(), "Failed to reply")
            } else {
                openRes.exceptionOrNull()?.let {
                    _feedbackMessage.value = sanitizeError(it, "Failed to reply")
                }
            }
        }
    }



    fun adminSetBlackStar(targetUid: String, verified: Boolean) {
        viewModelScope.launch {
            // For targetUid "u1" this gives "admin_verify_u1", so busy state is tracked per action
            // type and per target.
            val opId = "admin_verify_$targetUid"
            _busyOperations.value = _busyOperations.value + opId
            try {
                // On failure the text comes from sanitizeError, which is given the exception and a
                // fallback string for this action.
                repository.adminSetBlackStar(targetUid, verified)
                    .onSuccess { _feedbackMessage.value = if (verified) "Blue Verified granted!" else "Verification removed" }
                    .onFailure { e -> _feedbackMessage.value = sanitizeError(e, "Admin action failed") }
            } finally {
                // This runs in finally, so the id is cleared even when the call throws or the
                // coroutine is cancelled.
                _busyOperations.value = _busyOperations.value - opId
            }
        }
    }

    fun adminSetAccountStatus(targetUid: String, status: String) {
        viewModelScope.launch {
            val opId = "admin_status_$targetUid"
            _busyOperations.value = _busyOperations.value + opId
            try {
                repository.adminSetAccountStatus(targetUid, status)
                    .onSuccess { _feedbackMessage.value = "Account status updated to $status" }
                    .onFailure { e -> _feedbackMessage.value = sanitizeError(e, "Admin action failed") }
            } finally {
                _busyOperations.value = _busyOperations.value - opId
            }
        }
    }

    fun adminSetGroupBlocked(chatId: String, blocked: Boolean) {
        viewModelScope.launch {
            val opId = "admin_block_group_$chatId"
            _busyOperations.value = _busyOperations.value + opId
            try {
                repository.adminSetGroupBlocked(chatId, blocked)
                    .onSuccess { _feedbackMessage.value = if (blocked) "Group blocked" else "Group unblocked" }
                    .onFailure { e -> _feedbackMessage.value = sanitizeError(e, "Admin action failed") }
            } finally {
                _busyOperations.value = _busyOperations.value - opId
            }
        }
    }

    fun adminDeleteGroup(chatId: String) {
        viewModelScope.launch {
            val opId = "admin_delete_group_$chatId"
            _busyOperations.value = _busyOperations.value + opId
            try {
                // Unlike the three actions above, which share "Admin action failed", this one
                // passes its own fallback text on failure.
                repository.adminDeleteGroup(chatId)
                    .onSuccess { _feedbackMessage.value = "Group deleted" }
                    .onFailure { e -> _feedbackMessage.value = sanitizeError(e, "Failed to delete group") }
            } finally {
                _busyOperations.value = _busyOperations.value - opId
            }
        }
    }



    fun adminDeleteUser(targetUid: String) {
        viewModelScope.launch {
            val key = "admin_delete_user_$targetUid"
            // The key embeds the target uid, so uid 42 gives admin_delete_user_42.
            _busyOperations.value = _busyOperations.value + key
            try {
                val res = repository.adminDeleteUser(targetUid)
                res.onSuccess {
                    _feedbackMessage.value = "User deleted from directory"
                }.onFailure { e ->
                    _feedbackMessage.value = sanitizeError(e, "Failed to delete user")
                }
            } finally {
                // finally runs on success, failure and cancellation alike, so the key does not
                // stay in the set after the coroutine ends.
                _busyOperations.value = _busyOperations.value - key
            }
        }
    }

    fun sendChatRequest(sender: UserPublic, target: UserPublic, onSent: () -> Unit = {}) {
        viewModelScope.launch {
            // onSent runs only on success; a failure sets a feedback message instead.
            repository.sendChatRequest(sender, target).onSuccess {
                _feedbackMessage.value = "Chat request sent to ${target.displayName}"
                onSent()
            }.onFailure { e ->
                _feedbackMessage.value = sanitizeError(e, "Could not send request")
            }
        }
    }

    fun respondToChatRequest(request: ChatRequest, approve: Boolean, onApprovedChat: (String) -> Unit) {
        viewModelScope.launch {
            val key = "respond_request_${request.id}"
            _busyOperations.value = _busyOperations.value + key
            try {
                repository.respondToChatRequest(request, approve).onSuccess { chatId ->
                    if (approve && !chatId.isNullOrBlank()) {
                        _feedbackMessage.value = "${request.fromName} added to your contacts!"
                        _activeChatId.value = chatId
                        onApprovedChat(chatId)
                    } else {
                        _feedbackMessage.value = "Request declined"
                    }
                }.onFailure { e ->
                    _feedbackMessage.value = sanitizeError(e, "Could not respond to request")
                }
            } finally {
                _busyOperations.value = _busyOperations.value - key
            }
        }
    }

    fun setLowDataMode(enabled: Boolean) {
        viewModelScope.launch {
            appPreferences.setLowDataMode(enabled)
            _feedbackMessage.value = if (enabled) "Low Data Mode enabled (480p streaming & compressed frames)" else "Standard HD Mode enabled"
        }
    }

    fun exportChatAsPdf(chat: ChatRoom, messages: List<EncryptedMessage>) {
        // Runs on Dispatchers.IO because every message is decrypted and the PDF is written inside
        // this coroutine.
        viewModelScope.launch(Dispatchers.IO) {
            val directory = directoryUsers.value
            val fmt = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())
            val lines = messages.map { msg ->
                val dec = decryptMessage(chat, msg, directory)
                // A message without createdAt gets an empty time, giving a line such as "[]
                // Member: hi".
                val time = msg.createdAt?.toDate()?.let { fmt.format(it) } ?: ""
                val sender = msg.senderName.ifBlank { "Member" }
                // Each type gets a text label; an AUDIO message with no duration becomes "[Voice
                // note 0s]", and a poll whose plaintext does not decode becomes "[Poll]".
                val body = when (msg.messageType) {
                    "IMAGE" -> "[Photo] ${dec.plaintext}"
                    "VIDEO", "VIDEO_NOTE" -> "[Video] ${dec.plaintext}"
                    "AUDIO" -> "[Voice note ${msg.audioDurationSec ?: 0L}s]"
                    "POLL" -> PollCodec.decode(dec.plaintext)?.let { "[Poll] ${it.question}" } ?: "[Poll]"
                    "FILE" -> "[File] ${msg.fileName ?: dec.plaintext}"
                    else -> dec.plaintext
                }
                "[$time] $sender: $body"
            }
            // A blank title falls back to the chat id.
            val title = chat.title.ifBlank { chat.id }
            val uri = DeviceVaultManager.exportChatAsPdf(appContext, title, lines)
            if (uri != null) {
                withContext(Dispatchers.Main) {
                    // Offer the exported document to a PDF viewer
                    val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/pdf")
                        // Lets the chosen viewer read the content URI it receives.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // runCatching swallows any exception from starting the chooser, so the success
                    // message below is still set.
                    runCatching {
                        // Starting an activity from an application context needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        appContext.startActivity(
                            Intent.createChooser(viewIntent, chat.title.ifBlank { chat.id })
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }
                // Set back on the IO coroutine after the Main block returns; a MutableStateFlow
                // value may be set from any thread.
                _feedbackMessage.value = "Chat PDF exported to OLI OTYA Documents"
            } else {
                _feedbackMessage.value = "Could not create PDF"
            }
        }
    }


    fun exportFullBackupToShare() {
        // Runs on the IO dispatcher because the database lookup and the backup export both do disk
        // work. Assigning the feedback value from this thread is allowed because MutableStateFlow
        // is thread-safe.
        viewModelScope.launch(Dispatchers.IO) {
            val db = com.example.data.local.MobiChatDatabase.getInstance(appContext)
            val dao = db.localChatDao()
            val file = com.example.storage.DeviceVaultManager.exportFullBackupFile(appContext, dao)
            // A null file ends the coroutine early with an error notice, so no chooser is shown.
            if (file == null) {
                _feedbackMessage.value = "Could not export backup"
                return@launch
            }

            // Starting an activity must happen on the main thread, so only the share (a
            // FileProvider URI in a chooser) switches dispatchers, and the coroutine resumes on IO.
            withContext(Dispatchers.Main) { shareFullBackup(file) }
            // Set once the chooser has been launched, not after the user picks a target, so it
            // reports the file name even if sharing is cancelled.
            _feedbackMessage.value = "Backup saved: ${file.name}"
        }
    }

    fun restoreBackupFromUri(uri: android.net.Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val db = com.example.data.local.MobiChatDatabase.getInstance(appContext)
            val dao = db.localChatDao()
            val (chatsRestored, msgsRestored) = com.example.storage.DeviceVaultManager.restoreBackupFromUri(appContext, uri, dao)
            // Storage figures are refreshed whatever the counts are, before the notice is set.
            refreshStorageBreakdown()
            // Either count above zero counts as success. A result of (0, 5) reads "Restored 0
            // chats & 5 messages to device", while (0, 0) is reported as an invalid or empty file.
            _feedbackMessage.value = if (chatsRestored > 0 || msgsRestored > 0) {
                "Restored $chatsRestored chats & $msgsRestored messages to device"
            } else {
                "Invalid or empty backup file"
            }
        }
    }

    fun setChatFolder(chatId: String, folder: ChatFolderCategory) {
        featureStore.setChatFolder(chatId, folder)
        _feedbackMessage.value = "Chat moved to ${folder.label}"
    }

    fun setPerChatWallpaper(chatId: String, wallpaperId: String?) {
        featureStore.setPerChatWallpaper(chatId, wallpaperId)
        // Null, empty and whitespace-only ids all produce the reset wording, but the id is still
        // passed to the store unchanged.
        _feedbackMessage.value = if (wallpaperId.isNullOrBlank()) "Chat wallpaper reset" else "Per-chat wallpaper updated"
    }

    fun toggleMarkUnread(chatId: String) {
        // The store returns the state reached after toggling, and the notice is worded from it.
        // The block and lock toggles below follow the same pattern.
        val unread = featureStore.toggleMarkUnread(chatId)
        _feedbackMessage.value = if (unread) "Marked as unread" else "Marked as read"
    }

    fun toggleBlockUser(userId: String, userName: String) {
        val blocked = featureStore.toggleBlockUser(userId)
        _feedbackMessage.value = if (blocked) "Blocked $userName" else "Unblocked $userName"
    }

    fun toggleLockChat(chatId: String) {
        val locked = featureStore.toggleLockChat(chatId)
        _feedbackMessage.value = if (locked) "Chat moved to Locked Chats" else "Chat unlocked"
    }

    fun scheduleMessage(chat: ChatRoom, text: String, delayMinutes: Long) {
        // Blank text returns silently, so nothing is stored and no notice is posted. A blank chat
        // title is stored as "Chat", and delayMinutes is passed through as given.
        if (text.isBlank()) return
        featureStore.addScheduledMessage(chat.id, chat.title.ifBlank { "Chat" }, text, delayMinutes)
        _feedbackMessage.value = "Scheduled message to send in ${delayMinutes}m"
    }

    fun addMessageReminder(chat: ChatRoom, messageId: String, preview: String, delayMinutes: Long) {
        // Unlike scheduleMessage, this method has no blank check, so an empty preview is stored as
        // is.
        featureStore.addMessageReminder(chat.id, chat.title.ifBlank { "Chat" }, messageId, preview, delayMinutes)
        _feedbackMessage.value = "Reminder set for ${delayMinutes}m from now"
    }

    fun setPrivacyAudience(fieldKey: String, audience: PrivacyAudience) {
        featureStore.setPrivacySetting(fieldKey, audience)
        _feedbackMessage.value = "Privacy updated to ${audience.label}"
    }

    fun setGhostMode(enabled: Boolean) {
        featureStore.setGhostMode(enabled)
        // The presence update runs in its own coroutine, so the store write and the notice do not
        // wait for it. The first argument is the inverse of enabled: turning ghost mode on sends
        // false and turning it off sends true. The second argument is always true.
        viewModelScope.launch {
            repository.updatePresence(!enabled, true)
        }
        _feedbackMessage.value = if (enabled) "Ghost Mode ON (Last seen, typing & online hidden)" else "Ghost Mode OFF"
    }

    fun setHiddenPhoneInGroups(enabled: Boolean) {
        featureStore.setHiddenPhoneInGroups(enabled)
        _feedbackMessage.value = if (enabled) "Phone number hidden in groups" else "Phone number visible in groups"
    }

    fun setSpamDetectorEnabled(enabled: Boolean) {
        featureStore.setSpamDetectorEnabled(enabled)
        _feedbackMessage.value = if (enabled) "Spam & Scam Detector active" else "Spam Detector disabled"
    }

    fun setSelfDestructDays(days: Int) {
        featureStore.setSelfDestructDays(days)
        // Zero or negative days get the disabled wording, but the raw value is still stored, so -3
        // reaches the store as -3.
        _feedbackMessage.value = if (days <= 0) "Self-destruct account disabled" else "Account auto-deletes after $days days inactive"
    }

    fun updateBusinessProfile(config: BusinessProfileConfig) {
        featureStore.updateBusinessProfile(config)
        _feedbackMessage.value = "Business profile saved"
    }

    fun addBusinessProduct(product: BusinessProductItem) {
        featureStore.addBusinessProduct(product)
        _feedbackMessage.value = "Product added to catalog"
    }

    /**
     * No notice is set here, nor in deleteBroadcastList, toggleFavoriteSticker,
     * recordRecentSticker or toggleGroupEventRsvp, so the previous message stays visible.
     */
    fun removeBusinessProduct(productId: String) {
        featureStore.removeBusinessProduct(productId)
    }

    fun setChatBusinessLabel(chatId: String, label: BusinessLabelType) {
        featureStore.setChatBusinessLabel(chatId, label)
        _feedbackMessage.value = "Label: ${label.label}"
    }

    fun addBroadcastList(name: String, recipientIds: List<String>) {
        // A non-blank name and at least one recipient are both required; otherwise nothing is
        // stored and no notice appears.
        if (name.isNotBlank() && recipientIds.isNotEmpty()) {
            featureStore.addBroadcastList(name, recipientIds)
            _feedbackMessage.value = "Broadcast list \"$name\" created"
        }
    }

    fun deleteBroadcastList(listId: String) {
        featureStore.deleteBroadcastList(listId)
    }

    fun createCommunity(name: String, description: String, groups: List<String>) {
        // Blank names are dropped silently. Description and groups are not checked, so an empty
        // group list still creates a community.
        if (name.isBlank()) return
        featureStore.addCommunity(name, description, groups)
        _feedbackMessage.value = "Community \"$name\" created"
    }

    fun createChannel(name: String, description: String) {
        if (name.isBlank()) return
        featureStore.createChannel(name, description, currentUserId)
        _feedbackMessage.value = "Channel \"$name\" created"
    }

    fun postToChannel(channelId: String, message: String) {
        featureStore.postToChannel(channelId, message)
        _feedbackMessage.value = "Published to channel"
    }

    fun toggleFollowChannel(channelId: String) {
        val isFollowed = featureStore.toggleFollowChannel(channelId)
        _feedbackMessage.value = if (isFollowed) "Following channel" else "Unfollowed channel"
    }

    fun addGroupEvent(chatId: String, title: String, location: String, timestamp: Long, creatorName: String) {
        if (title.isBlank()) return
        // The event records currentUserId as creator id alongside the caller-supplied display
        // name, and the timestamp is stored as received.
        featureStore.addGroupEvent(chatId, title, location, timestamp, currentUserId, creatorName)
        _feedbackMessage.value = "Group event created"
    }

    fun toggleGroupEventRsvp(eventId: String) {
        featureStore.toggleGroupEventRsvp(eventId, currentUserId)
    }

    fun toggleBanMember(chatId: String, memberId: String, memberName: String) {
        // The toggle is keyed by both chat id and member id, and the notice uses the caller's
        // display name.
        val banned = featureStore.toggleBanMember(chatId, memberId)
        _feedbackMessage.value = if (banned) "Banned $memberName from group" else "Unbanned $memberName"
    }

    fun addCustomSticker(label: String, imageBase64: String) {
        featureStore.addCustomSticker(label, imageBase64)
        _feedbackMessage.value = "Sticker saved to your pack"
    }

    fun toggleFavoriteSticker(stickerId: String) {
        featureStore.toggleFavoriteSticker(stickerId)
    }

    fun recordRecentSticker(stickerId: String) {
        featureStore.recordRecentSticker(stickerId)
    }

    fun sendOrderToChat(chat: ChatRoom, sender: UserPublic, receiver: UserPublic?, item: BusinessProductItem, quantity: Int) {
        // The order text has four lines, the first starting with a cart emoji. For item "Tea",
        // quantity 2, currency "USD" and priceText "4.00" it reads "Item: Tea", "Qty: 2", "Total:
        // USD 4.00".
        val orderMsg = "🛒 ORDER REQUEST\nItem: ${item.title}\nQty: $quantity\nTotal: ${item.currency} ${item.priceText}"
        sendMessage(chat, sender, receiver, "TEXT", orderMsg)
        // The stats update always follows the sendMessage call, adding one order and one message.
        featureStore.incrementBusinessStat(orderDelta = 1, sentDelta = 1)
    }

    fun sendPaymentLinkToChat(chat: ChatRoom, sender: UserPublic, receiver: UserPublic?, provider: String, numberOrLink: String, amountText: String) {
        val paymentMsg = "💳 PAYMENT LINK ($provider)\nPay to: $numberOrLink\nAmount: $amountText\nTap to pay securely"
        sendMessage(chat, sender, receiver, "TEXT", paymentMsg)
        // Payment links count only as a message, so the order counter is left unchanged.
        featureStore.incrementBusinessStat(sentDelta = 1)
    }


    /**
     * Starts five independent collectors. A failing stream is logged by its own catch and stops,
     * and the other streams keep running. Each call to this method launches another set of
     * collectors alongside any earlier ones.
     */
    fun startOzaraControlObservers() {
        viewModelScope.launch {
            repository.observeMaintenanceConfig()
                .catch { Log.w("MobiChatVM", "maintenance config stream paused: ${it.message}") }
                .collect { config ->
                    OzaraAdminControlStore.updateMaintenance(appContext, config)
                }
        }
        viewModelScope.launch {
            repository.observeCountryControl()
                .catch { Log.w("MobiChatVM", "country control stream paused: ${it.message}") }
                .collect { control ->
                    OzaraAdminControlStore.updateCountryControl(appContext, control)
                }
        }
        viewModelScope.launch {
            repository.observeAdminDirectoryMeta()
                .catch { Log.w("MobiChatVM", "admin directory meta stream paused: ${it.message}") }
                .collect { meta ->
                    OzaraAdminControlStore.updateDirectoryMeta(appContext, meta.first, meta.second)
                }
        }
        viewModelScope.launch {
            repository.observeTvChannelOverrides()
                .catch { Log.w("MobiChatVM", "tv override stream paused: ${it.message}") }
                .collect { overrides ->
                    LiveTvCatalog.applyRemoteOverrides(overrides.first, overrides.second)
                }
        }
        viewModelScope.launch {
            repository.observeTargetedNotification()
                .catch { Log.w("MobiChatVM", "targeted notification stream paused: ${it.message}") }
                .collect(TargetedNotificationCollector(this@MobiChatViewModel))
        }

    }

    /** Country from the user country map if set, else detected from the phone number / device. */
    fun resolveMyCountryCode(): String {
        // A blank map entry counts as unset and falls through to device detection.
        userCountryMap.value[currentUserId]?.takeIf { it.isNotBlank() }?.let { return it }
        return com.example.data.CountryCatalog.detectDeviceCountryCode(
            myPrivateProfile.value?.phoneNumber
        )
    }

    fun triggerFullRefresh() {
        viewModelScope.launch {
            // viewModelScope dispatches on the main thread, so this check and the set below cannot
            // interleave with another refresh.
            if (_isRefreshing.value) return@launch
            _isRefreshing.value = true
            try {
                // Both refreshes pass force = true, which asks the repository to refresh even when
                // its data is not yet stale.
                repository.refreshDirectoryIfStale(force = true)
                repository.refreshStatusesIfStale(currentUserId, force = true)
                repository.flushPendingOutboxMessages()
                scanContacts()
                refreshStorageBreakdown()
                refreshSavedMedia()
                // The connection check and admin counts run only while the admin console is open
                // and the user passes one of the two admin checks.
                if (_isAdminConsoleActive.value && (isBootstrappedAdmin() || isBossAdmin.value)) {
                    checkFirestoreConnection()
                    refreshRealAdminCounts()
                }
            } finally {
                // Runs even when a step throws. It keeps the refreshing indicator up for at least
                // 450 ms before clearing the flag.
                delay(450)
                _isRefreshing.value = false
            }
        }
    }

    fun setThemeMode(mode: DarkModePreference) {
        // Passes the current values of every other setting through unchanged, so only the dark
        // mode changes.
        val current = localThemeConfig.value
        updateThemeAndIcon(
            mode,
            current.accentColor,
            current.iconStyle,
            current.language,
            current.chatWallpaper,
            current.soundEnabled,
            current.autoUpdateEnabled
        )
    }

    fun startCall(peer: UserPublic?, fallbackName: String, isVideo: Boolean) {
        // A missing or blank userId becomes "peer_" followed by the current epoch milliseconds.
        val peerUid = peer?.userId?.ifBlank { "peer_${System.currentTimeMillis()}" } ?: "peer_${System.currentTimeMillis()}"
        val displayName = peer?.displayName?.takeIf { it.isNotBlank() } ?: fallbackName
        // Ids look like "call_<millis>_<n>", with n between 100 and 999 to separate calls started
        // in the same millisecond.
        val callId = "call_${System.currentTimeMillis()}_${(100..999).random()}"

        val session = ActiveCallSession(
            callId = callId,
            peerUid = peerUid,
            peerName = displayName,
            peerAvatarData = peer?.avatarData,
            peerVerified = peer?.verifiedBlackStar ?: false,
            isVideo = isVideo,
            startedAtMs = System.currentTimeMillis(),
            statusLabel = "Ringing...",
            isConnected = false,
            isMuted = false,
            isSpeakerOn = isVideo,
            isCameraEnabled = isVideo,
            isFrontCamera = true
        )
        _activeCall.value = session

        viewModelScope.launch {
            delay(1400)
            // Matching on callId stops this delayed update from touching a call that was ended or
            // replaced within the 1400 ms.
            if (_activeCall.value?.callId == callId) {
                // startedAtMs is reset here, so call duration counts from connection rather than
                // from ringing.
                _activeCall.value = _activeCall.value?.copy(
                    startedAtMs = System.currentTimeMillis(),
                    statusLabel = if (isVideo) "HD Video Connected" else "Voice Connected",
                    isConnected = true
                )
            }
        }
    }

    fun toggleCallMute() {
        _activeCall.value?.let { call ->
            _activeCall.value = call.copy(isMuted = !call.isMuted)
        }
    }

    fun toggleCallSpeaker() {
        _activeCall.value?.let { call ->
            _activeCall.value = call.copy(isSpeakerOn = !call.isSpeakerOn)
        }
    }

    fun toggleCallVideo() {
        _activeCall.value?.let { call ->
            _activeCall.value = call.copy(isCameraEnabled = !call.isCameraEnabled)
        }
    }

    fun switchCallCamera() {
        _activeCall.value?.let { call ->
            _activeCall.value = call.copy(isFrontCamera = !call.isFrontCamera)
        }
    }



    fun endActiveCall(markMissed: Boolean = false) {
        val session = _activeCall.value ?: return
        _activeCall.value = null
        val durationSec = if (session.isConnected) {
            (((System.currentTimeMillis() - session.startedAtMs) / 1000L).toInt()).coerceAtLeast(1)
        } else 0
        // A call counts as missed when asked to, or when it never connected and lasted no time
        val wasMissed = markMissed || (!session.isConnected && durationSec == 0)
        CallHistoryStore.recordCall(
            appContext,
            CallRecord(
                id = session.callId,
                peerUid = session.peerUid,
                peerName = session.peerName,
                peerAvatarData = session.peerAvatarData,
                peerVerified = session.peerVerified,
                callType = if (session.isVideo) CallType.VIDEO else CallType.VOICE,
                direction = if (wasMissed) CallDirection.MISSED else CallDirection.OUTGOING,
                durationSec = durationSec,
                timestampMs = System.currentTimeMillis(),
            )
        )
        if (wasMissed) {
            com.example.notifications.MobiNotificationHelper.showMissedCallNotification(
                appContext,
                session.peerName,
                session.isVideo,
                session.callId,
            )
        }
    }

    fun markMissedCallsSeen() {
        CallHistoryStore.markMissedSeen(appContext)
    }

    fun clearCallHistory() {
        CallHistoryStore.clearAll(appContext)
        _feedbackMessage.value = "Call history cleared"
    }

    fun grantLocalTemporaryExtension() {
        com.example.data.OzaraAdminControlStore.grantLocalTemporaryExtension(appContext, 30)
        _feedbackMessage.value = "Extended access granted for 30 minutes"
    }

    fun adminToggleMaintenance(offline: Boolean, message: String, durationMinutes: Int, allowExtend: Boolean) {
        viewModelScope.launch {
            _busyOperations.value = _busyOperations.value + "admin_maintenance"
            try {
                val now = System.currentTimeMillis()
                val finalMsg = message.trim().ifBlank { "System Update - Service Unavailable - Please try later" }
                val endAt = if (offline && durationMinutes > 0) now + durationMinutes * 60_000L else 0L
                val config = ServiceMaintenanceConfig(
                    isOffline = offline,
                    message = finalMsg,
                    offlineUntilMs = endAt,
                    allowExtend = allowExtend,
                    updatedAtMs = now
                )
                repository.adminSetMaintenanceConfig(config)
                    .onSuccess { _feedbackMessage.value = if (offline) "Service taken offline for maintenance" else "Service is back ONLINE" }
                    .onFailure { _feedbackMessage.value = "Saved locally; sync pending" }
            } finally {
                _busyOperations.value = _busyOperations.value - "admin_maintenance"
            }
        }
    }

    fun adminToggleCountry(countryCode: String, enableCountry: Boolean) {
        viewModelScope.launch {
            _busyOperations.value = _busyOperations.value + "admin_country_${countryCode}"
            // Adds or removes the code in the disabled-country set (AdminToggleCountryAction).
            toggleCountry(countryCode, enableCountry)
            _busyOperations.value = _busyOperations.value - "admin_country_${countryCode}"
        }
    }

    fun adminExtendUser(targetUid: String, extraDays: Int) {
        viewModelScope.launch {
            _busyOperations.value = _busyOperations.value + "admin_extend_$targetUid"
            try {
                val currentExpiry = userExpiryMap.value[targetUid] ?: System.currentTimeMillis()
                val baseTime = maxOf(currentExpiry, System.currentTimeMillis())
                val newExpiry = baseTime + extraDays.coerceAtLeast(1) * 86_400_000L
                val updated = userExpiryMap.value.toMutableMap()
                updated[targetUid] = newExpiry
                repository.adminSaveDirectoryMeta(updated, userCountryMap.value)
                _feedbackMessage.value = "Extended user by $extraDays days"
            } finally {
                _busyOperations.value = _busyOperations.value - "admin_extend_$targetUid"
            }
        }
    }

    fun adminSetUserCountry(targetUid: String, countryCode: String) {
        viewModelScope.launch {
            val updated = userCountryMap.value.toMutableMap()
            updated[targetUid] = countryCode.uppercase()
            val result = repository.adminSaveDirectoryMeta(userExpiryMap.value, updated)
            _feedbackMessage.value = if (result.isSuccess) "Updated user country to ${CountryCatalog.countryNameForCode(countryCode)}" else "Could not update user country"
        }
    }

    fun checkFirestoreConnection() {
        viewModelScope.launch {
            _firestoreHealth.value = _firestoreHealth.value.copy(isChecking = true, errorMessage = null)
            val state = repository.checkFirestoreConnection()
            _firestoreHealth.value = state
        }
    }

    fun refreshRealAdminCounts() {
        if (!isBootstrappedAdmin() && !isBossAdmin.value) return
        viewModelScope.launch {
            _adminCounts.value = _adminCounts.value.copy(isLoading = true, errorMessage = null)
            val result = repository.fetchRealAdminCounts()
            _adminCounts.value = result
        }
    }


    fun adminSendTargetedNotification(scope: String, targetCountryCode: String, targetUid: String, title: String, body: String) {
        viewModelScope.launch {
            val opId = "admin_targeted_notif"
            _busyOperations.value = _busyOperations.value + opId
            try {
                // The id and timestamp read the clock separately, so they can differ slightly. A
                // blank title falls back to the default text, while the trimmed body is kept even
                // when empty.
                val payload = TargetedNotificationPayload(
                    id = "alert_${System.currentTimeMillis()}",
                    scope = scope,
                    targetCountryCode = targetCountryCode,
                    targetUid = targetUid,
                    title = title.trim().ifBlank { "OZARA+ Notice" },
                    body = body.trim(),
                    createdAtMs = System.currentTimeMillis()
                )
                repository.adminSendTargetedNotification(payload)

                // Only the exact, case-sensitive scope "ALL" also posts an announcement, reusing
                // the already cleaned title and body.
                if (scope == "ALL") {
                    repository.adminPushAnnouncement(title = payload.title, content = payload.body, iconType = "ALERT")
                }

                // Also shows the alert on this device, with a notification id taken from the hash
                // of the payload id.
                MobiNotificationHelper.showBroadcastNotification(
                    appContext,
                    payload.id.hashCode(),
                    payload.title,
                    payload.body
                )
                // Reached only if both repository calls return normally. On a throw, the finally
                // block still clears the busy id but no message is set.
                _feedbackMessage.value = "Notification sent ($scope)"
            } finally {
                _busyOperations.value = _busyOperations.value - opId
            }
        }
    }

    fun adminAddTvChannel(name: String, streamUrl: String, country: String, category: TvCategory) {
        // Checked before launching: a blank name, or a URL that normalises to blank, returns
        // silently with no feedback and no coroutine.
        val cleanName = name.trim()
        val cleanUrl = LocalLinkBrowserStore.normalizeUrl(streamUrl)
        if (cleanName.isBlank() || cleanUrl.isBlank()) return
        viewModelScope.launch {
            adminAddTvChannelInternal(cleanUrl, cleanName, category, country)
        }
    }

    fun adminRemoveTvChannel(channelId: String, channelName: String) {
        viewModelScope.launch {
            adminRemoveTvChannelInternal(channelId, channelName)
        }
    }

    fun saveBrowserLink(url: String, title: String, category: LocalLinkCategory?) {
        LocalLinkBrowserStore.saveLink(appContext, url, title, category)
    }

    fun removeBrowserLink(linkId: String) {
        LocalLinkBrowserStore.removeLink(appContext, linkId)
    }

    fun applyBrowserLinkAsWallpaper(rawUrl: String, onDone: (Boolean) -> Unit) {
        viewModelScope.launch {
            applyBrowserLinkAsWallpaperInternal(rawUrl, this@MobiChatViewModel, onDone)
        }
    }

    fun setBrowserDraftDriveUrl(url: String?) {
        // Blank input is stored as null, so "" and "  " both clear the draft.
        _browserDraftDriveUrl.value = url?.takeIf { it.isNotBlank() }
    }

    fun setBrowserDraftBannerUrl(url: String?) {
        _browserDraftBannerUrl.value = url?.takeIf { it.isNotBlank() }
    }

    fun adminDeleteMessageForAll(chatId: String, messageId: String, reportId: String? = null) {
        viewModelScope.launch {
            repository.deleteMessage(chatId, messageId, asAppAdmin = true).onSuccess {
                // The report is removed only for a non-blank id.
                if (reportId != null && reportId.isNotBlank()) {
                    OzaraAdminControlStore.removeReport(appContext, reportId)
                }
                _feedbackMessage.value = "Message deleted for all users"
            }.onFailure { _feedbackMessage.value = sanitizeError(it, "Could not delete the message") }
        }
    }

    fun observeAdminChatMessages(chatId: String) = repository.observeChatMessagesForAdmin(chatId)

    // ── FCM Developer Actions ──────────────────────────────────────────────────

    fun refreshFcmInfo(forceRegenerate: Boolean = false) {
        viewModelScope.launch {
            val opId = "fcm_refresh"
            _busyOperations.value = _busyOperations.value + opId
            try {
                // The manager returns a Result. A failure shows as text, with a fallback when the
                // exception has no localized message.
                OzaraFcmManager.refreshTokenAndSync(appContext, repository, forceRegenerate).onSuccess {
                    _feedbackMessage.value = if (forceRegenerate) "FCM token regenerated & synced" else "FCM token synced"
                }.onFailure { e ->
                    _feedbackMessage.value = "FCM Error: ${e.localizedMessage ?: "Check Play Services"}"
                }
            } finally {
                _busyOperations.value = _busyOperations.value - opId
            }
        }
    }

    fun subscribeFcmTopic(topic: String) {
        viewModelScope.launch {
            OzaraFcmManager.subscribeTopic(appContext, topic, repository).onSuccess {
                // The message shows the topic trimmed, so " news " reads as "/topics/news".
                _feedbackMessage.value = "Subscribed to /topics/${topic.trim()}"
            }.onFailure { e ->
                _feedbackMessage.value = e.localizedMessage ?: "Subscribe failed"
            }
        }
    }

    fun unsubscribeFcmTopic(topic: String) {
        viewModelScope.launch {
            OzaraFcmManager.unsubscribeTopic(appContext, topic, repository).onSuccess {
                _feedbackMessage.value = "Unsubscribed from /topics/${topic.trim()}"
            }.onFailure { e ->
                _feedbackMessage.value = e.localizedMessage ?: "Unsubscribe failed"
            }
        }
    }

    fun toggleFcmAutoInit(enabled: Boolean) {
        // Runs synchronously on the caller's thread and is never added to the busy set.
        OzaraFcmManager.setAutoInitEnabled(appContext, enabled)
        _feedbackMessage.value = if (enabled) "FCM auto-init enabled" else "FCM auto-init disabled"
    }

    fun triggerFcmDiagnosticTest(title: String, body: String) {
        OzaraFcmManager.triggerLocalFcmPreviewNotification(appContext, title, body)
        _feedbackMessage.value = "Sent local FCM notification test"
    }


    /**
     * Runs directly on the caller rather than in a coroutine, and always reports success because
     * nothing here checks the result.
     */
    fun clearFcmLogs() {
        OzaraFcmManager.clearMessageHistory(appContext)
        _feedbackMessage.value = "Cleared FCM message logs"
    }

    // ── Admin Write Operations ─────────────────────────────────────────────────

    fun adminSavePricingConfig(cfg: OzaraPricingConfig) {
        val isSuper = isBootstrappedAdmin()
        // A failed check sets the feedback and returns before any coroutine starts, so no busy key
        // is ever added.
        if (!(isSuper || isBossAdmin.value)) {
            _feedbackMessage.value = "Only owner@mail.example can edit pricing."
            return
        }
        viewModelScope.launch {
            val guardKey = "save_pricing"
            // Because this is a set, two overlapping pricing saves share one key, and whichever
            // finishes first removes it.
            _busyOperations.value = _busyOperations.value + guardKey
            try {
                val res = repository.adminSavePricingConfig(cfg)
                // A Result holds either a value or an exception, so exactly one of these two
                // messages is written.
                if (res.isSuccess) {
                    _feedbackMessage.value = "Pricing saved to Firestore!"
                    checkFirestoreConnection()
                }
                // A null exception message falls back to the default, giving "Firestore Error:
                // Failed to save pricing".
                res.exceptionOrNull()?.let { err ->
                    _feedbackMessage.value = "Firestore Error: ${err.message ?: "Failed to save pricing"}"
                }
            } finally {
                _busyOperations.value = _busyOperations.value - guardKey
            }
        }
    }

    /**
     * Follows the same guard, busy key and message flow as the pricing save.
     */
    fun adminSaveTopBannerConfig(cfg: OzaraTopBannerConfig) {
        val isSuper = isBootstrappedAdmin()
        if (!(isSuper || isBossAdmin.value)) {
            _feedbackMessage.value = "Only owner@mail.example can edit banner."
            return
        }
        viewModelScope.launch {
            val guardKey = "save_top_banner"
            _busyOperations.value = _busyOperations.value + guardKey
            try {
                val res = repository.adminSaveTopBannerConfig(cfg)
                if (res.isSuccess) {
                    _feedbackMessage.value = "Top Banner saved to Firestore!"
                }
                res.exceptionOrNull()?.let { err ->
                    _feedbackMessage.value = "Firestore Error: ${err.message ?: "Failed to save banner"}"
                }
            } finally {
                _busyOperations.value = _busyOperations.value - guardKey
            }
        }
    }


    fun recordBannerView(bannerId: String) {
        if (bannerId.isBlank()) return
        // add returns false for an ID already in the set, so a second view of "b1" returns here
        // and records nothing more.
        if (!recordedBannerViewsThisSession.add(bannerId)) return
        viewModelScope.launch { repository.recordBannerStat(bannerId, clicked = false) }
    }

    /**
     * Clicks are not deduplicated, so every call launches its own stat write.
     */
    fun recordBannerClick(bannerId: String) {
        if (bannerId.isBlank()) return
        viewModelScope.launch { repository.recordBannerStat(bannerId, clicked = true) }
    }

    fun adminRemoveDriveUpdate() {
        val isSuper = isBootstrappedAdmin()
        if (!(isSuper || isBossAdmin.value)) {
            _feedbackMessage.value = "Only owner@mail.example can remove app updates."
            return
        }
        viewModelScope.launch {
            val guardKey = "remove_drive_update"
            _busyOperations.value = _busyOperations.value + guardKey
            // The local override is cleared before the repository call, so it stays cleared even
            // if the remote removal fails.
            try {
                // Dismiss local test overrides first
                _testUpdateConfigOverride.value = null
                // Remove remote database configuration
                val res = repository.adminRemoveAppUpdateConfig()
                if (res.isSuccess) {
                    _feedbackMessage.value = "App update removed!"
                }
                res.exceptionOrNull()?.let {
                    // Unlike the pricing and banner saves, the error text goes through
                    // sanitizeError instead of using the raw exception message.
                    _feedbackMessage.value = sanitizeError(it, "Failed to remove update")
                }
            } finally {
                _busyOperations.value = _busyOperations.value - guardKey
            }
        }
    }

    /**
     * Only resets local state, with no permission check and no repository call.
     */
    fun dismissTestUpdateOverride() {
        _testUpdateConfigOverride.value = null
    }

}

/*
 * Gathers the observable state that the chat app's screens read into one ViewModel. Repository,
 * cinema, live-feed and preference flows are turned into StateFlows scoped to viewModelScope, and
 * private MutableStateFlows, which only this class writes, are exposed read-only. Most flows start
 * Eagerly, so a value exists before anything collects. Admin, profile and FCM flows use
 * WhileSubscribed, so their upstream stops five seconds after the last collector leaves. Several
 * values are derived: featureState is split into update, pricing, banner, maintenance and country
 * configs, directoryUsers is joined with savedContacts, the active chat id switches the message
 * stream, and the chat list is merged with optimistic sends. Plain fields hold search jobs,
 * presence bookkeeping, decrypted-message caches and per-session sets that other methods of the
 * class change.
 */
package com.example.ui

import android.content.Context
import android.net.ConnectivityManager
import android.util.LruCache
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppPreferences
import com.example.data.CinemaRepository
import com.example.data.FeaturePreferencesStore
import com.example.data.LiveAndWatchPartyRepository
import com.example.data.MobiChatRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking

// This part of MobiChatViewModel declares the view model's state holders:
// the search jobs, network and presence bookkeeping, the repositories and
// preference stores it reads from, and the flows and caches that the screens observe.
class MobiChatViewModel(
    private val repository: MobiChatRepository,
    private val appPreferences: AppPreferences,
    private val appContext: Context,
    private val currentUserId: String,
    private val cinemaRepository: CinemaRepository,
) : ViewModel() {

    // ── Live & Watch Party feed ────────────────────────────────────────────────
    private val liveRepository = LiveAndWatchPartyRepository(appContext)

    /**
     * Built from the application context that was passed in. It backs featureState and the
     * one-shot reads of snooze, skip, last-seen version, prompt and app-lock values further down.
     */
    private val featureStore = FeaturePreferencesStore(appContext)

    // Live feature configuration snapshot, the source of the config flows below.
    val featureState = featureStore.featureState

    /**
     * Holds 0 until the preference flow first emits. Because it starts Eagerly, the stored tab is
     * usually loaded before the first screen reads it.
     */
    val lastSelectedTab =
        appPreferences.lastSelectedTabFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // Per-chat storage usage, keyed by chat id.
    private val _perChatStorage = MutableStateFlow<Map<String, Long>>(emptyMap())
    /**
     * Only the class can write the backing map. Readers see an empty map until a per-chat total is
     * put in.
     */
    val perChatStorage = _perChatStorage.asStateFlow()

    /**
     * Starts empty. Each emission from the repository replaces the whole list rather than being
     * added to it.
     */
    val publicGroups =
        repository.publicGroupsFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Holds false until featureState first emits, so the watermark is off while the configuration
     * is still loading.
     */
    val globalWatermarkEnabled =
        featureState.map { it.globalWatermarkEnabled }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Downloads list from the repository, collected Eagerly with an empty list as the start value.
     */
    val toobieDownloads =
        repository.toobieDownloadsFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Progress map from the repository. It is a separate flow from toobieDownloads, so the two can
     * update at different times.
     */
    val toobieProgressMap =
        repository.toobieProgressMapFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // ── App Updates ───────────────────────────────────────────────────────────
    val appUpdateConfig =
        featureState.map { state ->
            AppUpdateConfig(
                latestVersionName = state.latestVersionName,
                latestVersionCode = state.latestVersionCode,
                updateMessage = state.updateMessage,
                forceUpdate = state.forceUpdate,
                softUpdate = state.softUpdate,
                releaseNotes = state.releaseNotes,
                downloadUrl = state.downloadUrl,
                apkName = state.apkName,
                apkSizeBytes = state.apkSizeBytes,
                // ── Startup announcement popup ───────────────────────
                announcementTitle = state.announcementTitle,
                announcementMessage = state.announcementMessage,
                announcementLinkLabel = state.announcementLinkLabel,
                announcementUrl = state.announcementUrl,
                announcementShowOnLaunch = state.announcementShowOnLaunch,
                announcementVersionCode = state.announcementVersionCode,
                // ── Store-update hint text ─────────────────────────
                storeUpdateMessage = state.storeUpdateMessage,
                hardUpdateVersionCode = state.hardUpdateVersionCode,
            )
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // ── Global Pricing & Currency ────────────────────────────────────────────
    // `Eagerly` so the pricing config is already warm when first read.
    val pricingConfig =
        featureState.map { state ->
            PricingConfig(
                baseCurrency = state.baseCurrency,
                exchangeRates = state.exchangeRates,
            )
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, PricingConfig())

    // ── Top Notification Banner config ────────────────────────────────────────
    // Drives the global notification banner; derived from the same
    // featureState as appUpdateConfig.
    val topBannerConfig =
        featureState.map { state ->
            TopBannerConfig(
                enabled = state.topBannerEnabled,
                message = state.topBannerMessage,
                showToast = state.topBannerShowToast,
            )
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, TopBannerConfig())

    // ── Firestore health / indexing status ───────────────────────────────────
    private val _firestoreHealth = MutableStateFlow(FirestoreHealthReport())
    /**
     * Holds a default FirestoreHealthReport until something in this class assigns a new report to
     * the backing flow.
     */
    val firestoreHealth: StateFlow<FirestoreHealthReport> = _firestoreHealth.asStateFlow()

    // ── Admin analytics counts ────────────────────────────────────────────────
    private val _adminCounts = MutableStateFlow(AdminCounts())
    /**
     * Holds zeroed or default AdminCounts until this class publishes a fresh set of counts.
     */
    val adminCounts: StateFlow<AdminCounts> = _adminCounts.asStateFlow()

    // ── FCM info mirror ──────────────────────────────────────────────────────
    val fcmInfoState = repository.fcmInfoFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), FcmInfoState())

    // ── APK download / install state (update dialog) ─────────────────────────
    val appUpdateDownloadState = repository.appUpdateDownloadState
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppUpdateDownloadState.Idle)

    // Epoch-ms until which the update dialog is snoozed. 0 = never snoozed.
    internal val updateSnoozeUntilMs = featureStore.getUpdateSnoozeUntilMs()

    // Version the user chose to skip on the update dialog.
    internal val skippedUpdateVersion = featureStore.getSkippedUpdateVersion()

    // The app version last seen running on this device.
    internal val lastSeenAppVersion = featureStore.getLastSeenAppVersion()

    // True once the bg-location permission prompt has been shown.
    internal val bgPermPromptShown = featureStore.isBgPermPromptShown()

    // 🚦 Slow-mode: true when Firestore writes keep failing due to quota exhaustion.
    val quotaSlowMode = repository.quotaSlowModeManager.isSlowModeEnabled

    // 📤 Count of outgoing chat-message sends waiting in the outbox.
    val pendingOutboxCount = repository.outboxRepository.pendingCount()
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // ── Network & presence ───────────────────────────────────────────────────
    private var networkCallbackRef: ConnectivityManager.NetworkCallback? = null
    /**
     * Last presence value sent. Null means nothing has been sent since the view model was created.
     */
    private var lastPresenceSent: Boolean? = null
    /**
     * Time of the last presence send, paired with lastPresenceSent. It stays 0 until the first
     * send.
     */
    private var lastPresenceSentAtMs: Long = 0L

    // 📡 True whenever the device has an active network.
    private val _isNetworkConnected = MutableStateFlow(
        appContext.getSystemService(ConnectivityManager::class.java)?.activeNetwork != null
    )
    /**
     * The start value copies the backing flow's current value. That value comes from
     * ConnectivityManager.activeNetwork at construction time and is false if the system service or
     * the active network is null.
     */
    val isNetworkConnected = _isNetworkConnected.stateIn(viewModelScope, SharingStarted.Eagerly, _isNetworkConnected.value)

    // ── Manual (user-triggered) update-popup gate ─────────────────────────────
    private val _manualUpdatePopupTrigger = MutableStateFlow(false)
    /**
     * Starts false. Only this class can change it, because screens get the read-only view.
     */
    val manualUpdatePopupTrigger = _manualUpdatePopupTrigger.asStateFlow()

    // ── Test-only update dialog config override ───────────────────────────────
    private val _testUpdateConfigOverride = MutableStateFlow<AppUpdateConfig?>(null)
    /**
     * Null means no override is set. When it is non-null, it holds a complete AppUpdateConfig
     * separate from the one derived from featureState.
     */
    val testUpdateConfigOverride = _testUpdateConfigOverride.asStateFlow()

    // ── Chat list search & active chat ───────────────────────────────────────
    private val _searchQuery = MutableStateFlow("")
    /**
     * The chat-list query, starting as an empty string.
     */
    val searchQuery = _searchQuery.asStateFlow()

    /**
     * Null while no chat is open. Each new value makes activeMessagesPairFlow drop the previous
     * chat's stream and subscribe to the new one.
     */
    private val _activeChatId = MutableStateFlow<String?>(null)
    /**
     * Read-only view of the open chat id.
     */
    val activeChatId = _activeChatId.asStateFlow()

    // ── Vault & Identity ──────────────────────────────────────────────────────
    private val _vaultFiles = MutableStateFlow<List<java.io.File>>(emptyList())
    /**
     * Read-only list of vault files. It starts empty, and only this class can replace it.
     */
    val vaultFiles = _vaultFiles.asStateFlow()

    // ── Device Contacts (for the Contacts tab) ────────────────────────────────
    // Raw device contacts; `savedContacts` exposes them normalized and sorted by name.
    private val _rawDeviceContacts = MutableStateFlow<List<ContactInfo>>(emptyList())
    /**
     * The mapping writes normalizedNumber and normalizedEmail onto each ContactInfo in place. For
     * example, "+1 (555) 010" becomes "1555010". The sort uses plain String order, which is
     * case-sensitive, so a contact named "alice" sorts after "Bob".
     */
    val savedContacts =
        _rawDeviceContacts.map { contacts ->
            contacts.map { c ->
                c.normalizedNumber = c.number.filter { ch -> ch.isDigit() }
                // Kotlin's lowercase() without a locale argument is locale-invariant, so the same
                // email normalizes the same way on every device.
                c.normalizedEmail = c.email.lowercase()
                // Returns the same object that was just mutated, not a copy, so the raw list and
                // the exposed list share these instances.
                c
            }.sortedBy { it.name }
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ── Feedback / Snackbar Messages ──────────────────────────────────────────
    private val _feedbackMessage = MutableStateFlow<String?>(null)
    /**
     * Null means there is currently no message to show.
     */
    val feedbackMessage = _feedbackMessage.asStateFlow()

    // ── Cloud Sync Error state ───────────────────────────────────────────────
    // Latest sync / public profile error, shown for troubleshooting.
    val cloudSyncError = kotlinx.coroutines.flow.merge(
        repository.syncErrorFlow,
        repository.publicProfileErrorFlow
    ).stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Eagerly, null)

    // ── Onboarding State ──────────────────────────────────────────────────────
    // Tracks whether a profile save is in-flight and the last save error.
    private val _isSavingOnboarding = MutableStateFlow(false)
    /**
     * Starts false. It stays true only while a profile save is in progress.
     */
    val isSavingOnboarding = _isSavingOnboarding.asStateFlow()

    /**
     * Last onboarding save error. Null means there is no error to show.
     */
    private val _onboardingError = MutableStateFlow<String?>(null)
    /**
     * Read-only view of the onboarding error.
     */
    val onboardingError = _onboardingError.asStateFlow()

    // ── Optimistic UI Placeholders ────────────────────────────────────────────
    // Map of chatId to list of (optimistic ID -> Message)
    private val _optimisticMessages = MutableStateFlow<Map<String, List<Pair<String, Message>>>>(emptyMap())

    // Tracks message IDs currently in the "SENDING" state.
    private val _pendingSendIds = MutableStateFlow<Set<String>>(emptySet())

    // ── Deleted Message Hiding State ──────────────────────────────────────────
    private val _deletedMessageIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Universal message ids that should be hidden. This set is kept apart from _deletedMessageIds
     * because universal messages come from their own repository stream.
     */
    private val _deletedUniversalIds = MutableStateFlow<Set<String>>(emptySet())

    // ── Cached Identity Keys ──────────────────────────────────────────────────
    // Loaded once on first use and cached.
    private val cachedIdentityKeys by
        lazy(LazyThreadSafetyMode.PUBLICATION) {
            // The first read blocks the calling thread until the repository returns on
            // Dispatchers.IO. PUBLICATION mode lets several threads run the initializer at once,
            // but every reader keeps the first value stored.
            runBlocking(Dispatchers.IO) {
                // This key pair is what inboxSummaries passes to getDisplayMessage for every chat.
                repository.getOrCreateIdentityKeyPair()
            }
        }

    // ── Decrypted Message Caches ─────────────────────────────────────────────
    // Bounded caches so decrypted messages are not decrypted again on every render.
    private val decryptedTextCache = LruCache<String, String>(WhatsppClone.DECRYPTED_TEXT_CACHE_MAX)

    // LRU cache for decrypted attachments: Message ID -> (decrypted ByteArray, mimeType String)
    private val decryptedMediaCache = LruCache<String, Pair<ByteArray, String>>(WhatsppClone.DECRYPTED_MEDIA_CACHE_MAX)

    // ── Directory Search ──────────────────────────────────────────────────────
    private var directorySearchJob: Job? = null

    /**
     * A String-to-String map, empty until results are stored.
     */
    private val _searchDirectoryResults = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Read-only view of the directory search results.
     */
    val searchDirectoryResults = _searchDirectoryResults.asStateFlow()

    // ── Admin User Search (Boss only) ────────────────────────────────────────
    private var adminSearchJob: Job? = null

    /**
     * Profiles returned by the admin user search. The list starts empty.
     */
    private val _adminSearchResults = MutableStateFlow<List<PublicProfile>>(emptyList())
    /**
     * Read-only view of the admin search results.
     */
    val adminSearchResults = _adminSearchResults.asStateFlow()

    // ── Song Search State ─────────────────────────────────────────────────────
    private var songSearchJob: Job? = null

    /**
     * Song query text, kept apart from the chat-list searchQuery.
     */
    private val _songSearchQuery = MutableStateFlow("")
    /**
     * Read-only view of the song query.
     */
    val songSearchQuery = _songSearchQuery.asStateFlow()

    /**
     * Results list for songSearchJob, empty before any search.
     */
    private val _songSearchResults = MutableStateFlow<List<Song>>(emptyList())
    /**
     * Read-only view of the song results.
     */
    val songSearchResults = _songSearchResults.asStateFlow()

    /**
     * Starts false. Screens read it together with songSearchResults to tell "no results" apart
     * from "still searching".
     */
    private val _isSearchingSongs = MutableStateFlow(false)
    /**
     * Read-only view of the song search flag.
     */
    val isSearchingSongs = _isSearchingSongs.asStateFlow()

    // Manual trigger signal used to force a re-fetch of user profiles.
    private val _profileRetryTrigger = MutableStateFlow(0)

    /**
     * Starts false and has no public view, so only this class reads it.
     */
    private val _isAdminConsoleActive = MutableStateFlow(false)

    // ── Flows from Repository ─────────────────────────────────────────────────
    // Live boss-access state.
    val isBossAdmin =
        repository.bossAccessFlow()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // Whether the current user has an admin_users document.
    val isAdminDoc =
        repository.adminDocFlow()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    // Device owner's public profile.
    val myPublicProfile =
        repository.publicProfileFlow(currentUserId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // Device owner's private profile.
    val myPrivateProfile =
        repository.privateProfileFlow(currentUserId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // Local theme colors (primary to accent).
    val localThemeConfig = repository.localThemeConfigFlow.stateIn(viewModelScope, SharingStarted.Eagerly, "#075E54" to "#25D366")

    /**
     * Each of these chat-id sets starts empty and is collected Eagerly. A chat counts as pinned,
     * muted or archived only when its id is in the matching set.
     */
    val pinnedChatIds = repository.pinnedChatIdsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    /**
     * Muted chat ids, using the same set-membership rule as the pinned set.
     */
    val mutedChatIds = repository.mutedChatIdsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    /**
     * Archived chat ids, using the same set-membership rule as the pinned set.
     */
    val archivedChatIds = repository.archivedChatIdsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    // Starred/important message IDs.
    val starredMessageIds = repository.starredMessageIdsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /**
     * Uses the given start value until the feature store's flow emits the stored hash.
     */
    val appLockPinHash =
        featureStore.getAppLockPinHash()
            .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    // In-memory composer drafts, keyed by chat id.
    private val _chatDrafts = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Lives only in memory, so the drafts are lost when the view model is cleared.
     */
    val chatDrafts = _chatDrafts.asStateFlow()

    // Storage & data usage breakdown (own device only).
    private val _storageBreakdown = MutableStateFlow(StorageBreakdown())
    /**
     * Holds a default StorageBreakdown until this class stores a computed one.
     */
    val storageBreakdown = _storageBreakdown.asStateFlow()

    // Time of the last message sent, per chat id.
    private val lastSentAtMsByChat = ConcurrentHashMap<String, Long>()

    // Sync status of the user's cloud media backups
    val storageStatus =
        repository.storageStatusFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, StorageStatus.PENDING)

    // ── Directory & admin data ───────────────────────────────────────────────
    val directoryUsers =
        repository.directoryUsersFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * With WhileSubscribed(5000), the repository flow stops five seconds after the last collector
     * leaves. The last list stays cached and is replayed when a collector returns.
     */
    val adminUsers =
        repository.adminUsersFlow
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Started Eagerly because inboxSummaries, and through it totalUnreadCount, depend on it even
     * when no chat list is on screen.
     */
    val chatsState =
        repository.chatsFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Admin-only chat list, stopped five seconds after its last collector leaves.
     */
    val adminAllChats =
        repository.adminAllChatsFlow
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Admin uid set, stopped five seconds after its last collector leaves.
     */
    val adminUids =
        repository.adminUidsFlow
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /**
     * Admin view of FCM devices, stopped five seconds after its last collector leaves.
     */
    val adminFcmDevices =
        repository.adminFcmDevicesFlow
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ── Active chat messages ─────────────────────────────────────────────────
    // Messages of the active chat paired with the ids still pending delivery.
    val activeMessagesPairFlow =
        _activeChatId
            .flatMapLatest { chatId -> repository.activeMessagesPairFlow(chatId) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList<Message>() to emptySet<String>())

    /**
     * The first half of the pair, so messages and pending ids always come from the same emission.
     */
    val activeMessages =
        activeMessagesPairFlow.map { it.first }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The second half of the pair: ids of active-chat messages that are still pending.
     */
    val pendingMessageIds =
        activeMessagesPairFlow.map { it.second }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /**
     * Universal messages, a stream separate from the per-chat messages.
     */
    val universalMessages =
        repository.universalMessagesFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Raw statuses keyed by map key. They are input to visibleStatuses and are not filtered here.
     */
    val statuses =
        repository.statusesFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // ── Device contacts matched against the user directory ───────────────────
    // Users whose phone number or email matches a contact saved on the device,
    // shown under the saved contact name.
    val contactMatches =
        combine(
            directoryUsers,
            savedContacts,
        ) { directory, contacts ->
            val phoneToName =
                contacts.associate { it.number.filter { c -> c.isDigit() } to it.name }.filterKeys { it.isNotEmpty() }
            // Contacts with blank emails are dropped. With toMap, and with associate for phones,
            // the later contact wins on a duplicate key. For example, "+44 1" and "441" both map
            // to "441", and the later contact's name is kept. Phone keys that end up empty after
            // filtering are removed.
            val emailToName =
                contacts.mapNotNull { c -> c.email.lowercase().takeIf { e -> e.isNotEmpty() }?.let { it to c.name } }.toMap()
            // Skips the current user. A phone match is tried before an email match, and users with
            // neither are dropped by returning null from mapNotNull.
            directory.filter { it.uid != currentUserId }
                .mapNotNull { user ->
                    val matchName =
                        phoneToName[user.normalizedPhone]
                            ?: emailToName[user.normalizedEmail]
                            ?: return@mapNotNull null
                    // Falls back from displayName to nickname to the first 8 characters of the
                    // uid. For example, with both names blank and uid "abcdef123456", the display
                    // is "abcdef12".
                    val display =
                        user.displayName.ifBlank { user.nickname }.ifBlank { user.uid.take(8) }
                    // Carries both the name saved on the device and the directory display name.
                    // The list is then sorted on the lowercased saved name, so the order ignores
                    // case.
                    ContactMatch(user.uid, matchName, display, user.status, user.profileImageUrl)
                }
                .sortedBy { it.savedName.lowercase() }
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Directory users saved in the device contacts, matched by phone number or email.
    val ozaraContacts =
        combine(
            directoryUsers,
            savedContacts,
        ) { directory, contacts ->
            val phoneToName =
                contacts.associate { it.number.filter { c -> c.isDigit() } to it.name }.filterKeys { it.isNotEmpty() }
            // Builds the same phone and email maps as contactMatches, recomputed on its own
            // emissions.
            val emailToName =
                contacts.mapNotNull { c -> c.email.lowercase().takeIf { e -> e.isNotEmpty() }?.let { it to c.name } }.toMap()
            // Applies the same self-exclusion and phone-or-email match as contactMatches, but
            // keeps the whole directory user.
            directory.filter { it.uid != currentUserId }
                .mapNotNull { user ->
                    if (user.normalizedPhone !in phoneToName && user.normalizedEmail !in emailToName) return@mapNotNull null
                    // The sort key is displayName, falling back to nickname, compared
                    // case-sensitively. A user with both names blank sorts first under the empty
                    // string.
                    user
                }
                .sortedBy { it.displayName.ifBlank { it.nickname } }
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ── Date-filtered statuses ────────────────────────────────────────────────
    // Re-evaluated on every clock tick so expired statuses drop out without
    // waiting for a remote change.
    val visibleStatuses =
        combine(statuses, repository.ozaraClockTicker) { allStatuses, _ ->
            allStatuses.mapValues { (_, statuses) ->
                statuses
                    .filter { repository.isStatusVisible(it) }
                    .sortedBy { it.timestamp }
            }.filterValues { it.isNotEmpty() }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // ── In-Process Inbox Notifications ────────────────────────────────────────
    // Message ids already seen in the inbox, so each new one is notified once.
    private val seenInboxMessageIds = mutableSetOf<String>()

    // False until the first inbox snapshot has seeded seenInboxMessageIds.
    private var inboxNotificationBaselineReady = false

    // ── Chats & Inbox ────────────────────────────────────────────────────────
    // Shows the newer of the optimistic and the live last message per chat.
    private val inboxSummaries =
        combine(chatsState.map { it.toList() }, _optimisticMessages) { chats, optimisticMap ->
            chats.map { summary ->
                val instantOptimistic = optimisticMap[summary.chatId]?.lastOrNull()?.second
                // Runs for every chat on each emission of either input. It reads
                // cachedIdentityKeys, whose first access blocks until the keys load, which is one
                // reason the flow runs on Dispatchers.IO.
                val liveLast = repository.getDisplayMessage(summary.lastMessage, cachedIdentityKeys ?: com.example.data.IdentityKeys(), true)
                // A missing optimistic message counts as time 0.
                val optimisticTime = instantOptimistic?.timestamp ?: 0L
                // A missing live message counts as time 0.
                val realTime = liveLast?.timestamp ?: 0L
                // The optimistic message wins only when it is strictly newer. With optimistic 1000
                // and live 1000, the live message is shown; with optimistic 1001, the optimistic
                // one is shown.
                if (instantOptimistic != null && optimisticTime > realTime) {
                    // Uses the last element of that chat's optimistic list as the newest pending
                    // send.
                    summary.copy(lastMessage = instantOptimistic)
                } else {
                    // If getDisplayMessage returns null, the raw lastMessage from the summary is
                    // kept.
                    summary.copy(lastMessage = liveLast ?: summary.lastMessage)
                }
            }
        }
            // Decryption runs off the main thread.
            .flowOn(Dispatchers.IO)
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Total unread messages summed across all chats.
    val totalUnreadCount =
        inboxSummaries
            .map { list -> list.sumOf { it.unreadCount } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * isViewed is recomputed whenever either the announcement list or the viewed-id set changes.
     * The result is sorted newest first by timestamp.
     */
    private val announcements =
        combine(repository.announcements, repository.viewedAnnouncementIds) { all, viewed ->
            all.map { it.copy(isViewed = it.id in viewed) }.sortedByDescending { it.timestamp }
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ── Message Requests ──────────────────────────────────────────────────────
    private val chatRequests =
        repository.chatRequests
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Counts only incoming requests whose status is PENDING. Outgoing requests and answered
     * incoming ones are not counted.
     */
    val pendingIncomingRequestsCount =
        chatRequests
            .map { list -> list.count { !it.isOutgoing && it.status == ChatRequestStatus.PENDING } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // ── Cinema Club ───────────────────────────────────────────────────────────
    val myCinemaApplications = cinemaRepository.myApplicationsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * All cinema lists start empty and are collected Eagerly from cinemaRepository.
     */
    val adminCinemaApplications = cinemaRepository.adminAllApplicationsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Cinema reports list from cinemaRepository.
     */
    val adminCinemaReports = cinemaRepository.reportsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Movies for the open chat as provided by cinemaRepository. This flow is not tied to
     * _activeChatId here.
     */
    val activeChatCinemaMovies = cinemaRepository.activeChatMoviesFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * All active movies, independent of the open chat.
     */
    val allActiveCinemaMovies = cinemaRepository.allActiveMoviesFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Subscription / payments state.
    val myCinemaPayments = cinemaRepository.myPaymentsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Subscriptions of the current user.
     */
    val myCinemaSubscriptions = cinemaRepository.mySubscriptionsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Payments managed by this user, as opposed to the user's own payments.
     */
    val managedCinemaPayments = cinemaRepository.managedPaymentsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Subscriptions managed by this user, mirroring managedCinemaPayments.
     */
    val managedCinemaSubscriptions = cinemaRepository.managedSubscriptionsFlow.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ── Live & Watch Party stream state ────────────────────────────────────────
    val activePendingPosts =
        liveRepository.activePendingPostsFlow()
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Watch parties from the live repository, started Eagerly like activePendingPosts.
     */
    val activeWatchParties =
        liveRepository.activeWatchPartiesFlow()
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * A set of operation keys, so marking the same operation busy twice keeps a single entry.
     */
    private val _busyOperations = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Read-only view of the busy operation keys.
     */
    val busyOperations = _busyOperations.asStateFlow()

    /**
     * Saved media list from the repository, starting empty.
     */
    val savedMedia =
        repository.savedMediaFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Saved TV recordings list from the repository, starting empty.
     */
    val savedTvRecordings =
        repository.savedTvRecordingsFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Saved songs list from the repository, starting empty.
     */
    val savedSongs =
        repository.savedSongsFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ── Calls ─────────────────────────────────────────────────────────────────
    val callHistory =
        repository.callHistoryFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Holds 0 until the repository emits its count.
     */
    val unreadMissedCallsCount =
        repository.unreadMissedCallsCountFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * Null when no call is in progress.
     */
    private val _activeCall = MutableStateFlow<ActiveCall?>(null)
    /**
     * Read-only view of the active call.
     */
    val activeCall = _activeCall.asStateFlow()

    /**
     * Starts false and is written only by this class.
     */
    private val _isRefreshing = MutableStateFlow(false)
    /**
     * Read-only view of the refreshing flag.
     */
    val isRefreshing = _isRefreshing.asStateFlow()

    val maintenanceConfig =
        featureState.map { state ->
            MaintenanceConfig(
                maintenanceEnabled = state.maintenanceEnabled,
                maintenanceMessage = state.maintenanceMessage,
            )
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, MaintenanceConfig())

    // Global country block/allow-list config, from the same featureState as maintenanceConfig.
    val countryControl =
        featureState.map { state ->
            CountryControlConfig(
                globalMode = state.globalCountryMode,
                selectedCountries = state.selectedCountries,
                blockMessage = state.countryBlockMessage,
                iosLink = state.iosDownloadLink,
            )
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, CountryControlConfig())

    // Per-user expiry (uid -> expiry epoch-ms, 0 = no expiry) and per-user country (uid -> country).
    val userExpiryMap =
        featureState.map { it.userExpiries }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())
    /**
     * Empty until featureState first emits. A uid with no entry has no per-user country set.
     */
    val userCountryMap =
        featureState.map { it.userCountries }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // ── Local expiry extension ────────────────────────────────────────────────
    // Device-local expiry extension in epoch-ms, 0 = none.
    val localExtendUntilMs = featureState.map { it.localExtendUntilMs }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0L)

    /**
     * Reported items from the repository, collected Eagerly.
     */
    val reportedItems =
        repository.reportedItemsFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * TV channel list from the repository, collected Eagerly.
     */
    val tvChannels =
        repository.tvChannelsFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ── Browser ───────────────────────────────────────────────────────────────
    // Null = no remembered URL.
    val localSavedLinks =
        repository.localSavedLinksFlow
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Takes the URL of the first saved link whose profileId is 1. It is null when no link matches
     * or the list is empty.
     */
    val browserLastUrl =
        localSavedLinks.map { links -> links.firstOrNull { it.profileId == 1 }?.url }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // ── Admin Panel Draft Inputs ──────────────────────────────────────────────
    // Held here so the drafts survive navigation and recomposition.
    private val _browserDraftDriveUrl = MutableStateFlow<String?>(null)
    /**
     * Null until a draft Drive URL is stored.
     */
    val browserDraftDriveUrl = _browserDraftDriveUrl.asStateFlow()

    /**
     * Null until a draft banner URL is stored.
     */
    private val _browserDraftBannerUrl = MutableStateFlow<String?>(null)
    /**
     * Read-only view of the draft banner URL.
     */
    val browserDraftBannerUrl = _browserDraftBannerUrl.asStateFlow()

    // Banner views already recorded in this session.
    private val recordedBannerViewsThisSession = mutableSetOf<String>()

    /**
     * An empty companion object, which gives the class a Companion that extension members can be
     * declared on.
     */
    companion object
}

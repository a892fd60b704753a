/*
 * Holds chat-screen state as StateFlows and runs user actions that check their input on the
 * caller's thread, then do repository or local-store work inside viewModelScope coroutines.
 * Long-running actions add a string key to the busy-operations set before their work and remove it
 * in a finally block, so the key leaves the set whether the work returns or throws. Results reach
 * the UI through the feedback-message flow, and contact adding also reports through a callback.
 * Both admin update actions take the same inputs: publishing writes a config through the
 * repository, while testing only sets a local override and bumps the popup trigger.
 */
package com.example.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppUpdateConfig
import com.example.data.ChatRoom
import com.example.data.ContactsScanner
import com.example.data.LocalAddedContact
import com.example.data.MobiChatRepository
import com.example.data.PollCodec
import com.example.data.SavedContactsStore
import com.example.data.UserPublic
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Takes an application Context for local contact storage and a repository for all remote lookups
 * and writes.
 */
class MobiChatViewModel(
    private val appContext: Context,
    private val repository: MobiChatRepository
) : ViewModel() {
    /**
     * Incremented to show the update popup.
     */
    private val _manualUpdatePopupTrigger = MutableStateFlow(0)

    /**
     * Holds the locally built update config used by the preview; it stays null until
     * adminTestDriveUpdate runs.
     */
    private val _testUpdateConfigOverride = MutableStateFlow<AppUpdateConfig?>(null)

    /**
     * Last user-facing feedback message.
     */
    private val _feedbackMessage = MutableStateFlow<String?>(null)

    val isBossAdmin: StateFlow<Boolean>
    val adminAllChats: StateFlow<*>
    val adminFcmDevices: StateFlow<*>
    val activeMessages: StateFlow<*>
    val pendingMessageIds: StateFlow<*>
    val universalMessages: StateFlow<*>
    val statuses: StateFlow<*>
    val contactMatches: StateFlow<*>
    val ozaraContacts: StateFlow<*>
    val visibleStatuses: StateFlow<*>
    val inboxSummaries: StateFlow<*>
    val totalUnreadCount: StateFlow<*>
    val announcements: StateFlow<*>
    val chatRequests: StateFlow<*>
    val pendingIncomingRequestsCount: StateFlow<*>
    val myCinemaApplications: StateFlow<*>
    val allActiveCinemaMovies: StateFlow<*>

    /** Keys of operations currently in progress. */
    private val _busyOperations = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Read-only view of the in-progress keys, for example containing "add_contact" while a contact
     * is being saved.
     */
    val busyOperations: StateFlow<Set<String>>

    val savedTvRecordings: StateFlow<*>
    val callHistory: StateFlow<*>
    val unreadMissedCallsCount: StateFlow<*>
    val activeCall: StateFlow<*>
    val isRefreshing: StateFlow<*>
    val maintenanceConfig: StateFlow<*>
    val countryControl: StateFlow<*>
    val userExpiryMap: StateFlow<*>
    val userCountryMap: StateFlow<*>
    val localExtendUntilMs: StateFlow<*>
    val tvChannels: StateFlow<*>
    val localSavedLinks: StateFlow<*>
    val browserLastUrl: StateFlow<*>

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
        if (!isBootstrappedAdmin && !isBossAdmin.value) {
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
}

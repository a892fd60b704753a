/*
 * Gates the owner-only admin writes (pricing, top banner, app update removal) behind a permission
 * check, runs each one in viewModelScope and reports the outcome through a single feedback
 * message. Each write puts a guard key into the busy set before calling the repository and removes
 * it in a finally block, so the key is cleared on failure or cancellation too. Banner views and
 * clicks are forwarded to the repository as stats, with views counted once per banner ID for this
 * view model's lifetime.
 */
package com.example.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.MobiChatRepository
import com.example.data.AppUpdateConfig
import com.example.data.OzaraPricingConfig
import com.example.data.OzaraTopBannerConfig
import com.example.notifications.OzaraFcmManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// The members below are declared elsewhere in the class and are used here:
//
// fun sanitizeError(err: Throwable, fallback: String): String
// fun isBootstrappedAdmin(): Boolean
// fun checkFirestoreConnection()

class MobiChatViewModel(
    private val repository: MobiChatRepository,
    private val appContext: Context
) : ViewModel() {

    // ── Local override of the app update config ─────────────────
    private val _testUpdateConfigOverride = MutableStateFlow<AppUpdateConfig?>(null)

    /**
     * Holds only the latest message, so each operation overwrites whatever an earlier one
     * reported.
     */
    private val _feedbackMessage = MutableStateFlow<String?>(null)

    /**
     * Together with isBootstrappedAdmin, this flag decides whether any admin write may proceed;
     * either one being true is enough.
     */
    private val _isBossAdmin = MutableStateFlow(false)
    val isBossAdmin: StateFlow<Boolean> = _isBossAdmin

    // Keys of the admin operations currently running
    private val _busyOperations = MutableStateFlow<Set<String>>(emptySet())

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

    // Tracks "Banner Viewed" once per banner ID per app session.
    private val recordedBannerViewsThisSession: MutableSet<String> = mutableSetOf()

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

    companion object
}

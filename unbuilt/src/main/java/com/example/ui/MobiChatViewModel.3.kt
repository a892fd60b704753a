/*
 * Builds the chat screen's view state from repository flows and holds the current user's identity
 * and the admin console flag. Repository flows pass through toUiStateFlow, which wraps them as
 * Loading, Success or failure states and keeps them alive only while observed. Actions start
 * repository work in viewModelScope, so it is cancelled when the ViewModel is cleared.
 */
package com.example.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.crypto.IdentityKeys
import com.example.crypto.MobiLabsCrypto
import com.example.data.MobiChatRepository
import com.example.data.UiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MobiChatViewModel(
    context: Context,
    private val repository: MobiChatRepository,
    securePrefs: SecurePreferences
) : ViewModel() {

    /**
     * Each upstream value is wrapped in Success and an error is emitted as the state that
     * uiStateFailure builds. Collectors see Loading first, and the upstream stays active for
     * 5000 ms after the last subscriber leaves, so a brief resubscribe reuses it.
     */
    fun <T> Flow<T>.toUiStateFlow(label: String): StateFlow<UiState<T>> {
        return map { UiState.Success(it) }
            .catch { t ->
                emit(uiStateFailure(label, t))
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UiState.Loading)
    }
    private val appContext = context.applicationContext
    /**
     * With no stored user id this is the empty string, which is then passed on as the user id for
     * the identity keys and the status refresh.
     */
    val currentUserId = securePrefs.getUserId() ?: ""

    val featureState: StateFlow<*>
    val lastSelectedTab: StateFlow<*>
    val perChatStorage: StateFlow<*>
    val publicGroups: StateFlow<*>
    val appUpdateConfig: StateFlow<*>
    val pricingConfig: StateFlow<*>
    val topBannerConfig: StateFlow<*>
    val firestoreHealth: StateFlow<*>
    val adminCounts: StateFlow<*>
    val fcmInfoState: StateFlow<*>
    val appUpdateDownloadState: StateFlow<*>
    val updateSnoozeUntilMs: StateFlow<*>
    val skippedUpdateVersion: StateFlow<*>
    val manualUpdatePopupTrigger: StateFlow<*>
    val testUpdateConfigOverride: StateFlow<*>
    val searchQuery: StateFlow<*>
    val activeChatId: StateFlow<*>
    val vaultFiles: StateFlow<*>
    val savedContacts: StateFlow<*>
    val feedbackMessage: StateFlow<*>
    val isSavingOnboarding: StateFlow<*>
    val onboardingError: StateFlow<*>

    /** Identity keys for the current user, created or loaded on first use and then cached. */
    private val cachedIdentityKeysDelegate = lazy { MobiLabsCrypto.getOrCreateIdentityKeys(appContext, currentUserId) }
    /**
     * The first read runs getOrCreateIdentityKeys on the calling thread, and later reads return
     * the same instance.
     */
    val cachedIdentityKeys: IdentityKeys get() = cachedIdentityKeysDelegate.value

    val searchDirectoryResults: StateFlow<*>
    val adminSearchResults: StateFlow<*>
    val songSearchQuery: StateFlow<*>
    val songSearchResults: StateFlow<*>
    val isSearchingSongs: StateFlow<*>

    /**
     * StateFlow skips values equal to the current one, so this is an ever-increasing counter that
     * makes each retry a distinct emission.
     */
    private val _profileRetryTrigger = MutableStateFlow(0)
    private val _isAdminConsoleActive = MutableStateFlow(false)
    val isBossAdmin: StateFlow<Boolean>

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
}

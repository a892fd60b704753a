package com.example.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AccentColorOption
import com.example.data.AppLanguage
import com.example.data.AppPreferences
import com.example.data.ChatWallpaperOption
import com.example.data.DarkModePreference
import com.example.data.FontStyleOption
import com.example.data.IconStyleOption
import com.example.data.MobiChatRepository
import com.example.data.local.DeviceStorageMonitor
import com.example.data.local.MobiChatDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds profile, onboarding, appearance and storage actions, each run as a coroutine in
 * viewModelScope so it is cancelled when the ViewModel is cleared.
 */
class MobiChatViewModel : ViewModel() {
    private val repository: MobiChatRepository
    private val appPreferences: AppPreferences
    private val appContext: Context

    /**
     * One shared slot for user-facing status text: every action writes here, so the last action to
     * finish wins, and null means no message.
     */
    private val _feedbackMessage = MutableStateFlow<String?>(null)
    /**
     * True only while saveOnboardingProfile has its repository call in flight.
     */
    private val _isSavingOnboarding = MutableStateFlow(false)
    /**
     * Onboarding-specific error text, kept apart from the general feedback so the onboarding
     * screen can show it in place.
     */
    private val _onboardingError = MutableStateFlow<String?>(null)

    companion object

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

    /**
     * Keys of operations now running, so the UI can show a busy state per action.
     */
    private val _busyOperations = MutableStateFlow<Set<String>>(emptySet())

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
        viewModelScope.launch {
            // The custom wallpaper path is cleared before the theme write, so a chosen preset is
            // not overridden by a leftover custom image.
            if (clearCustomWallpaper) {
                appPreferences.setCustomChatWallpaperPath(null)
            }
            appPreferences.updateThemeAndIcon(
                darkMode,
                accentColor,
                iconStyle,
                language,
                chatWallpaper,
                soundEnabled,
                autoUpdateEnabled
            )
        }
    }

    fun setCustomChatWallpaper(path: String?) {
        // Passing null clears the stored path; this runs on IO, like the splash video setter
        // below.
        viewModelScope.launch(Dispatchers.IO) {
            appPreferences.setCustomChatWallpaperPath(path)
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
            appPreferences.setCustomSplashVideoPath(path)
        }
    }

}

/*
 * Sets up the app's preferences DataStore on Context, plus a flow operator that absorbs read
 * failures. Both a corrupted file and an IOException end in empty preferences, so readers see
 * default values instead of an error. Other exceptions still reach the collector.
 */
package com.example.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import java.io.IOException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import org.json.JSONArray
import java.security.MessageDigest

/**
 * Preferences DataStore for local app preferences.
 * If the preferences file is corrupted, it is replaced with empty
 * preferences rather than crashing the app.
 */
private val Context.mobiChatDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "mobichat_prefs",
    corruptionHandler = ReplaceFileCorruptionHandler(
        produceNewData = { emptyPreferences() },
    ),
)

/**
 * Re-emits preferences untouched on success, but replaces an I/O failure with
 * empty preferences instead of letting the exception terminate the flow.
 * Any other exception is rethrown.
 */
private fun Flow<Preferences>.safePrefsData(): Flow<Preferences> =
    catch { throwable ->
        if (throwable is IOException) {
            // After catch emits, the upstream is finished, so collectors get this one empty
            // snapshot and then the flow completes.
            emit(emptyPreferences())
        } else {
            // Cancellation and non-I/O errors are rethrown here, so they stay visible to the
            // collector.
            throw throwable
        }
    }

/**
 * A wrapper around Jetpack DataStore Preferences for managing customization settings: user
 * customization, per-chat flags, quick replies, update-prompt state and app-lock data. Every read
 * flow maps the same store's data through safePrefsData, so a read IOException yields defaults
 * instead of an error. Each writer is a suspend function that runs one edit transaction, and
 * clearAll wipes the store and then the drafts kept by ChatDraftsStore.
 */
class AppPreferences(private val context: Context) {

    /**
     * The key strings are the persisted identifiers: renaming one leaves old data unread, so the
     * matching flow falls back to its default. Changing a key's value type while old data exists
     * makes reads of that key fail with a cast error.
     */
    internal val keyDarkMode = stringPreferencesKey("dark_mode")
    internal val keyAccentColor = stringPreferencesKey("accent_color")
    internal val keyIconStyle = stringPreferencesKey("icon_style")
    internal val keyLanguage = stringPreferencesKey("language_code")
    internal val keyChatWallpaper = stringPreferencesKey("chat_wallpaper")
    internal val keySoundEnabled = booleanPreferencesKey("sound_enabled")
    internal val keyAutoUpdate = booleanPreferencesKey("auto_update")
    internal val keyPinnedChats = stringSetPreferencesKey("pinned_chat_ids")
    internal val keyMutedChats = stringSetPreferencesKey("muted_chat_ids")
    internal val keyArchivedChats = stringSetPreferencesKey("archived_chat_ids")
    internal val keyStarredMessages = stringSetPreferencesKey("starred_message_ids")
    internal val keyQuickRepliesJson = stringPreferencesKey("quick_replies_json")
    /**
     * A dismissedReleaseCodeFlow value of 0 means nothing has been dismissed, because 0 is what it
     * emits when this key is absent.
     */
    internal val keyDismissedReleaseCode = longPreferencesKey("dismissed_release_code")
    internal val keyWelcomeNotified = booleanPreferencesKey("welcome_notified")
    internal val keyCustomWallpaperPath = stringPreferencesKey("custom_wallpaper_path")
    internal val keyCustomSplashVideoPath = stringPreferencesKey("custom_splash_video_path")
    internal val keyFontStyle = stringPreferencesKey("font_style")
    internal val keyLowDataMode = booleanPreferencesKey("low_data_mode")
    internal val keyOnlineStatusVisible = booleanPreferencesKey("online_status_visible")
    internal val keyAppLockEnabled = booleanPreferencesKey("app_lock_enabled")
    internal val keyAutoSaveMediaEnabled = booleanPreferencesKey("auto_save_media_enabled")
    /**
     * Written only by setAppLockPinHash, which stores hashPin's hex digest rather than the typed
     * PIN.
     */
    internal val keyAppLockPinHash = stringPreferencesKey("app_lock_pin_hash")
    internal val keyUpdateSnoozeUntilMs = longPreferencesKey("update_snooze_until_ms")
    internal val keySkippedUpdateVersion = stringPreferencesKey("skipped_update_version")
    internal val keyLastSeenVersion = stringPreferencesKey("last_seen_app_version")
    internal val keyBgPermPromptShown = booleanPreferencesKey("bg_perm_prompt_shown")
    /**
     * setLastSelectedTab clamps values to 0..4 on write, but lastSelectedTabFlow returns whatever
     * is stored.
     */
    internal val keyLastSelectedTab = intPreferencesKey("last_selected_tab")
    internal val keyLastActiveChatId = stringPreferencesKey("last_active_chat_id")

    private val prefsData: Flow<Preferences> = context.mobiChatDataStore.data.safePrefsData()

    /**
     * Flow representing current theme configurations.
     */
    val themeConfigFlow: Flow<LocalThemeConfig> = ThemeConfigFlow(prefsData, this)

    /**
     * Each set emits empty until its toggle method first writes it.
     */
    val pinnedChatIdsFlow: Flow<Set<String>> = PinnedChatsFlow(prefsData, this)
    val mutedChatIdsFlow: Flow<Set<String>> = MutedChatsFlow(prefsData, this)
    val archivedChatIdsFlow: Flow<Set<String>> = ArchivedChatsFlow(prefsData, this)
    val starredMessageIdsFlow: Flow<Set<String>> = StarredMessagesFlow(prefsData, this)

    /**
     * An absent key yields DEFAULT_QUICK_REPLIES, and so does a string that is not a valid JSON
     * array. A stored empty array yields an empty list, which keeps the removal of every reply in
     * effect.
     */
    val quickRepliesFlow: Flow<List<String>> = quickRepliesFlow(prefsData)

    /**
     * Empty means no PIN is set. To check a PIN, compare hashPin(input) with this value.
     */
    val appLockPinHashFlow: Flow<String> = appLockPinHashFlow(prefsData)

    val dismissedReleaseCodeFlow: Flow<Long> = dismissedReleaseCodeFlow(prefsData)
    val welcomeNotifiedFlow: Flow<Boolean> = WelcomeNotifiedFlow(prefsData, this)

    /** Remembered selected tab index (0..4). */
    val lastSelectedTabFlow: Flow<Int> = LastSelectedTabFlow(prefsData, this)

    /** Last active chat id, or null. */
    val lastActiveChatIdFlow: Flow<String?> = LastActiveChatIdFlow(prefsData, this)

    /** Epoch millis until which the update prompt is snoozed; 0 when not snoozed. */
    val updateSnoozeUntilMsFlow: Flow<Long> = UpdateSnoozeUntilFlow(prefsData, this)

    /** Version name the user chose to skip, or empty. */
    val skippedUpdateVersionFlow: Flow<String> = SkippedUpdateVersionFlow(prefsData, this)

    /** Last seen app version, or empty. */
    val lastSeenVersionFlow: Flow<String> = LastSeenVersionFlow(prefsData, this)

    /** Whether the background-permission prompt was shown. */
    val bgPermPromptShownFlow: Flow<Boolean> = BgPermPromptFlow(prefsData, this)

    /**
     * Flips chatId's membership in the pinned set and returns the new state, true when it was
     * added. nowPinned is set inside the transform and read only after edit returns, which happens
     * after the write is committed. If edit throws, the exception propagates and no state is
     * returned.
     */
    suspend fun togglePinChat(chatId: String): Boolean {
        var nowPinned = false
        context.mobiChatDataStore.edit { prefs ->
            val current = prefs[keyPinnedChats]?.toMutableSet() ?: mutableSetOf()
            if (current.contains(chatId)) {
                current.remove(chatId)
                nowPinned = false
            } else {
                current.add(chatId)
                nowPinned = true
            }
            prefs[keyPinnedChats] = current
        }
        return nowPinned
    }

    /**
     * Same toggle as togglePinChat, on the muted set; returns true when the chat is muted
     * afterwards.
     */
    suspend fun toggleMuteChat(chatId: String): Boolean {
        var nowMuted = false
        context.mobiChatDataStore.edit { prefs ->
            val current = prefs[keyMutedChats]?.toMutableSet() ?: mutableSetOf()
            if (current.contains(chatId)) {
                current.remove(chatId)
                nowMuted = false
            } else {
                current.add(chatId)
                nowMuted = true
            }
            prefs[keyMutedChats] = current
        }
        return nowMuted
    }

    /**
     * Same toggle on the archived set; returns true when the chat ends up archived.
     */
    suspend fun toggleArchiveChat(chatId: String): Boolean {
        var nowArchived = false
        context.mobiChatDataStore.edit { prefs ->
            val current = prefs[keyArchivedChats]?.toMutableSet() ?: mutableSetOf()
            if (current.contains(chatId)) {
                current.remove(chatId)
                nowArchived = false
            } else {
                current.add(chatId)
                nowArchived = true
            }
            prefs[keyArchivedChats] = current
        }
        return nowArchived
    }

    /**
     * Same toggle on the starred-message set; returns true when the message ends up starred.
     */
    suspend fun toggleStarMessage(messageId: String): Boolean {
        var nowStarred = false
        context.mobiChatDataStore.edit { prefs ->
            val current = prefs[keyStarredMessages]?.toMutableSet() ?: mutableSetOf()
            if (current.contains(messageId)) {
                current.remove(messageId)
                nowStarred = false
            } else {
                current.add(messageId)
                nowStarred = true
            }
            prefs[keyStarredMessages] = current
        }
        return nowStarred
    }

    suspend fun addQuickReply(text: String) {
        // The text is trimmed and cut to 120 characters, so "  hi  " is stored as "hi".
        // Whitespace-only input returns before the store is touched.
        val clean = text.trim().take(120)
        if (clean.isEmpty()) return
        context.mobiChatDataStore.edit { prefs ->
            val currentJson = prefs[keyQuickRepliesJson]
            // On a store never edited, the list starts from the defaults, so adding one reply
            // keeps the five defaults that quickRepliesFlow was already showing.
            val list = if (currentJson == null) {
                DEFAULT_QUICK_REPLIES.toMutableList()
            } else {
                runCatching {
                    val array = JSONArray(currentJson)
                    List(array.length()) { i -> array.optString(i) }.filter { it.isNotBlank() }.toMutableList()
                }.getOrElse { DEFAULT_QUICK_REPLIES.toMutableList() }
            }
            // The new reply goes first, and distinct keeps the first occurrence, so re-adding an
            // existing reply moves it to the front instead of duplicating it. take(15) drops the
            // tail: with 15 stored replies plus a new one, the oldest falls off.
            val updated = (listOf(clean) + list)
                .distinct()
                .take(15)
            val out = JSONArray()
            updated.forEach(out::put)
            prefs[keyQuickRepliesJson] = out.toString()
        }
    }

    /**
     * Removes exact, case-sensitive matches of text without trimming it. When the key is absent,
     * it writes the defaults minus text, so deleting a default reply persists. Removing text that
     * is not present rewrites the same list and fixes the defaults into the store.
     */
    suspend fun removeQuickReply(text: String) {
        context.mobiChatDataStore.edit { prefs ->
            val currentJson = prefs[keyQuickRepliesJson]
            val list = if (currentJson == null) {
                DEFAULT_QUICK_REPLIES.toMutableList()
            } else {
                runCatching {
                    val array = JSONArray(currentJson)
                    List(array.length()) { i -> array.optString(i) }.filter { it.isNotBlank() }.toMutableList()
                }.getOrElse { DEFAULT_QUICK_REPLIES.toMutableList() }
            }
            val out = JSONArray()
            list.filter { it != text }.forEach(out::put)
            prefs[keyQuickRepliesJson] = out.toString()
        }
    }

    suspend fun setLastSelectedTab(tabIndex: Int) {
        // Out-of-range indexes are clamped: 7 is stored as 4, and -1 as 0.
        context.mobiChatDataStore.edit { prefs -> prefs[keyLastSelectedTab] = tabIndex.coerceIn(0, 4) }
    }

    suspend fun setLastActiveChatId(chatId: String?) {
        context.mobiChatDataStore.edit(LastActiveChatIdEdit(chatId, this))
    }

    suspend fun setOnlineStatusVisible(visible: Boolean) {
        context.mobiChatDataStore.edit { prefs -> prefs[keyOnlineStatusVisible] = visible }
    }

    suspend fun setAppLockEnabled(enabled: Boolean) {
        context.mobiChatDataStore.edit { prefs -> prefs[keyAppLockEnabled] = enabled }
    }

    /** Stores a salted hash of [pinPlain]; null or blank input clears the PIN. */
    suspend fun setAppLockPinHash(pinPlain: String?) {
        context.mobiChatDataStore.edit(AppLockPinHashEdit(pinPlain, this))
    }

    suspend fun setAutoSaveMediaEnabled(enabled: Boolean) {
        context.mobiChatDataStore.edit { prefs -> prefs[keyAutoSaveMediaEnabled] = enabled }
    }

    suspend fun setDismissedReleaseCode(versionCode: Long) {
        // Overwrites the previous dismissed code; it does not keep the higher of the two values.
        context.mobiChatDataStore.edit { prefs -> prefs[keyDismissedReleaseCode] = versionCode }
    }

    suspend fun markWelcomeNotified() {
        // A one-way flag: this class resets it only through clearAll.
        context.mobiChatDataStore.edit { it[keyWelcomeNotified] = true }
    }

    suspend fun setThemeConfig(
        darkMode: DarkModePreference,
        accentColor: AccentColorOption,
        iconStyle: IconStyleOption,
        language: AppLanguage,
        chatWallpaper: ChatWallpaperOption,
        chatSoundEnabled: Boolean,
        autoUpdateEnabled: Boolean
    ) {
        // All seven values are written in one transaction, so themeConfigFlow never emits a mix of
        // old and new values. Font, low-data mode, online status, lock and the custom paths are
        // left unchanged.
        context.mobiChatDataStore.edit { prefs ->
            prefs[keyDarkMode] = darkMode.name
            prefs[keyAccentColor] = accentColor.name
            prefs[keyIconStyle] = iconStyle.name
            prefs[keyLanguage] = language.name
            prefs[keyChatWallpaper] = chatWallpaper.name
            prefs[keySoundEnabled] = chatSoundEnabled
            prefs[keyAutoUpdate] = autoUpdateEnabled
        }
    }

    /** Null or blank input removes the path. */
    suspend fun setCustomWallpaperPath(path: String?) {
        context.mobiChatDataStore.edit(WallpaperPathEdit(path, this))
    }

    suspend fun setCustomSplashVideoPath(path: String?) {
        // Null or blank input removes the key, so themeConfigFlow reports a null
        // customSplashVideoPath.
        context.mobiChatDataStore.edit(CustomSplashVideoPathEdit(path, this))
    }

    suspend fun setFontStyle(fontStyle: FontStyleOption) {
        context.mobiChatDataStore.edit { prefs -> prefs[keyFontStyle] = fontStyle.name }
    }

    /** Snoozes the update prompt for 24 hours. */
    suspend fun snoozeUpdateFor24Hours() {
        // Adds 86,400,000 ms to the device wall clock, so changing the device time moves the end
        // of the snooze. Calling this again restarts the 24 hours from now.
        context.mobiChatDataStore.edit { prefs ->
            prefs[keyUpdateSnoozeUntilMs] = System.currentTimeMillis() + 24L * 60L * 60L * 1000L
        }
    }

    /** Remembers [versionName] as a release the user chose to skip. */
    suspend fun skipUpdateVersion(versionName: String) {
        // The name is trimmed before storing, so a later comparison must trim the candidate
        // version too.
        context.mobiChatDataStore.edit { prefs -> prefs[keySkippedUpdateVersion] = versionName.trim() }
    }

    suspend fun setLastSeenVersion(versionName: String) {
        context.mobiChatDataStore.edit { prefs -> prefs[keyLastSeenVersion] = versionName.trim() }
    }

    suspend fun markBgPermPromptShown() {
        context.mobiChatDataStore.edit { prefs -> prefs[keyBgPermPromptShown] = true }
    }

    suspend fun setLowDataMode(enabled: Boolean) {
        context.mobiChatDataStore.edit { prefs -> prefs[keyLowDataMode] = enabled }
    }

    suspend fun clearAll() {
        // Clearing every key makes each flow fall back to its default: quick replies return to
        // DEFAULT_QUICK_REPLIES and the PIN hash becomes empty.
        context.mobiChatDataStore.edit(ClearAllEdit())
        // Runs only after the preferences edit completes. If that edit throws, the drafts stay
        // untouched.
        ChatDraftsStore.clearAll(context)
    }

    companion object {
        /**
         * Used when the quick-reply key is absent or cannot be parsed; addQuickReply and
         * removeQuickReply start from copies of it.
         */
        val DEFAULT_QUICK_REPLIES: List<String> = listOf(
            "On my way!",
            "Okay, noted 👍",
            "Can I call you soon?",
            "Thanks so much!",
            "Send details please",
        )

        /**
         * Hashes a fixed prefix joined to the PIN with SHA-256. The same PIN always gives the same
         * digest, so a PIN is checked by hashing it again and comparing the results.
         */
        fun hashPin(pin: String): String {
            val md = MessageDigest.getInstance("SHA-256")
            val salted = "app_pin_salt_$pin".toByteArray()
            // "%02x" formats each signed byte as two hex digits, so -1 becomes "ff". The result is
            // always 64 lowercase characters.
            return md.digest(salted).joinToString("") { "%02x".format(it) }
        }
    }
}

/*
 * Holds one language's complete set of interface labels as fixed text values, one per visible
 * element, covering the tab names, chat and group lists, group creation, the vault's APK actions,
 * theme, accent, icon, language and update settings, sign-out, the admin area, message and
 * voice-note input, and live and status sharing.
 */
package com.example.data

/**
 * Every field is a non-null String with no default, so each language must supply all labels at
 * construction, and the data class's copy lets a variant override only a few of them.
 */
data class LocalizedStrings(
    val tabChats: String,
    val tabVault: String,
    val tabCustomize: String,
    val tabAdmin: String,
    val searchPlaceholder: String,
    val statusesAndLive: String,
    val goLive: String,
    val myStatus: String,
    val chatsAndGroups: String,
    val newGroup: String,
    val emptyChatsTitle: String,
    val emptyChatsSubtitle: String,
    val availableOnMobiChat: String,
    val peopleOnMobiChat: String,
    val messageAction: String,
    val createGroupTitle: String,
    val groupNameLabel: String,
    val groupMembersHint: String,
    val createButton: String,
    val cancelButton: String,
    val vaultHeader: String,
    val vaultSubtitle: String,
    val saveApk: String,
    val shareApk: String,
    val localVault: String,
    val refresh: String,
    val customizeHeader: String,
    val editProfile: String,
    val themeModeTitle: String,
    val lightModeLabel: String,
    val darkModeLabel: String,
    val systemModeLabel: String,
    val accentColorTitle: String,
    val iconColorTitle: String,
    val languageTitle: String,
    val autoUpdatesTitle: String,
    val autoUpdatesSubtitle: String,
    val signOut: String,
    val adminHeader: String,
    val adminSubtitle: String,
    val voiceNotePlaceholder: String,
    val messageInputPlaceholder: String,
    val shareHearts: String,
    val commentLivePlaceholder: String,
    val statusPageTitle: String,
    val chatWallpaperTitle: String,
    val chatSoundsTitle: String,
    val shareLiveLabel: String,
    val shareGroupLabel: String
)

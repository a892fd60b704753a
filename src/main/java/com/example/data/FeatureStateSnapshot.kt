/*
 * Bundles the app's feature settings and lists (chat organisation, privacy, security, business,
 * groups, channels and stickers) into one value whose fields are all read-only properties with
 * defaults.
 */
package com.example.data

/**
 * Calling it with no arguments gives a state where every collection is empty, every count is zero
 * and every privacy audience is EVERYONE; only hiddenPhoneInGroups and spamDetectorEnabled start
 * true. Because it is a data class, a change is made with copy, which gives a new snapshot, and
 * two snapshots are equal when every field is equal. Parameter order sets the componentN functions
 * and positional constructor calls, so inserting a field mid-list shifts both.
 */
data class FeatureStateSnapshot(
    val autoDeleteVideos30d: Boolean = false,
    val chatFolders: Map<String, String> = emptyMap(),
    val perChatWallpapers: Map<String, String> = emptyMap(),
    val unreadOverrideChatIds: Set<String> = emptySet(),
    val blockedUids: Set<String> = emptySet(),
    val lockedChatIds: Set<String> = emptySet(),
    val scheduledMessages: List<ScheduledMessageItem> = emptyList(),
    val reminders: List<MessageReminderItem> = emptyList(),
    val privacyLastSeen: PrivacyAudience = PrivacyAudience.EVERYONE,
    val privacyProfilePhoto: PrivacyAudience = PrivacyAudience.EVERYONE,
    val privacyAbout: PrivacyAudience = PrivacyAudience.EVERYONE,
    val privacyStatus: PrivacyAudience = PrivacyAudience.EVERYONE,
    val privacyExcludedUids: Set<String> = emptySet(),
    val hideOnlineStatus: Boolean = false,
    val ghostMode: Boolean = false,
    val hiddenPhoneInGroups: Boolean = true,
    val spamDetectorEnabled: Boolean = true,
    val biometricLockEnabled: Boolean = false,
    val twoStepPinHash: String = "",
    val selfDestructInactivityDays: Int = 0,
    val loginAlerts: List<LoginAlertEntry> = emptyList(),
    val businessProfile: BusinessProfileConfig = BusinessProfileConfig(),
    val businessCatalog: List<BusinessProductItem> = emptyList(),
    val chatBusinessLabels: Map<String, String> = emptyMap(),
    val broadcastLists: List<BroadcastListItem> = emptyList(),
    val communities: List<CommunityGroupHub> = emptyList(),
    val channels: List<ChannelFeedItem> = emptyList(),
    val followedChannelIds: Set<String> = emptySet(),
    val groupEvents: List<GroupEventItem> = emptyList(),
    val bannedMemberIdsByChat: Map<String, Set<String>> = emptyMap(),
    val slowModeSecByChat: Map<String, Int> = emptyMap(),
    val customStickers: List<CustomStickerItem> = emptyList(),
    val favoriteStickerIds: Set<String> = emptySet(),
    val recentStickerIds: List<String> = emptyList(),
    val businessMessagesSentCount: Int = 0,
    val businessRepliesCount: Int = 0,
    val businessOrdersCount: Int = 0
)

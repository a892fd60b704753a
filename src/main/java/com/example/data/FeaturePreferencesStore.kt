/*
 * Keeps per-device chat, privacy, business, channel and sticker settings in one private
 * SharedPreferences file. Lists and maps are stored as JSON strings, and simple flags as booleans,
 * ints and string sets. Readers use the StateFlow, which holds an immutable FeatureStateSnapshot
 * that loadSnapshot rebuilds in full from preferences. Each mutator derives its new value from the
 * current snapshot, writes it with apply(), then calls refresh() so collectors see the change.
 * Because apply() updates the in-memory preferences at once, the reload that follows already
 * includes the write. The single instance comes from getInstance, and building it also records the
 * running device in the login-alert list.
 */
package com.example.data

import android.content.Context
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private and is called only from getInstance, so every caller shares one
 * preferences handle and one state flow.
 */
class FeaturePreferencesStore private constructor(context: Context) {
    /**
     * Uses the application context, so the store does not hold on to an Activity. MODE_PRIVATE
     * limits the file to this app.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Property initializers run in declaration order, so prefs must be declared above this line
     * for loadSnapshot to read it. The flow starts with whatever is already stored.
     */
    private val _state = MutableStateFlow(loadSnapshot())
    /**
     * A read-only view for collectors. Only refresh() replaces the value, and every public mutator
     * ends by calling it, either directly or through a save helper.
     */
    val state: StateFlow<FeatureStateSnapshot> = _state.asStateFlow()

    init {
        // This runs after _state exists, which it needs because it ends in refresh(). On a first
        // launch, or under a new device name, it writes a login entry and publishes a second
        // snapshot before getInstance returns.
        ensureCurrentDeviceLoginRecorded()
    }

    /**
     * Each call rebuilds the whole snapshot, so any small change reparses every JSON section. Each
     * section sits in its own runCatching, so one corrupt value empties only that section instead
     * of failing the whole load.
     */
    private fun loadSnapshot(): FeatureStateSnapshot {
        val scheduled = runCatching {
            // A missing key defaults to an empty JSON array. optString and optLong fill absent
            // fields with an empty string and 0, so older or partial entries still load.
            val arr = JSONArray(prefs.getString(K_SCHEDULED_MSGS, "[]"))
            // List(n) fills in index order, so the stored order is kept. A non-object element
            // makes getJSONObject throw, which turns the whole section into an empty list.
            List(arr.length()) { i ->
                val obj = arr.getJSONObject(i)
                ScheduledMessageItem(
                    id = obj.optString("id"),
                    chatId = obj.optString("chatId"),
                    chatTitle = obj.optString("chatTitle"),
                    text = obj.optString("text"),
                    sendAtMs = obj.optLong("sendAtMs"),
                    createdAtMs = obj.optLong("createdAtMs"),
                )
            }
        }.getOrElse { emptyList() }


        // Entries saved without a fired flag load as not fired.
        val reminders = runCatching {
            val arr = JSONArray(prefs.getString(K_REMINDERS, "[]"))
            List(arr.length()) { i ->
                val obj = arr.getJSONObject(i)
                MessageReminderItem(
                    id = obj.optString("id"),
                    chatId = obj.optString("chatId"),
                    chatTitle = obj.optString("chatTitle"),
                    messageId = obj.optString("messageId"),
                    previewText = obj.optString("previewText"),
                    remindAtMs = obj.optLong("remindAtMs"),
                    fired = obj.optBoolean("fired", false),
                )
            }
        }.getOrElse { emptyList() }

        val catalog = runCatching {
            val arr = JSONArray(prefs.getString(K_BUSINESS_CATALOG, "[]"))
            List(arr.length()) { i ->
                val obj = arr.getJSONObject(i)
                // Products missing a currency or stock load with the fixed currency code and a
                // stock of 10. A blank or absent image becomes null, so saveBusinessCatalog leaves
                // the field out again on the next save.
                BusinessProductItem(
                    id = obj.optString("id"),
                    title = obj.optString("title"),
                    priceText = obj.optString("priceText"),
                    currency = obj.optString("currency", "UGX"),
                    stock = obj.optInt("stock", 10),
                    description = obj.optString("description"),
                    imageB64 = obj.optString("imageB64").takeIf { it.isNotBlank() }
                )
            }
        }.getOrElse { emptyList() }

        // A list without a recipients array loads with no recipients. The JSON name "recipients"
        // maps to recipientUids.
        val broadcastLists = runCatching {
            val arr = JSONArray(prefs.getString(K_BROADCAST_LISTS, "[]"))
            List(arr.length()) { i ->
                val obj = arr.getJSONObject(i)
                val rArr = obj.optJSONArray("recipients")
                BroadcastListItem(
                    id = obj.optString("id"),
                    name = obj.optString("name"),
                    recipientUids = if (rArr != null) List(rArr.length()) { j -> rArr.optString(j) } else emptyList(),
                    createdAtMs = obj.optLong("createdAtMs")
                )
            }
        }.getOrElse { emptyList() }

        // saveCommunities writes a missing announcement chat as an empty string, and takeIf turns
        // it back into null here, so null survives a save and reload.
        val communities = runCatching {
            val arr = JSONArray(prefs.getString(K_COMMUNITIES, "[]"))
            List(arr.length()) { i ->
                val obj = arr.getJSONObject(i)
                val gArr = obj.optJSONArray("groupIds")
                CommunityGroupHub(
                    id = obj.optString("id"),
                    name = obj.optString("name"),
                    description = obj.optString("description"),
                    groupIds = if (gArr != null) List(gArr.length()) { j -> gArr.optString(j) } else emptyList(),
                    announcementChatId = obj.optString("announcementChatId").takeIf { it.isNotBlank() },
                    createdAtMs = obj.optLong("createdAtMs")
                )
            }
        }.getOrElse { emptyList() }

        val channels = runCatching {
            // Unlike the other sections, this one fetches with a null default and checks for blank
            // first. A missing or blank value gives an empty list without being parsed.
            val channelsStr = prefs.getString(K_CHANNELS, null)
            if (channelsStr.isNullOrBlank()) emptyList()
            else {
                val arr = JSONArray(channelsStr)
                List(arr.length()) { i ->
                    val obj = arr.getJSONObject(i)
                    val pArr = obj.optJSONArray("posts")
                    ChannelFeedItem(
                        id = obj.optString("id"),
                        name = obj.optString("name"),
                        handle = obj.optString("handle"),
                        description = obj.optString("description"),
                        ownerUid = obj.optString("ownerUid"),
                        followersCount = obj.optInt("followersCount", 0),
                        verified = obj.optBoolean("verified", false),
                        posts = if (pArr != null) List(pArr.length()) { j -> pArr.optString(j) } else emptyList(),
                        createdAtMs = obj.optLong("createdAtMs")
                    )
                }
            }
        }.getOrElse { emptyList() }

        // Events without a goingUids array load with nobody going.
        val groupEvents = runCatching {
            val arr = JSONArray(prefs.getString(K_GROUP_EVENTS, "[]"))
            List(arr.length()) { i ->
                val obj = arr.getJSONObject(i)
                val gArr = obj.optJSONArray("goingUids")
                GroupEventItem(
                    id = obj.optString("id"),
                    chatId = obj.optString("chatId"),
                    title = obj.optString("title"),
                    location = obj.optString("location"),
                    eventTimeMs = obj.optLong("eventTimeMs"),
                    goingUids = if (gArr != null) List(gArr.length()) { j -> gArr.optString(j) } else emptyList(),
                    createdByName = obj.optString("createdByName")
                )
            }
        }.getOrElse { emptyList() }

        // Stored as one JSON object keyed by chat id, whose values are arrays of banned uids. A
        // key whose value is not an array is skipped, and each array becomes a set, so duplicates
        // collapse.
        val bannedMap = runCatching {
            val obj = JSONObject(prefs.getString(K_BANNED_BY_CHAT, "{}"))
            val out = mutableMapOf<String, Set<String>>()
            obj.keys().forEach { key ->
                val arr = obj.optJSONArray(key)
                if (arr != null) {
                    out[key] = List(arr.length()) { j -> arr.optString(j) }.toSet()
                }
            }
            out
        }.getOrElse { emptyMap() }

        val customStickers = runCatching {
            val arr = JSONArray(prefs.getString(K_CUSTOM_STICKERS, "[]"))
            List(arr.length()) { i ->
                val obj = arr.getJSONObject(i)
                CustomStickerItem(
                    id = obj.optString("id"),
                    label = obj.optString("label"),
                    imageB64 = obj.optString("imageB64"),
                    createdAtMs = obj.optLong("createdAtMs")
                )
            }
        }.getOrElse { emptyList() }

        val recentStickers = runCatching {
            val arr = JSONArray(prefs.getString(K_RECENT_STICKERS, "[]"))
            // Stored as a plain array of ids, newest first. Blank entries are dropped.
            List(arr.length()) { i -> arr.optString(i) }.filter { it.isNotBlank() }
        }.getOrElse { emptyList() }

        // Defaults for keys never written: hidden phone in groups and the spam detector start on,
        // the other flags off, counters and self-destruct days at 0, and the PIN hash empty.
        // String sets are copied with toSet so the snapshot does not share the set instance that
        // getStringSet returns.
        return FeatureStateSnapshot(
            autoDeleteVideos30d = prefs.getBoolean(K_AUTO_DELETE_VIDEOS_30D, false),
            chatFolders = loadStringMap(K_CHAT_FOLDERS),
            perChatWallpapers = loadStringMap(K_PER_CHAT_WALLPAPERS),
            unreadOverrideChatIds = prefs.getStringSet(K_UNREAD_OVERRIDE, emptySet())?.toSet() ?: emptySet(),
            blockedUids = prefs.getStringSet(K_BLOCKED_UIDS, emptySet())?.toSet() ?: emptySet(),
            lockedChatIds = prefs.getStringSet(K_LOCKED_CHATS, emptySet())?.toSet() ?: emptySet(),
            scheduledMessages = scheduled,
            reminders = reminders,
            privacyLastSeen = loadAudience(K_PRIV_LAST_SEEN),
            privacyProfilePhoto = loadAudience(K_PRIV_PHOTO),
            privacyAbout = loadAudience(K_PRIV_ABOUT),
            privacyStatus = loadAudience(K_PRIV_STATUS),
            privacyExcludedUids = prefs.getStringSet(K_PRIVACY_EXCEPT_UIDS, emptySet())?.toSet() ?: emptySet(),
            hideOnlineStatus = prefs.getBoolean(K_HIDE_ONLINE, false),
            ghostMode = prefs.getBoolean(K_GHOST_MODE, false),
            hiddenPhoneInGroups = prefs.getBoolean(K_HIDDEN_PHONE_GROUPS, true),
            spamDetectorEnabled = prefs.getBoolean(K_SPAM_DETECTOR, true),
            biometricLockEnabled = prefs.getBoolean(K_BIOMETRIC_LOCK, false),
            twoStepPinHash = prefs.getString(K_TWO_STEP_PIN, "") ?: "",
            selfDestructInactivityDays = prefs.getInt(K_SELF_DESTRUCT_DAYS, 0),
            loginAlerts = loadLoginAlerts(),
            businessProfile = loadBusinessProfile(),
            businessCatalog = catalog,
            chatBusinessLabels = loadStringMap(K_BUSINESS_LABELS),
            broadcastLists = broadcastLists,
            communities = communities,
            channels = channels,
            followedChannelIds = prefs.getStringSet(K_FOLLOWED_CHANNELS, emptySet())?.toSet() ?: emptySet(),
            groupEvents = groupEvents,
            bannedMemberIdsByChat = bannedMap,
            customStickers = customStickers,
            favoriteStickerIds = prefs.getStringSet(K_FAV_STICKERS, emptySet())?.toSet() ?: emptySet(),
            recentStickerIds = recentStickers,
            businessMessagesSentCount = prefs.getInt(K_BIZ_SENT, 0),
            businessRepliesCount = prefs.getInt(K_BIZ_REPLIES, 0),
            businessOrdersCount = prefs.getInt(K_BIZ_ORDERS, 0)
        )
    }

    /**
     * Reads a JSON object of strings into a map. A missing key and unparsable JSON both give an
     * empty map.
     */
    private fun loadStringMap(key: String): Map<String, String> {
        val raw = prefs.getString(key, null) ?: return emptyMap()
        return runCatching {
            val obj = JSONObject(raw)
            buildMap {
                obj.keys().forEach { key2 -> put(key2, obj.optString(key2)) }
            }
        }.getOrDefault(emptyMap())
    }

    /**
     * Reads preferences directly rather than the snapshot, so it returns the latest value written
     * with apply() even before refresh() has run.
     */
    fun isAutoDeleteVideos30dEnabled(): Boolean = prefs.getBoolean(K_AUTO_DELETE_VIDEOS_30D, false)
    fun setAutoDeleteVideos30d(enabled: Boolean) {
        prefs.edit().putBoolean(K_AUTO_DELETE_VIDEOS_30D, enabled).apply()
        refresh()
    }

    /**
     * ALL counts as no folder: the chat's entry is removed instead of stored. The map therefore
     * holds only chats filed under a specific folder, and the folder's key string is what gets
     * persisted.
     */
    fun setChatFolder(chatId: String, folder: ChatFolderCategory) {
        val map = _state.value.chatFolders.toMutableMap()
        if (folder == ChatFolderCategory.ALL) map.remove(chatId) else map[chatId] = folder.key
        saveStringMap(K_CHAT_FOLDERS, map)
    }

    /**
     * A null or blank value removes the chat's entry, so the stored map never holds blank
     * wallpapers.
     */
    fun setPerChatWallpaper(chatId: String, wallpaperValue: String?) {
        val map = _state.value.perChatWallpapers.toMutableMap()
        if (wallpaperValue.isNullOrBlank()) map.remove(chatId) else map[chatId] = wallpaperValue
        saveStringMap(K_PER_CHAT_WALLPAPERS, map)
    }

    /**
     * Returns the new state: true when the chat is now marked unread, false when the mark was
     * cleared. The set is built fresh from the snapshot, so the instance handed to putStringSet is
     * never one that getStringSet returned.
     */
    fun toggleMarkUnread(chatId: String): Boolean {
        val set = _state.value.unreadOverrideChatIds.toMutableSet()
        var result: Boolean
        if (chatId in set) {
            set.remove(chatId)
            result = false
        } else {
            set.add(chatId)
            result = true
        }
        prefs.edit().putStringSet(K_UNREAD_OVERRIDE, set).apply()
        refresh()
        return result
    }

    /**
     * Replaces the whole stored map with one JSON object, then refreshes. An empty map is stored
     * as an empty object and loads back as an empty map.
     */
    private fun saveStringMap(key: String, map: Map<String, String>) {
        val obj = JSONObject()
        map.forEach { (k, v) -> obj.put(k, v) }
        prefs.edit().putString(key, obj.toString()).apply()
        refresh()
    }

    /**
     * Flips one uid's ban in one chat and returns true when the uid is now banned. Removing the
     * last uid drops the chat key itself, so the stored object never carries empty arrays.
     * Example: chat c1 has {u1}; toggling u1 empties the set, c1 is removed, and {} is saved.
     */
    fun toggleBanMember(chatId: String, targetUid: String): Boolean {
        val map = _state.value.bannedMemberIdsByChat.toMutableMap()
        val current = (map[chatId] ?: emptySet()).toMutableSet()
        val result: Boolean
        if (targetUid in current) {
            current.remove(targetUid)
            result = false
        } else {
            current.add(targetUid)
            result = true
        }
        if (current.isEmpty()) map.remove(chatId) else map[chatId] = current

        // The key holds every chat's bans in one string, so the whole map is serialized again,
        // with each set written as an array.
        val obj = JSONObject()
        map.forEach { (k, v) ->
            obj.put(k, JSONArray(v.toList()))
        }
        prefs.edit().putString(K_BANNED_BY_CHAT, obj.toString()).apply()
        refresh()
        return result
    }

    /**
     * Unlike toggleMarkUnread, this only clears. If the chat was not marked, nothing is written
     * and no refresh happens.
     */
    fun clearMarkUnread(chatId: String) {
        val set = _state.value.unreadOverrideChatIds.toMutableSet()
        if (set.remove(chatId)) {
            prefs.edit().putStringSet(K_UNREAD_OVERRIDE, set).apply()
            refresh()
        }
    }

    /**
     * Returns true when the uid is blocked after the call, false when it was unblocked.
     */
    fun toggleBlockUser(uid: String): Boolean {
        val set = _state.value.blockedUids.toMutableSet()
        val result: Boolean
        if (uid in set) {
            set.remove(uid)
            result = false
        } else {
            set.add(uid)
            result = true
        }
        prefs.edit().putStringSet(K_BLOCKED_UIDS, set).apply()
        refresh()
        return result
    }

    /**
     * Returns true when the chat is locked after the call, false when it was unlocked.
     */
    fun toggleLockChat(chatId: String): Boolean {
        val set = _state.value.lockedChatIds.toMutableSet()
        val result: Boolean
        if (chatId in set) {
            set.remove(chatId)
            result = false
        } else {
            set.add(chatId)
            result = true
        }
        prefs.edit().putStringSet(K_LOCKED_CHATS, set).apply()
        refresh()
        return result
    }

    /**
     * Delays below one minute, including zero and negatives, are raised to one minute. Example:
     * delayMinutes 5 gives sendAtMs = now + 300000, and delayMinutes 0 gives now + 60000. The text
     * is trimmed and may end up empty.
     */
    fun addScheduledMessage(chatId: String, chatTitle: String, text: String, delayMinutes: Long): ScheduledMessageItem {
        val now = System.currentTimeMillis()
        // The id is a fixed prefix plus the first ten characters of a random UUID.
        val item = ScheduledMessageItem(
            id = "sched_${UUID.randomUUID().toString().take(10)}",
            chatId = chatId,
            chatTitle = chatTitle,
            text = text.trim(),
            sendAtMs = now + (delayMinutes.coerceAtLeast(1L) * 60_000L),
            createdAtMs = now
        )
        // The list stays sorted by send time, soonest first. sortedBy is stable, so items due at
        // the same time keep their existing order.
        val list = (_state.value.scheduledMessages + item).sortedBy { it.sendAtMs }
        saveScheduledMessages(list)
        return item
    }

    /**
     * An unknown id leaves the list unchanged, but it is still rewritten and refreshed.
     */
    fun removeScheduledMessage(id: String) {
        val list = _state.value.scheduledMessages.filterNot { it.id == id }
        saveScheduledMessages(list)
    }

    /**
     * Uses the same one-minute floor as scheduled messages. The preview is cut to 100 characters,
     * and the list is kept sorted by remind time, soonest first.
     */
    fun addMessageReminder(chatId: String, chatTitle: String, messageId: String, preview: String, delayMinutes: Long): MessageReminderItem {
        val now = System.currentTimeMillis()
        val item = MessageReminderItem(
            id = "rem_${UUID.randomUUID().toString().take(10)}",
            chatId = chatId,
            chatTitle = chatTitle,
            messageId = messageId,
            previewText = preview.take(100),
            remindAtMs = now + (delayMinutes.coerceAtLeast(1L) * 60_000L),
            fired = false
        )
        saveReminders((_state.value.reminders + item).sortedBy { it.remindAtMs })
        return item
    }

    /**
     * The reminder stays in the list with fired set instead of being removed. An unknown id
     * changes nothing but still causes a rewrite.
     */
    fun markReminderFired(id: String) {
        val list = _state.value.reminders.map { if (it.id == id) it.copy(fired = true) else it }
        saveReminders(list)
    }

    fun removeReminder(id: String) {
        val list = _state.value.reminders.filterNot { it.id == id }
        saveReminders(list)
    }

    /**
     * Compares each enum entry's key with the stored string. A missing key reads as EVERYONE's
     * key, and a stored string that matches no entry also falls back to EVERYONE.
     */
    private fun loadAudience(key: String): PrivacyAudience {
        return PrivacyAudience.entries.firstOrNull { it.key == prefs.getString(key, PrivacyAudience.EVERYONE.key) }
            ?: PrivacyAudience.EVERYONE
    }

    /**
     * field is the raw preferences key. Callers pass one of the public K_PRIV_* constants so the
     * value lands where loadAudience reads it. Any other string is stored under a key of its own
     * and never appears in the snapshot.
     */
    fun setPrivacySetting(field: String, audience: PrivacyAudience) {
        prefs.edit().putString(field, audience.key).apply()
        refresh()
    }

    /**
     * Adds the uid to the privacy exception set if absent, or removes it if present. No result is
     * returned.
     */
    fun togglePrivacyExcludedUid(uid: String) {
        val set = _state.value.privacyExcludedUids.toMutableSet()
        if (uid in set) set.remove(uid) else set.add(uid)
        prefs.edit().putStringSet(K_PRIVACY_EXCEPT_UIDS, set).apply()
        refresh()
    }

    // Enabling ghost mode also hides online status; disabling it keeps the current hide-online choice.
    fun setGhostMode(enabled: Boolean) {
        // The hide-online value is read from preferences inside the same edit, so when disabling,
        // it is written back unchanged.
        prefs.edit().putBoolean(K_GHOST_MODE, enabled).putBoolean(K_HIDE_ONLINE, if (enabled) true else prefs.getBoolean(K_HIDE_ONLINE, false)).apply()
        refresh()
    }

    /**
     * This is independent of ghost mode: turning hide-online off while ghost mode is on leaves
     * ghost mode on.
     */
    fun setHideOnlineStatus(enabled: Boolean) {
        prefs.edit().putBoolean(K_HIDE_ONLINE, enabled).apply()
        refresh()
    }

    fun setHiddenPhoneInGroups(enabled: Boolean) {
        prefs.edit().putBoolean(K_HIDDEN_PHONE_GROUPS, enabled).apply()
        refresh()
    }

    fun setSpamDetectorEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(K_SPAM_DETECTOR, enabled).apply()
        refresh()
    }

    fun setBiometricLockEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(K_BIOMETRIC_LOCK, enabled).apply()
        refresh()
    }

    /**
     * Null or blank clears the PIN by storing an empty string, the same value loadSnapshot uses
     * when no PIN was ever set. Otherwise only the result of AppPreferences.hashPin is stored,
     * never the plain PIN.
     */
    fun setTwoStepPin(pinPlain: String?) {
        val hash = if (pinPlain.isNullOrBlank()) "" else AppPreferences.hashPin(pinPlain)
        prefs.edit().putString(K_TWO_STEP_PIN, hash).apply()
        refresh()
    }

    /**
     * Negative day counts are stored as 0.
     */
    fun setSelfDestructDays(days: Int) {
        prefs.edit().putInt(K_SELF_DESTRUCT_DAYS, days.coerceAtLeast(0)).apply()
        refresh()
    }

    /**
     * Serializes every field of the config into one JSON object that replaces the stored profile.
     * The JSON names here must match those read in loadBusinessProfile, or the field reloads with
     * its default.
     */
    fun updateBusinessProfile(cfg: BusinessProfileConfig) {
        val obj = JSONObject()
        obj.put("enabled", cfg.enabled)
        obj.put("businessName", cfg.businessName)
        obj.put("category", cfg.category)
        obj.put("address", cfg.address)
        obj.put("hours", cfg.hours)
        obj.put("mapCoords", cfg.mapCoords)
        obj.put("greetingMessage", cfg.greetingMessage)
        obj.put("awayMessage", cfg.awayMessage)
        obj.put("awayEnabled", cfg.awayEnabled)
        obj.put("mtnMomoNumber", cfg.mtnMomoNumber)
        obj.put("airtelMoneyNumber", cfg.airtelMoneyNumber)
        obj.put("cardPayLink", cfg.cardPayLink)
        obj.put("creatorAccountEnabled", cfg.creatorAccountEnabled)
        obj.put("creatorFollowers", cfg.creatorFollowers)
        obj.put("creatorEarningsUgx", cfg.creatorEarningsUgx)
        obj.put("referralCode", cfg.referralCode)
        obj.put("referralInvites", cfg.referralInvites)
        obj.put("referralBonusUgx", cfg.referralBonusUgx)
        obj.put("adsCampaignTitle", cfg.adsCampaignTitle)
        obj.put("adsBudgetUgx", cfg.adsBudgetUgx)
        obj.put("adsActive", cfg.adsActive)
        prefs.edit().putString(K_BUSINESS_PROFILE, obj.toString()).apply()
        refresh()
    }

    /**
     * The new product is appended at the end, then only the first 50 are kept. When the catalog
     * already holds 50 items, the new one is the item left out.
     */
    fun addBusinessProduct(item: BusinessProductItem) {
        val updated = (_state.value.businessCatalog + item).take(50)
        saveBusinessCatalog(updated)
    }

    /**
     * Removes every product with this id. An unknown id rewrites the catalog unchanged.
     */
    fun removeBusinessProduct(productId: String) {
        val updated = _state.value.businessCatalog.filter { it.id != productId }
        saveBusinessCatalog(updated)
    }

    /**
     * NONE removes the chat's label entry instead of storing it, so the map holds only real
     * labels.
     */
    fun setChatBusinessLabel(chatId: String, label: BusinessLabelType) {
        val map = _state.value.chatBusinessLabels.toMutableMap()
        if (label == BusinessLabelType.NONE) {
            map.remove(chatId)
        } else {
            map[chatId] = label.key
        }
        saveStringMap(K_BUSINESS_LABELS, map)
    }

    /**
     * Reads the current counts from preferences, adds each delta, and writes all three in one
     * edit. Deltas default to 0, may be negative and are not clamped, and Int addition wraps on
     * overflow.
     */
    fun incrementBusinessStat(sentDelta: Int = 0, replyDelta: Int = 0, orderDelta: Int = 0) {
        prefs.edit()
            .putInt(K_BIZ_SENT, prefs.getInt(K_BIZ_SENT, 0) + sentDelta)
            .putInt(K_BIZ_REPLIES, prefs.getInt(K_BIZ_REPLIES, 0) + replyDelta)
            .putInt(K_BIZ_ORDERS, prefs.getInt(K_BIZ_ORDERS, 0) + orderDelta)
            .apply()
        refresh()
    }

    /**
     * New lists go first, so the stored order is newest first. The name is trimmed and cut to 50
     * characters, and duplicate recipients are dropped while first-seen order is kept.
     */
    fun addBroadcastList(name: String, recipientUids: List<String>) {
        val list = BroadcastListItem(
            id = "bc_${UUID.randomUUID().toString().take(8)}",
            name = name.trim().take(50),
            recipientUids = recipientUids.distinct(),
            createdAtMs = System.currentTimeMillis()
        )
        val updated = listOf(list) + _state.value.broadcastLists
        // Serialized inline with the same JSON names that loadSnapshot reads. "recipients" is read
        // back into recipientUids.
        val arr = JSONArray()
        for (item in updated) {
            val obj = JSONObject()
            obj.put("id", item.id)
            obj.put("name", item.name)
            obj.put("recipients", JSONArray(item.recipientUids))
            obj.put("createdAtMs", item.createdAtMs)
            arr.put(obj)
        }
        prefs.edit().putString(K_BROADCAST_LISTS, arr.toString()).apply()
        refresh()
    }

    /**
     * Writes the remaining lists in the same layout as addBroadcastList. An unknown id rewrites
     * the lists unchanged.
     */
    fun deleteBroadcastList(id: String) {
        val updated = _state.value.broadcastLists.filter { it.id != id }
        val arr = JSONArray()
        for (item in updated) {
            val obj = JSONObject()
            obj.put("id", item.id)
            obj.put("name", item.name)
            obj.put("recipients", JSONArray(item.recipientUids))
            obj.put("createdAtMs", item.createdAtMs)
            arr.put(obj)
        }
        prefs.edit().putString(K_BROADCAST_LISTS, arr.toString()).apply()
        refresh()
    }

    /**
     * The first group id given becomes the announcement chat. An empty groupIds list leaves it
     * null, which saveCommunities stores as an empty string and loadSnapshot reads back as null.
     * The name is cut to 60 characters and the description to 160.
     */
    fun addCommunity(name: String, description: String, groupIds: List<String>) {
        val item = CommunityGroupHub(
            id = "comm_${UUID.randomUUID().toString().take(8)}",
            name = name.trim().take(60),
            description = description.trim().take(160),
            groupIds = groupIds.distinct(),
            announcementChatId = groupIds.firstOrNull(),
            createdAtMs = System.currentTimeMillis()
        )
        val updated = listOf(item) + _state.value.communities
        saveCommunities(updated)
    }

    fun createChannel(name: String, description: String, ownerUid: String): ChannelFeedItem {
        val handle = name.lowercase().replace(Regex("[^a-z0-9]"), "").take(20).ifBlank { "channel" }
        // The channel starts with one follower, matching the follow recorded for the creator
        // below, and with a single welcome post built from the trimmed name.
        val item = ChannelFeedItem(
            id = "ch_${UUID.randomUUID().toString().take(8)}",
            name = name.trim().take(60),
            handle = "@$handle",
            description = description.trim().take(160),
            ownerUid = ownerUid,
            followersCount = 1,
            verified = false,
            posts = listOf("Welcome to ${name.trim()} on OLI OTYA Channels!"),
            createdAtMs = System.currentTimeMillis()
        )
        // saveChannels refreshes before the follow set is written, so two snapshots are published
        // and only the second includes the follow. f is built from that first refreshed snapshot.
        val updated = listOf(item) + _state.value.channels
        saveChannels(updated)
        val f = _state.value.followedChannelIds + item.id
        prefs.edit().putStringSet(K_FOLLOWED_CHANNELS, f).apply()
        refresh()
        return item
    }

    /**
     * Blank posts are ignored without any write. The new post goes first and at most 40 older ones
     * are kept, so a channel holds up to 41 posts. An unknown channel id rewrites the list
     * unchanged.
     */
    fun postToChannel(channelId: String, postText: String) {
        val clean = postText.trim()
        if (clean.isEmpty()) return
        val updated = _state.value.channels.map {
            if (it.id == channelId) {
                it.copy(posts = listOf(clean) + it.posts.take(40))
            } else {
                it
            }
        }
        saveChannels(updated)
    }

    /**
     * Returns true when the channel is now followed. The follower count moves by one in the same
     * direction and is clamped at 0. The follow set is written with apply() first, and
     * saveChannels then refreshes, so a single snapshot carries both changes.
     */
    fun toggleFollowChannel(channelId: String): Boolean {
        val f = _state.value.followedChannelIds.toMutableSet()
        val result: Boolean
        if (channelId in f) {
            f.remove(channelId)
            result = false
        } else {
            f.add(channelId)
            result = true
        }
        prefs.edit().putStringSet(K_FOLLOWED_CHANNELS, f).apply()
        val updated = _state.value.channels.map {
            if (it.id == channelId) {
                it.copy(followersCount = (it.followersCount + (if (result) 1 else -1)).coerceAtLeast(0))
            } else {
                it
            }
        }
        saveChannels(updated)
        return result
    }

    /**
     * The creator counts as going from the start. Title and location are trimmed and cut to 80
     * characters, and new events go first.
     */
    fun addGroupEvent(
        chatId: String,
        title: String,
        location: String,
        eventTimeMs: Long,
        creatorUid: String,
        creatorName: String
    ) {
        val evt = GroupEventItem(
            id = "evt_${UUID.randomUUID().toString().take(8)}",
            chatId = chatId,
            title = title.trim().take(80),
            location = location.trim().take(80),
            eventTimeMs = eventTimeMs,
            goingUids = listOf(creatorUid),
            createdByName = creatorName
        )
        saveGroupEvents(listOf(evt) + _state.value.groupEvents)
    }

    /**
     * Flips the uid's RSVP on the matching event only. distinct() then drops any duplicate uids
     * already present in the stored list.
     */
    fun toggleGroupEventRsvp(eventId: String, uid: String) {
        val updated = _state.value.groupEvents.map {
            if (it.id == eventId) {
                val list = it.goingUids.toMutableList()
                if (uid in list) list.remove(uid) else list.add(uid)
                it.copy(goingUids = list.distinct())
            } else {
                it
            }
        }
        saveGroupEvents(updated)
    }

    /**
     * The label is trimmed, replaced with a default if blank, and cut to 24 characters. New
     * stickers go first and only 24 are kept, so once the limit is reached the oldest sticker is
     * dropped.
     */
    fun addCustomSticker(label: String, imageB64: String) {
        val item = CustomStickerItem(
            id = "cstk_${UUID.randomUUID().toString().take(8)}",
            label = label.trim().ifBlank { "My Sticker" }.take(24),
            imageB64 = imageB64,
            createdAtMs = System.currentTimeMillis()
        )
        val updated = (listOf(item) + _state.value.customStickers).take(24)

        val arr = JSONArray()
        for (s in updated) {
            val obj = JSONObject()
            obj.put("id", s.id)
            obj.put("label", s.label)
            obj.put("imageB64", s.imageB64)
            obj.put("createdAtMs", s.createdAtMs)
            arr.put(obj)
        }
        prefs.edit().putString(K_CUSTOM_STICKERS, arr.toString()).apply()
        // The sticker list is already written, so the refresh inside recordRecentSticker publishes
        // both the new sticker and its place in the recent list.
        recordRecentSticker(item.id)
        refresh()
    }

    /**
     * Returns true when the sticker is now a favourite. The id is not checked against the custom
     * sticker list.
     */
    fun toggleFavoriteSticker(stickerId: String): Boolean {
        val set = _state.value.favoriteStickerIds.toMutableSet()
        val result: Boolean
        if (stickerId in set) {
            set.remove(stickerId)
            result = false
        } else {
            set.add(stickerId)
            result = true
        }
        prefs.edit().putStringSet(K_FAV_STICKERS, set).apply()
        refresh()
        return result
    }

    /**
     * Moves the id to the front, drops its older copy, and keeps 16. Example: recent [b, a, c]
     * with id a gives [a, b, a, c], and distinct turns that into [a, b, c].
     */
    fun recordRecentSticker(stickerId: String) {
        val increased = (listOf(stickerId) + _state.value.recentStickerIds).distinct().take(16)
        prefs.edit().putString(K_RECENT_STICKERS, JSONArray(increased).toString()).apply()
        refresh()
    }

    /**
     * Builds a display name from the capitalized manufacturer and the model; for example "google"
     * and "Pixel 7" give "Google Pixel 7". If a saved entry already has that name, it returns
     * without writing, leaving existing flags as they are. Otherwise the new entry goes first,
     * marked current, every older entry is marked not current, and only the 10 newest are kept.
     */
    private fun ensureCurrentDeviceLoginRecorded() {
        val deviceName = Build.MANUFACTURER.replaceFirstChar { it.uppercase() } + " " + Build.MODEL
        val current = loadLoginAlerts()
        if (current.any { it.deviceName == deviceName }) return
        val entry = LoginAlertEntry(
            id = "log_${UUID.randomUUID().toString().take(8)}",
            deviceName = deviceName,
            platform = "Android ${Build.VERSION.RELEASE}",
            timestampMs = System.currentTimeMillis(),
            currentDevice = true
        )
        val updated = (listOf(entry) + current.map { it.copy(currentDevice = false) }).take(10)
        val arr = JSONArray()
        for (item in updated) {
            val obj = JSONObject()
            obj.put("id", item.id)
            obj.put("deviceName", item.deviceName)
            obj.put("platform", item.platform)
            obj.put("timestampMs", item.timestampMs)
            obj.put("currentDevice", item.currentDevice)
            arr.put(obj)
        }
        prefs.edit().putString(K_LOGIN_ALERTS, arr.toString()).apply()
        refresh()
    }

    /**
     * Writes the list in the order given. addScheduledMessage sorts by send time before calling
     * this.
     */
    private fun saveScheduledMessages(list: List<ScheduledMessageItem>) {
        val arr = JSONArray()
        for (item in list) {
            val obj = JSONObject()
            obj.put("id", item.id)
            obj.put("chatId", item.chatId)
            obj.put("chatTitle", item.chatTitle)
            obj.put("text", item.text)
            obj.put("sendAtMs", item.sendAtMs)
            obj.put("createdAtMs", item.createdAtMs)
            arr.put(obj)
        }
        prefs.edit().putString(K_SCHEDULED_MSGS, arr.toString()).apply()
        refresh()
    }

    /**
     * Writes the list in the order given. addMessageReminder sorts by remind time before calling
     * this.
     */
    private fun saveReminders(list: List<MessageReminderItem>) {
        val arr = JSONArray()
        for (item in list) {
            val obj = JSONObject()
            obj.put("id", item.id)
            obj.put("chatId", item.chatId)
            obj.put("chatTitle", item.chatTitle)
            obj.put("messageId", item.messageId)
            obj.put("previewText", item.previewText)
            obj.put("remindAtMs", item.remindAtMs)
            obj.put("fired", item.fired)
            arr.put(obj)
        }
        prefs.edit().putString(K_REMINDERS, arr.toString()).apply()
        refresh()
    }

    /**
     * A null image is left out of the object entirely, and loadSnapshot reads its absence back as
     * null.
     */
    private fun saveBusinessCatalog(list: List<BusinessProductItem>) {
        val arr = JSONArray()
        for (item in list) {
            val obj = JSONObject()
            obj.put("id", item.id)
            obj.put("title", item.title)
            obj.put("priceText", item.priceText)
            obj.put("currency", item.currency)
            obj.put("stock", item.stock)
            obj.put("description", item.description)
            item.imageB64?.let { obj.put("imageB64", it) }
            arr.put(obj)
        }
        prefs.edit().putString(K_BUSINESS_CATALOG, arr.toString()).apply()
        refresh()
    }

    /**
     * A null announcement chat is written as an empty string so that the key is always present.
     */
    private fun saveCommunities(list: List<CommunityGroupHub>) {
        val arr = JSONArray()
        for (item in list) {
            val obj = JSONObject()
            obj.put("id", item.id)
            obj.put("name", item.name)
            obj.put("description", item.description)
            obj.put("groupIds", JSONArray(item.groupIds))
            obj.put("announcementChatId", item.announcementChatId ?: "")
            obj.put("createdAtMs", item.createdAtMs)
            arr.put(obj)
        }
        prefs.edit().putString(K_COMMUNITIES, arr.toString()).apply()
        refresh()
    }

    /**
     * Replaces all channels, including their posts and follower counts, in one string.
     */
    private fun saveChannels(list: List<ChannelFeedItem>) {
        val arr = JSONArray()
        for (item in list) {
            val obj = JSONObject()
            obj.put("id", item.id)
            obj.put("name", item.name)
            obj.put("handle", item.handle)
            obj.put("description", item.description)
            obj.put("ownerUid", item.ownerUid)
            obj.put("followersCount", item.followersCount)
            obj.put("verified", item.verified)
            obj.put("posts", JSONArray(item.posts))
            obj.put("createdAtMs", item.createdAtMs)
            arr.put(obj)
        }
        prefs.edit().putString(K_CHANNELS, arr.toString()).apply()
        refresh()
    }

    /**
     * Replaces all events, including every RSVP list, in one string.
     */
    private fun saveGroupEvents(list: List<GroupEventItem>) {
        val arr = JSONArray()
        for (item in list) {
            val obj = JSONObject()
            obj.put("id", item.id)
            obj.put("chatId", item.chatId)
            obj.put("title", item.title)
            obj.put("location", item.location)
            obj.put("eventTimeMs", item.eventTimeMs)
            obj.put("goingUids", JSONArray(item.goingUids))
            obj.put("createdByName", item.createdByName)
            arr.put(obj)
        }
        prefs.edit().putString(K_GROUP_EVENTS, arr.toString()).apply()
        refresh()
    }

    /**
     * Reads the entries straight from preferences rather than the snapshot, which lets the
     * construction path use it. A missing key or bad JSON gives an empty list.
     */
    private fun loadLoginAlerts(): List<LoginAlertEntry> {
        val raw = prefs.getString(K_LOGIN_ALERTS, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            List(arr.length()) { i ->
                val obj = arr.getJSONObject(i)
                LoginAlertEntry(
                    id = obj.optString("id"),
                    deviceName = obj.optString("deviceName"),
                    platform = obj.optString("platform"),
                    timestampMs = obj.optLong("timestampMs"),
                    currentDevice = obj.optBoolean("currentDevice", false)
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun loadBusinessProfile(): BusinessProfileConfig {
        // Without a saved profile, the referral code comes from a persisted random seed.
        val raw = prefs.getString(K_BUSINESS_PROFILE, null) ?: return BusinessProfileConfig(referralCode = "OLI" + (prefs.getString("ref_seed", null) ?: UUID.randomUUID().toString().take(5).uppercase().also { prefs.edit().putString("ref_seed", it).apply() }))
        // A saved profile that cannot be parsed gives the config's default values instead of the
        // seeded referral code. A saved profile without a referralCode field gets a fixed fallback
        // code.
        return runCatching {
            val obj = JSONObject(raw)
            BusinessProfileConfig(
                enabled = obj.optBoolean("enabled", false),
                businessName = obj.optString("businessName"),
                category = obj.optString("category", "Retail & Services"),
                address = obj.optString("address"),
                hours = obj.optString("hours", "Mon–Sat 8:00 AM – 8:00 PM"),
                mapCoords = obj.optString("mapCoords", "0.3476° N, 32.5825° E"),
                greetingMessage = obj.optString("greetingMessage"),
                awayMessage = obj.optString("awayMessage"),
                awayEnabled = obj.optBoolean("awayEnabled", false),
                mtnMomoNumber = obj.optString("mtnMomoNumber"),
                airtelMoneyNumber = obj.optString("airtelMoneyNumber"),
                cardPayLink = obj.optString("cardPayLink"),
                creatorAccountEnabled = obj.optBoolean("creatorAccountEnabled", false),
                creatorFollowers = obj.optInt("creatorFollowers", 0),
                creatorEarningsUgx = obj.optLong("creatorEarningsUgx", 0L),
                referralCode = obj.optString("referralCode", "OLI256"),
                referralInvites = obj.optInt("referralInvites", 0),
                referralBonusUgx = obj.optLong("referralBonusUgx", 0L),
                adsCampaignTitle = obj.optString("adsCampaignTitle"),
                adsBudgetUgx = obj.optLong("adsBudgetUgx", 0L),
                adsActive = obj.optBoolean("adsActive", false)
            )
        }.getOrDefault(BusinessProfileConfig())
    }

    /**
     * Reloads everything from preferences and replaces the flow value. StateFlow notifies
     * collectors only when the new snapshot is not equal to the current one.
     */
    private fun refresh() {
        _state.value = loadSnapshot()
    }

    companion object {
        /**
         * All keys share this one preferences file. Renaming any constant leaves the data already
         * stored under the old name unread.
         */
        private const val PREFS_NAME = "oli_otya_feature_prefs"
        private const val K_AUTO_DELETE_VIDEOS_30D = "auto_delete_videos_30d"
        private const val K_CHAT_FOLDERS = "chat_folders"
        private const val K_PER_CHAT_WALLPAPERS = "per_chat_wallpapers"
        private const val K_UNREAD_OVERRIDE = "unread_override"
        private const val K_BLOCKED_UIDS = "blocked_uids"
        private const val K_LOCKED_CHATS = "locked_chats"
        private const val K_SCHEDULED_MSGS = "scheduled_msgs"
        private const val K_REMINDERS = "reminders"
        /**
         * These four audience keys are public so callers can pass them to setPrivacySetting; the
         * other keys stay private.
         */
        const val K_PRIV_LAST_SEEN = "priv_last_seen"
        const val K_PRIV_PHOTO = "priv_photo"
        const val K_PRIV_ABOUT = "priv_about"
        const val K_PRIV_STATUS = "priv_status"
        private const val K_PRIVACY_EXCEPT_UIDS = "priv_except_uids"
        private const val K_HIDE_ONLINE = "hide_online"
        private const val K_GHOST_MODE = "ghost_mode"
        private const val K_HIDDEN_PHONE_GROUPS = "hidden_phone_groups"
        private const val K_SPAM_DETECTOR = "spam_detector"
        private const val K_BIOMETRIC_LOCK = "biometric_lock"
        private const val K_TWO_STEP_PIN = "two_step_pin"
        private const val K_SELF_DESTRUCT_DAYS = "self_destruct_days"
        private const val K_LOGIN_ALERTS = "login_alerts"
        private const val K_BUSINESS_PROFILE = "business_profile"
        private const val K_BUSINESS_CATALOG = "business_catalog"
        private const val K_BUSINESS_LABELS = "business_labels"
        private const val K_BROADCAST_LISTS = "broadcast_lists"
        private const val K_COMMUNITIES = "communities"
        private const val K_CHANNELS = "channels"
        private const val K_FOLLOWED_CHANNELS = "followed_channels"
        private const val K_GROUP_EVENTS = "group_events"
        private const val K_BANNED_BY_CHAT = "banned_by_chat"
        private const val K_CUSTOM_STICKERS = "custom_stickers"
        private const val K_FAV_STICKERS = "fav_stickers"
        private const val K_RECENT_STICKERS = "recent_stickers"
        private const val K_BIZ_SENT = "biz_sent"
        private const val K_BIZ_REPLIES = "biz_replies"
        private const val K_BIZ_ORDERS = "biz_orders"

        @Volatile
        private var instance: FeaturePreferencesStore? = null

        /**
         * Double-checked creation: the unlocked read covers the common case, and the second check
         * inside the lock stops two threads that both saw null from building two stores. Only the
         * application context is passed on.
         */
        fun getInstance(context: Context): FeaturePreferencesStore {
            return instance ?: synchronized(this) {
                instance ?: FeaturePreferencesStore(context.applicationContext).also { instance = it }
            }
        }
    }
}

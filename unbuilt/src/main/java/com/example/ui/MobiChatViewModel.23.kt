/*
 * Turns UI actions into calls on a preferences store, a repository and an on-device backup
 * manager, and reports each outcome as a short text in one shared feedback flow. Most methods are
 * synchronous: they check input, write through featureStore, then overwrite the feedback value,
 * often wording it from the Boolean a toggle returns. Backup export and restore run on the IO
 * dispatcher and fetch the local database singleton for its DAO. Export switches to the main
 * thread only to launch the share chooser. The order and payment helpers format a chat text, pass
 * it to sendMessage and then bump business counters.
 */
package com.example.ui

import android.content.Context
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.BusinessLabelType
import com.example.data.BusinessProductItem
import com.example.data.BusinessProfileConfig
import com.example.data.ChatFolderCategory
import com.example.data.ChatRoom
import com.example.data.FeaturePreferencesStore
import com.example.data.MobiChatRepository
import com.example.data.PrivacyAudience
import com.example.data.UserPublic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * currentUserId is the identity recorded as creator of channels and group events and used for RSVP
 * toggles, and appContext serves both database access and starting the share chooser.
 */
class MobiChatViewModel(
    val repository: MobiChatRepository,
    val appContext: Context,
    val currentUserId: String,
    val featureStore: FeaturePreferencesStore
) : ViewModel() {
    /**
     * Holds only the latest message, and each action replaces it. Because this is a StateFlow,
     * assigning a string equal to the current one emits nothing, so saving the business profile
     * twice in a row shows no second notice. Methods that never set it leave the previous text in
     * place.
     */
    val _feedbackMessage = MutableStateFlow<String?>(null)

    companion object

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

            // Starting an activity must happen on the main thread, so only the Intent building and
            // the launch switch dispatchers, and the coroutine resumes on IO afterwards.
            withContext(Dispatchers.Main) {
                val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                    type = "application/json"
                    putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", file))
                    addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // FLAG_ACTIVITY_NEW_TASK is required because the chooser is started from a
                // non-Activity context; without it Android throws when launching.
                appContext.startActivity(android.content.Intent.createChooser(shareIntent, "Save MobiChat Backup File").apply {
                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            }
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
        featureStore.incrementBusinessStat(ordersDelta = 1, messagesDelta = 1)
    }

    fun sendPaymentLinkToChat(chat: ChatRoom, sender: UserPublic, receiver: UserPublic?, provider: String, numberOrLink: String, amountText: String) {
        val paymentMsg = "💳 PAYMENT LINK ($provider)\nPay to: $numberOrLink\nAmount: $amountText\nTap to pay securely"
        sendMessage(chat, sender, receiver, "TEXT", paymentMsg)
        // Payment links count only as a message, so the order counter is left unchanged.
        featureStore.incrementBusinessStat(messagesDelta = 1)
    }

}

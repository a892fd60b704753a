/*
 * Picks at most one sound per update by comparing the list with the stored id-to-state map. The
 * first successful load only records states as a baseline, so existing history stays silent.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

fun updateSoundBaseline(
    messagesState: com.example.data.UiState<*>,
    messagesList: List<com.example.data.EncryptedMessage>,
    themeConfig: com.example.data.LocalThemeConfig,
    soundBaselineReady: MutableState<Boolean>,
    seenMessageIds: MutableMap<String, String>,
    myProfile: com.example.data.UserPublic
) {
    if (!soundBaselineReady.value) {
        if (messagesState is com.example.data.UiState.Success<*>) {
            messagesList.forEach { msg -> seenMessageIds[msg.id] = msg.deliveryState }
            soundBaselineReady.value = true
        }
        return
    }
    // An unseen message from someone else outranks a delivery tick.
    val newIncomingMessage = messagesList.any { msg ->
        val alreadySeen = seenMessageIds.containsKey(msg.id)
        !alreadySeen && msg.senderId != myProfile.userId
    }
    val deliveredTick = messagesList.any { msg ->
        val previous = seenMessageIds[msg.id]
        // Example: an own message stored as SENT that now reads READ counts as a tick.
        msg.senderId == myProfile.userId &&
            previous == "SENT" &&
            (msg.deliveryState == "DELIVERED" || msg.deliveryState == "READ")
    }
    if (newIncomingMessage) {
        com.example.audio.MobiSoundEffects.playIncomingMessageSound(themeConfig.soundEnabled)
    } else if (deliveredTick) {
        com.example.audio.MobiSoundEffects.playDeliveredTickSound(themeConfig.soundEnabled)
    }
    // Store current states so the next call compares against this one.
    messagesList.forEach { msg ->
        seenMessageIds[msg.id] = msg.deliveryState
    }
}

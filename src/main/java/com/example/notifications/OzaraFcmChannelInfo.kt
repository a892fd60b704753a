/*
 * Notification channel settings; all fields default to empty or false, allowing no-argument
 * construction.
 */
package com.example.notifications

data class OzaraFcmChannelInfo(
 val id: String = "",
 val name: String = "",
 val importanceLabel: String = "",
 val soundEnabled: Boolean = false,
 val vibrationEnabled: Boolean = false,
 val description: String = ""
)

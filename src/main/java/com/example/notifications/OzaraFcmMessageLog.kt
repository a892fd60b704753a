/*
 * Holds one received FCM message for logging, with routing metadata, notification fields and the
 * data payload, all defaulting to empty or zero so partial input still builds an instance;
 * receivedAtMs defaults to construction time.
 */
package com.example.notifications

data class OzaraFcmMessageLog(
    val id: String = "",
    val messageId: String = "",
    val from: String = "",
    val to: String = "",
    val collapseKey: String = "",
    val messageType: String = "",
    val sentTimeMs: Long = 0L,
    val ttlSeconds: Int = 0,
    val originalPriority: String = "",
    val priority: String = "",
    val title: String = "",
    val body: String = "",
    val imageUrl: String = "",
    val channelId: String = "",
    val sound: String = "",
    val tag: String = "",
    val dataPayload: Map<String, String> = emptyMap(),
    val receivedAtMs: Long = System.currentTimeMillis(),
)

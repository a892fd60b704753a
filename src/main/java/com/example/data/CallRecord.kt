/*
 * Describes one logged call with a peer; fields left unset default to a voice, outgoing,
 * zero-second call stamped when the record is built.
 */
package com.example.data

data class CallRecord(
    val id: String,
    val peerUid: String,
    val peerName: String,
    val peerAvatarData: String? = null,
    val peerVerified: Boolean = false,
    val callType: CallType = CallType.VOICE,
    val direction: CallDirection = CallDirection.OUTGOING,
    val durationSec: Int = 0,
    val timestampMs: Long = System.currentTimeMillis()
)

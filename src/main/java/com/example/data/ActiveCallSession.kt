package com.example.data

// Observable UI state of the ongoing call.
data class ActiveCallSession(
    val callId: String,
    val peerUid: String,
    val peerName: String,
    val peerAvatarData: String? = null,
    val peerVerified: Boolean = false,
    val isVideo: Boolean = false,
    val startedAtMs: Long = System.currentTimeMillis(),
    val statusLabel: String = "Calling...",
    val isConnected: Boolean = false,
    val isMuted: Boolean = false,
    val isSpeakerOn: Boolean = false,
    val isCameraEnabled: Boolean = true,
    val isFrontCamera: Boolean = true
)

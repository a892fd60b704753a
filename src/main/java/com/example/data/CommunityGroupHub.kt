package com.example.data

// ── Community Hub ──────────────────────────────────────────────────────────────
// Groups multiple chats under one community.
data class CommunityGroupHub(
    val id: String,
    val name: String,
    val description: String,
    val groupIds: List<String>,             // Member group chat IDs
    val announcementChatId: String? = null, // Optional announcement group ID
    val createdAtMs: Long = System.currentTimeMillis()
)

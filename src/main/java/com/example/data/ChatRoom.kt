/*
 * Holds one chat room's stored state (membership, roles, per-member wrapped keys, group
 * permissions, pinned message and cinema pricing settings) as an immutable data class in which
 * every property has a default. The helper methods derive values from these fields without
 * changing them. The owner falls back to createdBy, and role lookups check the owner first, then
 * memberRoles, then adminUids. Plan prices and plan availability fall back to built-in defaults
 * when their maps lack a key.
 */
package com.example.data

import androidx.annotation.Keep

@Keep
data class ChatRoom(
    val id: String = "",
    val chatType: String = "DIRECT",
    val title: String = "",
    val description: String? = null,
    val groupColor: String? = null,
    val avatarData: String? = null,
    val bannerData: String? = null,
    val ownerId: String = "",
    val memberUids: List<String> = emptyList(),
    val adminUids: List<String> = emptyList(),
    /** uid → role. Supplements adminUids. */
    val memberRoles: Map<String, String> = emptyMap(),
    /** Room key wrapped per member. */
    val wrappedKeys: Map<String, String> = emptyMap(),
    val typingUids: Map<String, Long> = emptyMap(),

    // ── Group management settings ──
    /** Who may post. */
    val whoCanSend: String = "EVERYONE",
    /** Who may edit group info. */
    val whoCanEdit: String = "EVERYONE",
    /** Who may add members. */
    val whoCanAdd: String = "EVERYONE",
    /** Whether new members need admin approval. */
    val approveNewMembers: Boolean = false,
    /** uids awaiting admin approval. */
    val pendingMemberUids: List<String> = emptyList(),
    /** Shareable code to invite people to this group. */
    val inviteCode: String = "",
    /** When false, view-once media can't be sent in this chat. */
    val allowViewOnce: Boolean = true,
    /** Pinned message id. Null = nothing pinned. */
    val pinnedMessageId: String? = null,
    val pinnedMessagePreview: String? = null,
    val pinnedByName: String? = null,

    val lastMessagePreview: String = "",
    val lastSenderId: String? = null,
    val verified: Boolean = false,
    val blocked: Boolean = false,

    // ── Cinema fields ──────────────────────
    val cinemaApproved: Boolean = false,
    val cinemaSuspended: Boolean = false,
    val cinemaOwnerId: String = "",
    val cinemaName: String = "",
    val cinemaWelcomeMessage: String = "",
    val mtnMerchantCode: String = "",
    val airtelMerchantCode: String = "",
    val merchantName: String = "",
    val singleMoviePriceUgx: Long = 5000,
    /** Per-plan price map, keyed by plan. */
    val planPricesUgx: Map<String, Long> = emptyMap(),
    /** Per-plan on/off toggle. Missing key means the plan is enabled. */
    val planEnabled: Map<String, Boolean> = emptyMap(),
    /** Custom display names for movie boards. */
    val boardNames: Map<String, String> = emptyMap(),
    val isPublic: Boolean = true,
    val groupWhatsApp: String = "",
    val groupLocation: String = "",
    val cinemaLayout: String = "GRID",
    val featuredMovieId: String = "",
    val showMoviePrice: Boolean = true,
    val showMovieRating: Boolean = true,
    val showMovieViews: Boolean = true,
    val approvePosts: Boolean = false,
    /** Disappearing-messages timer for this group, in seconds. */
    val disappearingSec: Long = 0L,
    /** Slow mode: minimum seconds a member must wait between their messages. */
    val slowModeSec: Int = 0,

    val createdBy: String = "",
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
) {
    /** Owner id, falling back to createdBy when ownerId is blank. */
    fun effectiveOwnerId(): String = if (ownerId.isBlank()) createdBy else ownerId

    /** Cinema name, falling back to the title, then "Group Cinema". */
    fun effectiveCinemaTitle(): String = cinemaName.ifBlank { title.ifBlank { "Group Cinema" } }

    /** Plan price from planPricesUgx, else a built-in default per plan, else the single-movie price. */
    fun effectivePlanPrice(planKey: String): Long {
        // A stored price always wins, even when it is lower than the defaults below, including 0.
        planPricesUgx[planKey]?.let { return it }
        // For example, with singleMoviePriceUgx at 300, "SINGLE" yields 500 through the floor,
        // while an unlisted key such as "3M" returns the raw 300 with no floor.
        return when (planKey) {
            "1D" -> 8_000L
            "2D" -> 12_000L
            "1W" -> 25_000L
            "1M" -> 60_000L
            "1Y" -> 350_000L
            "SINGLE" -> singleMoviePriceUgx.coerceAtLeast(500L)
            else -> singleMoviePriceUgx
        }
    }

    // Only an explicit false disables a plan; a missing key or true leaves it active.
    fun isPlanActive(planKey: String): Boolean = planEnabled[planKey] ?: true

    /** Role for a uid: OWNER > memberRoles entry > adminUids > MEMBER. */
    fun roleFor(uid: String): String = when {
        // Checked first, so an owner's memberRoles or adminUids entry never changes the result.
        uid == effectiveOwnerId()        -> "OWNER"
        // Any non-blank string is returned as stored, so roles other than OWNER, ADMIN and MEMBER
        // can come back; a uid in adminUids whose entry is "MEMBER" gets "MEMBER" here, though
        // isAdminOrOwner returns true for it.
        !memberRoles[uid].isNullOrBlank() -> memberRoles[uid]!!
        // Reached only when memberRoles has no entry, or a blank one, for this uid.
        uid in adminUids                 -> "ADMIN"
        else                             -> "MEMBER"
    }

    /** true if uid is OWNER or ADMIN. */
    fun isAdminOrOwner(uid: String): Boolean =
        uid == effectiveOwnerId() || uid in adminUids ||
        memberRoles[uid] in listOf("OWNER", "ADMIN")
}

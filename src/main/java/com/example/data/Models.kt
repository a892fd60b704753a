/*
 * Helpers that pick readable names for chats and users, and that work out expiry, viewer lists and
 * time labels for status updates. Each name resolver tries a fixed order of sources. It skips any
 * candidate that isPlaceholderUserName rejects, then falls back to a handle reformatted by
 * formatHandleAsName, then to a fixed fallback. The status functions share effectiveExpiryMillis,
 * where Long.MAX_VALUE means the status has no usable timestamp. Both isExpired and
 * remainingExpiryLabel check for that value.
 */
package com.example.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A direct chat tries these in order: a device-contact name matched to the other member, the
 * peer's display name, the stored title unless it is my own name, the last sender's name unless it
 * is mine, the formatted peer handle, and finally the fallback.
 */
fun resolveDirectChatTitle(
    chat: ChatRoom,
    myUid: String,
    myDisplayName: String? = null,
    peer: UserPublic? = null,
    contactMatches: List<DeviceContactCandidate> = emptyList(),
    fallbackSenderName: String? = null,
    fallback: String = "Direct Chat"
): String {
    // Group chats skip the person-name chain entirely, and a blank title becomes "# " followed by
    // the chat id.
    if (chat.chatType == "GROUP") {
        val stored = chat.title.trim()
        return stored.ifBlank { "# ${chat.id}" }
    }
    // This is the first member that is not me. It is null when every member is me, and then no
    // contact name is found.
    val otherUid = chat.memberUids.firstOrNull { it != myUid }
    val savedContact = otherUid?.let { uid ->
        contactMatches.firstOrNull { it.matchedUser?.userId == uid }?.contactName
    }?.trim()?.takeUnless { isPlaceholderUserName(it) }
    if (savedContact != null) return savedContact

    val peerDisplay = peer?.displayName?.trim()?.takeUnless { isPlaceholderUserName(it) }
    if (peerDisplay != null) return peerDisplay

    // Skip a stored title that is just the current user's own name.
    val stored = chat.title.trim()
    // When myDisplayName is null this is false, so any real stored title is accepted.
    val storedIsMe = myDisplayName?.trim()?.equals(stored, ignoreCase = true) == true
    if (stored.isNotBlank() && !isPlaceholderUserName(stored) && !storedIsMe) return stored

    val senderDisplay = fallbackSenderName?.trim()?.takeUnless {
        isPlaceholderUserName(it) || it.equals(myDisplayName?.trim(), ignoreCase = true)
    }
    if (senderDisplay != null) return senderDisplay

    val fromHandle = formatHandleAsName(peer?.username)
    if (fromHandle != null) return fromHandle

    // By this point stored is blank, a placeholder or my own name, so it is returned only when it
    // equals my own name.
    return stored.takeUnless { isPlaceholderUserName(it) } ?: fallback
}

/**
 * A positive expiresAt wins. Otherwise the expiry is createdAt plus 86,400,000 ms (24 hours), or
 * Long.MAX_VALUE when neither time exists.
 */
fun StatusUpdate.effectiveExpiryMillis(): Long {
    val fromExpires = expiresAt?.toDate()?.time
    if (fromExpires != null && fromExpires > 0L) return fromExpires
    val created = createdAt?.toDate()?.time
    return if (created != null) created + 24L * 60L * 60L * 1000L else Long.MAX_VALUE
}

fun StatusUpdate.isExpired(nowMs: Long = System.currentTimeMillis()): Boolean {
    // An inactive status counts as expired whatever its timestamps say.
    if (!active) return true
    val expiry = effectiveExpiryMillis()
    return if (expiry == Long.MAX_VALUE) false else nowMs >= expiry
}

fun StatusUpdate.remainingExpiryLabel(nowMs: Long = System.currentTimeMillis()): String {
    val expiry = effectiveExpiryMillis()
    // A status without timestamps always shows the full-day label.
    if (expiry == Long.MAX_VALUE) return "24h left"
    val remaining = expiry - nowMs
    if (remaining <= 0L) return "Expired"
    // For example, 90,061,000 ms gives 1501 minutes, which is 25 h 1 m and prints as "1d 1h left".
    // Leftover minutes are dropped once days are shown.
    val totalMinutes = remaining / (60L * 1000L)
    val hours = totalMinutes / 60L
    val minutes = totalMinutes % 60L
    return when {
        hours >= 24L -> {
            val days = hours / 24L
            val remHours = hours % 24L
            if (remHours > 0L) "${days}d ${remHours}h left" else "${days}d left"
        }
        hours > 0L -> {
            if (minutes > 0L) "${hours}h ${minutes}m left" else "${hours}h left"
        }
        totalMinutes > 0L -> "${totalMinutes}m left"
        else -> "<1m left"
    }
}

/**
 * Trimmed, blank-free, de-duplicated uids, with the status owner removed.
 */
fun StatusUpdate.effectiveViewerUids(): List<String> {
    // Merge explicit viewer uids with the uids from the view-time map.
    return (viewerUids + viewerTimes.keys)
        .map { it.trim() }
        .filter { it.isNotEmpty() && it != userId }
        .distinct()
}

/**
 * A uid with no matching user still gets an entry with a null user. Entries with no positive view
 * time sort last.
 */
fun StatusUpdate.resolveStatusViewers(allUsers: List<UserPublic>): List<StatusViewerEntry> {
    val byId = allUsers.associateBy { it.userId }
    val likers = likedByUids.toSet()
    return effectiveViewerUids().map { uid ->
        StatusViewerEntry(
            uid,
            byId[uid],
            likers.contains(uid),
            viewerTimes[uid]?.takeIf { it > 0L }
        )
    }.sortedByDescending { it.viewedAtMs ?: 0L }
}

fun formatStatusViewedTime(viewedAtMs: Long?, nowMs: Long = System.currentTimeMillis()): String {
    // A null or non-positive time gets the generic label.
    if (viewedAtMs == null || viewedAtMs <= 0L) return "Viewed"
    // A view time in the future clamps to zero and reads as "Just now".
    val diffMs = (nowMs - viewedAtMs).coerceAtLeast(0L)
    if (diffMs < 60_000L) return "Just now"
    val sdfTime = SimpleDateFormat("h:mm a", Locale.getDefault())
    val viewed = Calendar.getInstance().apply { timeInMillis = viewedAtMs }
    val now = Calendar.getInstance().apply { timeInMillis = nowMs }
    val sameYear = viewed.get(Calendar.YEAR) == now.get(Calendar.YEAR)
    val viewedDay = viewed.get(Calendar.DAY_OF_YEAR)
    val nowDay = now.get(Calendar.DAY_OF_YEAR)
    val timePart = sdfTime.format(Date(viewedAtMs))
    return when {
        sameYear && viewedDay == nowDay -> "Today, $timePart"
        // The day-of-year test only works within one year, so a view on Dec 31 seen on Jan 1 uses
        // the dated format.
        sameYear && viewedDay == nowDay - 1 -> "Yesterday, $timePart"
        else -> SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(Date(viewedAtMs))
    }
}

fun filterStatusesForContacts(
    statuses: List<StatusUpdate>,
    myUid: String,
    allowedContactUids: Set<String>
): List<StatusUpdate> {
    // The user's own statuses are always kept.
    return statuses.filter { status ->
        status.userId == myUid || allowedContactUids.contains(status.userId)
    }
}

private val BLOCKED_DISPLAY_NAMES = setOf(
    "OLI OTYA User",
    "Olitya User",
    "OLI OTYA Users",
    "Olitya Users",
    "OLI OTYA Contact"
)

fun isPlaceholderUserName(name: String?): Boolean {
    val trimmed = name?.trim().orEmpty()
    // Matching is trimmed and case-insensitive, and null or blank names count as placeholders.
    if (trimmed.isEmpty()) return true
    return BLOCKED_DISPLAY_NAMES.any { trimmed.equals(it, ignoreCase = true) } ||
        trimmed.equals("Member", ignoreCase = true) ||
        trimmed.equals("Chat", ignoreCase = true) ||
        trimmed.equals("Direct Chat", ignoreCase = true) ||
        trimmed.equals("oliotyauser", ignoreCase = true)
}

fun formatHandleAsName(username: String?): String? {
    val raw = username?.trim()?.removePrefix("@").orEmpty()
    if (raw.isEmpty() || raw.equals("oliotyauser", true) || raw.equals("member", true)) return null
    return raw.replace('_', ' ')
        .replace('.', ' ')
        .trim()
        .split(Regex("\\s+"))
        .filter { it.isNotBlank() }
        .joinToString(" ") { part -> part.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase() else c.toString() } }
        .ifBlank { null }
}

fun resolveUserDisplayName(
    displayName: String?,
    username: String? = null,
    contactName: String? = null,
    fallback: String = "Member"
): String {
    // The order is contact name, then display name, then handle, then fallback.
    contactName?.trim()?.takeUnless { isPlaceholderUserName(it) }?.let { return it }
    displayName?.trim()?.takeUnless { isPlaceholderUserName(it) }?.let { return it }
    formatHandleAsName(username)?.let { return it }
    return fallback
}

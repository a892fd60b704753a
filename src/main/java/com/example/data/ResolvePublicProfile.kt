/*
 * Decides which public profile a uid may expose, or none.
 */
package com.example.data

/**
 * Resolves a public profile: looks in the explicit cache, then the remote directory, then the local
 * cache, and returns none when the phone number is unregistered and unverified. When none is
 * found, a default is built from the user's own session.
 */
internal fun MobiChatRepository.resolvePublicProfile(
    uid: String,
    session: UserSession?,
    cache: Map<String, UserPublic>,
    remoteDir: UserPublic?,
): UserPublic? {
    val p = cache[uid] ?: remoteDir ?: loadLocalProfileCache(uid)
    if (p != null) {
        // Any found profile passes once the session has a phone; otherwise p.phoneVerified must be
        // exactly true.
        return if (session?.phoneNumber?.isNotBlank() == true || p.phoneVerified == true) p else null
    }
    // A default is built only for the session's own uid when it has a phone.
    if (session != null && session.uid == uid && !session.phoneNumber.isNullOrBlank()) {
        return buildDefaultUserPublic(uid)
    }
    return null
}

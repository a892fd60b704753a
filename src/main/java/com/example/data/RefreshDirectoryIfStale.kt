/*
 * Fetches up to 60 ACTIVE directory entries and caches them, but only when force is true, a user
 * is signed in and no quota cooldown applies. Errors are ignored.
 */
package com.example.data

// ── User directory -----------------------------------------------------------
    suspend fun MobiChatRepository.refreshDirectoryIfStale(force: Boolean): Unit {
        if (!force || auth.currentUser == null || isInQuotaCooldown()) return
        runCatching {
            val snap = awaitTask(db.collection("directory").whereEqualTo("accountStatus", "ACTIVE").limit(60).get())
            cacheResolvedUsers(snap.documents.map { toUserPublic(it) })
        }
    }

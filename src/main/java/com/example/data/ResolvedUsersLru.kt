/*
 * Reads as well as puts move an entry to the newest end.
 */
package com.example.data

/**
 * Access-ordered LRU cache of resolved user profiles; the eldest entry is dropped
 * once more than 1500 profiles are held.
 */
class ResolvedUsersLru : LinkedHashMap<String, UserPublic>(128, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, UserPublic>?): Boolean {
        // This is checked after each put, so the 1501st insert evicts one entry.
        return size > 1500
    }
}

/*
 * Lazily creates a single Firestore instance for a database id from resources, with a 60 MiB
 * persistent local cache, and reuses it. It also builds ids whose inverted timestamp makes newer
 * ids sort first.
 */
package com.example.data

import android.content.Context
import com.example.R
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.firestoreSettings
import com.google.firebase.firestore.persistentCacheSettings
import java.util.Locale
import java.util.UUID

object FirestoreProvider {

    private const val CACHE_SIZE_BYTES = 60L * 1024 * 1024
    @Volatile private var cachedDb: FirebaseFirestore? = null

    fun getDb(context: Context): FirebaseFirestore {
        val existing = cachedDb
        if (existing != null) return existing
        return synchronized(this) {
            val again = cachedDb
            // The second check under the lock stops two racing threads from both creating and
            // configuring an instance.
            if (again != null) return again
            val app = context.applicationContext
            val fresh = FirebaseFirestore.getInstance(app.getString(R.string.firestore_database_id))
            // If applying settings throws, the failure is swallowed and the instance is still
            // cached with its existing settings.
            runCatching {
                fresh.firestoreSettings = firestoreSettings {
                    localCacheSettings = persistentCacheSettings {
                        setSizeBytes(CACHE_SIZE_BYTES)
                    }
                }
            }
            cachedDb = fresh
            fresh
        }
    }

    // The inverted timestamp makes newer ids sort before older ones.
    fun reverseTimestampId(prefix: String, nowMs: Long = System.currentTimeMillis()): String {
        // For example, nowMs 1_700_000_000_000 gives 8_299_999_999_999; the coercion keeps it
        // non-negative.
        val reversed = (9_999_999_999_999L - nowMs).coerceAtLeast(0L)
        val shortId = UUID.randomUUID().toString().replace("-", "").take(10)
        // Padding to 13 digits keeps string order equal to numeric order.
        return "${prefix}_${String.format(Locale.ROOT, "%013d", reversed)}_${shortId}"
    }
}

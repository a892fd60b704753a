/*
 * A Firestore transaction function that reads a document holding a "banners" array and adds one to
 * the named counter on the entry whose id matches. It then writes the whole array back with a
 * server timestamp.
 */
package com.example.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Transaction

// ── Banner stats -------------------------------------------------------------
    /**
     * Increments a banner's view/click counter by one.
     * Uses a Firestore transaction on the single banner doc.
     */
    class BannerStatTransaction(
        private val docRef: com.google.firebase.firestore.DocumentReference,
        private val bannerId: String,
        private val statField: String
    ) : Transaction.Function<Void?> {
        override fun apply(tx: Transaction): Void? {
            val snap = tx.get(docRef)
            // A missing document ends the transaction with no write.
            if (!snap.exists()) return null
            val arr = snap.get("banners") as? List<*> ?: emptyList<Any>()
            val updated = arr.map { el ->
                val map = el as Map<*, *>
                if (map["id"]?.toString() == bannerId) {
                    @Suppress("UNCHECKED_CAST")
                    val mm = (map as Map<String, Any?>).toMutableMap()
                    // An absent or non-numeric counter counts as 0, so the first hit stores 1, and
                    // a views value of 4 becomes 5.
                    mm[statField] = ((mm[statField] as? Number)?.toLong() ?: 0L) + 1L
                    mm
                } else el
            }
            // When no id matches, the unchanged array is still written and updatedAt still moves.
            tx.update(docRef, mapOf("banners" to updated, "updatedAt" to FieldValue.serverTimestamp()))
            return null
        }
    }

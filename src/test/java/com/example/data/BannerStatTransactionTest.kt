/*
 * Runs BannerStatTransaction against a named Firestore instance. It increments a counter field on
 * the banners-array entry whose id matches, starting the counter at 1 when the field is absent,
 * and sets updatedAt. On a document that doesn't exist the transaction writes nothing.
 */
package com.example.data

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerStatTransactionTest {
    @Test
    fun countsOnTheMatchingBannerOnlyAndSkipsAMissingDocument() = runBlocking {
        val db = FirebaseFirestore.getInstance("banner-stats")
        val doc = db.collection("ozara_ads").document("top_banner_loop")
        doc.set(mapOf("banners" to listOf(mapOf("id" to "b1", "views" to 4), mapOf("id" to "b2")))).await()

        db.runTransaction(BannerStatTransaction(doc, "b1", "views")).await()
        db.runTransaction(BannerStatTransaction(doc, "b2", "clicks")).await()

        val snap = doc.get().await()
        // b1's views go from 4 to 5, and b2 gains clicks = 1; Firestore returns whole numbers as
        // Long, hence 5L and 1L, and each entry keeps its other fields.
        assertEquals(listOf(mapOf("id" to "b1", "views" to 5L), mapOf("id" to "b2", "clicks" to 1L)), snap.get("banners"))
        assertNotNull(snap.getTimestamp("updatedAt"))

        val missing = db.collection("ozara_ads").document("none")
        db.runTransaction(BannerStatTransaction(missing, "b1", "views")).await()
        // The transaction on the missing document must not create it.
        assertFalse(missing.get().await().exists())
    }
}

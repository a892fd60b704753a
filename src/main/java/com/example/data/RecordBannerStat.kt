/*
 * Records one banner view or click by running BannerStatTransaction on a fixed document. Blank ids
 * and signed-out users are skipped, and failures are swallowed.
 */
package com.example.data

suspend fun MobiChatRepository.recordBannerStat(bannerId: String, clicked: Boolean): Unit {
        if (bannerId.isBlank() || auth.currentUser == null) return
        runCatching {
            val docRef = db.collection("ozara_ads").document("top_banner_loop")
            val statField = if (clicked) "clicks" else "views"
            awaitTask(db.runTransaction(BannerStatTransaction(docRef, bannerId, statField)))
        }
    }

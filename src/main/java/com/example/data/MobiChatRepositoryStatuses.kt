/*
 * Statuses and announcements. Active statuses are kept in the repository's activeStatuses, which
 * the listener and each refresh (refreshStatusesIfStale) fill; observers get those not yet expired,
 * newest first. Which authors a user sees (contacts) is the view model's choice. Likes are counted
 * in a transaction, views are recorded once per viewer with their time, and only the author deletes.
 */
package com.example.data

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * At most 80 active statuses are read.
 */
internal fun MobiChatRepository.activeStatusQuery() = db.collection("statuses").whereEqualTo("active", true).limit(80)

/**
 * Missing or mistyped fields fall back to empty values. The defaults of an empty StatusUpdate
 * supply mediaType and bgColorHex. active defaults to true, and viewerTimes entries whose value is
 * not a number are dropped.
 */
internal fun toStatusUpdate(doc: DocumentSnapshot): StatusUpdate {
    fun s(name: String) = doc.get(name) as? String
    fun strings(name: String) = (doc.get(name) as? List<*>).orEmpty().filterIsInstance<String>()
    val d = StatusUpdate()
    return StatusUpdate(
        id = doc.id,
        userId = s("userId").orEmpty(),
        username = s("username").orEmpty(),
        displayName = s("displayName").orEmpty(),
        verifiedBlackStar = doc.get("verifiedBlackStar") as? Boolean ?: false,
        caption = s("caption").orEmpty(),
        feeling = s("feeling").orEmpty(),
        mediaType = s("mediaType") ?: d.mediaType,
        mediaData = s("mediaData"),
        videoData = s("videoData"),
        songTitle = s("songTitle"),
        songArtist = s("songArtist"),
        songTrackId = s("songTrackId"),
        songPreviewUrl = s("songPreviewUrl"),
        songArtworkUrl = s("songArtworkUrl"),
        songAudioB64 = s("songAudioB64"),
        bgColorHex = s("bgColorHex") ?: d.bgColorHex,
        active = doc.get("active") as? Boolean ?: true,
        viewerUids = strings("viewerUids"),
        viewerTimes = (doc.get("viewerTimes") as? Map<*, *>).orEmpty().entries
            .mapNotNull { (k, v) -> (v as? Number)?.let { k.toString() to it.toLong() } }.toMap(),
        likedByUids = strings("likedByUids"),
        likeCount = (doc.get("likeCount") as? Number)?.toLong() ?: 0L,
        expiresAt = timestampOf(doc.get("expiresAt")),
        createdAt = timestampOf(doc.get("createdAt")),
        updatedAt = timestampOf(doc.get("updatedAt")),
    )
}

/** Everyone's active statuses that have not expired, newest first. */
fun MobiChatRepository.observeActiveStatuses(uid: String): Flow<List<StatusUpdate>> = channelFlow {
    // The listener writes the shared activeStatuses in a child coroutine. Refreshes write the same
    // state, so both reach observers through the collect below.
    launch { queryFlow(activeStatusQuery(), "statuses").collect { docs -> activeStatuses.value = docs.map(::toStatusUpdate) } }
    // Expiry is checked only when activeStatuses emits, so a status that expires while the list
    // stays the same remains until the next emission.
    activeStatuses.collect { list -> send(list.filterNot { it.isExpired() }.sortedWith(StatusCreatedAtComparator())) }
}

/** Posts a status of the signed-in user that expires after [expiryHours]; returns its id. */
suspend fun MobiChatRepository.postStatus(
    user: UserPublic,
    caption: String,
    bgHex: String,
    feeling: String,
    mediaType: String,
    mediaB64: String?,
    videoB64: String?,
    songTitle: String?,
    songTrackId: String?,
    songAudioB64: String?,
    songArtist: String?,
    songPreviewUrl: String?,
    songArtworkUrl: String?,
    expiryHours: Int,
): Result<String> = guardedCloud(OperationType.CREATE, "statuses") { me ->
    val id = FirestoreProvider.reverseTimestampId("st")
    // createdAt and updatedAt come from the server. expiresAt uses the phone's clock: 24 hours
    // gives now + 86,400,000 ms.
    val now = FieldValue.serverTimestamp()
    // Null media and song fields are dropped, so they are absent from the document.
    awaitTask(db.collection("statuses").document(id).set(mapOf(
        "userId" to me,
        "username" to user.username,
        "displayName" to user.displayName,
        "verifiedBlackStar" to user.verifiedBlackStar,
        "caption" to caption.trim(),
        "feeling" to feeling,
        "mediaType" to mediaType,
        "mediaData" to mediaB64,
        "videoData" to videoB64,
        "songTitle" to songTitle,
        "songArtist" to songArtist,
        "songTrackId" to songTrackId,
        "songPreviewUrl" to songPreviewUrl,
        "songArtworkUrl" to songArtworkUrl,
        "songAudioB64" to songAudioB64,
        "bgColorHex" to bgHex,
        "active" to true,
        "viewerUids" to emptyList<String>(),
        "likedByUids" to emptyList<String>(),
        "likeCount" to 0L,
        "expiresAt" to com.google.firebase.Timestamp(Date(System.currentTimeMillis() + expiryHours * 3_600_000L)),
        "createdAt" to now,
        "updatedAt" to now,
    ).filterValues { it != null }))
    id
}

/** Likes the status, or takes the like back when [currentlyLiked]; the count follows the likers. */
suspend fun MobiChatRepository.toggleLikeStatus(statusId: String, currentlyLiked: Boolean): Result<Unit> =
    guardedCloud(OperationType.UPDATE, "statuses/$statusId") { me ->
        val ref = db.collection("statuses").document(statusId)
        // The likers are read and written in one transaction, so concurrent likes are not lost.
        // The count is set to the number of likers rather than incremented, so it cannot drift
        // from the list.
        awaitTask(db.runTransaction { tx ->
            val snap = tx.get(ref)
            // A status deleted meanwhile fails the toggle with this message.
            check(snap.exists()) { "This status is no longer available" }
            val likers = (snap.get("likedByUids") as? List<*>).orEmpty().filterIsInstance<String>().toMutableSet()
            // Because the likers are a set, liking twice or unliking someone who never liked
            // changes nothing.
            if (currentlyLiked) likers -= me else likers += me
            tx.update(ref, mapOf("likedByUids" to likers.toList(), "likeCount" to likers.size.toLong()))
            Unit
        })
    }

suspend fun MobiChatRepository.deleteStatus(statusId: String): Result<Unit> =
    guardedCloud(OperationType.DELETE, "statuses/$statusId") { me ->
        val ref = db.collection("statuses").document(statusId)
        val owner = awaitTask(ref.get()).getString("userId")
        // A document without userId, or one already gone, passes the check and is deleted.
        check(owner == null || owner == me) { "Only the author can delete a status" }
        awaitTask(ref.delete())
        Unit
    }

/** Records the signed-in user as a viewer, with the time; the author and earlier viewers write nothing. */
suspend fun MobiChatRepository.markStatusViewed(statusId: String, ownerUid: String, viewerUids: List<String>) {
    val me = currentUserUid
    // The user is skipped when blank, when they are the author, or when already in the caller's
    // viewer list.
    if (me.isBlank() || me == ownerUid || me in viewerUids) return
    runCloud(OperationType.UPDATE, "statuses/$statusId") {
        // arrayUnion keeps each viewer once, while the dotted viewerTimes path stores this
        // viewer's time beside the others'.
        awaitTask(db.collection("statuses").document(statusId).update(mapOf(
            "viewerUids" to FieldValue.arrayUnion(me),
            "viewerTimes.$me" to System.currentTimeMillis(),
        )))
    }
}

/** Reads the statuses (with their viewers and likes) again, at most once per [minIntervalMs]. */
suspend fun MobiChatRepository.refreshStatusTabAndViewers(uid: String, minIntervalMs: Long) {
    // For example, refreshed 10 s ago with minIntervalMs of 30,000, nothing is read.
    if (System.currentTimeMillis() - statusesRefreshedAtMs < minIntervalMs) return
    refreshStatusesIfStale(uid, force = true)
}

/** Active announcements, newest first. */
fun MobiChatRepository.observeAnnouncements(uid: String): Flow<List<Announcement>> =
    queryFlow(db.collection("announcements").whereEqualTo("active", true), "announcements").map { docs ->
        docs.map { doc ->
            Announcement(
                id = doc.id,
                title = doc.getString("title").orEmpty(),
                body = doc.getString("body").orEmpty(),
                priority = doc.getString("priority") ?: "INFO",
                authorId = doc.getString("authorId").orEmpty(),
                createdAt = timestampOf(doc.get("createdAt")),
                updatedAt = timestampOf(doc.get("updatedAt")),
            )
        }.sortedWith(ObserveAnnouncementsComparator())
    }

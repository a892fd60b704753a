/*
 * Reads and writes the cinema feature's Firestore data: applications, movies, audience reports,
 * the cinema fields kept on group chat documents and one global watermark flag. Each observe
 * method wraps a snapshot listener in a callbackFlow, maps every document through the private
 * snapshot converters and sorts the result by updatedAt on the device. When nobody is signed in,
 * or the listener reports an error, it emits an empty list, or true for the watermark. Each
 * writing method runs on Dispatchers.IO, checks for a signed-in user through requireUid, awaits
 * its writes and returns a Result instead of throwing, though cancellation is rethrown.
 */
package com.example.data

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext

class CinemaRepository(
    private val appContext: Context
) {
    /**
     * Resolved once, on first use, so building the repository does no Firestore work; every later
     * call shares the same instance.
     */
    private val db by lazy { FirestoreProvider.getDb(appContext) }
    private val auth by lazy { FirebaseAuth.getInstance() }

    /**
     * Every writing method calls this first; the exception it throws lands in that method's
     * generic catch and reaches the caller as Result.failure with this message.
     */
    private fun requireUid(): String {
        return auth.currentUser?.uid ?: throw IllegalStateException("Please sign in with Google first.")
    }

    // Firestore collection names
    private companion object {
        const val COL_APP_CONFIG = "appConfig"
        const val COL_CINEMA_APPS = "cinemaApplications"
        const val COL_CINEMA_MOVIES = "cinemaMovies"
        const val COL_CINEMA_REPORTS = "cinemaReports"
        /**
         * Besides chat data, group documents in this collection carry cinemaApproved,
         * cinemaSuspended, cinemaOwnerId and the settings written by updateGroupCinemaSettings.
         */
        const val COL_CHATS = "chats"
    }

    // Timestamp and list field readers
    private fun com.google.firebase.firestore.DocumentSnapshot.toAppTimestamp(field: String): Timestamp? {
        // ESTIMATE makes a server timestamp that is still pending locally read as the device's
        // estimate instead of null, so a document just written with FieldValue.serverTimestamp
        // still has a time and sorts near the top at once.
        val raw = getTimestamp(field, com.google.firebase.firestore.DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
        return raw?.let { Timestamp(it.toDate()) }
    }

    private fun com.google.firebase.firestore.DocumentSnapshot.stringList(field: String): List<String> {
        // A missing field, a non-list value or mixed element types are all tolerated: for example,
        // a stored ["drama", 3, null] reads as ["drama"], and a string value reads as an empty
        // list.
        val v = get(field)
        return if (v is List<*>) v.filterIsInstance<String>() else emptyList()
    }

    // Map Firestore Document to POJOs
    private fun com.google.firebase.firestore.DocumentSnapshot.toCinemaApplication(): CinemaApplication {
        // Missing string fields become empty strings, except idProofB64, which stays nullable; a
        // missing or blank status reads as PENDING, so an application written without one is
        // treated as awaiting review.
        return CinemaApplication(
            id = id,
            groupId = getString("groupId") ?: "",
            groupName = getString("groupName") ?: "",
            applicantUid = getString("applicantUid") ?: "",
            applicantName = getString("applicantName") ?: "",
            phoneNumber = getString("phoneNumber") ?: "",
            idProofB64 = getString("idProofB64"),
            movieTypes = stringList("movieTypes"),
            mtnMerchantCode = getString("mtnMerchantCode") ?: "",
            airtelMerchantCode = getString("airtelMerchantCode") ?: "",
            merchantName = getString("merchantName") ?: "",
            status = getString("status")?.takeIf { it.isNotBlank() } ?: "PENDING",
            rejectionReason = getString("rejectionReason") ?: "",
            reviewedBy = getString("reviewedBy") ?: "",
            createdAt = toAppTimestamp("createdAt"),
            updatedAt = toAppTimestamp("updatedAt")
        )
    }

    private fun com.google.firebase.firestore.DocumentSnapshot.toCinemaMovie(): CinemaMovie {
        // Blank or missing category, posterDrawableKey, containerFormat and boardTag fall back to
        // Action, kampala, MP4 and RECENT, and a missing active flag counts as true. Numeric
        // fields go through Number so a stored double also reads, truncated: a durationSec of 95.7
        // becomes 95.
        return CinemaMovie(
            id = id,
            groupId = getString("groupId") ?: "",
            groupName = getString("groupName") ?: "",
            uploaderId = getString("uploaderId") ?: "",
            uploaderName = getString("uploaderName") ?: "",
            title = getString("title") ?: "",
            description = getString("description") ?: "",
            category = getString("category")?.takeIf { it.isNotBlank() } ?: "Action",
            posterB64 = getString("posterB64"),
            posterDrawableKey = getString("posterDrawableKey")?.takeIf { it.isNotBlank() } ?: "kampala",
            driveFileId = getString("driveFileId") ?: "",
            driveUrl = getString("driveUrl") ?: "",
            durationSec = (get("durationSec") as? Number)?.toLong() ?: 0L,
            fileSizeLabel = getString("fileSizeLabel") ?: "",
            containerFormat = getString("containerFormat")?.takeIf { it.isNotBlank() } ?: "MP4",
            priceUgx = (get("priceUgx") as? Number)?.toLong() ?: 0L,
            boardTag = getString("boardTag")?.takeIf { it.isNotBlank() } ?: "RECENT",
            viewCount = (get("viewCount") as? Number)?.toLong() ?: 0L,
            viewerUids = stringList("viewerUids"),
            favoriteByUids = stringList("favoriteByUids"),
            active = getBoolean("active") ?: true,
            createdAt = toAppTimestamp("createdAt"),
            updatedAt = toAppTimestamp("updatedAt")
        )
    }

    private fun com.google.firebase.firestore.DocumentSnapshot.toCinemaReport(): CinemaReport {
        // A missing or blank status reads as OPEN, matching the value submitCinemaReport writes
        // for new reports.
        return CinemaReport(
            id = id,
            groupId = getString("groupId") ?: "",
            groupName = getString("groupName") ?: "",
            movieId = getString("movieId") ?: "",
            reporterId = getString("reporterId") ?: "",
            reporterName = getString("reporterName") ?: "",
            reason = getString("reason") ?: "",
            details = getString("details") ?: "",
            status = getString("status")?.takeIf { it.isNotBlank() } ?: "OPEN",
            createdAt = toAppTimestamp("createdAt"),
            updatedAt = toAppTimestamp("updatedAt")
        )
    }

    // ---------- Application & Lifecycle methods ----------

    fun observeMyCinemaApplications(uid: String): Flow<List<CinemaApplication>> = callbackFlow {
        // Closing right after the single empty emission ends collection; the early return skips
        // awaitClose because there is no listener to remove.
        if (auth.currentUser == null || uid.isBlank()) {
            trySend(emptyList())
            close()
            return@callbackFlow
        }
        
        // The query has no orderBy, so Firestore orders by document ID and the limit of 30 is
        // applied to that order; the newest-first order comes only from the sort below.
        val reg = db.collection(COL_CINEMA_APPS)
            .whereEqualTo("applicantUid", uid)
            .limit(30)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    // Errors are turned into an empty list and the flow is not closed, so a
                    // collector cannot tell a failed query from a user with no applications.
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                // sortedByDescending puts documents whose updatedAt is null after all dated ones,
                // because Kotlin compares null as smaller than any value.
                val list = snap?.documents?.map { it.toCinemaApplication() }
                    ?.sortedByDescending { it.updatedAt } ?: emptyList()
                trySend(list)
            }
        // Removing the registration when the collector cancels stops the Firestore listener;
        // without it the listener would keep running after the screen is gone.
        awaitClose { reg.remove() }
    }

    /**
     * Shows the 60 most recently updated applications across all groups; documents with no
     * updatedAt field are left out by Firestore's orderBy.
     */
    fun observeAllCinemaApplicationsForAdmin(): Flow<List<CinemaApplication>> = callbackFlow {
        if (auth.currentUser == null) {
            trySend(emptyList())
            close()
            return@callbackFlow
        }
        val reg = db.collection(COL_CINEMA_APPS)
            .orderBy("updatedAt", Query.Direction.DESCENDING)
            .limit(60)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                // The server order is repeated on the device so entries whose server timestamp is
                // only estimated still come out newest first.
                val list = snap?.documents?.map { it.toCinemaApplication() }
                    ?.sortedByDescending { it.updatedAt } ?: emptyList()
                trySend(list)
            }
        awaitClose { reg.remove() }
    }

    fun observeCinemaReportsForAdmin(): Flow<List<CinemaReport>> = callbackFlow {
        if (auth.currentUser == null) {
            trySend(emptyList())
            close()
            return@callbackFlow
        }
        // Same pattern as the admin application feed: newest 60 reports by updatedAt, with
        // listener errors shown as an empty list.
        val reg = db.collection(COL_CINEMA_REPORTS)
            .orderBy("updatedAt", Query.Direction.DESCENDING)
            .limit(60)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                val list = snap?.documents?.map { it.toCinemaReport() }
                    ?.sortedByDescending { it.updatedAt } ?: emptyList()
                trySend(list)
            }
        awaitClose { reg.remove() }
    }

    suspend fun submitCinemaApplication(
        group: ChatRoom,
        applicantName: String,
        phoneNumber: String,
        idProofB64: String,
        movieTypes: List<String>,
        mtnMerchantCode: String = "",
        airtelMerchantCode: String = "",
        merchantName: String = ""
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val uid = requireUid()
            // The ID is fixed per group and applicant, so each user has at most one application
            // per group; group g1 and uid u9 give cinapp_g1_u9, and applying again overwrites it.
            val appId = "cinapp_${group.id}_$uid"
            val doc = db.collection(COL_CINEMA_APPS).document(appId)
            
            // Resubmitting replaces the whole document, which sets status back to PENDING, clears
            // any rejection reason and reviewer, and gives it a new createdAt.
            val payload = mapOf(
                "groupId" to group.id,
                "groupName" to group.title,
                "applicantUid" to uid,
                "applicantName" to applicantName.trim().ifBlank { "Member" },
                "phoneNumber" to phoneNumber.trim(),
                "idProofB64" to idProofB64,
                "movieTypes" to movieTypes,
                "mtnMerchantCode" to mtnMerchantCode.trim(),
                "airtelMerchantCode" to airtelMerchantCode.trim(),
                "merchantName" to merchantName.trim(),
                "status" to "PENDING",
                "rejectionReason" to "",
                "reviewedBy" to "",
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // The await keeps the success result from being returned until Firestore has
            // acknowledged the write.
            awaitTask(doc.set(payload.filterValues { it != null }))
            Result.success(Unit)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { Result.failure(e) }
    }

    suspend fun adminReviewCinemaApplication(
        application: CinemaApplication,
        approve: Boolean,
        reason: String = ""
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val adminUid = requireUid()
            // The application is changed first; the group flags are only written after that update
            // has succeeded.
            val status = if (approve) "APPROVED" else "REJECTED"
            
            // 1. Update the Application
            val appDoc = db.collection(COL_CINEMA_APPS).document(application.id)
            // Firestore update fails if the document does not exist, so reviewing an application
            // ID that was deleted returns a failure and skips the group step.
            awaitTask(appDoc.update(mapOf(
                "status" to status,
                "rejectionReason" to (if (approve) "" else reason.trim()),
                "reviewedBy" to adminUid,
                "updatedAt" to FieldValue.serverTimestamp()
            )))

            // 2. Update the Parent Group
            if (approve) {
                // The two updates are separate writes, so if this one fails the method returns a
                // failure while the application already reads APPROVED. A rejection leaves the
                // group's cinema fields unchanged.
                val chatDoc = db.collection(COL_CHATS).document(application.groupId)
                awaitTask(chatDoc.update(mapOf(
                    "cinemaApproved" to approve,
                    "cinemaSuspended" to false,
                    "cinemaOwnerId" to application.applicantUid,
                    "updatedAt" to FieldValue.serverTimestamp()
                )))
            }
            
            Result.success(Unit)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { Result.failure(e) }
    }

    suspend fun adminSuspendOrBanCinema(
        groupId: String,
        applicationId: String?,
        suspendCinema: Boolean,
        banPermanently: Boolean = false
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val adminUid = requireUid()
            
            // 1. Suspend or Unsuspend the Group
            val chatDoc = db.collection(COL_CHATS).document(groupId)
            // The group is changed first; the application update below runs only if this one
            // succeeds and an application ID was given.
            awaitTask(chatDoc.update(mapOf(
                "cinemaApproved" to !banPermanently,
                "cinemaSuspended" to suspendCinema,
                "updatedAt" to FieldValue.serverTimestamp()
            )))

            // 2. Update Application Status if applicationId is provided
            if (!applicationId.isNullOrBlank()) {
                // Ban wins over suspension: ban gives BANNED whatever suspendCinema is, suspension
                // alone gives SUSPENDED, and neither gives APPROVED, which is how a suspended
                // cinema is restored.
                val status = if (banPermanently) "BANNED" else if (suspendCinema) "SUSPENDED" else "APPROVED"
                val appDoc = db.collection(COL_CINEMA_APPS).document(applicationId)
                awaitTask(appDoc.update(mapOf(
                    "status" to status,
                    "reviewedBy" to adminUid,
                    "updatedAt" to FieldValue.serverTimestamp()
                )))
            }
            Result.success(Unit)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { Result.failure(e) }
    }

    suspend fun updateGroupCinemaSettings(
        groupId: String,
        cinemaName: String,
        welcomeMessage: String,
        mtnCode: String,
        airtelCode: String,
        merchantName: String,
        singleMoviePriceUgx: Long,
        planPricesUgx: Map<String, Long>,
        planEnabled: Map<String, Boolean>,
        boardNames: Map<String, String>
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Only a signed-in user is required here; the result is discarded because the write
            // does not record who made it.
            requireUid()
            val chatDoc = db.collection(COL_CHATS).document(groupId)
            // Each map value replaces the stored map field as a whole, so a plan key missing from
            // planPricesUgx, planEnabled or boardNames is dropped from the group document.
            val payload = mapOf(
                "cinemaName" to cinemaName.trim(),
                "cinemaWelcomeMessage" to welcomeMessage.trim(),
                "mtnMerchantCode" to mtnCode.trim(),
                "airtelMerchantCode" to airtelCode.trim(),
                "merchantName" to merchantName.trim(),
                "singleMoviePriceUgx" to singleMoviePriceUgx,
                "planPricesUgx" to planPricesUgx,
                "planEnabled" to planEnabled,
                "boardNames" to boardNames,
                "updatedAt" to FieldValue.serverTimestamp()
            )
            awaitTask(chatDoc.update(payload))
            Result.success(Unit)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { Result.failure(e) }
    }

    // ---------- Movies Manager methods ----------

    fun observeCinemaMoviesForGroup(groupId: String): Flow<List<CinemaMovie>> = callbackFlow {
        if (auth.currentUser == null || groupId.isBlank()) {
            trySend(emptyList())
            close()
            return@callbackFlow
        }
        // Inactive movies are filtered on the device after the limit, so they still count toward
        // the 60 documents fetched for the group.
        val reg = db.collection(COL_CINEMA_MOVIES)
            .whereEqualTo("groupId", groupId)
            .limit(60)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                val list = snap?.documents?.map { it.toCinemaMovie() }
                    ?.filter { it.active }
                    ?.sortedByDescending { it.updatedAt } ?: emptyList()
                trySend(list)
            }
        awaitClose { reg.remove() }
    }

    fun observeAllActiveCinemaMovies(): Flow<List<CinemaMovie>> = callbackFlow {
        if (auth.currentUser == null) {
            trySend(emptyList())
            close()
            return@callbackFlow
        }
        // Here the active filter runs on the server, so the limit of 60 applies to active movies
        // only; the newest-first order still comes from the sort below.
        val reg = db.collection(COL_CINEMA_MOVIES)
            .whereEqualTo("active", true)
            .limit(60)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    trySend(emptyList())
                    return@addSnapshotListener
                }
                val list = snap?.documents?.map { it.toCinemaMovie() }
                    ?.sortedByDescending { it.updatedAt } ?: emptyList()
                trySend(list)
            }
        awaitClose { reg.remove() }
    }

    suspend fun addCinemaMovie(
        group: ChatRoom,
        uploader: UserPublic,
        title: String,
        description: String,
        category: String,
        priceUgx: Long,
        boardTag: String,
        probe: DriveMovieProbeResult,
        customPosterB64: String?,
        posterDrawableKey: String?
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            val uid = requireUid()
            // The ID is mov_ plus the first 14 hex characters of a random UUID with the dashes
            // removed, for example mov_3f2a9c1b7d4e60 from a UUID starting 3f2a9c1b-7d4e-60.
            val docId = "mov_" + UUID.randomUUID().toString().replace("-", "").take(14)
            val doc = db.collection(COL_CINEMA_MOVIES).document(docId)
            val payload = mapOf(
                "groupId" to group.id,
                "groupName" to group.title,
                "uploaderId" to uid,
                "uploaderName" to uploader.displayName.ifBlank { uploader.username },
                "title" to title.trim(),
                "description" to description.trim(),
                "category" to category,
                "posterB64" to customPosterB64,
                "posterDrawableKey" to posterDrawableKey,
                "driveFileId" to probe.fileId,
                "driveUrl" to (probe.playbackUrl.ifBlank { probe.canonicalDriveUrl }),
                "fileSizeLabel" to probe.fileSizeLabel,
                "priceUgx" to priceUgx,
                "boardTag" to boardTag,
                "viewCount" to 0L,
                "favoriteByUids" to emptyList<String>(),
                "active" to true,
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            // Dropping null entries omits posterB64 or posterDrawableKey when none was given; the
            // converter then reads a missing posterDrawableKey as kampala.
            awaitTask(doc.set(payload.filterValues { it != null }))
            // The generated ID is returned so the caller can refer to the new movie without
            // waiting for the listener.
            Result.success(docId)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { Result.failure(e) }
    }

    suspend fun toggleMovieFavorite(movieId: String, isFav: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val uid = requireUid()
            val doc = db.collection(COL_CINEMA_MOVIES).document(movieId)
            // arrayUnion adds the uid at most once and arrayRemove removes every copy, so repeated
            // taps with the same flag leave the list unchanged.
            awaitTask(doc.update(mapOf(
                "favoriteByUids" to if (isFav) FieldValue.arrayUnion(uid) else FieldValue.arrayRemove(uid),
                "updatedAt" to FieldValue.serverTimestamp()
            )))
            Result.success(Unit)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { Result.failure(e) }
    }

    suspend fun recordCinemaMovieView(movie: CinemaMovie): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            requireUid()
            val doc = db.collection(COL_CINEMA_MOVIES).document(movie.id)
            // increment is applied on the server, so views recorded by several devices at once all
            // count; only movie.id is used from the passed object.
            awaitTask(doc.update(mapOf(
                "viewCount" to FieldValue.increment(1L),
                "updatedAt" to FieldValue.serverTimestamp()
            )))
            Result.success(Unit)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { Result.failure(e) }
    }

    suspend fun deleteCinemaMovie(movieId: String): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            requireUid()
            // This removes the document outright rather than clearing active, so the movie leaves
            // every feed, including admin views.
            awaitTask(db.collection(COL_CINEMA_MOVIES).document(movieId).delete())
            Result.success(Unit)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { Result.failure(e) }
    }

    // ---------- Payment and subscription stubs ----------
    fun observeMyPayments(uid: String): Flow<List<CinemaPayment>> {
        return kotlinx.coroutines.flow.flowOf(emptyList())
    }

    fun observeGroupPayments(groupId: String, groupAdminId: String): Flow<List<CinemaPayment>> {
        return kotlinx.coroutines.flow.flowOf(emptyList())
    }

    fun observeMySubscriptions(uid: String): Flow<List<CinemaSubscription>> {
        return kotlinx.coroutines.flow.flowOf(emptyList())
    }

    fun observePaymentsForGroupAdmin(groupAdminId: String): Flow<List<CinemaPayment>> {
        return kotlinx.coroutines.flow.flowOf(emptyList())
    }

    fun observeSubscriptionsForGroupAdmin(groupAdminId: String): Flow<List<CinemaSubscription>> {
        return kotlinx.coroutines.flow.flowOf(emptyList())
    }

    fun observeGroupSubscriptions(groupId: String, groupAdminId: String): Flow<List<CinemaSubscription>> {
        return kotlinx.coroutines.flow.flowOf(emptyList())
    }

    suspend fun submitCinemaPayment(
        group: ChatRoom,
        payer: UserPublic,
        userPhone: String,
        targetType: String,
        movie: CinemaMovie?,
        planKey: String?,
        planLabel: String?,
        amountUgx: Long,
        method: String,
        transactionId: String?
    ): Result<String> {
        return Result.success("free")
    }

    suspend fun reviewCinemaPayment(
        payment: CinemaPayment,
        approve: Boolean,
        reason: String = ""
    ): Result<Unit> {
        return Result.success(Unit)
    }

    // ---------- Audience Reporting system ----------

    suspend fun submitCinemaReport(
        group: ChatRoom,
        movieId: String = "",
        reporter: UserPublic,
        reason: String,
        details: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val uid = requireUid()
            // Report IDs follow the same rule as movie IDs, with rep_ in front of 14 hex
            // characters from a random UUID.
            val docId = "rep_" + UUID.randomUUID().toString().replace("-", "").take(14)
            val doc = db.collection(COL_CINEMA_REPORTS).document(docId)
            val payload = mapOf(
                "groupId" to group.id,
                "groupName" to group.title,
                "movieId" to movieId,
                "reporterId" to uid,
                "reporterName" to (reporter.displayName.ifBlank { reporter.username }),
                "reason" to reason.trim(),
                "details" to details.trim(),
                "status" to "OPEN",
                "createdAt" to FieldValue.serverTimestamp(),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            awaitTask(doc.set(payload))
            Result.success(Unit)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { Result.failure(e) }
    }

    suspend fun adminResolveCinemaReport(
        reportId: String,
        status: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            requireUid()
            val doc = db.collection(COL_CINEMA_REPORTS).document(reportId)
            awaitTask(doc.update(mapOf(
                "status" to status,
                "updatedAt" to FieldValue.serverTimestamp()
            )))
            Result.success(Unit)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { Result.failure(e) }
    }

    // ---------- Global cinema controls ----------

    fun observeGlobalWatermarkEnabled(): Flow<Boolean> = callbackFlow {
        if (auth.currentUser == null) {
            // The watermark is treated as on whenever the setting cannot be read: signed out,
            // listener error, missing document or missing field.
            trySend(true)
            close()
            return@callbackFlow
        }
        val reg = db.collection(COL_APP_CONFIG).document("cinemaSettings")
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    trySend(true)
                    return@addSnapshotListener
                }
                val enabled = snap?.getBoolean("watermarkEnabled") ?: true
                trySend(enabled)
            }
        awaitClose { reg.remove() }
    }

    suspend fun setGlobalWatermarkEnabled(enabled: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            requireUid()
            val doc = db.collection(COL_APP_CONFIG).document("cinemaSettings")
            // Merging keeps any other fields of the cinemaSettings document and creates the
            // document when it does not exist yet.
            awaitTask(doc.set(
                mapOf(
                    "watermarkEnabled" to enabled,
                    "updatedAt" to FieldValue.serverTimestamp()
                ),
                com.google.firebase.firestore.SetOptions.merge()
            ))
            Result.success(Unit)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { Result.failure(e) }
    }

    // No-op.
    suspend fun cleanupOldNotifications(uid: String, isAdmin: Boolean) {
    }
}

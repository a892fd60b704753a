/*
 * Drives CinemaRepository with several users signing in in turn against one Firestore and checks
 * what each side observes. Applications go from the applicant to the admin, and the review result
 * comes back to the applicant. Approval sets the group's cinema fields, and a later rejected
 * application leaves them as they were. A movie one member adds is seen by another, counts views
 * and favourites, and disappears when deleted. A report reaches the admin and changes status when
 * resolved. Flows are collected on a main-thread scope cancelled after each test, and waits run
 * the main looper until the latest value matches.
 */
package com.example.data

import com.example.BuildConfig
import com.example.onMain
import com.example.runMainLooperUntil
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Cinema applications, movies and reports between users and the admin. */
@RunWith(RobolectricTestRunner::class)
class CinemaRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cinema = CinemaRepository(app)
    private val repo = MobiChatRepository(app)
    /**
     * Collectors started by watch run here on the main thread; cancelling this scope in signOut
     * stops them between tests.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    @After
    fun signOut() {
        scope.cancel()
        System.clearProperty("signin.account")
        Firebase.auth.signOut()
    }

    private fun signInAs(uid: String, email: String = "$uid@example.com") {
        System.setProperty("signin.account", "$uid,$email,User $uid")
        onMain { UserSessionStore.onGoogleSignInClicked(app) }.getOrThrow()
    }

    /**
     * Starts collecting and returns a getter for the latest emitted value, which stays null until
     * the first emission; the value updates only while the main looper runs.
     */
    private fun <T> watch(flow: Flow<T>): () -> T? {
        var latest: T? = null
        scope.launch { flow.collect { latest = it } }
        return { latest }
    }

    /**
     * Writes a minimal group chat document straight to Firestore and returns a ChatRoom with the
     * same id, type and title.
     */
    private fun group(id: String): ChatRoom {
        onMain { repo.db.collection("chats").document(id).set(mapOf("chatType" to "GROUP", "title" to "Film Club $id")).await() }
        return ChatRoom(id = id, chatType = "GROUP", title = "Film Club $id")
    }

    /**
     * The uid serves as id, userId and username alike.
     */
    private fun user(uid: String) = UserPublic(id = uid, userId = uid, username = uid, displayName = "User $uid")

    @Test
    fun aCinemaApplicationReachesTheAdminAndTheReviewReachesTheApplicant() {
        val club = group("club-app")
        signInAs("uid-ann-c")
        onMain { cinema.submitCinemaApplication(club, "Ann", "+256700000009", "ID-B64", listOf("Action")) }.getOrThrow()
        val mine = watch(cinema.observeMyCinemaApplications("uid-ann-c"))
        // runMainLooperUntil fails after 5 s if the applicant's flow never shows one PENDING
        // application.
        runMainLooperUntil { mine()?.singleOrNull()?.status == "PENDING" }

        signInAs("uid-owner", BuildConfig.OZARA_ADMIN_EMAIL)
        // first() takes a single snapshot of the admin's list; the test filters by group id
        // instead of assuming that list holds only this application.
        val pending = onMain { cinema.observeAllCinemaApplicationsForAdmin().first() }.single { it.groupId == "club-app" }
        assertEquals(listOf("uid-ann-c", "Ann", "ID-B64"), listOf(pending.applicantUid, pending.applicantName, pending.idProofB64))
        onMain { cinema.adminReviewCinemaApplication(pending, approve = true) }.getOrThrow()

        // The applicant's own flow must report the admin's decision.
        runMainLooperUntil { mine()?.single()?.status == "APPROVED" }
        // Reads the raw chat document and maps it through toChatRoom to check the fields the
        // approval set.
        val room = repo.toChatRoom(onMain { repo.db.collection("chats").document("club-app").get().await() })
        assertTrue(room.cinemaApproved && room.cinemaOwnerId == "uid-ann-c")

        // A second member's application for the approved group is rejected: the group keeps its cinema and owner.
        signInAs("uid-ben-c")
        onMain { cinema.submitCinemaApplication(club, "Ben", "+256700000010", "ID-B64", listOf("Drama")) }.getOrThrow()
        signInAs("uid-owner", BuildConfig.OZARA_ADMIN_EMAIL)
        val ben = onMain { cinema.observeAllCinemaApplicationsForAdmin().first() }.single { it.applicantUid == "uid-ben-c" }
        onMain { cinema.adminReviewCinemaApplication(ben, approve = false) }.getOrThrow()
        val kept = repo.toChatRoom(onMain { repo.db.collection("chats").document("club-app").get().await() })
        assertTrue(kept.cinemaApproved && kept.cinemaOwnerId == "uid-ann-c")
    }

    @Test
    fun aMovieIsSeenByMembersCountsViewsAndFavouritesAndIsDeleted() {
        val club = group("club-movie")
        signInAs("uid-ann-m")
        // The probe result is built by hand as valid, with a fixed file id and URL.
        val probe = DriveMovieProbeResult(valid = true, fileId = "f1", canonicalDriveUrl = "https://drive.example/f1", fileSizeLabel = "700 MB")
        val movieId = onMain { cinema.addCinemaMovie(club, user("uid-ann-m"), "Kampala Nights", "Drama", "Drama", 0L, "RECENT", probe, null, "kampala") }.getOrThrow()

        signInAs("uid-ben-m")
        val movies = watch(cinema.observeCinemaMoviesForGroup("club-movie"))
        runMainLooperUntil { movies()?.singleOrNull()?.id == movieId }
        // The movie must also appear among all active movies, across groups.
        assertTrue(onMain { cinema.observeAllActiveCinemaMovies().first() }.any { it.id == movieId })
        onMain { cinema.recordCinemaMovieView(movies()!!.single()) }.getOrThrow()
        onMain { cinema.toggleMovieFavorite(movieId, isFav = true) }.getOrThrow()
        // Waits for both writes: one view counted, and only Ben's uid among the favourites.
        runMainLooperUntil { movies()!!.single().let { it.viewCount == 1L && it.favoriteByUids == listOf("uid-ben-m") } }
        assertEquals("https://drive.example/f1", movies()!!.single().driveUrl)

        onMain { cinema.deleteCinemaMovie(movieId) }.getOrThrow()
        // Deleting must empty the member's list for the group.
        runMainLooperUntil { movies()!!.isEmpty() }
    }

    @Test
    fun aReportReachesTheAdminWhoResolvesIt() {
        val club = group("club-report")
        signInAs("uid-ben-r")
        onMain { cinema.submitCinemaReport(club, "mov-1", user("uid-ben-r"), "Piracy", "Camera copy") }.getOrThrow()

        signInAs("uid-owner", BuildConfig.OZARA_ADMIN_EMAIL)
        val reports = watch(cinema.observeCinemaReportsForAdmin())
        // Filters by group id, since the admin's list can hold other reports.
        runMainLooperUntil { reports()?.any { it.groupId == "club-report" } == true }
        val report = reports()!!.single { it.groupId == "club-report" }
        assertEquals(listOf("OPEN", "Piracy", "uid-ben-r"), listOf(report.status, report.reason, report.reporterId))
        onMain { cinema.adminResolveCinemaReport(report.id, "RESOLVED") }.getOrThrow()
        runMainLooperUntil { reports()!!.single { it.groupId == "club-report" }.status == "RESOLVED" }
    }
}

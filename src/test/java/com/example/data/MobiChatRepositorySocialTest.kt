/*
 * Runs statuses, chat requests and announcements through one MobiChatRepository while switching
 * the signed-in account, so each test checks how one user's writes reach another. user signs in
 * and onboards with the uid as display name and its lowercase as username. post publishes a text
 * status with fixed colour, mood and song fields and a lifetime in hours. watch keeps a flow
 * collected in scope, which signOut cancels after each test along with the sign-in property and
 * the Firebase session.
 */
package com.example.data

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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Statuses, chat requests and announcements between users of one shared Firestore. */
@RunWith(RobolectricTestRunner::class)
class MobiChatRepositorySocialTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo = MobiChatRepository(app)
    private val scope = CoroutineScope(Dispatchers.Main)

    @After
    fun signOut() {
        scope.cancel()
        System.clearProperty("signin.account")
        Firebase.auth.signOut()
    }

    private fun signInAs(uid: String) {
        System.setProperty("signin.account", "$uid,$uid@example.com,$uid")
        onMain { UserSessionStore.onGoogleSignInClicked(app) }.getOrThrow()
    }

    private fun user(uid: String): UserPublic {
        signInAs(uid)
        // The username is the lowercase uid, so S1-Ben becomes s1-ben.
        onMain { repo.saveProfileOnboarding(uid.lowercase(), uid, null, null, false, null) }.getOrThrow()
        return onMain { repo.fetchUserById(uid) }!!
    }

    private fun <T> watch(flow: Flow<T>): () -> T? {
        var latest: T? = null
        scope.launch { flow.collect { latest = it } }
        return { latest }
    }

    /**
     * hours defaults to 24; the first test reads the remaining-time label just after posting.
     */
    private fun post(user: UserPublic, caption: String, hours: Int = 24) = onMain {
        repo.postStatus(user, caption, "#112233", "happy", "TEXT", null, null, "Song", "t1", null, "Artist", null, null, hours)
    }.getOrThrow()

    @Test
    fun statusesArePostedSeenLikedViewedAndDeleted() {
        val ben = user("S1-Ben")
        val ann = user("S1-Ann")
        // The caption is sent with surrounding spaces, and the assert below expects it stored
        // trimmed as "Sunny day".
        val id = post(ann, " Sunny day ")
        signInAs(ben.userId)
        val seen = watch(repo.observeActiveStatuses(ben.userId))
        runMainLooperUntil { seen()?.any { it.id == id } == true }
        val status = seen()!!.single { it.id == id }
        assertEquals(listOf("S1-Ann", "Sunny day", "#112233", "Song"), listOf(status.userId, status.caption, status.bgColorHex, status.songTitle))
        // A 24-hour status read moments after posting has just under 24 hours left, which the
        // label shows as 23h 59m.
        assertEquals("23h 59m left", status.remainingExpiryLabel())

        onMain { repo.toggleLikeStatus(id, false) }.getOrThrow()
        // The flag passed is false both times, and the count ends at 1, so liking twice counts
        // once.
        onMain { repo.toggleLikeStatus(id, false) }.getOrThrow()
        // The author's uid and the current viewer list are passed in, and the reader is added as a
        // viewer.
        onMain { repo.markStatusViewed(id, status.userId, status.viewerUids) }
        runMainLooperUntil { seen()?.single { it.id == id }?.viewerUids == listOf(ben.userId) }
        val liked = seen()!!.single { it.id == id }
        assertEquals(1L, liked.likeCount)
        val viewers = liked.resolveStatusViewers(listOf(ben))
        assertEquals(listOf(ben.userId), viewers.map { it.userId })
        // Resolving viewers against known users marks the reader as having liked and gives a view
        // time.
        assertTrue(viewers.single().hasLiked && viewers.single().viewedAtMs != null)
        assertTrue("only the author deletes", onMain { repo.deleteStatus(id) }.isFailure)
        onMain { repo.toggleLikeStatus(id, true) }.getOrThrow()
        runMainLooperUntil { seen()?.single { it.id == id }?.likeCount == 0L }

        signInAs(ann.userId)
        // The author viewing their own status does not add them: viewerUids stays with the one
        // reader.
        onMain { repo.markStatusViewed(id, ann.userId, emptyList()) }
        assertEquals(listOf(ben.userId), onMain { repo.db.collection("statuses").document(id).get().await() }.get("viewerUids"))
        onMain { repo.deleteStatus(id) }.getOrThrow()
        runMainLooperUntil { seen()?.none { it.id == id } == true }
        // Once the status is deleted, liking it fails.
        assertTrue(onMain { repo.toggleLikeStatus(id, false) }.isFailure)
    }

    @Test
    fun expiredStatusesDropOutAndTheAuthorsRefreshRetiresThem() {
        val ann = user("S2-Ann")
        val old = post(ann, "Yesterday")
        val fresh = post(ann, "Today")
        val ref = repo.db.collection("statuses").document(old)
        // expiresAt is moved one second into the past, so only this status counts as expired.
        onMain { ref.update("expiresAt", com.google.firebase.Timestamp(java.util.Date(System.currentTimeMillis() - 1000))).await() }
        // Waiting for the fresh status makes sure the list has loaded before the expired one is
        // checked for absence.
        val shown = onMain { repo.observeActiveStatuses(ann.userId).first { list -> list.any { it.id == fresh } } }
        assertFalse(shown.any { it.id == old })

        // An interval of 0 lets the refresh run, and it marks the author's expired status
        // inactive.
        onMain { repo.refreshStatusTabAndViewers(ann.userId, 0) }
        assertEquals(false, onMain { ref.get().await() }.getBoolean("active"))
        // a second refresh within the interval reads nothing
        onMain { repo.db.collection("statuses").document(fresh).update("caption", "Changed").await() }
        // The cached list is cleared so that any reload during the next refresh would show.
        repo.activeStatuses.value = emptyList()
        onMain { repo.refreshStatusTabAndViewers(ann.userId, 60_000) }
        assertTrue(repo.activeStatuses.value.isEmpty())
        onMain { repo.refreshStatusesIfStale(ann.userId, force = true) }
        // The forced refresh reloads: only the fresh status returns, with its changed caption,
        // since the old one is inactive.
        assertEquals(listOf("Changed"), repo.activeStatuses.value.map { it.caption })
    }

    @Test
    fun announcementsReachUsersNewestFirst() {
        user("A1-Ben")
        val seen = watch(repo.observeAnnouncements("A1-Ben"))
        val announcements = repo.db.collection("announcements")
        onMain {
            announcements.document("a1").set(mapOf("title" to "Welcome", "body" to "Hi", "active" to true, "createdAt" to com.google.firebase.Timestamp(1000, 0))).await()
            announcements.document("a2").set(mapOf("title" to "Update", "body" to "v2", "priority" to "HIGH", "active" to true, "createdAt" to com.google.firebase.Timestamp(2000, 0))).await()
            // The inactive announcement has no createdAt or priority and must not appear.
            announcements.document("a3").set(mapOf("title" to "Old", "active" to false)).await()
        }
        runMainLooperUntil { seen()?.size == 2 }
        // Announcements are ordered by createdAt, newest first.
        assertEquals(listOf("Update", "Welcome"), seen()!!.map { it.title })
        // An announcement without a priority is shown as INFO.
        assertEquals(listOf("HIGH", "INFO"), seen()!!.map { it.priority })
    }

    @Test
    fun aChatRequestIsApprovedIntoADirectChatOrDeclined() {
        val cat = user("R1-Cat")
        val ben = user("R1-Ben")
        val ann = user("R1-Ann")
        // The sender's own requests are watched so that their later status changes can be seen.
        val annSees = watch(repo.observeMyChatRequests(ann.userId))
        onMain { repo.sendChatRequest(ann, ben) }.getOrThrow()
        // A second request to the same user fails while the first is still pending.
        assertTrue(onMain { repo.sendChatRequest(ann, ben) }.isFailure)
        onMain { repo.sendChatRequest(ann, cat) }.getOrThrow()
        runMainLooperUntil { annSees()?.size == 2 }
        // The sender cannot answer a request they made.
        assertTrue("only the one asked answers", onMain { repo.respondToChatRequest(annSees()!!.first(), true) }.isFailure)

        signInAs(ben.userId)
        val toBen = onMain { repo.observeMyChatRequests(ben.userId).first { it.isNotEmpty() } }.single()
        assertEquals(listOf("R1-Ann", "R1-Ben", "PENDING"), listOf(toBen.fromName, toBen.toName, toBen.status))
        // Approving returns the id of the direct chat it creates.
        val chatId = onMain { repo.respondToChatRequest(toBen, true) }.getOrThrow()!!
        val chat = onMain { repo.toChatRoom(repo.db.collection("chats").document(chatId).get().await()) }
        // The new chat is DIRECT, with both uids in sorted order.
        assertEquals(listOf("DIRECT", listOf(ann.userId, ben.userId).sorted()), listOf(chat.chatType, chat.memberUids))
        // A request that has already been answered cannot be answered again.
        assertTrue(onMain { repo.respondToChatRequest(toBen, false) }.isFailure)

        signInAs(cat.userId)
        val toCat = onMain { repo.observeMyChatRequests(cat.userId).first { it.isNotEmpty() } }.single()
        // Declining returns null, as no chat is created.
        assertNull(onMain { repo.respondToChatRequest(toCat, false) }.getOrThrow())
        // The sender's watcher sees one request approved and one declined.
        runMainLooperUntil { annSees()?.map { it.status }?.sorted() == listOf("APPROVED", "DECLINED") }
        signInAs(ann.userId)
        assertTrue("a declined request may be sent again", onMain { repo.sendChatRequest(ann, cat) }.isSuccess)
    }
}

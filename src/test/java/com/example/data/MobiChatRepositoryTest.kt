/*
 * Runs profile, presence, contact matching and directory search through one MobiChatRepository,
 * with the signed-in account switched between an owner and a viewer. onboard signs in and saves a
 * profile whose phone, if given, is marked verified; watch keeps a flow collected in scope until
 * signOut cancels it and ends the session. Viewers read through observeActiveDirectory or direct
 * fetches. Some tests write Firestore documents directly to set up states such as suspension, or
 * record an error to start quota slow mode.
 */
package com.example.data

import com.example.onMain
import com.example.runMainLooperUntil
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.FirebaseFirestoreException.Code
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Profiles, presence, contacts and the directory, as two users of one Firestore see them. */
@RunWith(RobolectricTestRunner::class)
class MobiChatRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo = MobiChatRepository(app)
    private val scope = CoroutineScope(Dispatchers.Main)

    @After
    fun signOut() {
        scope.cancel()
        System.clearProperty("signin.account")
        Firebase.auth.signOut()
    }

    private fun signInAs(uid: String, name: String) {
        System.setProperty("signin.account", "$uid,$uid@example.com,$name")
        onMain { UserSessionStore.onGoogleSignInClicked(app) }.getOrThrow()
    }

    private fun onboard(uid: String, username: String, name: String, phone: String?) {
        signInAs(uid, name)
        // The phone is marked verified only when one is given, and the avatar is the fixed text
        // "AVATAR-" followed by the uid.
        onMain { repo.saveProfileOnboarding(username, name, "Hello", phone, phone != null, "AVATAR-$uid") }.getOrThrow()
    }

    /** Collects a flow on the main thread for the rest of the test; the latest value is returned. */
    private fun <T> watch(flow: kotlinx.coroutines.flow.Flow<T>): () -> T? {
        var latest: T? = null
        scope.launch { flow.collect { latest = it } }
        return { latest }
    }

    @Test
    fun onboardingPublishesAProfileThatAnotherUserFindsInTheDirectory() {
        onboard("uid-ann-1", "Ann_K", "Ann Kato", "+256 700 000001")
        val mine = onMain { repo.observeMyPublicProfile("uid-ann-1").first { it != null } }!!
        // The username is saved in lowercase, so Ann_K becomes ann_k.
        assertEquals(listOf("ann_k", "Ann Kato", "AVATAR-uid-ann-1"), listOf(mine.username, mine.displayName, mine.avatarData))
        // The phone number is kept in the private profile with its spaces removed, e.g. "+256 700
        // 000001" becomes "+256700000001".
        assertEquals("+256700000001", onMain { repo.observeMyPrivateProfile("uid-ann-1").first() }?.phoneNumber)

        signInAs("uid-ben-1", "Ben")
        val seen = onMain { repo.observeActiveDirectory("uid-ben-1").first() }
        val ann = seen.single { it.userId == "uid-ann-1" }
        assertEquals(listOf("ann_k", "Ann Kato", "Hello"), listOf(ann.username, ann.displayName, ann.bio))
        // The directory entry carries only the hash of the normalised number.
        assertEquals(ContactsScanner.hashPhoneNumber("+256700000001"), ann.phoneHash)
        assertTrue(ann.online && ann.phoneVerified && ann.publicKeyB64.isNotBlank())
        // The viewer is left out of their own directory view.
        assertTrue(seen.none { it.userId == "uid-ben-1" })
    }

    @Test
    fun profileEditsAvatarAndBannerReachAnotherUser() {
        onboard("uid-ann-2", "ann_two", "Ann Two", "+256 700 000002")
        signInAs("uid-ben-2", "Ben")
        val directory = watch(repo.observeActiveDirectory("uid-ben-2"))
        // The viewer waits for the profile to appear first, so the edits below arrive as updates
        // to an entry already seen.
        runMainLooperUntil { directory()?.any { it.userId == "uid-ann-2" } == true }

        signInAs("uid-ann-2", "Ann Two")
        onMain { repo.updateProfileDetails("ann_new", "Ann New", "Moved", null, "ann@new.example") }.getOrThrow()
        onMain { repo.updateAvatar("AVATAR-2") }.getOrThrow()
        onMain { repo.updateProfileBanner("BANNER-2") }.getOrThrow()
        // The banner is the last write, so once it shows, the earlier edits are expected to have
        // arrived too.
        runMainLooperUntil { directory()?.single { it.userId == "uid-ann-2" }?.bannerData == "BANNER-2" }
        val ann = directory()!!.single { it.userId == "uid-ann-2" }
        assertEquals(listOf("ann_new", "Ann New", "Moved", "AVATAR-2"), listOf(ann.username, ann.displayName, ann.bio, ann.avatarData))
        // the phone number and its verification stay as onboarding left them
        assertEquals(ContactsScanner.hashPhoneNumber("+256700000002"), ann.phoneHash)
        assertTrue(ann.phoneVerified)
        // The email passed to the profile update is also reflected in the session.
        assertEquals("ann@new.example", UserSessionStore.session.value?.email)
    }

    @Test
    fun presenceShowsToOthersUntilTheOnlineStatusIsHidden() {
        onboard("uid-ann-3", "ann_three", "Ann Three", "+256 700 000003")
        signInAs("uid-ben-3", "Ben")
        val directory = watch(repo.observeActiveDirectory("uid-ben-3"))
        fun ann() = directory()?.singleOrNull { it.userId == "uid-ann-3" }

        signInAs("uid-ann-3", "Ann Three")
        onMain { repo.updatePresence(false, force = true) }
        // Going offline with force publishes offline and records lastSeen.
        runMainLooperUntil { ann()?.online == false && ann()?.lastSeen != null }

        repo.setPrivacyOnlineStatusVisible(false)
        onMain { repo.updatePresence(true, force = true) }
        // With the online status hidden, lastSeen is cleared and online stays false even though
        // the update says online.
        runMainLooperUntil { ann()?.lastSeen == null }
        assertFalse(ann()!!.online)

        repo.setPrivacyOnlineStatusVisible(true)
        // No force is passed here, yet this update is also expected to reach the directory.
        onMain { repo.updatePresence(true) }
        runMainLooperUntil { ann()?.online == true && ann()?.lastSeen != null }
    }

    @Test
    fun contactsMatchDirectoryUsersByPhoneHash() {
        onboard("uid-ann-4", "ann_four", "Ann Four", "+256 772 000004")
        signInAs("uid-ben-4", "Ben")
        onMain { repo.saveProfileOnboarding("ben_four", "Ben Four", null, "+256 772 000005", true, null) }.getOrThrow()

        // the device stores the local form; its variants include the number Ann registered
        val matched = onMain { repo.matchPhoneHashesInDirectory(ContactsScanner.hashVariantsForPhone("0772 000004", "+256") + ContactsScanner.hashVariantsForPhone("0772000005", "+256")) }
        assertEquals(listOf("uid-ann-4"), matched.map { it.userId })
        // A number without the leading 0 also finds the user.
        assertEquals("uid-ann-4", onMain { repo.findDirectoryUserByPhoneVariants("772 000004", "+256") }?.userId)
        assertNull(onMain { repo.findDirectoryUserByPhoneVariants("0772 999999", "+256") })
        // Matching fills the resolved-users cache as well.
        assertEquals("Ann Four", repo.getResolvedUsersFlow().value["uid-ann-4"]?.displayName)
    }

    @Test
    fun directorySearchFindsNamesAndHandlesAndHidesInactiveAccountsFromUsers() {
        onboard("uid-zed-5", "zed_search", "Zoe Zed", null)
        onboard("uid-zak-5", "zak_search", "Zak Zulu", null)
        // The suspension is written straight to the directory document.
        onMain { repo.db.collection("directory").document("uid-zak-5").update("accountStatus", "SUSPENDED").await() }
        signInAs("uid-ben-5", "Ben")

        // "zoe z" matches the display name "Zoe Zed" regardless of case, while the suspended user
        // is hidden from a non-admin.
        assertEquals(listOf("uid-zed-5"), onMain { repo.searchDirectoryUsers("zoe z", isAdmin = false) }.map { it.userId })
        // A leading @ and upper case still match the handle zed_search.
        assertEquals(listOf("uid-zed-5"), onMain { repo.searchDirectoryUsers("@ZED_S", isAdmin = false) }.map { it.userId })
        // An admin search also returns the suspended account.
        assertEquals(listOf("uid-zak-5", "uid-zed-5"), onMain { repo.searchDirectoryUsers("_search", isAdmin = true) }.map { it.userId })
        // A blank query returns nothing.
        assertTrue(onMain { repo.searchDirectoryUsers(" ", isAdmin = true) }.isEmpty())
    }

    @Test
    fun aProfileWithoutAPhoneStillNeedsOnboardingAndEditsNeedAProfile() {
        signInAs("uid-cat-6", "Cat")
        assertTrue(onMain { repo.updateAvatar("A") }.isFailure)
        // The failed edit, made before any profile exists, leaves a cloud sync error.
        assertNotNull(repo.cloudSyncError.value)

        onMain { repo.saveProfileOnboarding("cat_six", "Cat Six", null, null, false, null) }.getOrThrow()
        // A successful onboarding clears that error.
        assertNull(repo.cloudSyncError.value)
        // Without a phone, the public profile stream gives null, though the next line shows the
        // directory entry exists.
        assertNull(onMain { repo.observeMyPublicProfile("uid-cat-6").first() })
        assertEquals("cat_six", onMain { repo.fetchUserById("uid-cat-6") }?.username)

        Firebase.auth.signOut()
        // With no signed-in user, onboarding fails.
        assertTrue(onMain { repo.saveProfileOnboarding("cat_six", "Cat", null, null, false, null) }.isFailure)
    }

    @Test
    fun aQuotaErrorPausesUnforcedCloudCallsUntilItCoolsDown() {
        onboard("uid-dan-7", "dan_seven", "Dan", "+256 700 000007")
        // An error whose cause has code RESOURCE_EXHAUSTED turns on slow mode and starts the
        // cooldown.
        repo.recordFirestoreError(Exception("write", FirebaseFirestoreException("Quota exceeded", Code.RESOURCE_EXHAUSTED)), OperationType.WRITE, "directory/uid-dan-7")
        assertTrue(repo.quotaSlowMode.value && repo.isInQuotaCooldown())

        onMain { repo.refreshDirectoryIfStale(force = true) }
        // During the cooldown, even the forced directory refresh leaves the resolved users empty.
        assertTrue(repo.getResolvedUsersFlow().value.isEmpty())
        onMain { repo.updatePresence(false) }
        // An unforced presence update is skipped during the cooldown, so the user still shows
        // online.
        assertTrue(onMain { repo.fetchUserById("uid-dan-7") }!!.online)
        onMain { repo.updatePresence(false, force = true) }
        // A forced update goes through and sets the user offline.
        assertFalse(onMain { repo.fetchUserById("uid-dan-7") }!!.online)
    }

    @Test
    fun theProfileIsCachedOnThePhoneUntilTheLocalDataIsReset() {
        onboard("uid-eve-8", "eve_eight", "Eve", "+256 700 000008")
        // Waiting for the profile emission lets the repository write its local cache before the
        // new instance reads it.
        onMain { repo.observeMyPublicProfile("uid-eve-8").first { it != null } }
        val fresh = MobiChatRepository(app)
        assertEquals("eve_eight", fresh.loadLocalProfileCache("uid-eve-8")?.username)
        assertTrue(onMain { fresh.resetLocalAppData() }.isSuccess)
        // After the reset, the first instance no longer finds the cached profile either, so the
        // cache is shared storage and not held per instance.
        assertNull(repo.loadLocalProfileCache("uid-eve-8"))
    }
}

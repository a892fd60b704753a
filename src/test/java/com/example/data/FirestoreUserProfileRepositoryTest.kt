/*
 * Tests the Firestore profile repository as the signed-in owner of the profile. Before each test,
 * the "signin.account" property is set to "uid,email,name" and the sign-in entry point is run on
 * the main thread. After each test, the property is cleared and Firebase Auth is signed out. Every
 * repository call goes through `onMain`, and the test inspects the `Result` it returns.
 */
package com.example.data

import com.example.onMain
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirestoreUserProfileRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repo = FirestoreUserProfileRepository

    @Before
    fun signIn() {
        System.setProperty("signin.account", "uid-pat,pat@example.com,Pat")
        onMain { UserSessionStore.onGoogleSignInClicked(app) }.getOrThrow()
    }

    @After
    fun signOut() {
        System.clearProperty("signin.account")
        Firebase.auth.signOut()
    }

    @Test
    fun createsTheProfileThenUpdatesOnlyWhatIsGiven() {
        // Input is padded, mixed-case and punctuated. The expected stored values show trimming, a
        // username cut to lowercase letters ("  Pat-Ok! " to "patok"), and the phone reduced to
        // "+" and digits.
        assertTrue(onMain { repo.saveOrUpdateUserProfile(app, "uid-pat", "  Pat-Ok! ", " Pat O ", " runner ", "+1 (555) 010-2000", true) }.isSuccess)
        val created = onMain { repo.fetchUserProfile(app, "uid-pat") }.getOrThrow()!!
        assertEquals(listOf("patok", "Pat O", "runner", "+15550102000"), listOf(created.username, created.displayName, created.bio, created.phoneNumber))
        assertTrue(created.phoneVerified)
        assertNotNull(created.createdAt)

        // Null bio and phone are expected to leave the stored values alone, while phoneVerified
        // false does overwrite.
        assertTrue(onMain { repo.saveOrUpdateUserProfile(app, "uid-pat", "pat_2", "Pat Two", null, null, false) }.isSuccess)
        val updated = onMain { repo.fetchUserProfile(app, "uid-pat") }.getOrThrow()!!
        assertEquals(listOf("pat_2", "Pat Two", "runner", "+15550102000"), listOf(updated.username, updated.displayName, updated.bio, updated.phoneNumber))
        assertEquals(false, updated.phoneVerified)
        // createdAt is set on creation and must survive the update unchanged.
        assertEquals(created.createdAt, updated.createdAt)
    }

    @Test
    fun refusesAnotherUsersProfileAShortUsernameAndNoSignIn() {
        // The signed-in uid is "uid-pat", so reading any other uid's profile is refused with
        // SecurityException.
        assertTrue(onMain { repo.fetchUserProfile(app, "uid-other") }.exceptionOrNull() is SecurityException)
        // "A.B" is rejected as a username with IllegalArgumentException.
        assertTrue(onMain { repo.saveOrUpdateUserProfile(app, "uid-pat", "A.B", "Pat", null, null, false) }.exceptionOrNull() is IllegalArgumentException)
        // With no Firebase user left, the repository answers with a fixed message rather than a
        // Firestore error.
        Firebase.auth.signOut()
        assertEquals("Please sign in with Google first.", onMain { repo.fetchUserProfile(app, "uid-pat") }.exceptionOrNull()?.message)
    }
}

/*
 * Drives MainActivity from a cold start to check that Google sign-in stores a session, that a
 * later start restores it and that sign-out removes it. The account for sign-in is passed in the
 * signin.account system property as uid, email and name separated by commas; with no property set,
 * sign-in fails. Each test begins with Firebase auth and UserSessionStore both cleared. The stored
 * session is checked directly in the auth-session shared preferences.
 */
package com.example.data

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.MainActivity
import com.example.runMainLooperUntil
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Sign-in, the session it keeps and sign-out, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class UserSessionStoreTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("oli_otya_auth_session", Context.MODE_PRIVATE)
    /**
     * This is the activity from the previous start, torn down before the next one so only one runs
     * at a time.
     */
    private var running: ActivityController<MainActivity>? = null

    @Before
    fun signedOut() {
        Firebase.auth.signOut()
        UserSessionStore.clearSession(app)
    }

    @After
    fun noAccount() {
        System.clearProperty("signin.account")
    }

    /**
     * Starts MainActivity afresh, then waits for Compose to settle so the first screen can be
     * queried.
     */
    private fun start() {
        running?.pause()?.stop()?.destroy()
        running = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
    }

    private fun signInAs(account: String) {
        System.setProperty("signin.account", account)
        start()
        compose.onNodeWithText("Sign in with Google").performClick()
        // Sign-in completes asynchronously, so the main looper runs until a session exists.
        runMainLooperUntil { UserSessionStore.session.value != null }
    }

    @Test
    fun signInKeepsTheSessionAndTheNextStartRestoresIt() {
        runBlocking {
            // The Firestore profile is written before sign-in, so its display name, username and
            // phone number take the place of the Google account's name.
            FirestoreProvider.getDb(app).collection("users").document("uid-jane")
                .set(mapOf("userId" to "uid-jane", "username" to "jane_c", "displayName" to "Jane Cloud", "phoneNumber" to "+256 700 000001"))
                .await()
        }
        signInAs("uid-jane,jane@example.com,Jane Doe")
        compose.onNodeWithText("Jane Cloud").assertExists()
        assertEquals("uid-jane", prefs.getString("uid", null))
        assertEquals("jane_c", prefs.getString("username", null))
        // The phone number is stored with its spaces removed.
        assertEquals("+256700000001", prefs.getString("phone_number", null))

        // The next start finds no Firebase user (it lives in the process) and signs in silently.
        Firebase.auth.signOut()
        start()
        // Waits until the user is signed in again and the session is back, without any tap on the
        // button.
        runMainLooperUntil { Firebase.auth.currentUser?.uid == "uid-jane" && UserSessionStore.session.value != null }
        compose.onNodeWithText("Jane Cloud").assertExists()
    }

    @Test
    fun signOutClearsTheSessionAndTheNextStartStaysSignedOut() {
        signInAs("uid-sam,sam@example.com,Sam Okello")
        // The Sign Out button is scrolled into view before the tap.
        compose.onNodeWithText("Sign Out").performScrollTo().performClick()
        runMainLooperUntil { UserSessionStore.session.value == null }
        compose.onNodeWithText("Sign in with Google").assertExists()
        assertNull(prefs.getString("uid", null))
        // Sign-out ends the Firebase user as well as the stored session.
        assertNull(Firebase.auth.currentUser)

        // A fresh start after sign-out does not sign in silently.
        start()
        assertNull(Firebase.auth.currentUser)
        compose.onNodeWithText("Sign in with Google").assertExists()
    }

    @Test
    fun withNoGoogleAccountSignInFailsWithTheAppsMessage() {
        start()
        compose.onNodeWithText("Sign in with Google").performClick()
        runMainLooperUntil {
            compose.onAllNodes(hasText("Unable to open Google Sign-In on this device. Please try again."))
                .fetchSemanticsNodes().isNotEmpty()
        }
        // The failed sign-in leaves no session stored.
        assertNull(UserSessionStore.currentSession(app))
    }
}

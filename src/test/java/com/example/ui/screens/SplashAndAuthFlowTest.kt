/*
 * Launches MainActivity under Robolectric and follows a new user from Google sign-in through
 * onboarding to the Chats tab. The account that signs in comes from the "signin.account" system
 * property, given as uid, email and name separated by commas. The teardown destroys the activity,
 * drains the main looper, clears that property and signs out of Firebase, so the next test starts
 * from the sign-in screen.
 */
package com.example.ui.screens

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.MainActivity
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashAndAuthFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by the test that launches the activity and read in teardown; stays null if no activity
     * was launched.
     */
    private var running: ActivityController<MainActivity>? = null

    /** The activity goes too: left running, it would follow the next tests' sign-ins. */
    @After
    fun signOut() {
        // Moves the activity through pause, stop and destroy in order; skipped when none was
        // launched.
        running?.pause()?.stop()?.destroy()
        // Its view model's cancellation finishes on the main thread, before the next test starts.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }
        System.clearProperty("signin.account")
        Firebase.auth.signOut()
    }

    /**
     * Fails after 10 000 ms if no node with the text appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aNewUserSignsInFillsTheOnboardingAndLandsOnTheChatsTab() {
        System.setProperty("signin.account", "uid-onb-1,nia@example.com,Nia")
        running = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("Sign in with Google")
        compose.onNodeWithText("Sign in with Google").performScrollTo().performClick()
        waitFor("About / Bio (optional)")
        val username = compose.onNode(hasSetTextAction() and hasText("Username"))
        // A one-character username has to trigger the length error before a valid name is entered.
        username.performTextReplacement("n")
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        waitFor("Username must be at least 3 characters.")
        username.performTextReplacement("nia_k")
        compose.onNode(hasSetTextAction() and hasText("Phone number")).performTextInput("+256700300001")
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        waitFor("No chats yet")
        // The search field is part of the Chats tab, so finding it confirms where onboarding
        // landed.
        compose.onNodeWithTag("home_search").assertExists()
    }
}

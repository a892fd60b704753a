/*
 * Drives the Calls tab as two users who share one AppSession. Ann, onboarded last, opens a direct
 * chat with Ben, places a video call, taps each in-call control, ends the call and finds one
 * outgoing entry in CallHistoryStore. Then Ben signs in and dials Ann by voice, ends the call
 * while it rings, and sees it counted as missed, with exactly one notification besides the
 * welcome.
 */
package com.example.ui.screens

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.data.CallDirection
import com.example.data.CallHistoryStore
import com.example.data.UiState
import com.example.data.UserPublic
import com.example.ui.AppSession
import com.example.ui.MobiChatViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The calls jobs, run from MainActivity by two users who share a direct chat. */
@RunWith(RobolectricTestRunner::class)
class CallsScreenTest {
    /**
     * An empty rule hosts no content of its own, so its finders search whatever the session's
     * activity has composed.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The call log is the device's: empty before and after. */
    @Before @After
    fun clearCalls() = CallHistoryStore.clearAll(RuntimeEnvironment.getApplication())

    /**
     * Counts matching nodes instead of asserting on one, so zero or several substring matches give
     * false or true rather than failing the test.
     */
    private fun AppSession.shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun AppSession.tagShown(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    /**
     * The wait comes first so the tap isn't tried before the node is composed; onNodeWithText then
     * needs exactly one match, so ambiguous text fails here.
     */
    private fun AppSession.click(text: String) { waitFor { shown(text) }; compose.onNodeWithText(text).performClick() }
    private fun AppSession.clickTag(tag: String) { waitFor { tagShown(tag) }; compose.onNodeWithTag(tag).performClick() }

    /**
     * The phone number ends with the last five characters of the uid's hash, so the two users get
     * different numbers unless their hashes end alike.
     */
    private fun AppSession.onboard(uid: String, name: String): Pair<MobiChatViewModel, UserPublic> {
        val vm = signIn(uid, name)
        val profile = watch(vm.myPublicProfile)
        vm.saveOnboardingProfile(uid.replace("-", "_"), name, null, "+2567006" + uid.hashCode().toString().takeLast(5), true, null)
        // Returns only once the saved profile has come back as Success with a non-blank public
        // key, which also makes the !! on the next line hold.
        waitFor { ((profile() as? UiState.Success)?.data)?.publicKeyB64?.isNotBlank() == true }
        return vm to (profile() as UiState.Success).data!!
    }

    @Test
    fun aCallIsControlledEndedAndListedAndAnUnansweredOneIsMissedAndNotified() = AppSession().use { s ->
        shadowOf(s.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (_, ben) = s.onboard("uid-cs-ben", "Ben")
        val (ann, _) = s.onboard("uid-cs-ann", "Ann")
        var chatId = ""
        ann.openDirectChat(ben) { chatId = it }
        s.waitFor { chatId.isNotEmpty() }

        s.click("Calls")
        s.waitFor { s.shown("No calls yet") }
        s.clickTag("dial_picker_button")
        s.clickTag("dial_video_uid-cs-ben")
        s.waitFor { s.shown("HD Video Connected") }
        s.clickTag("call_mute")
        s.clickTag("call_speaker")
        s.clickTag("call_video")
        s.clickTag("call_camera")
        s.waitFor { s.shown("Unmute") && !s.shown("Speaker off") && s.shown("Camera off") }
        s.clickTag("call_end")
        s.waitFor { !s.tagShown("active_call_screen") && s.shown("Ben") }
        // Exactly one entry, and it is outgoing.
        assertEquals(listOf(CallDirection.OUTGOING), CallHistoryStore.calls.value.map { it.direction })

        // The store is cleared only around the test, so Ben's session still holds Ann's earlier
        // call.
        s.signIn("uid-cs-ben", "Ben")
        s.click("Calls")
        s.clickTag("dial_picker_button")
        s.clickTag("dial_voice_uid-cs-ann")
        s.waitFor { s.shown("Ringing") }
        s.clickTag("call_end")
        s.waitFor { s.shown("1 missed") }
        // Beside the first start's welcome.
        val posted = shadowOf(s.app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.extras.getString("android.title") != "Welcome to OZARA+" }
        // Compares the whole list of texts, so an extra or a missing notification fails as surely
        // as wrong wording.
        assertEquals(listOf("Missed voice call from Ann. Tap to call back."), posted.map { it.extras.getString("android.text") })
    }
}

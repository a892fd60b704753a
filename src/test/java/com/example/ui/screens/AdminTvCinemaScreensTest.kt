/*
 * Walks whole user journeys through the main activity inside an AppSession, switching signed-in
 * users to act as admin, owner and member. Helpers find nodes by text, scroll every lazy list
 * until a node appears, type into fields by label, and go back until the tabs' Menu button
 * returns. Each step waits for its node because screens load from flows. The tests cover
 * moderation, the watermark and update publishing, a locally served TV channel with its watch
 * party and recording, and the cinema application-to-download flow. Users from other tests remain
 * in the backend, so each test uses its own ids and restores global settings.
 */
package com.example.ui.screens

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.BuildConfig
import com.example.TestHttpServer
import com.example.clearFileProviderCache
import com.example.data.MobiChatRepository
import com.example.data.TvCategory
import com.example.tv.JavaTvPlayerView
import com.example.tv.TvStreamRecorder
import com.example.data.UiState
import com.example.ui.AppSession
import com.example.ui.MobiChatViewModel
import java.io.File
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The admin dashboard, Live TV and Cinema, reached from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AdminTvCinemaScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Returns once the saved profile has a public key. The username is the uid with hyphens made
     * underscores, and the phone appends the uid's and name's lengths: uid-ad-bob (10) and Bobby
     * (5) give +2567000105.
     */
    private fun AppSession.onboard(uid: String, name: String, email: String = "$uid@example.com"): MobiChatViewModel {
        val vm = signIn(uid, name, email)
        val profile = watch(vm.myPublicProfile)
        vm.saveOnboardingProfile(uid.replace("-", "_"), name, null, "+2567000${uid.length}${name.length}", true, null)
        waitFor { ((profile() as? UiState.Success)?.data)?.publicKeyB64?.isNotBlank() == true }
        return vm
    }

    /**
     * Matches by substring, so text inside a longer label counts as shown.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /** Scrolls a lazy list, if one is shown, to the first node that [matcher] finds. */
    private fun reveal(matcher: SemanticsMatcher) {
        // Each scrollable container is tried in turn; one that lacks the node throws, which
        // runCatching swallows so the next is tried.
        compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach {
            runCatching { compose.onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(matcher) }
        }
    }
    private fun AppSession.click(text: String) {
        // The reveal runs on every poll because a lazy list composes its items only when they come
        // into view; unlike shown, the click needs the exact text.
        waitFor { reveal(hasText(text)); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onAllNodesWithText(text)[0]
        // performScrollTo fails for a node with no scrollable parent, which is allowed.
        runCatching { node.performScrollTo() }
        node.performClick()
        waitFor { true }
    }
    private fun AppSession.type(label: String, text: String) {
        // The field is found among editable nodes by its label or placeholder text, as a
        // substring.
        waitFor { reveal(hasSetTextAction() and hasText(label, substring = true)); compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val field = compose.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0]
        runCatching { field.performScrollTo() }
        field.performTextInput(text)
        waitFor { true }
    }

    private fun AppSession.back() {
        // Back goes through the activity's dispatcher, reaching the same handlers as a system
        // back; the Menu button showing again means the main tabs are back.
        activity.get().onBackPressedDispatcher.onBackPressed()
        waitFor { compose.onAllNodes(hasContentDescription("Menu")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** In the link browser (from the drawer), goes to [url] and drafts it with the page's [action]. */
    private fun AppSession.draftFromBrowser(url: String, action: String) {
        openFromDrawer("Link Browser")
        // The address field is the editable node beside Go; replacing its text drops any earlier
        // address.
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("Go"))).performTextReplacement(url)
        click("Go")
        // The page action is found by content description; its effect is checked later on the
        // screen that shows the drafted value.
        compose.onNodeWithContentDescription(action).performClick()
        back()
    }

    /** Opens the drawer of the main tabs (after the one-time notifications prompt) and picks [item]. */
    private fun AppSession.openFromDrawer(item: String) {
        // The notifications prompt can cover the tabs after sign-in, so it is dismissed before
        // Menu is pressed.
        if (shown("Background Notifications")) click("Later")
        waitFor { !shown("Background Notifications") }
        compose.onNodeWithContentDescription("Menu").performClick()
        click(item)
    }

    @Test
    fun adminDashboardActionsReachTheUsersAndNonAdminsHaveNone() = AppSession().use { s ->
        s.onboard("uid-ad-bob", "Bobby")
        s.onboard("uid-ad-boss", "Boss", BuildConfig.OZARA_ADMIN_EMAIL)
        s.openFromDrawer("Administration")
        s.waitFor { shown("Admin Dashboard") }
        s.click("Users")
        // The Firestore stand-in holds the earlier tests' users too.
        s.type("Search users", "Bobby")
        // The search narrows the list to this test's user: its username shows and another test's
        // similarly named user does not.
        s.waitFor { shown("@uid_ad_bob") && !shown("@uid_cin_bob") }
        // A cancelled confirmation runs nothing: Bobby is still there to be banned below.
        s.click("Delete")
        s.click("Cancel")
        // Ban is confirmed this time, so the user's account status must change.
        s.click("Ban")
        s.click("Confirm")
        s.back()

        // Signing in again as the banned user loads their profile, expected to be SUSPENDED, and
        // their drawer offers no Administration.
        val bob = s.signIn("uid-ad-bob", "Bobby")
        val bobProfile = s.watch(bob.myPublicProfile)
        s.waitFor { ((bobProfile() as? UiState.Success)?.data)?.accountStatus == "SUSPENDED" }
        compose.onNodeWithContentDescription("Menu").performClick()
        s.waitFor { shown("Settings") }
        assertFalse(shown("Administration"))
    }

    /**
     * Throws unless the profile has loaded; callers use it only after onboard has waited for it.
     */
    private fun MobiChatViewModel.myProfileNow() = (myPublicProfile.value as UiState.Success).data!!

    @Test
    fun theAdminDeletesAnyMessageSwitchesTheWatermarkAndAUserChecksForAnUpdate() = AppSession().use { s ->
        val dan = s.onboard("uid-ad-dan", "Danny")
        val danChats = s.watch(dan.chatsState)
        var groupId = ""
        // createGroup reports the new id through its callback; the chat list is then waited on
        // until it holds that group.
        dan.createGroup("Dan's stall", emptyList(), "#00AA00", isPublic = false) { groupId = it }
        s.waitFor { (danChats() as? UiState.Success)?.data?.any { it.id == groupId } == true }
        dan.sendMessage((danChats() as UiState.Success).data!!.first { it.id == groupId }, dan.myProfileNow(), null, "TEXT", "cheap phones")
        // An empty pending list means the message has been written.
        s.waitFor { dan.pendingMessageIds.value.isEmpty() }
        val boss = s.onboard("uid-ad-boss2", "Boss", BuildConfig.OZARA_ADMIN_EMAIL)
        s.openFromDrawer("Administration")
        s.click("Chats")
        // Inspect is picked by a sibling holding the group's name, since every listed chat has its
        // own Inspect.
        val inspect = hasText("Inspect") and hasAnySibling(hasText("Dan's stall"))
        s.waitFor { reveal(inspect); compose.onAllNodes(inspect).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(inspect).performScrollTo().performClick()
        s.click("Delete for all")
        s.click("Delete")
        // A new repository reads the group's messages straight from the backend, checking the
        // effect beyond the UI.
        val messages = MobiChatRepository(s.app).db.collection("chats").document(groupId).collection("messages")
        // The message is expected to remain as the only document, with its type changed to
        // DELETED; the query runs on the main thread through onMain.
        s.waitFor { boss.feedbackMessage.value == "Message deleted for all users" && s.onMain { messages.get().await() }.documents.single().getString("messageType") == "DELETED" }
        s.click("Close")

        // The cinema watermark, which every user's view model reads; switched back on for the later tests.
        val watermark = s.watch(dan.globalWatermarkEnabled)
        s.click("Cinema")
        val watermarkSwitch = compose.onNode(isToggleable() and hasAnySibling(hasText("Watermark cinema movies")))
        // The switch is flipped off and then on, leaving it on for the later tests.
        watermarkSwitch.performClick()
        s.waitFor { watermark() == false }
        watermarkSwitch.performClick()
        s.waitFor { watermark() == true }
        s.back()

        // An update put off with Later comes back when the user checks for one in Settings.
        boss.adminPublishDriveUpdate(9_999, "99.0", "https://drive.example/app", "Faster", forceUpdate = false)
        try {
            // Signing in shows the update dialog; Later hides it until the check in Settings
            // brings it back.
            s.signIn("uid-ad-dan", "Danny")
            s.click("Later")
            s.waitFor { !shown("99.0") }
            s.openFromDrawer("Settings")
            s.click("Check for updates")
            s.waitFor { shown("99.0") }
        } finally {
            // The removal is made as the admin, so the admin signs in first, and the wait confirms
            // the config is gone.
            s.signIn("uid-ad-boss2", "Boss", BuildConfig.OZARA_ADMIN_EMAIL)
            boss.adminRemoveDriveUpdate()
            s.waitFor { boss.appUpdateConfig.value == null }
        }
    }

    private fun AppSession.player(): JavaTvPlayerView {
        // Depth-first search of the view tree for the first JavaTvPlayerView, returning null when
        // none is attached.
        fun find(v: View): JavaTvPlayerView? =
            v as? JavaTvPlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // waitForIdle lets Compose attach the player's view before each search.
        waitFor { compose.waitForIdle(); find(activity.get().window.decorView) != null }
        return find(activity.get().window.decorView)!!
    }

    @Test
    fun aChannelServedHerePlaysInTheFallbackPlayerAndIsRecorded() = AppSession().use { s ->
        val routes = mapOf(
            "/live/index.m3u8" to "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg0.ts\n#EXTINF:2,\nseg1.ts\n".toByteArray(),
            "/live/seg0.ts" to ByteArray(3000) { 1 }, "/live/seg1.ts" to ByteArray(2000) { 2 },
        )
        clearFileProviderCache()
        // The playlist lists two segments of 3000 and 2000 bytes, so a recording of the whole
        // stream holds 3000 + 2000 = 5000 bytes, the figure checked after Record.
        TestHttpServer(routes).use { server ->
            val ann = s.onboard("uid-tv-ann", "Ann")
            // The channel is read back right after the call, so the list is expected to hold it
            // once adminAddTvChannel returns.
            ann.adminAddTvChannel("Lake News", server.url("/live/index.m3u8"), "Uganda", TvCategory.UGANDA)
            val channel = ann.tvChannels.value.first { it.name == "Lake News" }
            // The party is started on the main thread and observed by its id, so the test can
            // follow its paused state.
            val partyId = s.onMain { ann.liveRepository.startWatchParty(ann.myProfileNow(), "Lake party", "TV_CHANNEL", channel.streamUri, channel.id, "hls") }.getOrThrow().id
            val party = s.watch(ann.liveRepository.observeWatchParty(partyId))
            // The Chats tab shows the watch party, which opens in Live TV on its channel.
            s.click("Lake party")
            s.type("Search TV channels", "Lake")
            s.click("Lake News")
            // The native player loads the channel's segments before its watchdog (12 s on the clock,
            // which moves slowly here) hands over to the web player.
            val player = s.player()
            // Polling every 5 ms, check fails the test as soon as the web player is tried before
            // any segment was requested, so the native player must reach the segments first.
            s.waitFor(stepMs = 5) {
                server.requestedPaths.any { it.endsWith(".ts") }.also { check(it || !player.triedWebFallback) { "the web player stood in before a segment was asked for" } }
            }
            // The segments hold no transport stream: the native attempts fail and the web player takes
            // over; the test stands in for the web engine, which finishes loading the page.
            s.waitFor { player.triedWebFallback }
            // The web player is expected to be loaded with page data that embeds the playlist
            // address.
            assertTrue(shadowOf(player.webView).lastLoadDataWithBaseURL.data.contains(server.url("/live/index.m3u8")))
            // The host's player sends its state to the party: paused while loading, then playing.
            s.waitFor { party()?.paused == true }
            // Calling onPageFinished directly completes the load; the party must then report
            // playing and the screen show LIVE.
            player.webView.webViewClient.onPageFinished(player.webView, "https://localhost/")
            s.waitFor { shown("LIVE") && party()?.paused == false }
            // Leave and Join move the viewer count between 0 and 1; a sent comment is shown after
            // the sender's name.
            s.click("Leave")
            s.waitFor { shown("0 watching") }
            s.click("Join")
            s.type("Comment", "Great goal")
            s.click("Send")
            s.waitFor { shown("1 watching") && shown("Ann: Great goal") }
            // Ending the party empties the active parties and removes its comments from the
            // screen.
            s.click("End")
            s.waitFor { ann.activeWatchParties.value.isEmpty() && !shown("Great goal") }
            s.click("Record")
            // 5000 bytes is both segments together, so the recorder has fetched the whole
            // playlist.
            s.waitFor { TvStreamRecorder.state.value.fileBytes == 5000L }
            s.click("Stop & Save")
            // The saved recording appears with share and delete buttons under the channel's name;
            // it is shared, then deleted until the empty state shows.
            s.waitFor { reveal(hasContentDescription("Delete recording")); compose.onAllNodes(hasContentDescription("Delete recording")).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(shown("Lake News"))
            compose.onAllNodes(hasContentDescription("Share recording"))[0].performClick()
            compose.onAllNodes(hasContentDescription("Delete recording"))[0].performClick()
            s.waitFor { ann.savedTvRecordings.value.isEmpty() }
            s.waitFor { reveal(hasText("No TV Recordings Yet")); shown("No TV Recordings Yet") }
        }
    }

    @Test
    fun anApprovedCinemaPostsAMovieThatItsMembersSee() = AppSession().use { s ->
        s.onboard("uid-cin-bob", "Bob")
        s.onboard("uid-cin-boss", "Boss", BuildConfig.OZARA_ADMIN_EMAIL)
        val ann = s.onboard("uid-cin-ann", "Ann")
        var groupId = ""
        ann.createGroup("Film Club", listOf("uid-cin-bob"), "#00AA00", isPublic = false) { groupId = it }
        s.waitFor { groupId.isNotEmpty() }
        // A report on the club, which the admin's Cinema tab lists beside the application.
        s.waitFor { (ann.chatsState.value as? UiState.Success)?.data?.any { it.id == groupId } == true }
        // The report goes in with an empty second argument; the admin's Cinema tab must later list
        // it as OPEN with its reason.
        ann.submitCinemaReport((ann.chatsState.value as UiState.Success).data.first { it.id == groupId }, "", ann.myProfileNow(), "Piracy", "Camera copy")
        s.openFromDrawer("Cinema")
        s.click("Apply for cinema")
        s.type("Phone number", "+256700111222")
        s.type("Movie types", "Action, Drama")
        s.click("Submit application")
        // The application stays PENDING until the admin approves it below.
        s.waitFor { shown("Application PENDING") }
        s.back()

        s.signIn("uid-cin-boss", "Boss", BuildConfig.OZARA_ADMIN_EMAIL)
        // The banner editor starts from the image that the link browser drafted.
        s.draftFromBrowser("https://img.example/ride.png", "Use as banner image")
        s.openFromDrawer("Administration")
        s.click("Banners")
        s.waitFor { reveal(hasText("https://img.example/ride.png")); shown("https://img.example/ride.png") }
        s.click("Cinema")
        // The application and the report are listed together for the same group.
        s.waitFor { shown("Film Club • PENDING") && shown("Film Club • Piracy • OPEN") }
        s.click("Approve")
        s.waitFor { shown("Film Club • APPROVED") }
        s.back()

        s.signIn("uid-cin-ann", "Ann")
        // The add-movie sheet starts from the link that the link browser drafted.
        s.draftFromBrowser("https://drive.google.com/file/d/1AbCdEfGhIjKlMnOpQr/view", "Use as movie link")
        s.openFromDrawer("Cinema")
        s.click("Add Drive movie")
        s.waitFor { shown("https://drive.google.com/file/d/1AbCdEfGhIjKlMnOpQr/view") }
        s.type("Title", "Sunset Ride")
        s.click("Probe & post")
        // Posting closes the sheet and the movie shows under its title.
        s.waitFor { !shown("Probe & post") && shown("Sunset Ride") }
        s.back()

        val bob = s.signIn("uid-cin-bob", "Bob")
        s.openFromDrawer("Cinema")
        // The member sees the movie labelled with the club and the first of the application's
        // movie types.
        s.waitFor { reveal(hasText("Sunset Ride")); shown("Sunset Ride") && shown("Film Club • Action") }
        compose.onAllNodes(hasContentDescription("Favourite"))[0].performClick()
        s.waitFor { reveal(hasText("1 favourites", substring = true)); shown("1 favourites") }

        // Bob downloads the movie, served here (drive.base.url) slowly enough to show its progress,
        // cancels it, downloads it again, plays the decrypted copy and deletes it.
        val film = ByteArray(64 * 1024) { it.toByte() }
        // A 64 KiB film (65,536 bytes) is served in delayed chunks so progress shows before the
        // download can finish; drive.base.url points downloads at this server and is cleared in
        // finally.
        TestHttpServer(mapOf("/uc" to film), chunkDelayMs = 300).use { server ->
            System.setProperty("drive.base.url", server.url(""))
            try {
                val movieId = bob.allActiveCinemaMovies.value.first { it.title == "Sunset Ride" }.id
                s.click("Download")
                // The progress text must appear before cancelling, so the cancel hits a running
                // download.
                s.waitFor { reveal(hasText("Cancel download")); shown("0MB / 1MB") }
                s.click("Cancel download")
                // The cancelled download ends (its part file gone) and shows no failure.
                s.waitFor { !File(s.app.filesDir, "toobie_downloads/temp_$movieId.mp4").exists() }
                compose.waitForIdle()
                assertFalse(shown("Download failed"))
                s.click("Download")
                clearFileProviderCache()
                s.click("Play")
                var played: Intent? = null
                // Play is expected to start a view intent whose data names a file in the cache
                // directory; its bytes must equal the served film.
                s.waitFor { played = shadowOf(s.app).nextStartedActivity; played != null }
                assertEquals(Intent.ACTION_VIEW, played!!.action)
                assertArrayEquals(film, File(s.app.cacheDir, played!!.data!!.lastPathSegment!!).readBytes())
                // Deleting the only download leaves the empty-list text.
                s.click("Delete")
                s.waitFor { reveal(hasText("No downloads yet.")); shown("No downloads yet.") }
            } finally {
                System.clearProperty("drive.base.url")
            }
        }
    }
}

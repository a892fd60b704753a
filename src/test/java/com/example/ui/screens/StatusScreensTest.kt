/*
 * Runs the status (Updates) feature end to end under Robolectric, driving the Compose UI of the
 * activity that AppSession holds while signIn switches between accounts within one session. The
 * private helpers build on one another: onboard publishes a profile, twoContacts opens the direct
 * chat that makes each user a contact of the other, and post goes through the composer, using pick
 * to answer the media picker through the shadow activity. Every UI step first polls a condition
 * with waitFor, so nodes that appear only after asynchronous work are still found. Each test uses
 * its own uids.
 */
package com.example.ui.screens

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import com.example.data.UiState
import com.example.data.UserPublic
import com.example.storage.SavedMediaManager
import com.example.ui.AppSession
import com.example.ui.MobiChatViewModel
import java.io.File
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The status jobs, run from MainActivity by two users who share a direct chat. */
@RunWith(RobolectricTestRunner::class)
class StatusScreensTest {
    /**
     * An empty rule launches nothing; its finders search whatever activity AppSession has on
     * screen at the time.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The one Firestore outlives the test: its statuses go, so that other tests see only theirs. */
    @After
    fun dropStatuses() = FirebaseFirestore.getInstance().collection("statuses").get().result.documents.forEach { it.reference.delete() }

    /**
     * Signs in, saves the onboarding profile and returns the view model together with the
     * published profile. The handle swaps dashes for underscores (uid-ss3-ann gives uid_ss3_ann),
     * and the phone number ends in the last five characters of the uid's hashCode string.
     */
    private fun AppSession.onboard(uid: String, name: String): Pair<MobiChatViewModel, UserPublic> {
        val vm = signIn(uid, name)
        val profile = watch(vm.myPublicProfile)
        vm.saveOnboardingProfile(uid.replace("-", "_"), name, null, "+2567005" + uid.hashCode().toString().takeLast(5), true, null)
        // The profile counts as ready only once it is a Success with a non-blank public key; the
        // !! on the next line rests on this wait.
        waitFor { ((profile() as? UiState.Success)?.data)?.publicKeyB64?.isNotBlank() == true }
        return vm to (profile() as UiState.Success).data!!
    }

    /**
     * These are checks, not assertions: an empty node list gives false, so both can be polled by
     * waitFor. The text match is by substring.
     */
    private fun AppSession.shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun AppSession.tagShown(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    /**
     * The wait matches by substring, but onNodeWithText then needs exactly one node with the whole
     * text and fails on none or several.
     */
    private fun AppSession.click(text: String) { waitFor { shown(text) }; compose.onNodeWithText(text).performClick() }
    private fun AppSession.clickTag(tag: String) { waitFor { tagShown(tag) }; compose.onNodeWithTag(tag).performClick() }
    private fun AppSession.type(node: SemanticsNodeInteraction, text: String) { node.performTextInput(text); waitFor { true } }

    /** Answers the picker that the composer's [button] opens with [file]. */
    private fun AppSession.pick(button: String, file: File) {
        clickTag(button)
        waitFor { true }
        // nextStartedActivityForResult takes the request that the click started (null if there was
        // none, which then throws here), and receiveResult answers it with RESULT_OK and the
        // file's Uri, as if the file had been picked.
        val request = shadowOf(activity.get()).nextStartedActivityForResult
        shadowOf(activity.get()).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Ben, then Ann, who opens their direct chat (so that each sees the other's statuses); its id. */
    private fun AppSession.twoContacts(ann: String, ben: String): String {
        // Ben is onboarded first, so that his published profile exists to hand to Ann's
        // openDirectChat.
        val (_, benMe) = onboard(ben, "Ben")
        val (annVm, _) = onboard(ann, "Ann")
        var chatId = ""
        // The id comes back through the callback; the empty string marks that it has not arrived
        // yet, and the wait polls for the change.
        annVm.openDirectChat(benMe) { chatId = it }
        waitFor { chatId.isNotEmpty() }
        return chatId
    }

    /**
     * Opens the composer from the Updates tab, optionally attaches media through the given picker
     * tag and waits for the attached note, then types the caption and posts. The post button is
     * scrolled into view before the click, and the return of the status tab marks the post as
     * done.
     */
    private fun AppSession.post(caption: String, picker: String? = null, media: File? = null) {
        clickTag("new_status_button")
        if (picker != null) {
            pick(picker, media!!)
            waitFor { shown("attached") }
        }
        type(compose.onNodeWithTag("status_caption"), caption)
        compose.onNodeWithTag("status_post").performScrollTo().performClick()
        waitFor { tagShown("status_tab_screen") }
    }

    @Test
    fun postedStatusesAreSeenByTheContactAndThePosterSeesTheViewer() = AppSession().use { s ->
        shadowOf(s.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Ann is onboarded last, so she is the one signed in and the statuses below are hers.
        s.twoContacts("uid-ss-ann", "uid-ss-ben")
        s.click("Updates")
        s.post("Hello from Ann")
        // A real 40×30 PNG, so the picked image decodes; the clip beside it is 2048 bytes counting
        // up from 0 and wrapping, not a playable video.
        val photo = File(s.app.cacheDir, "pick.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        s.post("A photo", "status_pick_image", photo)
        s.post("A clip", "status_pick_video", File(s.app.cacheDir, "pick.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) })
        // All three posts count here: the text, the image and the video each make one update.
        s.waitFor { s.shown("3 update(s)") }

        // Switching to Ben: his notifications must already hold one "New Status • Ann" per status,
        // three in all, before he opens anything.
        s.signIn("uid-ss-ben", "Ben")
        val notifications = shadowOf(s.app.getSystemService(NotificationManager::class.java))
        s.waitFor { notifications.allNotifications.count { it.extras.getString(Notification.EXTRA_TITLE) == "New Status • Ann" } == 3 }
        s.click("Updates")
        // The ring opens Ann's statuses at the first one posted, and each tap on the content moves
        // to the next in posting order; a tap on the last one closes the viewer.
        s.clickTag("status_ring_uid-ss-ann")
        s.waitFor { s.shown("Hello from Ann") }
        s.clickTag("status_content")
        s.waitFor { s.shown("A photo") }
        s.clickTag("status_content")
        s.waitFor { s.shown("A clip") }
        s.clickTag("status_content")
        s.waitFor { s.tagShown("status_tab_screen") }

        // Back as Ann: her own row shows a single view, Ben's, and the viewers list names him.
        s.signIn("uid-ss-ann", "Ann")
        s.clickTag("my_status_row")
        s.waitFor { s.shown("1 views") }
        s.clickTag("status_viewers_button")
        s.waitFor { s.shown("Viewed by 1") && s.shown("Ben") }
    }

    @Test
    fun theContactLikesRepliesAndSavesAndThePosterDeletes() = AppSession().use { s ->
        val chatId = s.twoContacts("uid-ss2-ann", "uid-ss2-ben")
        val ann = s.signIn("uid-ss2-ann", "Ann")
        val annMe = (ann.myPublicProfile.value as UiState.Success).data!!
        // 64 bytes counting 0 to 63, in Base64; this is not a picture. Ann posts straight through
        // the view model, skipping the composer, and the song is given only as a title.
        val photo = android.util.Base64.encodeToString(ByteArray(64) { it.toByte() }, android.util.Base64.NO_WRAP)
        ann.postStatus(annMe, "Sunset", "#075E54", "", "IMAGE", photo, null, "Evening Tune", null, null, null, null, null, 24) {}
        s.waitFor { ann.statuses.value.isNotEmpty() }

        s.signIn("uid-ss2-ben", "Ben")
        s.click("Updates")
        s.clickTag("status_ring_uid-ss2-ann")
        s.clickTag("status_like")
        // Liking swaps the button's content description to Unlike, and that is what the wait looks
        // for.
        s.waitFor { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Unlike")).fetchSemanticsNodes().isNotEmpty() }
        s.type(compose.onNodeWithTag("status_reply_field"), "Lovely")
        s.clickTag("status_reply_send")
        // Saving the status's image adds an IMAGE entry to the process-wide SavedMediaManager
        // list; saving its song adds one titled Evening Tune.
        s.clickTag("status_save_media")
        s.waitFor { SavedMediaManager.savedMedia.value.any { it.kind == "IMAGE" } }
        s.clickTag("status_save_song")
        s.waitFor { SavedMediaManager.savedSongs.value.any { it.title == "Evening Tune" } }
        // Back leaves the viewer before the switch to Ann.
        s.activity.get().onBackPressedDispatcher.onBackPressed()

        val ann2 = s.signIn("uid-ss2-ann", "Ann")
        val messages = s.watch(ann2.activeMessages)
        ann2.selectChat(chatId)
        s.waitFor { (messages() as? UiState.Success)?.data?.isNotEmpty() == true }
        // The reply is the chat's only message, because nothing else was sent there, so single()
        // also checks that it went out just once.
        val reply = (messages() as UiState.Success).data.single()
        val chat = (ann2.chatsState.value as UiState.Success).data.single { it.id == chatId }
        // endsWith leaves room for any text the stored message carries ahead of what Ben typed.
        assertTrue(ann2.decryptMessage(chat, reply, ann2.directoryUsers.value).plaintext.endsWith("Lovely"))
        s.clickTag("my_status_row")
        // Her row now counts Ben's like. Deleting the status brings back the empty-row prompt and
        // drops the status from her list.
        s.waitFor { s.shown("1 likes") }
        s.clickTag("status_delete")
        s.waitFor { s.shown("Tap to add status update") }
        assertTrue(ann2.statuses.value.none { it.caption == "Sunset" })
    }

    @Test
    fun aSongIsSearchedPickedAndPostedWithTheStatus() = AppSession().use { s ->
        val (ann, _) = s.onboard("uid-ss3-ann", "Ann")
        s.click("Later")
        s.click("Updates")
        s.clickTag("new_status_button")
        s.type(compose.onNodeWithTag("status_song_search"), "Faded")
        s.clickTag("status_song_search_go")
        // No internet here: the first commit's own catalog answers.
        s.waitFor { ann.songSearchResults.value.any { it.title == "Faded" && it.artist == "Alan Walker" } }
        // Clicks through the semantics action, which runs the onClick directly with no touch
        // input; [0] takes the first of the nodes that carry that exact text.
        compose.onAllNodesWithText("Faded \u2013 Alan Walker")[0].performSemanticsAction(SemanticsActions.OnClick)
        // Once chosen, the song is shown with a note sign in front of it.
        s.waitFor { s.shown("\u266A Faded \u2013 Alan Walker") }
        // Kept in My Music (with no preview to fetch, as its tone).
        compose.onNodeWithTag("status_song_save").performScrollTo().performClick()
        // A saved song with a non-empty localPath shows that the save went through.
        s.waitFor { SavedMediaManager.savedSongs.value.any { it.title == "Faded" && it.localPath.isNotEmpty() } }
        s.type(compose.onNodeWithTag("status_caption"), "With a song")
        compose.onNodeWithTag("status_post").performScrollTo().performClick()
        s.waitFor { ann.statuses.value.any { it.caption == "With a song" } }
        val posted = ann.statuses.value.single { it.caption == "With a song" }
        // The posted status carries the chosen song's title and artist.
        assertEquals(listOf("Faded", "Alan Walker"), listOf(posted.songTitle, posted.songArtist))
    }
}

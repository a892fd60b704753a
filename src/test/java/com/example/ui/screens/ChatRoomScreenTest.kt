/*
 * Exercises the chat room through MainActivity's UI, with two users who share one AppSession. Each
 * test onboards both users, builds a direct chat or group through the view model, then enters it
 * by tapping its row on the Chats tab and acts through the room's controls. It then signs in as
 * the other user and checks the decrypted messages and chat state that arrived. enter stores the
 * shown activity in room, and pick and the voice-note step read room, so enter must run first.
 * until pumps the main looper on every poll so that work posted to the main thread can progress
 * while the test waits.
 */
package com.example.ui.screens

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import com.example.data.DecryptedChatMessage
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.data.BusinessProductItem
import com.example.data.BusinessProfileConfig
import com.example.data.ChatRoom
import com.example.data.UiState
import com.example.data.UserPublic
import com.example.ui.AppSession
import com.example.ui.MobiChatViewModel
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat room from the start: MainActivity's Chats tab opens it; two users of one Firestore. */
@RunWith(RobolectricTestRunner::class)
class ChatRoomScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Passes an explicit phone number and false where the calls test passes true.
     */
    private fun AppSession.onboard(uid: String, name: String, phone: String): Pair<MobiChatViewModel, UserPublic> {
        val vm = signIn(uid, name)
        val profile = watch(vm.myPublicProfile)
        vm.saveOnboardingProfile(uid.replace("-", "_"), name, null, phone, false, null)
        waitFor { ((profile() as? UiState.Success)?.data)?.publicKeyB64?.isNotBlank() == true }
        // The wait has already proved Success with a non-blank key, so the !! holds.
        return vm to (profile() as UiState.Success).data!!
    }

    private fun shows(text: String, substring: Boolean = true) = compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Times out after 20 seconds. Each poll idles the main looper for 50 ms of simulated time
     * before checking, so queued main-thread work runs between checks.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }
    /**
     * Null until chatsState is Success and holds this id, which is why each user's chatsState is
     * watched before enter.
     */
    private fun MobiChatViewModel.chat(id: String): ChatRoom? = (chatsState.value as? UiState.Success)?.data?.find { it.id == id }

    /**
     * lateinit: reading it before the first enter throws.
     */
    private lateinit var room: ComponentActivity

    /** The signed-in user taps chat [id] on the Chats tab (leaving the screens that are open). */
    private fun AppSession.enter(vm: MobiChatViewModel, id: String) {
        // Taken again on every entry, so pick and the voice-note step use the activity shown for
        // the current user.
        room = activity.get()
        // Taps Back one screen at a time until none is left, returning to the Chats list from
        // wherever the last step ended.
        while (compose.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithContentDescription("Back").performClick()
        until { compose.onAllNodesWithTag("chat_row_$id").fetchSemanticsNodes().isNotEmpty() }
        // The row is scrolled into view first, because the list may be longer than the screen.
        compose.onNodeWithTag("chat_row_$id").performScrollTo().performClick()
        // Waits for both the view model's active chat and the rendered header, so the composer
        // exists before the test types.
        until { vm.activeChatId.value == id && compose.onAllNodesWithTag("chat_header").fetchSemanticsNodes().isNotEmpty() }
    }

    /** The picker that the room opened answers with a file holding [bytes]. */
    private fun pick(name: String, bytes: ByteArray) {
        val file = File(room.cacheDir, name).apply { writeBytes(bytes) }
        // Idling lets the picker launch posted by the tap run, so that it is recorded as a started
        // activity.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(room).nextStartedActivityForResult
        // Answers that launch with RESULT_OK and the file's Uri as the intent data, as a document
        // or image picker would.
        shadowOf(room).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun attach(choice: String) {
        compose.onNodeWithContentDescription("Attach file").performClick()
        // The menu entry is scrolled to first, because the attach sheet may not show every choice
        // at once.
        compose.onNodeWithText(choice).performScrollTo().performClick()
    }

    private fun MobiChatViewModel.received(): List<DecryptedChatMessage> {
        // Throws unless a chat is active and present in chatsState. Messages decrypt with that
        // chat and the directory users, and an unloaded message list gives an empty result.
        val chat = chat(activeChatId.value!!)!!
        return ((activeMessages.value as? UiState.Success)?.data.orEmpty()).map { decryptMessage(chat, it, directoryUsers.value) }
    }

    private fun type(text: String) {
        // The home search field may still be in the tree, so it is excluded to leave exactly one
        // text field for onNode.
        compose.onNode(hasSetTextAction() and !hasTestTag("home_search")).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun aDirectMessageReachesThePeerDecrypted() = AppSession().use { s ->
        val (_, ben) = s.onboard("uid-cr-ben", "Ben", "+256700600001")
        val (ann, annMe) = s.onboard("uid-cr-ann", "Ann", "+256700600002")
        s.watch(ann.chatsState)
        var chatId = ""
        ann.openDirectChat(ben) { chatId = it }
        s.waitFor { chatId.isNotEmpty() }
        s.enter(ann, chatId)
        until { shows("Ben") }
        type("hello ben")
        // Waits until Ann is the chat's last sender and nothing is pending, so the message is
        // stored before the user switches.
        until { ann.chat(chatId)?.lastSenderId == annMe.userId && ann.pendingMessageIds.value.isEmpty() }

        val ben2 = s.signIn("uid-cr-ben", "Ben")
        s.watch(ben2.chatsState)
        s.enter(ben2, chatId)
        // Ben sees the plaintext only if his side decrypted it.
        until { shows("hello ben") }
    }

    @Test
    fun aGroupCarriesPhotoViewOnceFileVoiceStickerGifAndPollToTheOtherMember() = AppSession().use { s ->
        val (_, cal) = s.onboard("uid-cr-cal", "Cal", "+256700600003")
        val (dee, _) = s.onboard("uid-cr-dee", "Dee", "+256700600004")
        s.watch(dee.chatsState)
        var groupId = ""
        dee.createGroup("Crew", listOf(cal.userId), "#00AA00", isPublic = false) { groupId = it }
        s.waitFor { groupId.isNotEmpty() }
        s.enter(dee, groupId)
        until { shows("Crew") }
        // An 8x8 PNG gives the photo pickers real image bytes.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

        compose.onNodeWithContentDescription("Attach photo").performClick()
        pick("beach.png", png)
        until { shows("Caption") }
        // This Send is the caption screen's button, found by text; the composer's Send is found by
        // content description.
        compose.onNodeWithText("Send").performClick()
        compose.onNodeWithContentDescription("Attach photo").performClick()
        pick("secret.png", png)
        until { shows("View once") }
        // Assumes the view-once switch is the only toggleable node on screen.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Send").performClick()
        attach("Document")
        // The document picker sends without a confirm step, so the next attach follows straight
        // on.
        pick("notes.txt", "minutes".toByteArray())
        attach("Stickers & GIFs")
        until { shows("GIFs", substring = false) }
        // Invokes the OnClick action directly instead of a touch, so it doesn't depend on
        // hit-testing inside the sheet.
        compose.onNodeWithText("🔥").performSemanticsAction(SemanticsActions.OnClick)
        attach("Stickers & GIFs")
        until { shows("GIFs", substring = false) }
        compose.onNodeWithText("GIFs").performSemanticsAction(SemanticsActions.OnClick)
        until { shows("VIBE CHECK") }
        compose.onNodeWithText("VIBE CHECK").performSemanticsAction(SemanticsActions.OnClick)
        attach("Poll")
        compose.onNodeWithTag("poll_question").performTextInput("Lunch?")
        compose.onNodeWithTag("poll_option_0").performTextInput("Rice")
        compose.onNodeWithTag("poll_option_1").performTextInput("Beans")
        compose.onNodeWithText("Send poll").performClick()
        shadowOf(room.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With auto-advance off, the hold lasts exactly 2300 ms of test time, and the later check
        // expects 2 seconds for it.
        compose.mainClock.autoAdvance = false
        val mic = compose.onNodeWithContentDescription("Record voice note")
        mic.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(2300)
        // single() requires exactly one voice_ file in the cache. It gets three bytes before
        // release, so the note has content to send.
        room.cacheDir.listFiles { f -> f.name.startsWith("voice_") }!!.single().writeBytes(byteArrayOf(1, 2, 3))
        mic.performTouchInput { up() }
        compose.mainClock.autoAdvance = true
        val types = listOf("IMAGE", "VIEW_ONCE_PHOTO", "FILE", "STICKER", "GIF", "POLL", "AUDIO")
        // containsAll ignores order and extra messages. The empty pending list means every send
        // finished before Cal signs in.
        until { dee.received().map { it.raw.messageType }.containsAll(types) && dee.pendingMessageIds.value.isEmpty() }

        val cal2 = s.signIn("uid-cr-cal", "Cal")
        s.watch(cal2.chatsState)
        s.enter(cal2, groupId)
        until { cal2.received().map { it.raw.messageType }.containsAll(types) }
        // Keyed by type; each type is sent once here, so no entry hides another.
        val got = cal2.received().associateBy { it.raw.messageType }
        assertTrue(got.values.all { it.decryptedOk })
        assertEquals("minutes", got["FILE"]!!.fileBytes!!.decodeToString())
        assertTrue(got["IMAGE"]!!.fileBytes!!.isNotEmpty() && got["VIEW_ONCE_PHOTO"]!!.fileBytes!!.isNotEmpty())
        assertEquals("stk_fire", got["STICKER"]!!.raw.stickerId)
        assertEquals("gif_vibe", got["GIF"]!!.raw.gifId)
        assertEquals(2L, got["AUDIO"]!!.raw.audioDurationSec)
    }

    private fun act(index: Int, action: String) {
        val options = compose.onAllNodesWithContentDescription("Message options")
        // A negative index picks the last options button; any other value is used as a position in
        // the list.
        options[if (index < 0) options.fetchSemanticsNodes().size - 1 else index].performScrollTo().performClick()
        compose.onNodeWithText(action).performScrollTo().performClick()
    }

    @Test
    fun messagesAreRepliedToReactedEditedPinnedStarredForwardedAndDeleted() = AppSession().use { s ->
        val (_, eli) = s.onboard("uid-cr-eli", "Eli", "+256700600005")
        val (fay, _) = s.onboard("uid-cr-fay", "Fay", "+256700600006")
        s.watch(fay.chatsState)
        var groupId = ""
        var chatId = ""
        fay.createGroup("Fwd", listOf(eli.userId), "#00AA00", isPublic = false) { groupId = it }
        s.waitFor { groupId.isNotEmpty() }
        fay.openDirectChat(eli) { chatId = it }
        s.waitFor { chatId.isNotEmpty() }
        s.enter(fay, chatId)
        type("one")
        type("two")
        until { fay.received().size == 2 && fay.pendingMessageIds.value.isEmpty() }
        // Relies on received() listing messages in send order, so one and two map to "one" and
        // "two".
        val (one, two) = fay.received().map { it.raw.id }
        act(0, "Reply")
        // After Reply, the next send quotes message one.
        type("re one")
        act(0, "👍")
        act(1, "Edit")
        compose.onNodeWithTag("edit_message_text").performTextReplacement("two!")
        compose.onNodeWithText("Save").performClick()
        act(0, "Pin")
        act(0, "Star")
        // The next two taps pick the Fwd group and confirm, so the copy goes to the group, not
        // this chat.
        act(0, "Forward")
        compose.onNodeWithText("Fwd").performClick()
        compose.onNodeWithText("Forward").performClick()
        // Three messages here are one, two and the reply; the forwarded copy is counted in the
        // group.
        until { fay.received().size == 3 && fay.pendingMessageIds.value.isEmpty() }
        // The last options button belongs to the reply, so the reply is deleted.
        act(-1, "Delete for everyone")
        // The pin on message one has to survive deleting the reply.
        until { fay.feedbackMessage.value == "Message deleted" && fay.chat(chatId)?.pinnedMessageId == one }
        assertTrue(one in fay.starredMessageIds.value)

        val eli2 = s.signIn("uid-cr-eli", "Eli")
        s.watch(eli2.chatsState)
        s.enter(eli2, chatId)
        until { eli2.received().size == 3 }
        val (first, second, reply) = eli2.received()
        assertEquals(listOf("uid-cr-fay"), first.raw.reactions["👍"])
        assertEquals(two to "two!", second.raw.id to second.plaintext)
        // The deleted reply stays in the list with type DELETED and still points at message one.
        assertEquals(one to "DELETED", reply.raw.replyToId to reply.raw.messageType)
        assertEquals(one, eli2.chat(chatId)!!.pinnedMessageId)
        s.enter(eli2, groupId)
        // Eli finds the copy in the group, marked forwarded.
        until { eli2.received().any { it.plaintext == "one" && it.raw.forwarded } }
    }

    @Test
    fun groupInfoChangesReachTheOtherMember() = AppSession().use { s ->
        val (_, hal) = s.onboard("uid-gi-hal", "Hal", "+256700600007")
        val (gus, _) = s.onboard("uid-gi-gus", "Gus", "+256700600008")
        s.watch(gus.chatsState)
        var groupId = ""
        gus.createGroup("Club", listOf(hal.userId), "#00AA00", isPublic = false) { groupId = it }
        s.waitFor { groupId.isNotEmpty() }
        s.enter(gus, groupId)
        compose.onNodeWithTag("chat_header").performClick()
        until { shows("Edit info") }
        compose.onNodeWithText("Edit info").performClick()
        compose.onNodeWithTag("group_info_name").performTextReplacement("Chess Club")
        compose.onNodeWithText("Save").performClick()
        // Slow mode, then "only admins can send" at once: the second keeps the first.
        compose.onNodeWithText("30 s").performScrollTo().performClick()
        // Assumes the admins-only switch is the first toggleable node on this screen.
        compose.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
        // Hal appears in the member list by name only once the directory knows him.
        until { gus.directoryUsers.value.any { it.userId == hal.userId } }
        compose.onNodeWithTag("group_info_list").performScrollToNode(hasText("Hal"))
        compose.onNodeWithText("Hal").performClick()
        compose.onNodeWithText("Make admin").performClick()
        until { gus.chat(groupId)!!.let { it.title == "Chess Club" && it.whoCanSend == "ADMINS_ONLY" && it.roleFor(hal.userId) == "ADMIN" } }
        // Slow mode is still 30 after the admins-only change, as the comment above requires.
        assertEquals(30, gus.chat(groupId)!!.slowModeSec)

        val hal2 = s.signIn("uid-gi-hal", "Hal")
        s.watch(hal2.chatsState)
        s.enter(hal2, groupId)
        until { shows("Chess Club") && hal2.chat(groupId)!!.let { it.isAdminOrOwner(hal.userId) && it.slowModeSec == 30 } }
        compose.onNodeWithTag("chat_header").performClick()
        // Hal, now an admin, still sees the admins-only notice in group info.
        until { shows("Only admins can send messages") }
    }

    @Test
    fun aGroupAdminApprovesAMembersPostAndColoursTheGroup() = AppSession().use { s ->
        val (_, ida) = s.onboard("uid-gp-ida", "Ida", "+256700600015")
        val (jon, _) = s.onboard("uid-gp-jon", "Jon", "+256700600016")
        s.watch(jon.chatsState)
        var groupId = ""
        jon.createGroup("Choir", listOf(ida.userId), "#00AA00", isPublic = false) { groupId = it }
        s.waitFor { groupId.isNotEmpty() }
        // Set through the view model, so Ida's post has to wait for approval.
        jon.updateGroupSettings(groupId, approvePosts = true)

        val ida2 = s.signIn("uid-gp-ida", "Ida")
        s.watch(ida2.chatsState)
        s.enter(ida2, groupId)
        // Waits until Ida's copy of the chat has the flag, so her message goes through approval.
        until { ida2.chat(groupId)?.approvePosts == true }
        type("sing on sunday")
        until { ida2.feedbackMessage.value == "Waiting for admin approval" }

        val jon2 = s.signIn("uid-gp-jon", "Jon")
        s.enter(jon2, groupId)
        compose.onNodeWithTag("chat_header").performClick()
        // performScrollToNode throws until the pending post is in the list, and runCatching turns
        // that into polling.
        until { runCatching { compose.onNodeWithTag("group_info_list").performScrollToNode(hasText("Ida: sing on sunday")) }.isSuccess }
        compose.onNodeWithText("Approve").performClick()
        compose.onNodeWithTag("group_info_list").performScrollToNode(hasText("Customize group"))
        compose.onNodeWithText("Customize group").performClick()
        compose.onNodeWithText("Reset to default").performScrollTo().performClick()
        // Reset must clear groupColor to null before a colour is picked, so the next check proves
        // the pick took effect.
        until { jon2.chat(groupId)?.groupColor == null }
        compose.onNodeWithText("Customize group").performClick()
        compose.onNodeWithText("Red").performScrollTo().performClick()
        // The pending entry has left the list because it was approved.
        until { jon2.chat(groupId)?.groupColor == "#D93025" && !shows("Ida: sing on sunday") }

        val ida3 = s.signIn("uid-gp-ida", "Ida")
        s.enter(ida3, groupId)
        // After approval Ida sees her post in the room.
        until { shows("sing on sunday") && ida3.chat(groupId)?.groupColor == "#D93025" }
    }

    @Test
    fun aGroupIsCreatedFromTheCreatePageWithAContact() = AppSession().use { s ->
        val (_, kim) = s.onboard("uid-cg-kim", "Kim", "+256700600009")
        val (jay, _) = s.onboard("uid-cg-jay", "Jay", "+256700600010")
        val contacts = s.watch(jay.ozaraContacts)
        // Country code and number together give Kim's onboarding phone, which is how the sync
        // finds her.
        jay.addAndSyncContact("Kim", "+256", "700600009") { _, _, _ -> }
        s.waitFor { contacts()?.any { it.userId == kim.userId } == true }
        compose.onNodeWithTag("main_tab_1").performSemanticsAction(SemanticsActions.OnClick)
        until { compose.onAllNodesWithTag("groups_tab_create_button").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("groups_tab_create_button").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithTag("create_group_title").performTextInput("Poets")
        // Kim can be selected only because the contact sync listed her.
        compose.onNodeWithText("Kim").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithTag("create_group_submit").performSemanticsAction(SemanticsActions.OnClick)
        // Creating the group opens it, so the active chat id is the new group's.
        until { jay.activeChatId.value != null && shows("Poets") }
        val groupId = jay.activeChatId.value!!
        compose.onNodeWithContentDescription("Back").performClick()
        // Back on the Chats tab, so the next enter starts there.
        compose.onNodeWithTag("main_tab_0").performSemanticsAction(SemanticsActions.OnClick)

        val kim2 = s.signIn("uid-cg-kim", "Kim")
        s.watch(kim2.chatsState)
        s.enter(kim2, groupId)
        until { kim2.chat(groupId)?.title == "Poets" && shows("Poets") }
    }

    @Test
    fun aGroupMemberWhoIsNoContactIsAskedToChatAndNotified() = AppSession().use { s ->
        shadowOf(s.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (_, liv) = s.onboard("uid-rq-liv", "Liv", "+256700600011")
        val (max, maxMe) = s.onboard("uid-rq-max", "Max", "+256700600012")
        s.watch(max.chatsState)
        var groupId = ""
        max.createGroup("Market", listOf(liv.userId), "#00AA00", isPublic = false) { groupId = it }
        s.waitFor { groupId.isNotEmpty() }
        s.enter(max, groupId)
        type("fresh tomatoes")
        until { max.pendingMessageIds.value.isEmpty() && max.chat(groupId)?.lastSenderId == maxMe.userId }

        val liv2 = s.signIn("uid-rq-liv", "Liv")
        s.watch(liv2.chatsState)
        s.enter(liv2, groupId)
        until { shows("fresh tomatoes") }
        // Tapping the sender's name in the group offers a chat request, since Liv has no chat with
        // Max.
        compose.onNodeWithText("Max").performClick()
        compose.onNodeWithText("Send chat request").performClick()
        until { liv2.feedbackMessage.value == "Chat request sent to Max" }

        val max2 = s.signIn("uid-rq-max", "Max")
        // Max's new session counts one incoming request before its notification is checked.
        until { max2.pendingIncomingRequestsCount.value == 1 }
        val posted = shadowOf(s.app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { it.extras.getString(Notification.EXTRA_TITLE) == "Chat Request from Liv" })
    }

    @Test
    fun aBusinessSendsAnOrderAndAPaymentLinkAndBlocksThePeer() = AppSession().use { s ->
        val (_, ned) = s.onboard("uid-bz-ned", "Ned", "+256700600013")
        val (oda, _) = s.onboard("uid-bz-oda", "Oda", "+256700600014")
        s.watch(oda.chatsState)
        // The MoMo number set here is the one the payment link names.
        oda.updateBusinessProfile(BusinessProfileConfig(enabled = true, businessName = "Oda's Tea", mtnMomoNumber = "+256772000111"))
        oda.addBusinessProduct(BusinessProductItem("p-rooibos", "Rooibos", "2500"))
        var chatId = ""
        oda.openDirectChat(ned) { chatId = it }
        s.waitFor { chatId.isNotEmpty() }
        s.enter(oda, chatId)
        attach("Order")
        // The product row label joins name and price with the currency.
        compose.onNodeWithText("Rooibos • 2500 UGX").performClick()
        compose.onNodeWithText("Quantity").performTextReplacement("3")
        compose.onNodeWithText("Send order").performClick()
        attach("Payment link")
        compose.onNodeWithText("Amount").performTextInput("6000 UGX")
        compose.onNodeWithText("Send payment link").performClick()
        until { oda.received().size == 2 && oda.pendingMessageIds.value.isEmpty() }
        // The assertion fixes the exact message texts, line breaks included.
        assertEquals(listOf("🛒 ORDER REQUEST\nItem: Rooibos\nQty: 3\nTotal: UGX 2500", "💳 PAYMENT LINK (MTN MoMo)\nPay to: +256772000111\nAmount: 6000 UGX\nTap to pay securely"),
            oda.received().map { it.plaintext })

        compose.onNodeWithContentDescription("Chat menu").performClick()
        compose.onNodeWithText("Block").performClick()
        // The menu is opened again so its entry now reads Unblock.
        compose.onNodeWithContentDescription("Chat menu").performClick()
        until { shows("Unblock") && ned.userId in oda.featureState.value.blockedUids }
        // The device's block list outlives the test.
        compose.onNodeWithText("Unblock").performClick()
        // Waits until the unblock is applied before the test ends.
        until { ned.userId !in oda.featureState.value.blockedUids }
    }
}

/*
 * Runs the home Chats tab through Compose UI tests under Robolectric. Each test onboards users
 * through `AppSession`, seeds chats, messages or requests with their view models, then checks what
 * the last signed-in user's screen shows. `onboard` returns only once a profile carries a public
 * key, and `until` runs the main looper between checks so that work posted to it can finish. Rows
 * are found by tags built from chat ids, so each test first captures the id from a callback and
 * only then addresses the row.
 */
package com.example.ui.screens

import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.example.data.ContactsScannerTest
import com.example.data.UiState
import com.example.data.UserPublic
import com.example.ui.AppSession
import com.example.ui.MobiChatViewModel
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Chats tab, from the start: two or three users of one Firestore, the last one signed in watching. */
@RunWith(RobolectricTestRunner::class)
class HomeChatsScreenTest {
    /**
     * An empty rule launches no activity itself; the activity comes from `AppSession`.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The username is the uid with dashes turned into underscores, so "uid-hl-ann" becomes
     * "uid_hl_ann". The wait needs a non-blank public key, so later sends have one to use. The
     * cast and `!!` at the end rely on that wait having already seen a Success with data.
     */
    private fun AppSession.onboard(uid: String, name: String, phone: String): Pair<MobiChatViewModel, UserPublic> {
        val vm = signIn(uid, name)
        val profile = watch(vm.myPublicProfile)
        vm.saveOnboardingProfile(uid.replace("-", "_"), name, null, phone, false, null)
        waitFor { ((profile() as? UiState.Success)?.data)?.publicKeyB64?.isNotBlank() == true }
        return vm to (profile() as UiState.Success).data!!
    }

    /**
     * Searches the merged tree and is true when at least one node carries the text.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Each poll advances the main looper by 50 ms before checking, and the wait fails after 10 000
     * ms.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }
    private fun waitFor(text: String) = until { shows(text) }
    /**
     * Gives an empty list while the chats state is loading or failed.
     */
    private fun MobiChatViewModel.chats() = (chatsState.value as? UiState.Success)?.data.orEmpty()

    @Test
    fun chatListShowsPreviewsAndUnreadCountsAndFiltersAndSearchNarrowIt() = AppSession().use { s ->
        val (_, ann) = s.onboard("uid-hl-ann", "Ann", "+256700400001")
        val (ben, benMe) = s.onboard("uid-hl-ben", "Ben", "+256700400002")
        var chatId = ""
        // The chat id comes only through the callback, and `sendMessage` needs the chat object, so
        // the wait covers both the id and the chat's arrival in the list.
        ben.openDirectChat(ann) { chatId = it }
        s.waitFor { chatId.isNotEmpty() && ben.chats().any { it.id == chatId } }
        ben.sendMessage(ben.chats().first { it.id == chatId }, benMe, ann, "TEXT", "hello ann")
        // The send has reached the store once no ids are pending and the preview is filled in, so
        // the second user's session can see it.
        s.waitFor { ben.pendingMessageIds.value.isEmpty() && ben.chats().first { it.id == chatId }.lastMessagePreview.isNotEmpty() }
        // Signing this user in last makes theirs the screen the rule inspects.
        val annVm = s.signIn("uid-hl-ann", "Ann")
        annVm.createGroup("Book club", emptyList(), "#6BBE45", false) {}
        waitFor("hello ann")
        waitFor("Book club")
        // "1" is the unread count from the single message sent by the other user.
        compose.onNodeWithTag("chat_row_$chatId").assert(hasText("Ben") and hasText("hello ann") and hasText("1"))
        compose.onNodeWithTag("chat_filter_groups").performClick()
        // The Groups filter must drop the direct chat while keeping the group.
        until { !shows("hello ann") }
        assertTrue(shows("Book club"))
        compose.onNodeWithTag("chat_filter_all").performClick()
        // The query matches the direct chat's peer and not the group title.
        compose.onNodeWithTag("home_search").performTextInput("ben")
        until { !shows("Book club") }
        assertTrue(shows("hello ann"))
        compose.onNodeWithTag("chat_list").performTouchInput { swipeDown() }
        // The first wait sees the refresh start and the second sees it finish, so a refresh that
        // never ran cannot pass.
        until { annVm.isRefreshing.value }
        until { !annVm.isRefreshing.value }
    }

    private fun act(chatId: String, action: String) {
        // A long press opens the row's action list; the action is scrolled into view because it
        // may sit below the fold.
        compose.onNodeWithTag("chat_row_$chatId").performTouchInput { longClick() }
        compose.onNodeWithText(action).performScrollTo().performClick()
    }

    @Test
    fun eachChatActionWorks() = AppSession().use { s ->
        val (_, ben) = s.onboard("uid-ca-ben", "Ben", "+256700500001")
        val (ann, _) = s.onboard("uid-ca-ann", "Ann", "+256700500002")
        var chatId = ""
        ann.openDirectChat(ben) { chatId = it }
        until { shows("Ben") }
        // The interaction looks the node up again on each use, so it stays valid after later
        // actions redraw the row.
        val row = compose.onNodeWithTag("chat_row_$chatId")
        act(chatId, "Pin chat")
        // Equality with a one-element set means only this chat is pinned.
        until { ann.pinnedChatIds.value == setOf(chatId) }
        act(chatId, "Mute notifications")
        until { ann.mutedChatIds.value == setOf(chatId) }
        row.assert(hasContentDescription("Pinned") and hasContentDescription("Muted"))
        act(chatId, "Label: VIP")
        until { ann.featureState.value.chatBusinessLabels[chatId] == "VIP" }
        row.assert(hasText("VIP"))
        act(chatId, "Mark as unread")
        // The unread marker is merged into the row's semantics, so it is only found in the
        // unmerged tree.
        compose.onNodeWithTag("unread_$chatId", useUnmergedTree = true).assertExists()
        act(chatId, "Move to Family")
        compose.onNodeWithTag("chat_filter_family").performClick()
        row.assertExists()
        act(chatId, "Lock chat")
        // A locked chat leaves the All view; under the Locked filter, unlocking makes it leave
        // that view too.
        until { !shows("Ben") }
        compose.onNodeWithTag("chat_filter_locked").performClick()
        act(chatId, "Unlock chat")
        until { !shows("Ben") }
        compose.onNodeWithTag("chat_filter_all").performClick()
        act(chatId, "Archive chat")
        until { !shows("Ben") }
        compose.onNodeWithTag("chat_filter_archived").performClick()
        act(chatId, "Delete chat")
        // Deleting asks for confirmation, answered by the dialog's own "Delete" button.
        compose.onNodeWithText("Delete").performClick()
        until { ann.chats().none { it.id == chatId } && !shows("Ben") }
    }

    /**
     * True only when the active chat id is in the list and that chat's members include the peer;
     * false when no chat is active.
     */
    private fun MobiChatViewModel.openChatWith(peer: UserPublic) = chats().find { it.id == activeChatId.value }?.memberUids?.contains(peer.userId) == true

    @Test
    fun aNewChatStartsByPhoneOrFromAContact() {
        // The first session only creates three accounts and then closes; the two peer profiles are
        // kept for the checks that follow.
        val (ben, cat) = AppSession().use { s ->
            val (_, ben) = s.onboard("uid-nc-ben", "Ben", "+256700600001")
            val (_, cat) = s.onboard("uid-nc-cat", "Cat", "+256700600002")
            s.onboard("uid-nc-ann", "Ann", "+256700600003")
            ben to cat
        }
        // From the next start on, local numbers, in the phone book and typed, take the dial code of Ann's own number.
        ContactsScannerTest.rows = listOf("Benny" to "0700 600001")
        // Registers the phone-book provider under the contacts authority so the contact scan reads
        // `rows`.
        Robolectric.buildContentProvider(ContactsScannerTest.PhoneBook::class.java).create("com.android.contacts")
        AppSession().use { s ->
            val ann = s.signIn("uid-nc-ann", "Ann")
            waitFor("No chats yet")
            compose.onNodeWithTag("new_chat").performClick()
            // The phone-book entry shows in the new-chat sheet before anything is typed.
            waitFor("Benny")
            compose.onNodeWithTag("start_chat_query").performTextInput("+256700600001")
            // Taps the first clickable node labelled "Chat".
            compose.onAllNodes(hasText("Chat") and hasClickAction())[0].performClick()
            until { ann.openChatWith(ben) && !shows("Add contact") }
            s.activity.get().onBackPressedDispatcher.onBackPressed()

            compose.onNodeWithTag("new_chat").performClick()
            compose.onNodeWithTag("contact_name").performTextInput("Cathy")
            compose.onNodeWithTag("contact_phone").performTextInput("0700 600002")
            compose.onNode(hasText("Add contact") and hasClickAction()).performClick()
            // Matching requires both the saved name and the second peer's uid, so the typed local
            // number must have resolved to that account.
            until { ann.contactMatches.value.any { it.contactName == "Cathy" && it.matchedUser?.userId == cat.userId } }
            // Scrolls the list that holds the contact form until the peer's message button, tagged
            // by username, is composed.
            compose.onNode(hasScrollAction() and hasAnyDescendant(hasTestTag("contact_name"))).performScrollToNode(hasTestTag("message_user_${cat.username}"))
            compose.onNodeWithTag("message_user_${cat.username}").performClick()
            until { ann.openChatWith(cat) && !shows("Add contact") }
        }
    }

    @Test
    fun aChatRequestIsApproved() = AppSession().use { s ->
        val (_, ann) = s.onboard("uid-rq-ann", "Ann", "+256700700001")
        val (ben, benMe) = s.onboard("uid-rq-ben", "Ben", "+256700700002")
        var sent = false
        // The callback only flips the flag, so waiting on it means the request was sent before the
        // recipient signs in.
        ben.sendChatRequest(benMe, ann) { sent = true }
        until { sent }
        val annVm = s.signIn(ann.userId, "Ann")
        until { annVm.pendingIncomingRequestsCount.value == 1 }
        compose.onNodeWithTag("new_chat").performClick()
        compose.onNodeWithText("@${benMe.username} wants to chat with you").assertExists()
        compose.onNodeWithText("Approve").performClick()
        // Approving must both open a chat with the requester and clear the pending count.
        until { annVm.openChatWith(benMe) && annVm.pendingIncomingRequestsCount.value == 0 }
    }
}

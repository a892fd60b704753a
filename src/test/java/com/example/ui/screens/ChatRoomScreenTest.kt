package com.example.ui.screens

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.data.ChatRoom
import com.example.data.UiState
import com.example.data.UserPublic
import com.example.ui.AppSession
import com.example.ui.MobiChatViewModel
import com.example.ui.components.closeUi
import com.example.ui.components.showUi
import java.time.Duration
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat room on the view model that MainActivity made for the signed-in user; two users of one Firestore. */
@RunWith(RobolectricTestRunner::class)
class ChatRoomScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun close() = closeUi()

    private fun AppSession.onboard(uid: String, name: String, phone: String): Pair<MobiChatViewModel, UserPublic> {
        val vm = signIn(uid, name)
        val profile = watch(vm.myPublicProfile)
        vm.saveOnboardingProfile(uid.replace("-", "_"), name, null, phone, false, null)
        waitFor { ((profile() as? UiState.Success)?.data)?.publicKeyB64?.isNotBlank() == true }
        return vm to (profile() as UiState.Success).data!!
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }
    private fun MobiChatViewModel.chat(id: String): ChatRoom? = (chatsState.value as? UiState.Success)?.data?.find { it.id == id }

    /** [vm]'s user opens chat [id] in the room. */
    private fun enter(vm: MobiChatViewModel, id: String) {
        closeUi()
        vm.selectChat(id)
        showUi { ChatRoomScreen(vm, onBack = {}, onOpenGroupInfo = {}) }
        until { vm.chat(id) != null }
    }

    private fun type(text: String) {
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
        enter(ann, chatId)
        until { shows("Ben") }
        type("hello ben")
        until { ann.chat(chatId)?.lastSenderId == annMe.userId && ann.pendingMessageIds.value.isEmpty() }

        val ben2 = s.signIn("uid-cr-ben", "Ben")
        s.watch(ben2.chatsState)
        enter(ben2, chatId)
        until { shows("hello ben") }
    }
}

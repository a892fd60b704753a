package com.example

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.isRoot
import com.example.data.ChatRoom
import com.example.data.MobiChatRepository
import com.example.data.adminSaveDirectoryMeta
import com.example.data.UiState
import com.example.data.UserPublic
import com.example.notifications.MobiNotificationHelper
import com.example.service.MobiKeepAliveService
import com.example.ui.AppSession
import com.example.ui.MobiChatViewModel
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The shell's jobs, run from MainActivity with the signed-in users' view models. */
@RunWith(RobolectricTestRunner::class)
class MainActivityShellTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun AppSession.onboard(uid: String, name: String): Pair<MobiChatViewModel, UserPublic> {
        val vm = signIn(uid, name)
        val profile = watch(vm.myPublicProfile)
        vm.saveOnboardingProfile(uid.replace("-", "_"), name, null, "+2567004" + uid.hashCode().toString().takeLast(5), true, null)
        waitFor { ((profile() as? UiState.Success)?.data)?.publicKeyB64?.isNotBlank() == true }
        return vm to (profile() as UiState.Success).data!!
    }

    private fun AppSession.shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun AppSession.tagShown(tag: String) = compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    private fun AppSession.until(condition: () -> Boolean) = runCatching { waitFor { compose.waitForIdle(); condition() } }.getOrElse {
        println(compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)); throw it
    }
    private fun AppSession.click(text: String, substring: Boolean = false) {
        until { shown(text) }
        compose.onNode(hasText(text, substring)).performClick()
    }
    /** The control [text] on the card that shows [card]. */
    private fun inCard(card: String, text: String) = hasText(text) and hasAnySibling(hasText(card))
    private fun AppSession.clickIn(card: String, text: String) { until { compose.onAllNodes(inCard(card, text)).fetchSemanticsNodes().isNotEmpty() }; compose.onNode(inCard(card, text)).performClick() }
    private fun AppSession.type(node: SemanticsNodeInteraction, text: String) { node.performTextInput(text); waitFor { true } }

    /** The background-notifications prompt shows once on this device; Later puts it away for good. */
    private fun AppSession.laterOnPrompt() {
        click("Later")
        waitFor { !shown("Background Notifications") }
    }

    private fun MobiChatViewModel.chat(id: String): ChatRoom? = (chatsState.value as? UiState.Success)?.data?.find { it.id == id }

    @Test
    fun groupsTabCreatesJoinsByListAndLinkAndLeaves() = AppSession().use { s ->
        val (ann, _) = s.onboard("uid-sh-ann", "Annika")
        s.watch(ann.chatsState)
        var privateId = ""
        ann.createGroup("Secret Club", emptyList(), "#00AA00", isPublic = false) { privateId = it }
        s.until { privateId.isNotEmpty() && ann.chat(privateId)?.inviteCode?.isNotEmpty() == true }
        val invite = "https://example.com/join/" + ann.chat(privateId)!!.inviteCode
        val (ben, _) = s.onboard("uid-sh-ben", "Benno")
        val benChats = s.watch(ben.chatsState)
        s.laterOnPrompt()
        compose.onNodeWithTag("main_tab_1").performClick()
        s.until { s.tagShown("groups_tab_create_button") }
        compose.onNodeWithTag("groups_tab_create_button").performClick()
        s.type(compose.onNodeWithTag("create_group_title"), "Hikers")
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNodeWithTag("create_group_submit").performClick()
        // A new group opens: back to the tab.
        s.until { !s.tagShown("main_tabs") }
        s.activity.get().onBackPressedDispatcher.onBackPressed()
        s.until { s.shown("Hikers") && s.tagShown("groups_tab_screen") }
        val hikers = (benChats() as UiState.Success).data!!.single { it.title == "Hikers" }.id

        val ann2 = s.signIn("uid-sh-ann", "Annika")
        val annChats = s.watch(ann2.chatsState)
        s.until { s.tagShown("main_tab_1") }
        compose.onNodeWithTag("main_tab_1").performClick()
        s.until {
            runCatching { compose.onNode(hasScrollAction() and hasAnyAncestor(hasTestTag("groups_tab_screen"))).performScrollToNode(hasTestTag("discover_group_$hikers")) }.isSuccess
        }
        s.clickIn("Hikers", "Join group")
        s.until { (annChats() as? UiState.Success)?.data?.any { it.title == "Hikers" } == true }
        s.activity.get().onBackPressedDispatcher.onBackPressed()

        s.signIn("uid-sh-ben", "Benno")
        compose.onNodeWithTag("groups_tab_join_id_button").performClick()
        s.type(compose.onNode(hasSetTextAction() and hasText("Group link or ID")), invite)
        s.click("Join Group")
        s.until { !s.tagShown("main_tabs") }
        s.activity.get().onBackPressedDispatcher.onBackPressed()
        s.until { s.tagShown("my_group_$privateId") }
        compose.onNodeWithTag("leave_group_btn_$privateId").performScrollTo().performClick()
        s.click("Leave")
        s.until { !s.tagShown("my_group_$privateId") }
    }

    @Test
    fun communitiesAndChannelsFromTheDrawer() = AppSession().use { s ->
        val (_, dee) = s.onboard("uid-sh-dee", "Deena")
        val (eli, _) = s.onboard("uid-sh-eli", "Elio")
        s.laterOnPrompt()
        var groupId = ""
        eli.createGroup("Runners", listOf(dee.userId), "#00AA00", isPublic = false) { groupId = it }
        s.watch(eli.chatsState)
        s.until { eli.chat(groupId) != null }
        compose.onNodeWithContentDescription("Menu").performClick()
        s.click("Communities & Channels")
        s.until { s.tagShown("communities_channels_screen") }

        s.click("Initialize New Content Channel")
        s.type(compose.onNode(hasSetTextAction() and hasText("Channel Stream Identifier")), "Daily News")
        s.click("Initialize Announcer Channel")
        s.clickIn("Daily News", "Post Announcement Notice")
        s.type(compose.onNode(hasSetTextAction() and hasText("What message", substring = true)), "First edition")
        s.click("Broadcast Topic To Subscribers")
        s.until { s.shown("First edition") }
        s.clickIn("Daily News", "Unfollow")
        s.clickIn("Daily News", "Follow")
        s.until { compose.onAllNodes(inCard("Daily News", "Unfollow")).fetchSemanticsNodes().isNotEmpty() && s.shown("1 subscribers") }

        s.click("Communities (", substring = true)
        s.click("Initialize Community Network Hub")
        s.type(compose.onNode(hasSetTextAction() and hasText("Hub Display Name")), "Town")
        s.click("Runners")
        s.click("Establish Community Hub")
        s.until { s.shown("Town") }
        assertEquals(listOf(groupId), eli.featureState.value.communities.single { it.name == "Town" }.groupIds)

        s.click("Broadcasts (", substring = true)
        s.click("Create Restricted Broadcast List")
        s.type(compose.onNode(hasSetTextAction() and hasText("Broadcast List Name")), "Family")
        compose.onAllNodes(hasScrollAction() and hasAnyAncestor(isDialog())).let { it[it.fetchSemanticsNodes().size - 1] }.performScrollToNode(hasText("Deena"))
        compose.onNode(hasText("Deena") and hasClickAction() and !hasSetTextAction()).performClick()
        s.click("Save Recipient Profiles")
        s.until { s.shown("1 restricted recipients") }
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Family")))[0].performClick()
        s.type(compose.onNode(hasSetTextAction() and hasText("Message to 1 recipients")), "Dinner at 8")
        s.click("Execute Restricted Blast")
        val eliChats = s.watch(eli.chatsState)
        s.until { (eliChats() as? UiState.Success)?.data?.any { it.chatType == "DIRECT" && dee.userId in it.memberUids && it.lastSenderId != null } == true }
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Family")))[1].performClick()
        s.until { !s.shown("Family") }
    }

    @Test
    fun universalRoomSendsDeletesAndOpensADirectChat() = AppSession().use { s ->
        val (fay, fayMe) = s.onboard("uid-sh-fay", "Fayola")
        s.onboard("uid-sh-gus", "Gustav")
        s.signIn("uid-sh-fay", "Fayola")
        val room = s.watch(fay.universalMessages)
        fay.sendUniversalMessage(fayMe, "TEXT", "hello all", null, null, null, null, null)
        // The send reads the signed-in uid: it is stored before the user switches.
        s.until { (room() as? UiState.Success)?.data?.any { it.text == "hello all" } == true }
        s.signIn("uid-sh-gus", "Gustav")
        s.laterOnPrompt()
        compose.onNodeWithContentDescription("Menu").performClick()
        s.click("Universal Chat")
        s.until { s.shown("hello all") }
        s.type(compose.onNode(hasSetTextAction()), "hi from gus")
        compose.onNodeWithContentDescription("Send").performClick()
        s.until { s.shown("hi from gus") }
        compose.onNodeWithText("hi from gus").performTouchInput { longClick() }
        s.click("Delete")
        s.until { !s.shown("hi from gus") }

        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("hello all"))).performScrollToNode(hasText("Fayola"))
        compose.onNodeWithText("Fayola").performClick()
        compose.onAllNodes(hasText("Message") and hasClickAction())[0].performClick()
        s.until { !s.tagShown("universal_chat_screen") }
        val gusVm = s.signIn("uid-sh-gus", "Gustav")
        val chats = s.watch(gusVm.chatsState)
        s.until { (chats() as? UiState.Success)?.data?.any { it.id == gusVm.activeChatId.value && "uid-sh-fay" in it.memberUids } == true }
    }

    @Test
    fun aNotificationTapOpensItsChat() = AppSession().use { s ->
        val (hal, _) = s.onboard("uid-sh-hal", "Halvard")
        s.laterOnPrompt()
        shadowOf(s.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        MobiNotificationHelper.showIncomingMessageNotification(s.app, "chat-42", "Ivy", "hi", 1)
        val posted = shadowOf(s.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        s.activity.newIntent(shadowOf(posted.contentIntent).savedIntent)
        s.until { hal.activeChatId.value == "chat-42" && !s.tagShown("main_tabs") }
    }

    private fun AppSession.directoryEntry(uid: String) = onMain { MobiChatRepository(app).db.collection("directory").document(uid).get().await() }

    @Test
    fun aNewUserIsWelcomedKeyedAgainAndSignsOutOffline() = AppSession().use { s ->
        shadowOf(s.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(s.app.getSystemService(NotificationManager::class.java))
        val (_, jo) = s.onboard("uid-sh-jo", "Jolene")
        s.until { notifications.allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Welcome to OZARA+" } }
        // A directory key that is not this device's is put right when the profile stands again.
        s.onMain { MobiChatRepository(s.app).db.collection("directory").document("uid-sh-jo").update("publicKeyB64", "stale").await() }
        s.signIn("uid-sh-kai", "Kai")
        s.until { !s.tagShown("main_tabs") }
        s.signIn("uid-sh-jo", "Jolene")
        s.until { s.directoryEntry("uid-sh-jo").getString("publicKeyB64") == jo.publicKeyB64 }
        s.laterOnPrompt()
        assertEquals(true, s.directoryEntry("uid-sh-jo").getBoolean("online"))
        compose.onNodeWithContentDescription("Menu").performClick()
        s.click("Sign Out")
        s.until { !s.tagShown("main_tabs") }
        assertEquals(false, s.directoryEntry("uid-sh-jo").getBoolean("online"))
        assertEquals(MobiKeepAliveService::class.java.name, shadowOf(s.app).nextStoppedService.component!!.className)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun theAppLockAsksAtStartAndReturnAndGhostModeStaysOffline() {
        AppSession().use { s ->
            val (lee, _) = s.onboard("uid-sh-lee", "Leona")
            s.laterOnPrompt()
            lee.setGhostMode(true)
            lee.setAppLockEnabled(true)
            lee.setAppLockPin("2468")
            val pinHash = s.watch(lee.appLockPinHash)
            s.until { s.directoryEntry("uid-sh-lee").getBoolean("online") == false && pinHash()?.isNotEmpty() == true }
            // Set while the app is open: it asks from the next start on.
            assertTrue(s.tagShown("main_tabs"))
        }
        AppSession().use { s ->
            s.signIn("uid-sh-lee", "Leona")
            s.until { s.shown("Enter your PIN") }
            assertFalse(s.tagShown("main_tabs"))
            s.type(compose.onNode(hasSetTextAction()), "1357")
            s.click("Unlock")
            s.until { s.shown("Wrong PIN") }
            s.type(compose.onNode(hasSetTextAction()), "2468")
            s.click("Unlock")
            s.until { s.tagShown("main_tabs") }
            assertEquals(false, s.directoryEntry("uid-sh-lee").getBoolean("online"))
            s.activity.pause().stop().restart().resume()
            s.until { s.shown("Enter your PIN") && !s.tagShown("main_tabs") }
            assertEquals(false, s.directoryEntry("uid-sh-lee").getBoolean("online"))
        }
    }

    @Test
    fun aPlainUserIsGatedByMaintenanceCountryAndExpiryAndTheAdminIsNot() = AppSession().use { s ->
        s.onboard("uid-sh-gil", "Gilda")
        val boss = s.signIn("uid-sh-boss", "Boss", BuildConfig.OZARA_ADMIN_EMAIL)
        s.laterOnPrompt()
        // The owner acts, and the user is back once the change stands.
        val asBoss = { act: () -> Unit, done: () -> Boolean ->
            s.signIn("uid-sh-boss", "Boss", BuildConfig.OZARA_ADMIN_EMAIL); act(); s.until(done); s.signIn("uid-sh-gil", "Gilda")
        }
        try {
            boss.adminToggleMaintenance(true, "Back at six", 0, allowExtend = true)
            s.until { boss.maintenanceConfig.value.message == "Back at six" }
            assertFalse(s.tagShown("access_gate"))
            s.signIn("uid-sh-gil", "Gilda")
            s.until { s.shown("Back at six") && !s.tagShown("main_tabs") }
            s.click("Extend 30 minutes")
            s.until { s.tagShown("main_tabs") }

            asBoss({ boss.adminToggleCountry("UG", false) }) { "UG" in boss.countryControl.value.disabledCountryCodes }
            s.until { s.shown("is switched off in Uganda") && !s.shown("Extend") }
            asBoss({ boss.adminToggleCountry("UG", true) }) { "UG" !in boss.countryControl.value.disabledCountryCodes }
            s.until { s.tagShown("main_tabs") }
            asBoss({ s.onMain { MobiChatRepository(s.app).adminSaveDirectoryMeta(mapOf("uid-sh-gil" to System.currentTimeMillis() - 1), emptyMap()) } }) { true }
            s.until { s.shown("Your access ended on") && !s.tagShown("main_tabs") }
        } finally {
            s.signIn("uid-sh-boss", "Boss", BuildConfig.OZARA_ADMIN_EMAIL)
            boss.adminToggleMaintenance(false, "", 0, false)
            boss.adminToggleCountry("UG", true)
            s.onMain { MobiChatRepository(s.app).adminSaveDirectoryMeta(emptyMap(), emptyMap()) }
            s.until { !boss.maintenanceConfig.value.isOffline && "UG" !in boss.countryControl.value.disabledCountryCodes }
        }
    }
}

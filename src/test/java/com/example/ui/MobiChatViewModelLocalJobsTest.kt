/*
 * Drives the view model that a signed-in session creates through jobs whose results land in
 * on-device stores. It then reads those results back from the view model's flows, the feature
 * preference store, the file vault or the activities the application starts. Each test opens its
 * own AppSession and signs in to get the view model. It uses waitFor wherever a job finishes
 * later, and asserts values a setter updates at once directly. Flows read more than once are
 * wrapped by watch before the changes they must see are made.
 */
package com.example.ui

import com.example.clearFileProviderCache
import com.example.data.AccentColorOption
import com.example.data.AppPreferences
import com.example.data.BusinessProductItem
import com.example.data.BusinessProfileConfig
import com.example.data.ChatFolderCategory
import com.example.data.ChatRoom
import com.example.data.DarkModePreference
import com.example.data.FeaturePreferencesStore
import com.example.data.FontStyleOption
import com.example.data.LocalLinkCategory
import com.example.data.PrivacyAudience
import com.example.data.TvCategory
import com.example.data.UserPublic
import com.example.storage.DeviceVaultManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view model's jobs that end in the device's own stores, through the view model MainActivity creates. */
@RunWith(RobolectricTestRunner::class)
class MobiChatViewModelLocalJobsTest {

    @Test
    fun startLoadsTheVaultAndRestoresTheLastOpenChat() = AppSession().use { s ->
        s.onMain { AppPreferences(s.app).setLastActiveChatId("chat-left-open") }
        // The vault file and the saved last chat both exist before signIn, so it is the view
        // model's start that must load them; the wait is needed because that loading finishes
        // later.
        File(s.app.filesDir, "OLI OTYA/Documents/note.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        val vm = s.signIn("uid-local-start")
        s.waitFor { vm.activeChatId.value == "chat-left-open" && vm.vaultFiles.value.any { it.name == "note.txt" } }

        // Deletion goes by file name alone, so switching chats first has no bearing on it; with
        // the only file gone the vault list is expected to become empty.
        vm.selectChat("chat-2")
        vm.deleteVaultFile("note.txt")
        s.waitFor { vm.vaultFiles.value.isEmpty() }
        // Both waits are needed: the first shows the refresh raises the flag, the second that it
        // drops it when done, whereas a wait for false alone could pass before the refresh began.
        vm.triggerFullRefresh()
        s.waitFor { vm.isRefreshing.value }
        s.waitFor { !vm.isRefreshing.value }
        // The feedback message is set and cleared synchronously, so no wait is used here.
        vm.showFeedback("hello")
        assertEquals("hello", vm.feedbackMessage.value)
        vm.clearFeedback()
        assertEquals(null, vm.feedbackMessage.value)
    }

    @Test
    fun chatListPrivacyAndLockSettingsAreKept() = AppSession().use { s ->
        val vm = s.signIn("uid-local-list")
        // Watching starts before any change, so the wait below sees the updates as they are
        // emitted.
        val pinned = s.watch(vm.pinnedChatIds)
        val pin = s.watch(vm.appLockPinHash)
        vm.togglePinChat("c1")
        vm.toggleArchiveChat("c1")
        // The PIN is kept only as its hash, so the check compares with AppPreferences.hashPin
        // rather than the digits.
        vm.setAppLockPin("1234")
        vm.saveChatDraft("c1", "draft text")
        vm.toggleMarkUnread("c1")
        vm.setChatFolder("c1", ChatFolderCategory.values().last())
        vm.toggleLockChat("c1")
        vm.setPrivacyAudience(FeaturePreferencesStore.K_PRIV_LAST_SEEN, PrivacyAudience.NOBODY)
        vm.setGhostMode(true)
        vm.setLastSelectedTab(2)
        // Only the pinned set and the PIN hash are waited on; the other settings are then read
        // from the store's current state without waiting.
        s.waitFor { pinned() == setOf("c1") && pin() == AppPreferences.hashPin("1234") }
        val state = FeaturePreferencesStore.getInstance(s.app).state.value
        assertEquals("draft text", vm.chatDrafts.value["c1"])
        assertTrue("c1" in state.unreadOverrideChatIds && "c1" in state.lockedChatIds && state.ghostMode)
        // Folders are stored by enum name, which is why the last category's name is compared.
        assertEquals(ChatFolderCategory.values().last().name, state.chatFolders["c1"])
        assertEquals(PrivacyAudience.NOBODY, state.privacyLastSeen)
        // Opening a chat is expected to drop it from the unread overrides that toggleMarkUnread
        // added.
        vm.selectChat("c1")
        assertFalse("c1" in FeaturePreferencesStore.getInstance(s.app).state.value.unreadOverrideChatIds)
    }

    @Test
    fun appearanceBusinessStickersAndBrowserLinks() = AppSession().use { s ->
        val vm = s.signIn("uid-local-look")
        // The theme config is null until loaded, so the test waits for it before copying its other
        // fields into the update.
        val theme = s.watch(vm.localThemeConfig)
        s.waitFor { theme() != null }
        val accent = AccentColorOption.values().last()
        // Every field except the accent and the sixth argument is passed back unchanged; the wait
        // below expects that false argument to show up as soundEnabled false.
        theme()!!.let { vm.updateThemeAndIcon(it.darkMode, accent, it.iconStyle, it.language, it.chatWallpaper, false, it.autoUpdateEnabled) }
        s.waitFor { theme()?.accentColor == accent && theme()?.soundEnabled == false }
        // None of these three calls may reset the accent chosen above, which the assertion after
        // the wait checks.
        vm.setThemeMode(DarkModePreference.LIGHT)
        vm.updateFontStyle(FontStyleOption.values().last())
        vm.setCustomChatWallpaper("/data/wall.jpg")
        s.waitFor { theme()?.fontStyle == FontStyleOption.values().last() && theme()?.customWallpaperPath == "/data/wall.jpg" }
        assertEquals(accent, theme()!!.accentColor)

        vm.updateBusinessProfile(BusinessProfileConfig(businessName = "Ann's Shop"))
        vm.addBusinessProduct(BusinessProductItem(id = "p1", title = "Tea", priceText = "2000"))
        vm.addCustomSticker("smile", "AAAA")
        vm.addBroadcastList("Friends", listOf("u1"))
        vm.createChannel("News", "daily")
        // The business, sticker, broadcast and channel changes are read from featureState with no
        // wait, so each must be in the state once its call returns.
        val state = vm.featureState.value
        assertEquals("Ann's Shop", state.businessProfile.businessName)
        assertTrue(state.businessCatalog.any { it.title == "Tea" } && state.customStickers.any { it.label == "smile" })
        assertTrue(state.broadcastLists.any { it.name == "Friends" } && state.channels.any { it.name == "News" })

        // A link saved without a scheme is still listed, and found here by its title.
        vm.saveBrowserLink("example.com/page", "Page", LocalLinkCategory.WEB)
        vm.setBrowserDraftDriveUrl("https://drive.example/x")
        assertTrue(vm.localSavedLinks.value.any { it.title == "Page" })
        assertEquals("https://drive.example/x", vm.browserDraftDriveUrl.value)
        // Unlike the local links, the TV channel list updates later, hence the wait.
        vm.adminAddTvChannel("Local TV", "http://127.0.0.1/tv.m3u8", "UG", TvCategory.values().first())
        s.waitFor { vm.tvChannels.value.any { it.name == "Local TV" } }
    }

    @Test
    fun callsAreRecordedInTheHistory() = AppSession().use { s ->
        val vm = s.signIn("uid-local-call")
        // The call is waited on until connected; muting afterwards takes effect at once.
        vm.startCall(UserPublic(userId = "uid-peer", displayName = "Peer"), "Peer", isVideo = false)
        s.waitFor { vm.activeCall.value?.isConnected == true }
        vm.toggleCallMute()
        assertTrue(vm.activeCall.value!!.isMuted)
        // Ending clears the active call and adds exactly one history entry, named by the peer name
        // passed to startCall.
        vm.endActiveCall()
        assertEquals(null, vm.activeCall.value)
        assertEquals(listOf("Peer"), vm.callHistory.value.map { it.peerName })
        vm.clearCallHistory()
        assertTrue(vm.callHistory.value.isEmpty())
    }

    @Test
    fun storageBackupAndTranscriptExport() = AppSession().use { s ->
        clearFileProviderCache()
        val vm = s.signIn("uid-local-store")
        vm.setLowDataMode(true)
        // These jobs report completion only through feedbackMessage, so the test waits on the
        // message's prefix.
        s.waitFor { vm.feedbackMessage.value?.startsWith("Low Data Mode enabled") == true }
        vm.refreshStorageBreakdown()
        vm.exportFullBackupToShare()
        s.waitFor { vm.feedbackMessage.value?.startsWith("Backup saved") == true }
        // Sharing the backup is expected to launch a chooser intent from the application.
        assertEquals("android.intent.action.CHOOSER", shadowOf(s.app).nextStartedActivity.action)
        vm.exportChatTranscript(ChatRoom(id = "c9", title = "Chat nine"), emptyList())
        s.waitFor { vm.feedbackMessage.value == "Chat transcript exported to OLI OTYA Documents" }
        // The transcript's file name is matched with the chat title written with either a space or
        // an underscore, so either form passes.
        assertTrue(DeviceVaultManager.listVaultFiles(s.app).any { it.name.contains("Chat nine") || it.name.contains("Chat_nine") })
    }
}

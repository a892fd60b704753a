/*
 * Checks that AppPreferences and FeaturePreferencesStore keep what is written and apply their
 * rules to input. The first test writes through one AppPreferences and reads back through a new
 * instance, which proves the values were persisted, then drives the shared FeaturePreferencesStore
 * singleton. The second test starts from clearAll and checks trimming, toggles, blank and
 * missing-file input, the reset, the order of scheduled messages and channel edge cases.
 */
package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun settingsPersistAndReadBack() = runBlocking {
        AppPreferences(ctx).apply {
            clearAll()
            setThemeConfig(DarkModePreference.LIGHT, AccentColorOption.DARK_GREEN, IconStyleOption.CLASSIC_WHITE,
                AppLanguage.FR, ChatWallpaperOption.PURE_WHITE, chatSoundEnabled = false, autoUpdateEnabled = false)
            setFontStyle(FontStyleOption.JETBRAINS_MONO)
            togglePinChat("c1")
            // Tab 7 is read back as 4 below, so the stored tab is bounded above.
            setLastSelectedTab(7)
            // The setter hashes its argument: the read-back equals hashPin("1234"), not the raw
            // digits.
            setAppLockPinHash("1234")
            setLastActiveChatId("chat-9")
        }
        val again = AppPreferences(ctx)
        val theme = again.themeConfigFlow.first()
        assertEquals(LocalThemeConfig(accentColor = AccentColorOption.DARK_GREEN, iconStyle = IconStyleOption.CLASSIC_WHITE,
            language = AppLanguage.FR, chatWallpaper = ChatWallpaperOption.PURE_WHITE, soundEnabled = false,
            autoUpdateEnabled = false, fontStyle = FontStyleOption.JETBRAINS_MONO), theme)
        assertEquals(setOf("c1"), again.pinnedChatIdsFlow.first())
        assertEquals(4, again.lastSelectedTabFlow.first())
        assertEquals(AppPreferences.hashPin("1234"), again.appLockPinHashFlow.first())
        assertEquals("chat-9", again.lastActiveChatIdFlow.first())

        val features = FeaturePreferencesStore.getInstance(ctx)
        features.setGhostMode(true)
        features.setChatFolder("c1", ChatFolderCategory.FAMILY)
        val channel = features.createChannel("News Desk", "daily", "me")
        features.postToChannel(channel.id, "first story")
        val state = features.state.value
        // Turning ghost mode on also turns on hiding of online status.
        assertTrue(state.ghostMode && state.hideOnlineStatus)
        assertEquals(ChatFolderCategory.FAMILY.key, state.chatFolders["c1"])
        // Posts are newest first: the created channel already holds its welcome post, and the new
        // story goes in front of it.
        assertEquals(listOf("first story", "Welcome to News Desk on OLI OTYA Channels!"), state.channels.first { it.id == channel.id }.posts)
        // The creator follows a channel as soon as it is created.
        assertTrue(channel.id in state.followedChannelIds)
    }

    @Test
    fun preferenceRules() = runBlocking {
        val prefs = AppPreferences(ctx)
        prefs.clearAll()
        assertEquals(AppPreferences.DEFAULT_QUICK_REPLIES, prefs.quickRepliesFlow.first())
        prefs.addQuickReply("  Thanks so much!  ")
        prefs.removeQuickReply("On my way!")
        // The added reply is trimmed and put first, and "On my way!" is removed from the defaults
        // by its exact text.
        assertEquals(listOf("Thanks so much!", "Okay, noted 👍", "Can I call you soon?", "Send details please"), prefs.quickRepliesFlow.first())
        // toggleMuteChat returns the new state: muted, then unmuted.
        assertTrue(prefs.toggleMuteChat("c2"))
        assertFalse(prefs.toggleMuteChat("c2"))
        // A blank chat id is stored as no chat, so it is read back as null.
        prefs.setLastActiveChatId("  ")
        assertNull(prefs.lastActiveChatIdFlow.first())
        // An empty hash is kept empty rather than hashed, unlike "1234" above.
        prefs.setAppLockPinHash("")
        assertEquals("", prefs.appLockPinHashFlow.first())
        // A path to a file that does not exist is read back as null, while the path of an existing
        // file is kept.
        prefs.setCustomSplashVideoPath(File(ctx.filesDir, "gone.mp4").path)
        assertNull(prefs.themeConfigFlow.first().customSplashVideoPath)
        val splash = File(ctx.filesDir, "splash.mp4").apply { writeText("v") }
        prefs.setCustomSplashVideoPath(splash.path)
        assertEquals(splash.path, prefs.themeConfigFlow.first().customSplashVideoPath)
        ChatDraftsStore.saveDraft(ctx, "c2", "half a thought")
        // clearAll resets the theme to its defaults and also deletes the drafts kept in
        // ChatDraftsStore.
        prefs.clearAll()
        assertEquals(LocalThemeConfig(), prefs.themeConfigFlow.first())
        assertTrue(ChatDraftsStore.getAllDrafts(ctx).isEmpty())

        val features = FeaturePreferencesStore.getInstance(ctx)
        val later = features.addScheduledMessage("c1", "Chat", " later ", 10)
        // Scheduled messages are ordered by send time, so the zero delay comes before the delay of
        // 10 although it was added later.
        val soon = features.addScheduledMessage("c1", "Chat", "soon", 0)
        assertEquals(listOf(soon.id, later.id), features.state.value.scheduledMessages.take(2).map { it.id })
        // A delay of 0 is still scheduled at least 60 000 ms after creation.
        assertTrue(soon.sendAtMs - soon.createdAtMs >= 60_000L)
        val channel = features.createChannel("!!", "", "me")
        // A name with no usable characters gets the fallback handle.
        assertEquals("@channel", channel.handle)
        // The creator already follows a new channel, so the toggle unfollows it: it returns false
        // and leaves 0 followers.
        assertFalse(features.toggleFollowChannel(channel.id))
        assertEquals(0, features.state.value.channels.first { it.id == channel.id }.followersCount)
    }
}

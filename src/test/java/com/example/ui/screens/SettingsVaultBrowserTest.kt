/*
 * Drives the Settings, Vault, saved-media and link-browser screens in Compose tests under
 * Robolectric. Every test enters through `open`, which signs in, onboards on a first start,
 * dismisses the first-start prompt, optionally unlocks the app lock, and opens a drawer item.
 * `open` also stores the current activity in `screen`, which `pick`, `png` and `webView` read, so
 * it must run before them. Results of the system pickers are fed back through Robolectric's
 * activity shadow. Persistence tests run two `AppSession`s on the same uid and check the second
 * one.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.TestHttpServer
import com.example.Users
import com.example.clearFileProviderCache
import com.example.data.AppPreferences
import com.example.data.ChatWallpaperOption
import com.example.data.LocalLinkCategory
import com.example.data.MobiChatRepository
import com.example.data.StatusUpdate
import com.example.data.UiState
import com.example.data.UserSessionStore
import com.example.data.local.LocalChatEntity
import com.example.data.local.LocalMessageEntity
import com.example.data.local.MobiChatDatabase
import com.example.storage.DeviceVaultManager
import com.example.storage.SavedMediaManager
import com.example.ui.AppSession
import com.example.ui.MobiChatViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast

/** Settings, vault and link browser, each reached from the shell's drawer after sign-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsVaultBrowserTest {
    /**
     * The rule starts no activity; `open` takes it from the session.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Set on every `open`; reading it before the first call throws.
     */
    private lateinit var screen: ComponentActivity

    /**
     * Signs [uid] in from MainActivity with a profile (a new account first fills one in), puts the
     * background prompt away on the device's first start, unlocks the app lock with [pin] and opens
     * [item] from the drawer.
     */
    private fun AppSession.open(uid: String, item: String, firstStart: Boolean = true, name: String = uid, pin: String? = null): MobiChatViewModel {
        val vm = signIn(uid, name)
        screen = activity.get()
        val profile = watch(vm.myPublicProfile)
        // The phone number ends with the last five characters of the uid hash's decimal string; a
        // hash of -123456789 gives "+2567005" followed by "56789".
        if (firstStart) vm.saveOnboardingProfile(uid.replace("-", "_"), name, null, "+2567005" + uid.hashCode().toString().takeLast(5), true, null)
        // Only a non-null profile is awaited here, not a public key.
        waitFor { (profile() as? UiState.Success)?.data != null }
        if (firstStart) clickShown("Later")
        if (pin != null) {
            // Settling recomposition inside each poll keeps the check from reading a stale tree
            // before the PIN screen appears.
            waitFor { compose.waitForIdle(); shown("Enter your PIN") }
            // `onNode` fails when more than one node matches, so the PIN field must be the only
            // editable field on that screen.
            compose.onNode(hasSetTextAction()).performTextReplacement(pin)
            click("Unlock")
        }
        compose.onNodeWithContentDescription("Menu").performClick()
        clickShown(item)
        return vm
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun AppSession.clickShown(text: String) {
        // Settles the UI on each poll, then clicks once the text appears.
        waitFor { compose.waitForIdle(); shown(text) }
        click(text)
    }

    /**
     * Scrolling fails when no scrollable ancestor exists, so that failure is ignored and the click
     * still happens.
     */
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /** Clicks a chip or switch and waits until it shows the change. */
    private fun AppSession.toggle(node: SemanticsNodeInteraction) {
        // Chips report Selected and switches report ToggleableState; the lambda reads whichever
        // one is set, or null when neither is.
        val state = { node.fetchSemanticsNode().config.let { it.getOrNull(SemanticsProperties.Selected) ?: it.getOrNull(SemanticsProperties.ToggleableState) } }
        val before = state()
        node.apply { runCatching { performScrollTo() } }.performClick()
        // A timeout is rethrown as an AssertionError that carries the node's semantics config, so
        // a failure shows what the node looked like.
        runCatching { waitFor { state() != before } }.onFailure { throw AssertionError("no change: " + node.fetchSemanticsNode().config, it) }
    }

    private fun AppSession.toggle(text: String) = toggle(compose.onNodeWithText(text))

    /** Answers the picker that the screen starts with [uri]. */
    private fun AppSession.pick(uri: Uri) {
        var request: ShadowActivity.IntentForResult? = null
        // Drains every pending start-for-result and keeps the last one with a non-negative request
        // code, retrying until one exists.
        waitFor { request = generateSequence { shadowOf(screen).nextStartedActivityForResult }.lastOrNull { it.requestCode >= 0 }; request != null }
        // Returns RESULT_OK with an intent whose data is the chosen uri, as a document picker
        // would.
        shadowOf(screen).receiveResult(request!!.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Writes a 40×40 transparent PNG into the activity's cache dir and returns its file uri.
     */
    private fun png(name: String): Uri = Uri.fromFile(File(screen.cacheDir, name).apply {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        writeBytes(out.toByteArray())
    })

    @Test
    fun settingsAreKeptAcrossARestart() {
        AppSession().use { s ->
            val vm = s.open("uid-set-keep", "Settings")
            // The user blocked here is unblocked further down, so the restarted screen should list
            // no blocked users.
            vm.toggleBlockUser("uid-spam", "Spammer")
            // Each toggle waits for its own change, so these run strictly one after another.
            listOf("Light Grey", "Classic White", "JetBrains Mono", "Night Squad", "Chat Sounds", "Low data mode", "Auto-delete old videos").forEach { s.toggle(it) }
            click("Gallery wallpaper")
            s.pick(png("wall.png"))
            s.waitFor { compose.onAllNodesWithText("Remove gallery wallpaper").fetchSemanticsNodes().isNotEmpty() }
            click("Intro video")
            // 64 zero bytes stand in for the video file; only the stored path is checked later.
            s.pick(Uri.fromFile(File(screen.cacheDir, "intro.mp4").apply { writeBytes(ByteArray(64)) }))
            s.waitFor { compose.onAllNodesWithText("Default intro").fetchSemanticsNodes().isNotEmpty() }
            click("Unblock")
            click("Business tools")
            compose.onNodeWithText("Business name").performScrollTo().performTextReplacement("Ann's Shop")
            click("Save business profile")
            compose.onNodeWithText("Product").performScrollTo().performTextReplacement("Tea")
            compose.onNodeWithText("Price").performScrollTo().performTextReplacement("2000")
            click("Add product")
            click("Privacy")
            listOf("Ghost mode", "Hide my phone number in groups", "Spam & scam detector", "90 days", "App lock").forEach { s.toggle(it) }
            // Several privacy rows offer "Nobody", so only the first one is toggled.
            s.toggle(compose.onAllNodesWithText("Nobody")[0])
            compose.onNodeWithText("PIN").performTextReplacement("1234")
            click("Set PIN")
            // The PIN counts as set once the stored hash equals `AppPreferences.hashPin` of the
            // entered digits.
            s.waitFor { vm.appLockPinHash.value == AppPreferences.hashPin("1234") }
            s.toggle("Kiswahili")
        }
        AppSession().use { s ->
            val vm = s.open("uid-set-keep", "Settings", firstStart = false, pin = "1234")
            // Waits for a setting known to be toggled before reading the whole theme, so the theme
            // is read only after it has loaded.
            s.waitFor { vm.localThemeConfig.value.lowDataMode }
            val theme = vm.localThemeConfig.value
            // The test expects the "Classic White" choice to be stored as PURE_WHITE and the
            // toggled "Chat Sounds" to read off.
            assertEquals(ChatWallpaperOption.PURE_WHITE to false, theme.chatWallpaper to theme.soundEnabled)
            // Both picked files must have been copied to paths that still exist after the restart.
            assertTrue(File(theme.customWallpaperPath!!).isFile && File(theme.customSplashVideoPath!!).isFile)
            listOf("Light Grey", "Classic White", "JetBrains Mono").forEach { compose.onNodeWithText(it).assertIsSelected() }
            compose.onNodeWithText("No blocked users").assertExists()
            compose.onNodeWithText("Low data mode").assertIsOn()
            compose.onNodeWithText("Auto-delete old videos").assertIsOn()
            click("Privacy")
            compose.onNodeWithText("Ghost mode").assertIsOn()
            compose.onNodeWithText("App lock").assertIsOn()
            compose.onNodeWithText("90 days").assertIsSelected()
            compose.onAllNodesWithText("Nobody")[0].assertIsSelected()
            // Expects both features toggled before the restart to read false.
            assertFalse(vm.featureState.value.spamDetectorEnabled || vm.featureState.value.hiddenPhoneInGroups)
            compose.onNodeWithText("Mipangilio").assertExists()
            click("Business tools")
            compose.onNodeWithText("Ann's Shop").assertExists()
            // A product is listed as name, bullet, price and "UGX".
            compose.onNodeWithText("Tea • 2000 UGX").assertExists()
        }
    }

    @Test
    fun profileAndHiddenOnlineStatusReachOtherUsers() {
        AppSession().use { s ->
            val vm = s.open("uid-prof-a", "Settings", name = "Ann")
            val watched = s.watch(vm.myPublicProfile)
            // Gives null until the watched profile is a Success.
            val profile = { (watched() as? UiState.Success)?.data }
            compose.onNodeWithText("Name").performScrollTo().performTextReplacement("Ann Kato")
            compose.onNodeWithText("About").performScrollTo().performTextReplacement("Tea seller")
            click("Save profile")
            click("Change photo")
            s.pick(png("avatar.png"))
            click("Change banner")
            s.pick(png("banner.png"))
            // Name, photo and banner are saved by separate actions, so all three are awaited
            // together.
            s.waitFor { profile()?.displayName == "Ann Kato" && profile()?.avatarData != null && profile()?.bannerData != null }
            click("Privacy")
            s.toggle("Show when I'm online")
            click("Sign Out")
            // Sign-out has finished once the shared session store is empty.
            s.waitFor { UserSessionStore.session.value == null }
        }
        AppSession().use { s ->
            s.signIn("uid-prof-a", "Ann").setPresence(true)
            s.signIn("uid-prof-b", "Bob")
            val ann = s.onMain { MobiChatRepository(s.app).fetchUserById("uid-prof-a") }!!
            assertEquals("Ann Kato" to "Tea seller", ann.displayName to ann.bio)
            assertTrue(ann.avatarData != null && ann.bannerData != null)
            // The profile must read offline even though `setPresence(true)` was called, because
            // the online status was hidden.
            assertFalse(ann.online)
        }
    }

    /**
     * Builds a row in chat "c1" from sender "u1"; only id, type and size vary.
     */
    private fun message(id: String, type: String, size: Long?) = LocalMessageEntity(
        id = id, chatId = "c1", senderId = "u1", senderName = "Amina", memberUidsJson = "[]", messageType = type,
        ciphertextB64 = "aGk=", ivB64 = "iv", senderPublicKeyB64 = "pk", encryptionScheme = "DIRECT", fileSizeBytes = size, createdAtMs = 1L
    )

    @Test
    fun storageIsFreedAndABackupRestores() {
        clearFileProviderCache()
        AppSession().use { s ->
            val vm = s.open("uid-store", "Settings")
            val dao = MobiChatDatabase.getInstance(s.app).localChatDao()
            runBlocking {
                dao.upsertChat(LocalChatEntity("c1", "DIRECT", "Amina", "hi", "u1", 5L))
                // One text message without a size and one 200 000-byte video.
                dao.upsertMessages(listOf(message("t1", "TEXT", null), message("v1234567", "VIDEO", 200_000L)))
            }
            DeviceVaultManager.autoSaveMediaToPhoneStorage(s.app, "v1234567", "VIDEO", "v.mp4", "video/mp4", ByteArray(200_000))
            DeviceVaultManager.getMediaCacheFile(s.app, "cached", "bin").writeBytes(ByteArray(50_000))
            vm.refreshStorageBreakdown()
            // The cache check uses `>=` because other files may already sit in the cache.
            s.waitFor { vm.storageBreakdown.value.videoBytes == 200_000L && vm.storageBreakdown.value.cacheBytes >= 50_000L }
            // The totals come before the per-chat sizes.
            s.waitFor { compose.onAllNodesWithText("Vid 195.3 KB", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            click("Clear Large Media")
            s.waitFor { vm.storageBreakdown.value.videoBytes == 0L }
            s.waitFor { compose.onAllNodesWithText("Vid 0 B", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
            click("Clear synced cache")
            // Cache clearing is only required to fall below the 50 000 bytes written above.
            s.waitFor { vm.storageBreakdown.value.cacheBytes < 50_000L }

            click("Back up now")
            // The backup is written to the vault folder while the view model's vault list stays
            // empty.
            s.waitFor { vm.vaultFiles.value.isEmpty() && DeviceVaultManager.listVaultFiles(s.app).any { it.name.startsWith("OLI_OTYA_Backup") } }
            val backup = DeviceVaultManager.listVaultFiles(s.app).first { it.name.startsWith("OLI_OTYA_Backup") }
            click("Reset app data")
            click("Reset")
            // Reset has finished once the database returns no messages.
            s.waitFor { runBlocking { dao.getAllMessagesOnce().isEmpty() } }
            click("Restore backup")
            s.pick(Uri.fromFile(backup))
            // Restore must bring back both messages and the chat's title.
            s.waitFor { runBlocking { dao.getAllMessagesOnce().size == 2 && dao.getChatTitleById("c1") == "Amina" } }
        }
    }

    @Test
    fun vaultFilesOpenShareAndDelete() {
        clearFileProviderCache()
        AppSession().use { s ->
            File(s.app.filesDir, "OLI OTYA/Documents/notes.txt").apply { parentFile!!.mkdirs(); writeText("x") }
            val vm = s.open("uid-vault", "Vault")
            s.waitFor { vm.vaultFiles.value.any { it.name == "notes.txt" } }
            // The clickable siblings of the file name are, in order, share, open and delete, as
            // the assertions below show.
            val buttons = compose.onNodeWithText("notes.txt").onParent().onChildren().filter(hasClickAction())
            buttons[1].performClick()
            assertEquals(Intent.ACTION_VIEW, shadowOf(s.app).nextStartedActivity.action)
            buttons[0].performClick()
            // Sharing goes through a chooser, so the SEND intent is read from the chooser's
            // EXTRA_INTENT.
            assertEquals(Intent.ACTION_SEND, shadowOf(s.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
            buttons[2].performClick()
            click("Delete")
            s.waitFor { vm.vaultFiles.value.isEmpty() }
            compose.onNodeWithText("No files yet").assertExists()

            // No MediaStore here: the APK goes through the document picker.
            click("Save APK")
            val exported = ByteArrayOutputStream()
            val target = Uri.parse("content://documents/exported.apk")
            // Bytes written to this content uri are collected in `exported`.
            shadowOf(s.app.contentResolver).registerOutputStream(target, exported)
            s.pick(target)
            s.waitFor { compose.waitForIdle(); ShadowToast.getTextOfLatestToast()?.startsWith("Exported OLI_OTYA_") == true }
            // The export must copy the installed APK byte for byte in length.
            assertEquals(File(s.app.applicationInfo.sourceDir).length(), exported.size().toLong())
        }
    }

    @Test
    fun mySavedListsWhatWasSavedToThePhoneAndDeletes() {
        AppSession().use { s ->
            val vm = s.open("uid-my-saved", "Vault")
            compose.onNodeWithText("Nothing saved yet").assertExists()
            // 64 bytes valued 0 to 63, Base64-encoded without line breaks.
            val photo = android.util.Base64.encodeToString(ByteArray(64) { it.toByte() }, android.util.Base64.NO_WRAP)
            vm.saveStatusMedia(StatusUpdate(id = "st-photo", displayName = "Amina", mediaType = "IMAGE", mediaData = photo, caption = "Sunset"))
            vm.saveStatusSongToMyMusic(StatusUpdate(id = "st-song", displayName = "Amina", songTitle = "Evening Tune", songTrackId = "mobi_chill"))
            s.waitFor { compose.waitForIdle(); shown("Amina's Photo") && shown("\u266A Evening Tune") }
            // `single()` requires exactly one saved-media entry; the saved song is not among them.
            val file = File(SavedMediaManager.savedMedia.value.single().localPath)
            compose.onNodeWithContentDescription("Delete Amina's Photo").performClick()
            s.waitFor { compose.waitForIdle(); !shown("Amina's Photo") }
            // Deleting must remove the file as well as the list entry.
            assertFalse(file.exists())
            assertTrue(SavedMediaManager.savedMedia.value.isEmpty())
            // The song entry survives the photo's deletion.
            compose.onNodeWithText("\u266A Evening Tune").assertExists()
        }
    }

    private fun webView(): WebView {
        compose.waitForIdle()
        // Depth-first search from the decor view that returns the first WebView found; `!!` fails
        // when there is none.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(screen.window.decorView)!!
    }

    @Test
    fun aLinkIsSavedOpenedCopiedAddedToTvUsedAsWallpaperAndDeleted() {
        // A 30×30 PNG served at "/pic.png" by the local test server.
        val out = ByteArrayOutputStream().also { Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        TestHttpServer(mapOf("/pic.png" to out.toByteArray())).use { server ->
            AppSession().use { s ->
                val vm = s.open("uid-links", "Link Browser")
                val theme = s.watch(vm.localThemeConfig)
                val url = server.url("/pic.png")
                compose.onNode(hasSetTextAction() and hasAnySibling(hasText("Go"))).performTextReplacement(url)
                click("Go")
                assertEquals(url, shadowOf(webView()).lastLoadedUrl)
                compose.onNodeWithContentDescription("Save link").performClick()
                // A link to a PNG is saved under the WALLPAPER category.
                assertEquals(LocalLinkCategory.WALLPAPER, vm.localSavedLinks.value.single { it.url == url }.category)
                val page = webView()
                (shadowOf(page).getJavascriptInterface("OzaraBridge") as OzaraBrowserJsBridge).reportPageMedia("[\"$url\", \"ftp://x/y\"]")
                click("Media (1)")
                compose.waitForIdle()
                // Switching to the Media tab destroys the page's WebView.
                assertTrue(shadowOf(page).wasDestroyCalled())
                compose.onNodeWithText("Open").assertExists()

                click("Saved (1)")
                s.toggle("Wallpaper")
                click("📤 Share")
                // Share copies the link's url to the clipboard.
                assertEquals(url, s.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
                click("📺 Add to TV")
                click("Add channel")
                s.waitFor { vm.tvChannels.value.any { it.name == "127.0.0.1 • pic.png" } }
                click("📂 Open")
                // Opening a saved link loads it in a new WebView, found again by `webView()`.
                assertEquals(url, shadowOf(webView()).lastLoadedUrl)
                click("Saved (1)")
                compose.onNodeWithContentDescription("Delete").performClick()
                s.waitFor { vm.localSavedLinks.value.isEmpty() }

                // The page's media item is saved again so that it can be set as the chat
                // wallpaper.
                click("Media (1)")
                click("Save")
                click("Saved (1)")
                click("🖼️ Wallpaper")
                // The wallpaper is set once the theme points to a file that exists.
                s.waitFor { theme()?.customWallpaperPath?.let { File(it).isFile } == true }
            }
        }
    }
}

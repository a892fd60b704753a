/*
 * Covers the on-device vault: media is saved into per-type folders under the files directory,
 * listed, read back, opened or shared, and deleted. It also covers storage totals per type and per
 * chat, cleanup of large media that keeps message text, full backup and restore, and text
 * transcripts. Database tests use fresh in-memory Room databases seeded with one chat holding a
 * text message and a 200 000-byte video message, while vault files on disk persist across tests.
 */
package com.example.storage

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.clearFileProviderCache
import com.example.data.local.DeviceStorageMonitor
import com.example.data.local.LocalChatDao
import com.example.data.local.LocalChatEntity
import com.example.data.local.LocalMessageEntity
import com.example.data.local.MobiChatDatabase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceVaultManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() = clearFileProviderCache()

    /**
     * Each call gives a separate empty database, so export and restore can use different ones.
     */
    private fun freshDao(): LocalChatDao =
        Room.inMemoryDatabaseBuilder(context, MobiChatDatabase::class.java).build().localChatDao()

    /**
     * Only messages given a size get a file name, <id>.mp4.
     */
    private fun message(id: String, chatId: String, type: String, cipher: String, size: Long? = null) = LocalMessageEntity(
        id = id, chatId = chatId, senderId = "u1", senderName = "Amina", memberUidsJson = "[\"u1\",\"u2\"]",
        messageType = type, ciphertextB64 = cipher, ivB64 = "iv", senderPublicKeyB64 = "pk", encryptionScheme = "DIRECT",
        fileName = if (size != null) "$id.mp4" else null, fileSizeBytes = size, createdAtMs = 1_000L
    )

    private suspend fun seed(dao: LocalChatDao) {
        dao.upsertChat(LocalChatEntity("c1", "DIRECT", "Amina", "hello", "u1", 5L))
        dao.upsertMessages(listOf(message("txt111", "c1", "TEXT", "aGVsbG8="), message("vid123456", "c1", "VIDEO", "dmlk", 200_000L)))
    }

    @Test
    fun vaultFilesListOpenAndDelete() {
        val bytes = ByteArray(5000) { 3 }
        val file = DeviceVaultManager.autoSaveMediaToPhoneStorage(context, "m-77", "VIDEO", "clip.mov", "video/quicktime", bytes)!!
        // The saved name is msg_<messageId> plus the original file's extension, .mov here.
        assertEquals(File(context.filesDir, "OLI OTYA/Media/OLI OTYA Video/msg_m-77.mov"), file)
        assertEquals(listOf(file), DeviceVaultManager.listVaultFiles(context))
        assertTrue(DeviceVaultManager.loadLocalSyncedMediaBytes(context, "m-77", "VIDEO", "clip.mov")!!.contentEquals(bytes))

        val vaultFile = VaultFile(file.name, file.name, file.length(), file.lastModified(), file.absolutePath)
        // forceShare false opens the file with ACTION_VIEW, while true starts a chooser wrapping
        // ACTION_SEND.
        DeviceVaultManager.openOrShareVaultFile(context, vaultFile, forceShare = false)
        assertEquals(Intent.ACTION_VIEW, shadowOf(context).nextStartedActivity.action)
        DeviceVaultManager.openOrShareVaultFile(context, vaultFile, forceShare = true)
        val chooser = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)

        // Deleting by file name also removes the file from the synced-media lookup by message id.
        DeviceVaultManager.deleteVaultFile(context, "msg_m-77.mov")
        assertTrue(DeviceVaultManager.listVaultFiles(context).isEmpty())
        assertNull(DeviceVaultManager.loadLocalSyncedMediaBytes(context, "m-77", "VIDEO", "clip.mov"))
        // Empty bytes with no name or MIME type save nothing.
        assertNull(DeviceVaultManager.autoSaveMediaToPhoneStorage(context, "m-78", "IMAGE", null, null, ByteArray(0)))
    }

    @Test
    fun storageBreakdownPerChatUsageAndDeleteLargeMediaKeepingText() = runBlocking {
        val dao = freshDao()
        seed(dao)
        DeviceVaultManager.autoSaveMediaToPhoneStorage(context, "vid123456", "VIDEO", "vid123456.mp4", "video/mp4", ByteArray(200_000))
        DeviceVaultManager.getMediaCacheFile(context, "vid_x", "mp4").writeBytes(ByteArray(1000))

        val breakdown = DeviceVaultManager.computeStorageBreakdown(context)
        assertEquals(200_000L, breakdown.videoBytes)
        assertTrue(breakdown.cacheBytes >= 1000L)
        // Per-chat usage adds the ciphertext lengths, 8 and 4 characters, to the video's 200 000
        // recorded bytes.
        assertEquals(mapOf("c1" to 8L + 4L + 200_000L), DeviceVaultManager.computePerChatStorage(dao))

        // The video counts as large, so its 200 000 bytes are freed and it is flagged
        // mediaCleared, while the text keeps its ciphertext.
        val freed = DeviceStorageMonitor.deleteLargeMediaKeepingText(context, dao, "c1")
        assertEquals(200_000L, freed)
        assertEquals(0L, DeviceVaultManager.computeStorageBreakdown(context).videoBytes)
        val kept = dao.getMessagesForChatOnce("c1")
        assertEquals("aGVsbG8=", kept.single { it.id == "txt111" }.ciphertextB64)
        assertTrue(kept.single { it.id == "vid123456" }.mediaCleared)
        // The cleared video now adds neither ciphertext nor size, which leaves the text's 8.
        assertEquals(mapOf("c1" to 8L), DeviceVaultManager.computePerChatStorage(dao))

        // A small photo stays, both in a chat with no large media and in a cleanup of all chats.
        val photo = DeviceVaultManager.autoSaveMediaToPhoneStorage(context, "img98765", "IMAGE", "img98765.jpg", "image/jpeg", ByteArray(10))!!
        dao.upsertMessages(listOf(message("img98765", "c2", "IMAGE", "aW1n", 10L)))
        // The 10-byte photo is not large, so neither its own chat nor a null chat id, meaning
        // every chat, frees anything.
        assertEquals(0L, DeviceStorageMonitor.deleteLargeMediaKeepingText(context, dao, "c2"))
        assertEquals(0L, DeviceStorageMonitor.deleteLargeMediaKeepingText(context, dao, null))
        assertTrue(photo.exists())
        assertFalse(dao.getMessageById("img98765")!!.mediaCleared)

        // Clearing the synced cache reports at least the 1000 cache bytes written above.
        assertTrue(DeviceVaultManager.clearSyncedCache(context) >= 1000L)
        assertFalse(DeviceVaultManager.getMediaCacheFile(context, "vid_x", "mp4").exists())
    }

    @Test
    fun fullBackupIsRestoredIntoAFreshInstall() = runBlocking {
        val dao = freshDao()
        seed(dao)
        val backup = DeviceVaultManager.exportFullBackupFile(context, dao)!!
        assertTrue(backup.path.contains("OLI OTYA/Backups"))

        val fresh = freshDao()
        // Restore returns the number of chats and messages inserted, one and two here.
        assertEquals(1 to 2, DeviceVaultManager.restoreBackupFromUri(context, Uri.fromFile(backup), fresh))
        assertEquals(dao.getAllLocalChatsOnce(), fresh.getAllLocalChatsOnce())
        assertEquals(dao.getAllMessagesOnce(), fresh.getAllMessagesOnce())

        val notBackup = File(context.cacheDir, "notes.txt").apply { writeText("not a backup") }
        // A file that is not a backup restores zero chats and zero messages.
        assertEquals(0 to 0, DeviceVaultManager.restoreBackupFromUri(context, Uri.fromFile(notBackup), freshDao()))
    }

    /** exportChatAsPdf draws on android.graphics.pdf.PdfDocument, which has no implementation under Robolectric. */
    @Test
    fun chatTranscriptIsExportedToDocuments() {
        val lines = listOf("[May 1, 10:00] Amina: hello", "[May 1, 10:01] Bo: [Photo] beach")
        // The transcript goes to the Documents folder and is returned as a content URI whose last
        // segment is the file name. The file holds a title line, a blank line and then the lines.
        val uri = DeviceVaultManager.exportChatTranscriptToFile(context, "Team Chat", lines)!!
        assertEquals("content", uri.scheme)
        val text = File(context.filesDir, "OLI OTYA/Media/OLI OTYA Documents/${uri.lastPathSegment}").readText()
        assertEquals("OLI OTYA chat: Team Chat\n\n" + lines.joinToString("\n"), text)


        // The same message id appended twice is written once, its newline becomes a space, and the
        // file starts with the chat title.
        repeat(2) { DeviceVaultManager.appendChatTextToPhoneStorage(context, "uni_1", "universal", "Community Chat", "Bo", "hi\nall", 0L) }
        val chatText = File(context.filesDir, "OLI OTYA/Chats/universal.txt").readLines()
        assertEquals("Community Chat", chatText.first())
        assertEquals(1, chatText.count { it.endsWith("[uni_1] Bo: hi all") })
    }
}

/*
 * Checks the saved-media store: chat media and songs are written to per-type folders, kept in an
 * on-disk index and published through state flows, then opened or deleted. One test saves chat
 * media and reloads the index, one downloads a song from a local HTTP server, and one saves a
 * status song, which comes out as a generated WAV tone. Saves return Result, so failures are
 * checked with isFailure.
 */
package com.example.storage

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.example.TestHttpServer
import com.example.clearFileProviderCache
import com.example.data.InternetSong
import com.example.data.StatusUpdate
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SavedMediaManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() = clearFileProviderCache()

    @Test
    fun chatMediaIsSavedToThePhoneAndListedInMySaved() = runBlocking {
        val bytes = ByteArray(3000) { it.toByte() }
        // With no MIME type given, the image is recorded as image/jpeg despite its .png name.
        val entry = SavedMediaManager.saveChatMediaToPhone(context, "abc123xyz", "IMAGE", "beach.png", null, bytes).getOrThrow()

        assertEquals("chat_abc123xyz", entry.id)
        assertEquals("IMAGE", entry.kind)
        assertEquals("CHAT", entry.sourceType)
        assertEquals("image/jpeg", entry.mimeType)
        val file = File(entry.localPath)
        // The name is the original base name, an underscore and the first six characters of the
        // message id, keeping the extension.
        assertEquals(File(context.filesDir, "OLI OTYA/Media/OLI OTYA Images/beach_abc123.png"), file)
        assertTrue(file.readBytes().contentEquals(bytes))
        // The index on disk lists it again after a reload.
        SavedMediaManager.refresh(context)
        // The reloaded entry matches except for sizeBytes, which is now filled with the 3000 bytes
        // on disk.
        assertEquals(listOf(entry.copy(sizeBytes = 3000L)), SavedMediaManager.savedMedia.value.filter { it.id == entry.id })

        SavedMediaManager.openOrShareSavedFile(context, entry.localPath, entry.mimeType)
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("image/jpeg", opened.type)

        // Deleting removes both the file and the flow's entry.
        SavedMediaManager.deleteSavedMedia(context, entry.id)
        assertFalse(file.exists())
        assertTrue(SavedMediaManager.savedMedia.value.none { it.id == entry.id })
        // Empty media bytes make the save fail.
        assertTrue(SavedMediaManager.saveChatMediaToPhone(context, "e1", "VIDEO", null, null, ByteArray(0)).isFailure)
    }

    @Test
    fun internetSongIsSavedToMyMusic() = runBlocking {
        val audio = ByteArray(40_000) { (it % 97).toByte() }
        TestHttpServer(mapOf("/preview.mp3" to audio)).use { server ->
            val song = InternetSong("Nile Sunrise", "Mobi Band", "Afro", server.url("/preview.mp3"), trackId = "t42")
            val saved = SavedMediaManager.saveInternetSongToMyMusic(context, song).getOrThrow()
            assertEquals("song_t42", saved.id)
            assertEquals("Internet Music", saved.fromAuthor)
            // Title and artist are joined, with underscores in place of spaces.
            assertTrue(saved.localPath.endsWith("OLI OTYA Audio/Nile_Sunrise_Mobi_Band.mp3"))
            assertTrue(File(saved.localPath).readBytes().contentEquals(audio))
            assertEquals(saved, SavedMediaManager.savedSongs.value.first())

            // Another song with the same title and artist keeps its own file when the first is deleted.
            val other = SavedMediaManager.saveInternetSongToMyMusic(context, song.copy(trackId = "t43")).getOrThrow()
            SavedMediaManager.deleteSavedSong(context, saved.id)
            assertTrue(File(other.localPath).readBytes().contentEquals(audio))
        }
    }

    @Test
    fun statusSongFallsBackToThePresetToneAndNeedsATitle() = runBlocking {
        val status = StatusUpdate(id = "s9", displayName = "Amina", songTitle = "Chill", songTrackId = "mobi_chill")
        val song = SavedMediaManager.saveSongFromStatus(context, status).getOrThrow()
        val wav = File(song.localPath).readBytes()
        // The RIFF header marks a WAV file.
        assertEquals("RIFF", String(wav, 0, 4))
        // 8 notes of 320 ms at 22050 Hz, 2 bytes a sample, after the 44-byte header.
        assertEquals(44 + 8 * 7056 * 2, wav.size)
        // The status poster's display name becomes the artist, and a status without a song title
        // fails.
        assertEquals("Amina", song.artist)
        assertTrue(SavedMediaManager.saveSongFromStatus(context, StatusUpdate(id = "s10")).isFailure)
    }
}

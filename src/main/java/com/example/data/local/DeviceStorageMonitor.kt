/*
 * Measures how much space the app's chat data takes and how full the device filesystem is,
 * publishes both as one DeviceStorageStatus through a StateFlow, and frees media space while
 * keeping message text. StatFs readings, the database plus its sidecar files, and recursive
 * directory walks feed checkFreeSpaceThreshold and refresh, and both overwrite the shared flow.
 * The cleanup routines delete files on disk, clear media data through LocalChatDao in chunks, and
 * always finish with refresh so observers see the new sizes. A volatile write-failure flag is set
 * by markWriteQuotaExceeded, copied into every new status, and cleared only by
 * deleteLargeMediaKeepingText.
 */
package com.example.data.local

import android.content.Context
import android.os.StatFs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Watches the phone's storage and cleans up local media.
 * 
 * Its main tasks:
 * 1. Measure the phone's free space and the local chat size, and publish the status through a StateFlow
 * 2. Delete large videos and cached media files, but KEEP the text messages
 * 3. Free space by deleting old videos (7 days old by default)
 */
object DeviceStorageMonitor {

    /**
     * The last factor is a Long, so each product is computed as a Long, for example 500 * 1024 *
     * 1024 = 524,288,000 bytes.
     */
    const val WARNING_500MB_BYTES = 500 * 1024 * 1024L  // 500 MB
    const val CRITICAL_200MB_BYTES = 200 * 1024 * 1024L  // 200 MB

    /**
     * The mutable flow stays private and readers get a read-only view, so only this object's
     * methods can publish a status.
     */
    private val _status = MutableStateFlow(DeviceStorageStatus())
    val status: StateFlow<DeviceStorageStatus> = _status.asStateFlow()

    /**
     * Volatile so that a flag set on one thread is seen by the IO coroutine that builds the next
     * status.
     */
    @Volatile
    private var writeFailureFlag: Boolean = false

    private const val DB_NAME = "mobichat_local.db"
    private const val MEDIA_CACHE_DIR = "MobiChatMediaCache"

    data class FsStats(
        val fraction: Float,
        val usedBytes: Long,
        val totalBytes: Long,
        val freeBytes: Long
    )

    /**
     * Measures the file system and the local chat size, and updates the status.
     */
    fun checkFreeSpaceThreshold(context: Context): DeviceStorageStatus {
        /**
         * Runs on the caller's thread, including the directory walks. localChatsBytes already
         * includes dbBytes, because measureLocalChatBytes measures the database again.
         */
        val fs = measureFilesystem(context)
        val dbBytes = measureDbOnlyBytes(context)
        val localChatsBytes = measureLocalChatBytes(context)
        /**
         * toInt truncates the percentage, so a fraction of 0.876 gives 87.6 and then 87.
         */
        val usedPct = (fs.fraction * 100f).toInt().coerceIn(0, 100)
        
        /**
         * The previous status is copied so that fields not measured here, such as
         * localMessageCount, keep the values refresh last set.
         */
        val newStatus = _status.value.copy(
            usedBytes = fs.usedBytes,
            totalBytes = fs.totalBytes,
            freeBytes = fs.freeBytes,
            usedFraction = fs.fraction,
            usedPercent = usedPct,
            chatStorageBytes = localChatsBytes,
            chatsDbBytes = dbBytes,
            writeQuotaExceeded = writeFailureFlag
        )
        _status.value = newStatus
        return newStatus
    }

    /**
     * Updates the status and returns whether the storage is nearly full.
     */
    fun isAlmostFullNow(context: Context): Boolean {
        // The storage is measured again before answering, so the result never rests on an older
        // value cached in the flow.
        val s = checkFreeSpaceThreshold(context)
        return s.isAlmostFull
    }

    /**
     * Sets the write-failure flag and updates the status.
     * Without a context, only the flag is written into the status.
     */
    fun markWriteQuotaExceeded(context: android.content.Context? = null) {
        // The flag is set first so that the status built by checkFreeSpaceThreshold picks it up.
        // Without a context, only the flag field changes and the sizes stay as they were.
        writeFailureFlag = true
        if (context != null) {
            checkFreeSpaceThreshold(context)
        } else {
            _status.value = _status.value.copy(writeQuotaExceeded = true)
        }
    }

    /**
     * Unlike checkFreeSpaceThreshold, this builds a new status instead of copying, so every field
     * is replaced. It runs on Dispatchers.IO.
     */
    suspend fun refresh(context: Context, dao: LocalChatDao): DeviceStorageStatus = withContext(Dispatchers.IO) {
        val fs = measureFilesystem(context)
        val dbBytes = measureDbOnlyBytes(context)
        val localChatsBytes = measureLocalChatBytes(context)
        // If the DAO query throws, the last published count is kept rather than reset to zero.
        val messageCount = try { dao.getMessageCount() } catch (e: Exception) { _status.value.localMessageCount }
        val usedPct = (fs.fraction * 100f).toInt().coerceIn(0, 100)

        val newStatus = DeviceStorageStatus(
            usedBytes = fs.usedBytes,
            totalBytes = fs.totalBytes,
            freeBytes = fs.freeBytes,
            usedFraction = fs.fraction,
            usedPercent = usedPct,
            chatStorageBytes = localChatsBytes,
            chatsDbBytes = dbBytes,
            localMessageCount = messageCount,
            writeQuotaExceeded = writeFailureFlag
        )
        _status.value = newStatus
        newStatus
    }

    /**
     * Clears the media cache and the database's media data of videos older than olderThanDays days.
     *
     * This function clears only **media** (video); the text and the original history are kept.
     */
    suspend fun autoDeleteOldVideosKeepingText(context: Context, dao: LocalChatDao, olderThanDays: Int = 7): Int = withContext(Dispatchers.IO) {
        var mediaClearedCount = 0
        // The multiplication starts from a Long, so large day counts cannot overflow Int. For 7
        // days the offset is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
        val cutoffTimeMs = System.currentTimeMillis() - (olderThanDays.toLong() * 24L * 60L * 60L * 1000L)
        
        try {
            // Files on disk are removed before the database media is cleared, and the message text
            // rows remain.
            val oldVideoMsgIds = dao.getOldVideoMessageIds(cutoffTimeMs)
            if (oldVideoMsgIds.isNotEmpty()) {
                // Only the disk cache is deleted; the message text in the database is kept
                deleteMediaCacheForMessageIds(context, oldVideoMsgIds)
                // The media data in the database is emptied (the text stays)
                for (chunk in oldVideoMsgIds.chunked(300)) {
                    // Chunks of 300 bound the size of each DAO call's id list. The result adds the
                    // counts returned by the DAO to the file deletions counted below, so it mixes
                    // two kinds of count.
                    mediaClearedCount += dao.clearMediaBlobsKeepTextMeta(chunk)
                }
            }

            // 2. Old videos on disk are cleared from the Media directory too
            val videoDir = File(File(context.filesDir, "OLI OTYA/Media"), "OLI OTYA Video")
            // This second pass uses only each file's modification time and not the database. Each
            // successful deletion adds one.
            if (videoDir.exists()) {
                videoDir.listFiles()?.forEach { file ->
                    if (file.isFile && file.lastModified() < cutoffTimeMs) {
                        val deleted = runCatching { file.delete() }.getOrDefault(false)
                        if (deleted) mediaClearedCount++
                    }
                }
            }
        } catch (e: Exception) {
            // Swallowed silently
        }
        
        // The refresh runs even when the cleanup threw, so the published sizes always match what
        // is really on disk.
        refresh(context, dao)
        mediaClearedCount
    }

    /**
     * Frees space by deleting large media files; the text messages are kept.
     * 
     * This function:
     *  - deletes the media files in the disk cache
     *  - clears the media data in the database (the text is kept)
     *  - clears the write-failure flag
     */
    suspend fun deleteLargeMediaKeepingText(context: Context, dao: LocalChatDao, chatId: String? = null, minSizeBytes: Long = 100_000L): Long = withContext(Dispatchers.IO) {
        var totalFreedBytes = 0L
        try {
            // 1. Only the large (>= minSizeBytes) files of the database's media column are found
            val mediaMessageIds = dao.getLargeMediaMessageIds(chatId, minSizeBytes)
            // The Media folders that the app created are checked
            val commonMediaDirs = listOf(
                File(context.filesDir, MEDIA_CACHE_DIR),
                File(File(context.filesDir, "OLI OTYA/Media"), "OLI OTYA Video"),
                File(File(context.filesDir, "OLI OTYA/Media"), "OLI OTYA Images")
            )
            
            // Only these large messages are cleared, so small media is never touched
            if (mediaMessageIds.isNotEmpty()) {
                // Short keys to look for in file names (the first 6 characters of the id)
                val shortKeys = mediaMessageIds.map { it.take(6) }.toSet()

                // A file is kept unless its name contains a 6-character id prefix, and keys under
                // 4 characters never match. For example, id "a1b2c3d4" gives key "a1b2c3", which
                // matches "msg_a1b2c3d4.mp4".
                for (dir in commonMediaDirs) {
                    val fileArr = dir.listFiles() ?: continue
                    for (file in fileArr) {
                        if (!file.isFile) continue
                        // filtering: the file name must contain one of the short keys, for one chat or all
                        val match = shortKeys.any { key -> key.length >= 4 && file.name.contains(key) }
                        if (!match) continue
                        // The length is read before the delete, and bytes count only when the
                        // delete succeeds.
                        val fileLen = file.length()
                        val deleted = runCatching { file.delete() }.getOrDefault(false)
                        if (deleted) totalFreedBytes += fileLen
                    }
                }
                
                // 4. The media data in the database is cleared (the text and metadata are kept)
                for (chunk in mediaMessageIds.chunked(300)) {
                    // The DAO return values are ignored here, so the method's result counts only
                    // the bytes freed on disk.
                    dao.clearMediaBlobsKeepTextMeta(chunk)
                }
            }
        } catch (e: Exception) {
        }
        
        // After the cleanup, the write-failure flag is cleared
        writeFailureFlag = false
        // The flag was cleared just before, even if the cleanup threw, so this refresh publishes
        // writeQuotaExceeded as false.
        refresh(context, dao)
        totalFreedBytes
    }

    /**
     * Clears old videos and media larger than 50 KB; the text messages are kept.
     * Result: the number of videos cleared, plus 1 if large media was freed.
     */
    suspend fun clearOldChats(context: Context, dao: LocalChatDao, keepLatestPerChat: Int = 20): Int {
        // The two passes run one after the other: first by age with a 7-day cutoff, then by size
        // with a 50,000-byte minimum across all chats.
        val videosRemoved = autoDeleteOldVideosKeepingText(context, dao, olderThanDays = 7)
        val freedBytes = deleteLargeMediaKeepingText(context, dao, minSizeBytes = 50_000L)
        // For example, 3 cleared videos plus any freed bytes give 4. The number of bytes itself is
        // not returned.
        return videosRemoved + (if (freedBytes > 0L) 1 else 0)
    }

    // ---------------------------------------------------------------------------------- UTILS ----------------------------------------------------------------------------------

    /**
     * Deletes the media cache files that belong to the given message ids
     */
    fun deleteMediaCacheForMessageIds(context: Context, messageIds: List<String>) {
        if (messageIds.isEmpty()) return

        // 1. The main MobiChatMediaCache directory
        val dirsToScan = mutableListOf(File(context.filesDir, MEDIA_CACHE_DIR))
        
        // 2. Every directory inside OLI OTYA/Media
        val mainMediaRoot = File(context.filesDir, "OLI OTYA/Media")
        if (mainMediaRoot.exists()) {
            // Only the direct subdirectories of the media root are added, so files that sit
            // directly in the root or deeper in the tree are not scanned.
            mainMediaRoot.listFiles()?.filter { it.isDirectory }?.let { dirsToScan.addAll(it) }
        }

        // Full key: file names that start with "msg_<id>."
        val sizeableFileIdKeys = messageIds.map { "msg_$it" }.map { id ->
            id.replace(Regex("[^a-zA-Z0-9._\\-]"), "_").take(60) + "."
        }.toSet()

        // These sanitized ids are cut to 12 characters. The fallback match uses only their first
        // 6, so an id shorter than 6 characters can match only through the full "msg_" prefix.
        val sizableMessageIds = messageIds.map { id ->
            id.replace(Regex("[^a-zA-Z0-9._\\-]"), "_").take(12)
        }.toSet()

        for (dir in dirsToScan) {
            if (!dir.exists()) continue
            val allFiles = dir.listFiles() ?: continue
            
            for (file in allFiles) {
                if (!file.isFile) continue
                
                // The exact prefix is tried first, and a loose match on a 6-character substring
                // anywhere in the name is used only when that fails.
                val fileNameMatch = sizeableFileIdKeys.any { file.name.startsWith(it) }
                if (!fileNameMatch) {
                    val partialMatch = sizableMessageIds.any { id -> id.length >= 6 && file.name.contains(id.take(6)) }
                    if (!partialMatch) continue
                }
                // Failures are ignored and nothing is counted or returned.
                runCatching {
                    file.delete()
                }
            }
        }
    }

    /**
     * Adds up file lengths recursively. A missing directory or a listing that returns null counts
     * as 0 bytes.
     */
    private fun measureDirBytes(dir: File): Long {
        if (!dir.exists()) return 0L
        var size = 0L
        val children = dir.listFiles() ?: return 0L
        for (child in children) {
            size += if (child.isDirectory) measureDirBytes(child) else child.length()
        }
        return size
    }

    private fun measureDbOnlyBytes(context: Context): Long {
        val dbFile = context.getDatabasePath(DB_NAME)
        var total = 0L
        // The -wal and -shm files that SQLite keeps in WAL mode are included, since recent writes
        // can stay in the -wal file until a checkpoint.
        val candidates = listOf(dbFile, File(dbFile.path + "-wal"), File(dbFile.path + "-shm"))
        for (f in candidates) {
            if (f.exists()) {
                total += f.length()
            }
        }
        return total
    }

    private fun measureLocalChatBytes(context: Context): Long {
        var sum = measureDbOnlyBytes(context)
        sum += measureDirBytes(File(context.filesDir, MEDIA_CACHE_DIR))
        // This tree also contains the Media subdirectories that the cleanup routines scan.
        sum += measureDirBytes(File(context.filesDir, "OLI OTYA"))
        return sum
    }

    private fun measureFilesystem(context: Context): FsStats {
        return try {
            val statFs = StatFs(context.filesDir.absolutePath)
            // The total is at least 1 so the division below can never be by zero, and the free
            // bytes are clamped into the range from 0 to total. For example, a 64 GB total with 8
            // GB available gives 56 GB used and a fraction of 0.875.
            val total = statFs.totalBytes.coerceAtLeast(1L)
            val free = statFs.availableBytes.coerceAtLeast(0L).coerceAtMost(total)
            val used = (total - free).coerceAtLeast(0L)
            val fraction = (used.toDouble() / total.toDouble()).toFloat().coerceIn(0f, 1f)
            FsStats(fraction, used, total, free)
        } catch (e: Exception) {
            // If StatFs throws, the device is reported as empty, with 0 bytes used out of
            // 1,000,000,000.
            FsStats(0f, 0L, 1_000_000_000L, 1_000_000_000L)
        }
    }
}

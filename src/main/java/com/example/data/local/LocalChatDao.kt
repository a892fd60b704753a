/*
 * Declares the Room queries over local_chats, local_messages and ozara_config_cache that back the
 * local chat store: Flow observers that re-emit when their tables change, one-shot suspend reads,
 * REPLACE upserts and cleanup queries. Cleanup mostly works in two steps: a select picks message
 * ids by age, type, size or position within a chat, then deleteMessagesByIds or
 * clearMediaBlobsKeepTextMeta acts on that id list. Messages are always read oldest first by
 * createdAtMs, and chats newest first by updatedAtMs.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LocalChatDao {
    @Query("SELECT * FROM local_chats ORDER BY updatedAtMs DESC")
    fun observeLocalChats(): Flow<List<LocalChatEntity>>

    @Query("SELECT * FROM local_messages WHERE chatId = :chatId ORDER BY createdAtMs ASC")
    fun observeMessagesForChat(chatId: String): Flow<List<LocalMessageEntity>>

    /**
     * REPLACE means a row with the same primary key is replaced whole, not merged field by field.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertChat(entity: LocalChatEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertChats(entities: List<LocalChatEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessage(entity: LocalMessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessages(entities: List<LocalMessageEntity>)

    @Query("SELECT title FROM local_chats WHERE id = :chatId LIMIT 1")
    suspend fun getChatTitleById(chatId: String): String?

    @Query("SELECT * FROM local_messages WHERE chatId = :chatId ORDER BY createdAtMs ASC")
    suspend fun getMessagesForChatOnce(chatId: String): List<LocalMessageEntity>

    @Query("SELECT id FROM local_messages WHERE chatId = :chatId ORDER BY createdAtMs ASC")
    suspend fun getMessageIdsForChat(chatId: String): List<String>

    @Query("SELECT * FROM local_messages WHERE id = :id LIMIT 1")
    suspend fun getMessageById(id: String): LocalMessageEntity?

    @Query("SELECT * FROM local_chats ORDER BY updatedAtMs DESC")
    suspend fun getAllLocalChatsOnce(): List<LocalChatEntity>

    @Query("SELECT * FROM local_messages ORDER BY createdAtMs ASC")
    suspend fun getAllMessagesOnce(): List<LocalMessageEntity>

    @Query("DELETE FROM local_messages WHERE chatId = :chatId")
    suspend fun deleteMessagesForChat(chatId: String): Int

    /**
     * Touches only local_chats; the chat's messages are removed by deleteMessagesForChat.
     */
    @Query("DELETE FROM local_chats WHERE id = :chatId")
    suspend fun deleteChat(chatId: String)

    @Query("DELETE FROM local_messages")
    suspend fun clearAllMessages(): Int

    @Query("DELETE FROM local_chats")
    suspend fun clearAllChats(): Int

    @Query("DELETE FROM local_messages WHERE id IN (:ids)")
    suspend fun deleteMessagesByIds(ids: List<String>): Int

    /**
     * Only flips the mediaCleared flag to 1; the rows stay and this statement changes no other
     * column.
     */
    @Query("UPDATE local_messages SET mediaCleared = 1 WHERE id IN (:ids)")
    suspend fun clearMediaBlobsKeepTextMeta(ids: List<String>): Int

    /**
     * The comparison is strict, so a message created exactly at cutoffMs is kept;
     * getMessageIdsOlderThan selects the same set.
     */
    @Query("DELETE FROM local_messages WHERE createdAtMs < :cutoffMs")
    suspend fun deleteMessagesOlderThan(cutoffMs: Long): Int

    @Query("SELECT id FROM local_messages WHERE createdAtMs < :cutoffMs")
    suspend fun getMessageIdsOlderThan(cutoffMs: Long): List<String>

    @Query(
        """
        SELECT id FROM local_messages
        WHERE createdAtMs < :cutoffMs
          AND messageType IN ('video', 'view_once')
        """,
    )
    /**
     * Matches only the literal messageType values 'video' and 'view_once', with the same strict
     * cutoff as the other age queries.
     */
    suspend fun getOldVideoMessageIds(cutoffMs: Long): List<String>

    /**
     * COALESCE counts a null fileSizeBytes as 0, so such messages never pass a minimum of 0 or
     * more.
     */
    @Query("SELECT id FROM local_messages WHERE chatId = :chatId AND COALESCE(fileSizeBytes, 0) > :minSizeBytes ORDER BY createdAtMs ASC")
    suspend fun getLargeMediaMessageIds(chatId: String?, minSizeBytes: Long): List<String>

    // Ids of messages that are not among the newest keepPerChat messages of their chat.
    @Query(
        """
        SELECT id FROM local_messages AS m
        WHERE (
            SELECT COUNT(*) FROM local_messages AS newer
            WHERE newer.chatId = m.chatId AND newer.createdAtMs > m.createdAtMs
        ) >= :keepPerChat
        """,
    )
    /**
     * Example with keepPerChat = 2 and one chat at times 1, 2, 3: the message at 1 has two newer
     * ones and is returned, while 2 and 3 are kept. Equal createdAtMs values do not count as
     * newer, so ties can keep more than keepPerChat rows, and 0 returns every message.
     */
    suspend fun getMessageIdsBeyondLatestPerChat(keepPerChat: Int): List<String>

    @Query("SELECT COUNT(*) FROM local_messages")
    suspend fun getMessageCount(): Int

    /**
     * A row is pending if either deliveryState or messageType is 'vault'; the oldest come first.
     */
    @Query("SELECT * FROM local_messages WHERE deliveryState = 'vault' OR messageType = 'vault' ORDER BY createdAtMs ASC")
    suspend fun getPendingOutboxMessages(): List<LocalMessageEntity>

    /**
     * Uses the same predicate as getPendingOutboxMessages, so the count matches that list's size.
     */
    @Query("SELECT COUNT(*) FROM local_messages WHERE deliveryState = 'vault' OR messageType = 'vault'")
    fun observePendingOutboxCount(): Flow<Int>

    @Query("DELETE FROM local_messages WHERE id = :messageId")
    suspend fun deleteMessageById(messageId: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertOzaraConfigCache(entity: OzaraConfigCacheEntity)

    /**
     * key is backquoted because it is an SQL keyword.
     */
    @Query("SELECT * FROM ozara_config_cache WHERE `key` = :key LIMIT 1")
    suspend fun getOzaraConfigCache(key: String): OzaraConfigCacheEntity?

    @Query("SELECT * FROM local_messages ORDER BY createdAtMs ASC")
    fun observeAllMessages(): Flow<List<LocalMessageEntity>>
}

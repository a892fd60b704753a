/*
 * Implements LocalChatDao on top of a RoomDatabase, moving rows between three SQLite tables
 * (local_messages, local_chats and ozara_config_cache) and their entity classes by binding and
 * reading statement columns by hand. Writes go through three insert adapters whose INSERT OR
 * REPLACE statements bind entity fields in column order, and each write runs in a write
 * transaction opened by performSuspending. One-shot reads run on a read-only connection, while the
 * observe methods return Flows from createFlow that rerun their query whenever a listed table is
 * invalidated. Every query prepares a statement, binds parameters from index 1, resolves column
 * indexes by name, steps through the rows into entities and closes the statement in a finally
 * block. Deletes and the bulk media update report affected rows by reading the connection's change
 * count right after stepping.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room DAO implementation. All state is the database handle passed in, and each method borrows a
 * connection from it only for the length of one call. The warnings suppressed here cover unchecked
 * casts and local names that begin with underscores, which every method below uses.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class LocalChatDao_Impl(
  __db: RoomDatabase,
) : LocalChatDao {
  /**
   * The only shared state. Every read, write and Flow below goes through this database, so all of
   * them share its connection pool and its table-invalidation tracking.
   */
  private val __db: RoomDatabase

  /**
   * Assigns the constructor parameter to the field of the same name. The field must be set before
   * any adapter or method touches it, and this init block runs before any method can be called.
   */
  init {
    this.__db = __db
  }

  /**
   * Writes whole LocalMessageEntity rows. Because of INSERT OR REPLACE, a row whose id already
   * exists is replaced in full. Every column takes the entity's value, so a caller that changes
   * one field must pass an entity that already carries the other current values, or those values
   * are lost.
   */
  private val __insertAdapterOfLocalMessageEntity: EntityInsertAdapter<LocalMessageEntity> =
      object : EntityInsertAdapter<LocalMessageEntity>() {
    // The 39 column names and the 39 placeholders line up one to one. Placeholder n receives
    // whatever bind() puts at index n, so adding, removing or reordering a column means changing
    // this list and every bind index below together.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `local_messages` (`id`,`chatId`,`senderId`,`senderName`,`memberUidsJson`,`messageType`,`ciphertextB64`,`ivB64`,`senderPublicKeyB64`,`encryptionScheme`,`fileName`,`fileMimeType`,`fileSizeBytes`,`audioDurationSec`,`audioUrl`,`waveformJson`,`replyToId`,`replyToSender`,`replyToText`,`viewOnce`,`viewOnceOpenedByJson`,`mediaCleared`,`screenshotAlertBy`,`forwarded`,`forwardCount`,`deliveryState`,`readByUidsJson`,`receivedByUidsJson`,`chunkCount`,`thumbnailB64`,`stickerId`,`gifId`,`reactionsJson`,`pollVotesJson`,`edited`,`editedAtMs`,`disappearAtMs`,`createdAtMs`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds the entity into the prepared insert. Indexes are 1-based and follow the column list
    // exactly: id is 1, fileName is 11 and updatedAtMs is 39. Non-null String fields go straight
    // to bindText, and the nullable fields are checked first.
    protected override fun bind(statement: SQLiteStatement, entity: LocalMessageEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.chatId)
      statement.bindText(3, entity.senderId)
      statement.bindText(4, entity.senderName)
      statement.bindText(5, entity.memberUidsJson)
      statement.bindText(6, entity.messageType)
      statement.bindText(7, entity.ciphertextB64)
      statement.bindText(8, entity.ivB64)
      statement.bindText(9, entity.senderPublicKeyB64)
      statement.bindText(10, entity.encryptionScheme)
      // Nullable fields are copied into a local before the check so the value tested and the value
      // bound are the same read. A null entity field is stored as SQL NULL, not as an empty
      // string, which is what the isNull checks in the read methods rely on.
      val _tmpFileName: String? = entity.fileName
      if (_tmpFileName == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpFileName)
      }
      val _tmpFileMimeType: String? = entity.fileMimeType
      if (_tmpFileMimeType == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpFileMimeType)
      }
      // Numeric nullable fields follow the same pattern but use bindLong. fileSizeBytes stays NULL
      // for rows with no file, and the size filter in getLargeMediaMessageIds never matches a
      // NULL.
      val _tmpFileSizeBytes: Long? = entity.fileSizeBytes
      if (_tmpFileSizeBytes == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, _tmpFileSizeBytes)
      }
      val _tmpAudioDurationSec: Long? = entity.audioDurationSec
      if (_tmpAudioDurationSec == null) {
        statement.bindNull(14)
      } else {
        statement.bindLong(14, _tmpAudioDurationSec)
      }
      val _tmpAudioUrl: String? = entity.audioUrl
      if (_tmpAudioUrl == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpAudioUrl)
      }
      statement.bindText(16, entity.waveformJson)
      val _tmpReplyToId: String? = entity.replyToId
      if (_tmpReplyToId == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpReplyToId)
      }
      val _tmpReplyToSender: String? = entity.replyToSender
      if (_tmpReplyToSender == null) {
        statement.bindNull(18)
      } else {
        statement.bindText(18, _tmpReplyToSender)
      }
      val _tmpReplyToText: String? = entity.replyToText
      if (_tmpReplyToText == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpReplyToText)
      }
      // SQLite has no boolean type, so flags are stored as the integers 1 and 0. The read side
      // turns any non-zero value back into true, so 1 and 0 round-trip to true and false.
      val _tmp: Int = if (entity.viewOnce) 1 else 0
      statement.bindLong(20, _tmp.toLong())
      statement.bindText(21, entity.viewOnceOpenedByJson)
      val _tmp_1: Int = if (entity.mediaCleared) 1 else 0
      statement.bindLong(22, _tmp_1.toLong())
      val _tmpScreenshotAlertBy: String? = entity.screenshotAlertBy
      if (_tmpScreenshotAlertBy == null) {
        statement.bindNull(23)
      } else {
        statement.bindText(23, _tmpScreenshotAlertBy)
      }
      val _tmp_2: Int = if (entity.forwarded) 1 else 0
      statement.bindLong(24, _tmp_2.toLong())
      // forwardCount and chunkCount are non-null Long fields and are bound directly, with no null
      // branch and no conversion.
      statement.bindLong(25, entity.forwardCount)
      statement.bindText(26, entity.deliveryState)
      statement.bindText(27, entity.readByUidsJson)
      statement.bindText(28, entity.receivedByUidsJson)
      statement.bindLong(29, entity.chunkCount)
      val _tmpThumbnailB64: String? = entity.thumbnailB64
      if (_tmpThumbnailB64 == null) {
        statement.bindNull(30)
      } else {
        statement.bindText(30, _tmpThumbnailB64)
      }
      val _tmpStickerId: String? = entity.stickerId
      if (_tmpStickerId == null) {
        statement.bindNull(31)
      } else {
        statement.bindText(31, _tmpStickerId)
      }
      val _tmpGifId: String? = entity.gifId
      if (_tmpGifId == null) {
        statement.bindNull(32)
      } else {
        statement.bindText(32, _tmpGifId)
      }
      statement.bindText(33, entity.reactionsJson)
      statement.bindText(34, entity.pollVotesJson)
      val _tmp_3: Int = if (entity.edited) 1 else 0
      statement.bindLong(35, _tmp_3.toLong())
      val _tmpEditedAtMs: Long? = entity.editedAtMs
      if (_tmpEditedAtMs == null) {
        statement.bindNull(36)
      } else {
        statement.bindLong(36, _tmpEditedAtMs)
      }
      // The three timestamp fields disappearAtMs, createdAtMs and updatedAtMs are non-null and
      // always bound. createdAtMs is the column that every ordering, age cutoff and per-chat
      // retention query in this class compares against.
      statement.bindLong(37, entity.disappearAtMs)
      statement.bindLong(38, entity.createdAtMs)
      statement.bindLong(39, entity.updatedAtMs)
    }
  }

  /**
   * Writes LocalChatEntity rows with INSERT OR REPLACE, so upserting a chat whose id already
   * exists replaces all seven columns. Only lastSenderId may be NULL.
   */
  private val __insertAdapterOfLocalChatEntity: EntityInsertAdapter<LocalChatEntity> =
      object : EntityInsertAdapter<LocalChatEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `local_chats` (`id`,`chatType`,`title`,`lastMessagePreview`,`lastSenderId`,`updatedAtMs`,`memberUidsJson`) VALUES (?,?,?,?,?,?,?)"

    // Binds in column order: id 1, chatType 2, title 3, lastMessagePreview 4, lastSenderId 5,
    // updatedAtMs 6, memberUidsJson 7. updatedAtMs is what observeLocalChats and
    // getAllLocalChatsOnce sort on, newest first.
    protected override fun bind(statement: SQLiteStatement, entity: LocalChatEntity) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.chatType)
      statement.bindText(3, entity.title)
      statement.bindText(4, entity.lastMessagePreview)
      val _tmpLastSenderId: String? = entity.lastSenderId
      if (_tmpLastSenderId == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpLastSenderId)
      }
      statement.bindLong(6, entity.updatedAtMs)
      statement.bindText(7, entity.memberUidsJson)
    }
  }

  /**
   * Stores one JSON payload per key in ozara_config_cache. A second write with the same key
   * replaces the earlier payload and timestamp, so at most one row per key is read back by
   * getOzaraConfigCache.
   */
  private val __insertAdapterOfOzaraConfigCacheEntity:
      EntityInsertAdapter<OzaraConfigCacheEntity> =
      object : EntityInsertAdapter<OzaraConfigCacheEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `ozara_config_cache` (`key`,`payloadJson`,`updatedAtMs`) VALUES (?,?,?)"

    // All three columns are non-null and bound as key, payloadJson, updatedAtMs, matching the
    // column list above.
    protected override fun bind(statement: SQLiteStatement, entity: OzaraConfigCacheEntity) {
      statement.bindText(1, entity.key)
      statement.bindText(2, entity.payloadJson)
      statement.bindLong(3, entity.updatedAtMs)
    }
  }

  /**
   * Runs the message insert adapter inside a write transaction. The first flag passed to
   * performSuspending is false (not read-only) and the second is true (in a transaction). When the
   * transaction ends, observers of local_messages such as observeMessagesForChat and
   * observePendingOutboxCount rerun their queries.
   */
  public override suspend fun upsertMessage(entity: LocalMessageEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocalMessageEntity.insert(_connection, entity)
  }

  /**
   * Inserts the whole list inside one transaction. If any row throws partway through, the
   * transaction is rolled back and none of the rows are kept. Observers see a single invalidation
   * for the batch rather than one per row. An empty list writes nothing.
   */
  public override suspend fun upsertMessages(entities: List<LocalMessageEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocalMessageEntity.insert(_connection, entities)
  }

  /**
   * Upserts one chat row in a write transaction. Only Flows watching local_chats, such as
   * observeLocalChats, are invalidated; message observers are not.
   */
  public override suspend fun upsertChat(entity: LocalChatEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocalChatEntity.insert(_connection, entity)
  }

  /**
   * Batch form of upsertChat. All rows are written or rolled back together under one transaction.
   */
  public override suspend fun upsertChats(entities: List<LocalChatEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocalChatEntity.insert(_connection, entities)
  }

  /**
   * Writes one config cache row in a write transaction. No Flow in this class watches
   * ozara_config_cache, so readers have to call getOzaraConfigCache again to see the new payload.
   */
  public override suspend fun upsertOzaraConfigCache(entity: OzaraConfigCacheEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOzaraConfigCacheEntity.insert(_connection, entity)
  }

  /**
   * Returns a Flow of one chat's messages, oldest first. createFlow runs the query when the Flow
   * is collected and again after any write to local_messages, including writes to rows of other
   * chats, so collectors may receive a list equal to the one before.
   */
  public override fun observeMessagesForChat(chatId: String): Flow<List<LocalMessageEntity>> {
    val _sql: String = "SELECT * FROM local_messages WHERE chatId = ? ORDER BY createdAtMs ASC"
    // The false argument means the query is not wrapped in a transaction. The table array names
    // the only table whose invalidation retriggers the query. Each rerun prepares a fresh
    // statement, and the finally block closes it whether mapping succeeds or throws.
    return createFlow(__db, false, arrayOf("local_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQL parameters are numbered from 1, while result columns read with getText and getLong are
      // numbered from 0.
      var _argIndex: Int = 1
      try {
        // chatId fills the single placeholder, so only rows whose chatId equals it exactly are
        // selected.
        _stmt.bindText(_argIndex, chatId)
        // Column positions are resolved once by name before stepping and then reused for every
        // row. getColumnIndexOrThrow fails the query if a name is absent from the SELECT * result,
        // so renaming a table column without updating these names breaks every message read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfMemberUidsJson: Int = getColumnIndexOrThrow(_stmt, "memberUidsJson")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfCiphertextB64: Int = getColumnIndexOrThrow(_stmt, "ciphertextB64")
        val _columnIndexOfIvB64: Int = getColumnIndexOrThrow(_stmt, "ivB64")
        val _columnIndexOfSenderPublicKeyB64: Int = getColumnIndexOrThrow(_stmt,
            "senderPublicKeyB64")
        val _columnIndexOfEncryptionScheme: Int = getColumnIndexOrThrow(_stmt, "encryptionScheme")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileMimeType: Int = getColumnIndexOrThrow(_stmt, "fileMimeType")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfAudioDurationSec: Int = getColumnIndexOrThrow(_stmt, "audioDurationSec")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfWaveformJson: Int = getColumnIndexOrThrow(_stmt, "waveformJson")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfViewOnceOpenedByJson: Int = getColumnIndexOrThrow(_stmt,
            "viewOnceOpenedByJson")
        val _columnIndexOfMediaCleared: Int = getColumnIndexOrThrow(_stmt, "mediaCleared")
        val _columnIndexOfScreenshotAlertBy: Int = getColumnIndexOrThrow(_stmt, "screenshotAlertBy")
        val _columnIndexOfForwarded: Int = getColumnIndexOrThrow(_stmt, "forwarded")
        val _columnIndexOfForwardCount: Int = getColumnIndexOrThrow(_stmt, "forwardCount")
        val _columnIndexOfDeliveryState: Int = getColumnIndexOrThrow(_stmt, "deliveryState")
        val _columnIndexOfReadByUidsJson: Int = getColumnIndexOrThrow(_stmt, "readByUidsJson")
        val _columnIndexOfReceivedByUidsJson: Int = getColumnIndexOrThrow(_stmt,
            "receivedByUidsJson")
        val _columnIndexOfChunkCount: Int = getColumnIndexOrThrow(_stmt, "chunkCount")
        val _columnIndexOfThumbnailB64: Int = getColumnIndexOrThrow(_stmt, "thumbnailB64")
        val _columnIndexOfStickerId: Int = getColumnIndexOrThrow(_stmt, "stickerId")
        val _columnIndexOfGifId: Int = getColumnIndexOrThrow(_stmt, "gifId")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfPollVotesJson: Int = getColumnIndexOrThrow(_stmt, "pollVotesJson")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfEditedAtMs: Int = getColumnIndexOrThrow(_stmt, "editedAtMs")
        val _columnIndexOfDisappearAtMs: Int = getColumnIndexOrThrow(_stmt, "disappearAtMs")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        // Stays empty when the chat has no stored messages, so collectors receive an empty list
        // rather than null.
        val _result: MutableList<LocalMessageEntity> = mutableListOf()
        // step() advances one row per call and returns false after the last one. Each pass builds
        // one LocalMessageEntity from the current row.
        while (_stmt.step()) {
          val _item: LocalMessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpSenderName: String
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          val _tmpMemberUidsJson: String
          _tmpMemberUidsJson = _stmt.getText(_columnIndexOfMemberUidsJson)
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpCiphertextB64: String
          _tmpCiphertextB64 = _stmt.getText(_columnIndexOfCiphertextB64)
          val _tmpIvB64: String
          _tmpIvB64 = _stmt.getText(_columnIndexOfIvB64)
          val _tmpSenderPublicKeyB64: String
          _tmpSenderPublicKeyB64 = _stmt.getText(_columnIndexOfSenderPublicKeyB64)
          val _tmpEncryptionScheme: String
          _tmpEncryptionScheme = _stmt.getText(_columnIndexOfEncryptionScheme)
          // Nullable columns are tested with isNull before reading, so a stored NULL comes back as
          // a Kotlin null. Non-null columns are read with no such test.
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileMimeType: String?
          if (_stmt.isNull(_columnIndexOfFileMimeType)) {
            _tmpFileMimeType = null
          } else {
            _tmpFileMimeType = _stmt.getText(_columnIndexOfFileMimeType)
          }
          val _tmpFileSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfFileSizeBytes)) {
            _tmpFileSizeBytes = null
          } else {
            _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          }
          val _tmpAudioDurationSec: Long?
          if (_stmt.isNull(_columnIndexOfAudioDurationSec)) {
            _tmpAudioDurationSec = null
          } else {
            _tmpAudioDurationSec = _stmt.getLong(_columnIndexOfAudioDurationSec)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpWaveformJson: String
          _tmpWaveformJson = _stmt.getText(_columnIndexOfWaveformJson)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToSender: String?
          if (_stmt.isNull(_columnIndexOfReplyToSender)) {
            _tmpReplyToSender = null
          } else {
            _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          // Flags are read as Long, narrowed to Int, and anything other than 0 counts as true. A
          // stored 1 gives true and a stored 0 gives false.
          val _tmpViewOnce: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp != 0
          val _tmpViewOnceOpenedByJson: String
          _tmpViewOnceOpenedByJson = _stmt.getText(_columnIndexOfViewOnceOpenedByJson)
          val _tmpMediaCleared: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMediaCleared).toInt()
          _tmpMediaCleared = _tmp_1 != 0
          val _tmpScreenshotAlertBy: String?
          if (_stmt.isNull(_columnIndexOfScreenshotAlertBy)) {
            _tmpScreenshotAlertBy = null
          } else {
            _tmpScreenshotAlertBy = _stmt.getText(_columnIndexOfScreenshotAlertBy)
          }
          val _tmpForwarded: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfForwarded).toInt()
          _tmpForwarded = _tmp_2 != 0
          val _tmpForwardCount: Long
          _tmpForwardCount = _stmt.getLong(_columnIndexOfForwardCount)
          val _tmpDeliveryState: String
          _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState)
          val _tmpReadByUidsJson: String
          _tmpReadByUidsJson = _stmt.getText(_columnIndexOfReadByUidsJson)
          val _tmpReceivedByUidsJson: String
          _tmpReceivedByUidsJson = _stmt.getText(_columnIndexOfReceivedByUidsJson)
          val _tmpChunkCount: Long
          _tmpChunkCount = _stmt.getLong(_columnIndexOfChunkCount)
          val _tmpThumbnailB64: String?
          if (_stmt.isNull(_columnIndexOfThumbnailB64)) {
            _tmpThumbnailB64 = null
          } else {
            _tmpThumbnailB64 = _stmt.getText(_columnIndexOfThumbnailB64)
          }
          val _tmpStickerId: String?
          if (_stmt.isNull(_columnIndexOfStickerId)) {
            _tmpStickerId = null
          } else {
            _tmpStickerId = _stmt.getText(_columnIndexOfStickerId)
          }
          val _tmpGifId: String?
          if (_stmt.isNull(_columnIndexOfGifId)) {
            _tmpGifId = null
          } else {
            _tmpGifId = _stmt.getText(_columnIndexOfGifId)
          }
          val _tmpReactionsJson: String
          _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          val _tmpPollVotesJson: String
          _tmpPollVotesJson = _stmt.getText(_columnIndexOfPollVotesJson)
          val _tmpEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp_3 != 0
          val _tmpEditedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfEditedAtMs)) {
            _tmpEditedAtMs = null
          } else {
            _tmpEditedAtMs = _stmt.getLong(_columnIndexOfEditedAtMs)
          }
          val _tmpDisappearAtMs: Long
          _tmpDisappearAtMs = _stmt.getLong(_columnIndexOfDisappearAtMs)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          // Arguments are passed by position, so their order must follow the LocalMessageEntity
          // constructor parameters. Two fields of the same type swapped here would compile and
          // silently swap data.
          _item = LocalMessageEntity(_tmpId,_tmpChatId,_tmpSenderId,_tmpSenderName,_tmpMemberUidsJson,_tmpMessageType,_tmpCiphertextB64,_tmpIvB64,_tmpSenderPublicKeyB64,_tmpEncryptionScheme,_tmpFileName,_tmpFileMimeType,_tmpFileSizeBytes,_tmpAudioDurationSec,_tmpAudioUrl,_tmpWaveformJson,_tmpReplyToId,_tmpReplyToSender,_tmpReplyToText,_tmpViewOnce,_tmpViewOnceOpenedByJson,_tmpMediaCleared,_tmpScreenshotAlertBy,_tmpForwarded,_tmpForwardCount,_tmpDeliveryState,_tmpReadByUidsJson,_tmpReceivedByUidsJson,_tmpChunkCount,_tmpThumbnailB64,_tmpStickerId,_tmpGifId,_tmpReactionsJson,_tmpPollVotesJson,_tmpEdited,_tmpEditedAtMs,_tmpDisappearAtMs,_tmpCreatedAtMs,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        // The last expression of the block is the value that createFlow emits for this run.
        _result
      } finally {
        // Releases the prepared statement on both normal and exceptional exit. Without this, each
        // rerun of the Flow would leave a statement open on the connection.
        _stmt.close()
      }
    }
  }

  /**
   * Observes the 2000 most recent messages across all chats, newest first, which is the opposite
   * order from the per-chat query. Like the other message Flows, it reruns after any write to
   * local_messages.
   */
  public override fun observeAllMessages(): Flow<List<LocalMessageEntity>> {
    // DESC sorts by createdAtMs before LIMIT is applied, so once the table holds more than 2000
    // rows the oldest ones drop out of the emitted list. Messages sharing the same createdAtMs
    // have no further tie-break.
    val _sql: String = "SELECT * FROM local_messages ORDER BY createdAtMs DESC LIMIT 2000"
    return createFlow(__db, false, arrayOf("local_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfMemberUidsJson: Int = getColumnIndexOrThrow(_stmt, "memberUidsJson")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfCiphertextB64: Int = getColumnIndexOrThrow(_stmt, "ciphertextB64")
        val _columnIndexOfIvB64: Int = getColumnIndexOrThrow(_stmt, "ivB64")
        val _columnIndexOfSenderPublicKeyB64: Int = getColumnIndexOrThrow(_stmt,
            "senderPublicKeyB64")
        val _columnIndexOfEncryptionScheme: Int = getColumnIndexOrThrow(_stmt, "encryptionScheme")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileMimeType: Int = getColumnIndexOrThrow(_stmt, "fileMimeType")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfAudioDurationSec: Int = getColumnIndexOrThrow(_stmt, "audioDurationSec")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfWaveformJson: Int = getColumnIndexOrThrow(_stmt, "waveformJson")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfViewOnceOpenedByJson: Int = getColumnIndexOrThrow(_stmt,
            "viewOnceOpenedByJson")
        val _columnIndexOfMediaCleared: Int = getColumnIndexOrThrow(_stmt, "mediaCleared")
        val _columnIndexOfScreenshotAlertBy: Int = getColumnIndexOrThrow(_stmt, "screenshotAlertBy")
        val _columnIndexOfForwarded: Int = getColumnIndexOrThrow(_stmt, "forwarded")
        val _columnIndexOfForwardCount: Int = getColumnIndexOrThrow(_stmt, "forwardCount")
        val _columnIndexOfDeliveryState: Int = getColumnIndexOrThrow(_stmt, "deliveryState")
        val _columnIndexOfReadByUidsJson: Int = getColumnIndexOrThrow(_stmt, "readByUidsJson")
        val _columnIndexOfReceivedByUidsJson: Int = getColumnIndexOrThrow(_stmt,
            "receivedByUidsJson")
        val _columnIndexOfChunkCount: Int = getColumnIndexOrThrow(_stmt, "chunkCount")
        val _columnIndexOfThumbnailB64: Int = getColumnIndexOrThrow(_stmt, "thumbnailB64")
        val _columnIndexOfStickerId: Int = getColumnIndexOrThrow(_stmt, "stickerId")
        val _columnIndexOfGifId: Int = getColumnIndexOrThrow(_stmt, "gifId")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfPollVotesJson: Int = getColumnIndexOrThrow(_stmt, "pollVotesJson")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfEditedAtMs: Int = getColumnIndexOrThrow(_stmt, "editedAtMs")
        val _columnIndexOfDisappearAtMs: Int = getColumnIndexOrThrow(_stmt, "disappearAtMs")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<LocalMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalMessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpSenderName: String
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          val _tmpMemberUidsJson: String
          _tmpMemberUidsJson = _stmt.getText(_columnIndexOfMemberUidsJson)
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpCiphertextB64: String
          _tmpCiphertextB64 = _stmt.getText(_columnIndexOfCiphertextB64)
          val _tmpIvB64: String
          _tmpIvB64 = _stmt.getText(_columnIndexOfIvB64)
          val _tmpSenderPublicKeyB64: String
          _tmpSenderPublicKeyB64 = _stmt.getText(_columnIndexOfSenderPublicKeyB64)
          val _tmpEncryptionScheme: String
          _tmpEncryptionScheme = _stmt.getText(_columnIndexOfEncryptionScheme)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileMimeType: String?
          if (_stmt.isNull(_columnIndexOfFileMimeType)) {
            _tmpFileMimeType = null
          } else {
            _tmpFileMimeType = _stmt.getText(_columnIndexOfFileMimeType)
          }
          val _tmpFileSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfFileSizeBytes)) {
            _tmpFileSizeBytes = null
          } else {
            _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          }
          val _tmpAudioDurationSec: Long?
          if (_stmt.isNull(_columnIndexOfAudioDurationSec)) {
            _tmpAudioDurationSec = null
          } else {
            _tmpAudioDurationSec = _stmt.getLong(_columnIndexOfAudioDurationSec)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpWaveformJson: String
          _tmpWaveformJson = _stmt.getText(_columnIndexOfWaveformJson)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToSender: String?
          if (_stmt.isNull(_columnIndexOfReplyToSender)) {
            _tmpReplyToSender = null
          } else {
            _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpViewOnce: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp != 0
          val _tmpViewOnceOpenedByJson: String
          _tmpViewOnceOpenedByJson = _stmt.getText(_columnIndexOfViewOnceOpenedByJson)
          val _tmpMediaCleared: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMediaCleared).toInt()
          _tmpMediaCleared = _tmp_1 != 0
          val _tmpScreenshotAlertBy: String?
          if (_stmt.isNull(_columnIndexOfScreenshotAlertBy)) {
            _tmpScreenshotAlertBy = null
          } else {
            _tmpScreenshotAlertBy = _stmt.getText(_columnIndexOfScreenshotAlertBy)
          }
          val _tmpForwarded: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfForwarded).toInt()
          _tmpForwarded = _tmp_2 != 0
          val _tmpForwardCount: Long
          _tmpForwardCount = _stmt.getLong(_columnIndexOfForwardCount)
          val _tmpDeliveryState: String
          _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState)
          val _tmpReadByUidsJson: String
          _tmpReadByUidsJson = _stmt.getText(_columnIndexOfReadByUidsJson)
          val _tmpReceivedByUidsJson: String
          _tmpReceivedByUidsJson = _stmt.getText(_columnIndexOfReceivedByUidsJson)
          val _tmpChunkCount: Long
          _tmpChunkCount = _stmt.getLong(_columnIndexOfChunkCount)
          val _tmpThumbnailB64: String?
          if (_stmt.isNull(_columnIndexOfThumbnailB64)) {
            _tmpThumbnailB64 = null
          } else {
            _tmpThumbnailB64 = _stmt.getText(_columnIndexOfThumbnailB64)
          }
          val _tmpStickerId: String?
          if (_stmt.isNull(_columnIndexOfStickerId)) {
            _tmpStickerId = null
          } else {
            _tmpStickerId = _stmt.getText(_columnIndexOfStickerId)
          }
          val _tmpGifId: String?
          if (_stmt.isNull(_columnIndexOfGifId)) {
            _tmpGifId = null
          } else {
            _tmpGifId = _stmt.getText(_columnIndexOfGifId)
          }
          val _tmpReactionsJson: String
          _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          val _tmpPollVotesJson: String
          _tmpPollVotesJson = _stmt.getText(_columnIndexOfPollVotesJson)
          val _tmpEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp_3 != 0
          val _tmpEditedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfEditedAtMs)) {
            _tmpEditedAtMs = null
          } else {
            _tmpEditedAtMs = _stmt.getLong(_columnIndexOfEditedAtMs)
          }
          val _tmpDisappearAtMs: Long
          _tmpDisappearAtMs = _stmt.getLong(_columnIndexOfDisappearAtMs)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = LocalMessageEntity(_tmpId,_tmpChatId,_tmpSenderId,_tmpSenderName,_tmpMemberUidsJson,_tmpMessageType,_tmpCiphertextB64,_tmpIvB64,_tmpSenderPublicKeyB64,_tmpEncryptionScheme,_tmpFileName,_tmpFileMimeType,_tmpFileSizeBytes,_tmpAudioDurationSec,_tmpAudioUrl,_tmpWaveformJson,_tmpReplyToId,_tmpReplyToSender,_tmpReplyToText,_tmpViewOnce,_tmpViewOnceOpenedByJson,_tmpMediaCleared,_tmpScreenshotAlertBy,_tmpForwarded,_tmpForwardCount,_tmpDeliveryState,_tmpReadByUidsJson,_tmpReceivedByUidsJson,_tmpChunkCount,_tmpThumbnailB64,_tmpStickerId,_tmpGifId,_tmpReactionsJson,_tmpPollVotesJson,_tmpEdited,_tmpEditedAtMs,_tmpDisappearAtMs,_tmpCreatedAtMs,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads one chat's messages once, oldest first, with the same SQL and mapping as
   * observeMessagesForChat but without observing later changes.
   */
  public override suspend fun getMessagesForChatOnce(chatId: String): List<LocalMessageEntity> {
    val _sql: String = "SELECT * FROM local_messages WHERE chatId = ? ORDER BY createdAtMs ASC"
    // The flags true and false request a read-only connection with no transaction. The block's
    // value becomes the suspend function's return value.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, chatId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfMemberUidsJson: Int = getColumnIndexOrThrow(_stmt, "memberUidsJson")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfCiphertextB64: Int = getColumnIndexOrThrow(_stmt, "ciphertextB64")
        val _columnIndexOfIvB64: Int = getColumnIndexOrThrow(_stmt, "ivB64")
        val _columnIndexOfSenderPublicKeyB64: Int = getColumnIndexOrThrow(_stmt,
            "senderPublicKeyB64")
        val _columnIndexOfEncryptionScheme: Int = getColumnIndexOrThrow(_stmt, "encryptionScheme")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileMimeType: Int = getColumnIndexOrThrow(_stmt, "fileMimeType")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfAudioDurationSec: Int = getColumnIndexOrThrow(_stmt, "audioDurationSec")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfWaveformJson: Int = getColumnIndexOrThrow(_stmt, "waveformJson")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfViewOnceOpenedByJson: Int = getColumnIndexOrThrow(_stmt,
            "viewOnceOpenedByJson")
        val _columnIndexOfMediaCleared: Int = getColumnIndexOrThrow(_stmt, "mediaCleared")
        val _columnIndexOfScreenshotAlertBy: Int = getColumnIndexOrThrow(_stmt, "screenshotAlertBy")
        val _columnIndexOfForwarded: Int = getColumnIndexOrThrow(_stmt, "forwarded")
        val _columnIndexOfForwardCount: Int = getColumnIndexOrThrow(_stmt, "forwardCount")
        val _columnIndexOfDeliveryState: Int = getColumnIndexOrThrow(_stmt, "deliveryState")
        val _columnIndexOfReadByUidsJson: Int = getColumnIndexOrThrow(_stmt, "readByUidsJson")
        val _columnIndexOfReceivedByUidsJson: Int = getColumnIndexOrThrow(_stmt,
            "receivedByUidsJson")
        val _columnIndexOfChunkCount: Int = getColumnIndexOrThrow(_stmt, "chunkCount")
        val _columnIndexOfThumbnailB64: Int = getColumnIndexOrThrow(_stmt, "thumbnailB64")
        val _columnIndexOfStickerId: Int = getColumnIndexOrThrow(_stmt, "stickerId")
        val _columnIndexOfGifId: Int = getColumnIndexOrThrow(_stmt, "gifId")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfPollVotesJson: Int = getColumnIndexOrThrow(_stmt, "pollVotesJson")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfEditedAtMs: Int = getColumnIndexOrThrow(_stmt, "editedAtMs")
        val _columnIndexOfDisappearAtMs: Int = getColumnIndexOrThrow(_stmt, "disappearAtMs")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<LocalMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalMessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpSenderName: String
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          val _tmpMemberUidsJson: String
          _tmpMemberUidsJson = _stmt.getText(_columnIndexOfMemberUidsJson)
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpCiphertextB64: String
          _tmpCiphertextB64 = _stmt.getText(_columnIndexOfCiphertextB64)
          val _tmpIvB64: String
          _tmpIvB64 = _stmt.getText(_columnIndexOfIvB64)
          val _tmpSenderPublicKeyB64: String
          _tmpSenderPublicKeyB64 = _stmt.getText(_columnIndexOfSenderPublicKeyB64)
          val _tmpEncryptionScheme: String
          _tmpEncryptionScheme = _stmt.getText(_columnIndexOfEncryptionScheme)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileMimeType: String?
          if (_stmt.isNull(_columnIndexOfFileMimeType)) {
            _tmpFileMimeType = null
          } else {
            _tmpFileMimeType = _stmt.getText(_columnIndexOfFileMimeType)
          }
          val _tmpFileSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfFileSizeBytes)) {
            _tmpFileSizeBytes = null
          } else {
            _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          }
          val _tmpAudioDurationSec: Long?
          if (_stmt.isNull(_columnIndexOfAudioDurationSec)) {
            _tmpAudioDurationSec = null
          } else {
            _tmpAudioDurationSec = _stmt.getLong(_columnIndexOfAudioDurationSec)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpWaveformJson: String
          _tmpWaveformJson = _stmt.getText(_columnIndexOfWaveformJson)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToSender: String?
          if (_stmt.isNull(_columnIndexOfReplyToSender)) {
            _tmpReplyToSender = null
          } else {
            _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpViewOnce: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp != 0
          val _tmpViewOnceOpenedByJson: String
          _tmpViewOnceOpenedByJson = _stmt.getText(_columnIndexOfViewOnceOpenedByJson)
          val _tmpMediaCleared: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMediaCleared).toInt()
          _tmpMediaCleared = _tmp_1 != 0
          val _tmpScreenshotAlertBy: String?
          if (_stmt.isNull(_columnIndexOfScreenshotAlertBy)) {
            _tmpScreenshotAlertBy = null
          } else {
            _tmpScreenshotAlertBy = _stmt.getText(_columnIndexOfScreenshotAlertBy)
          }
          val _tmpForwarded: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfForwarded).toInt()
          _tmpForwarded = _tmp_2 != 0
          val _tmpForwardCount: Long
          _tmpForwardCount = _stmt.getLong(_columnIndexOfForwardCount)
          val _tmpDeliveryState: String
          _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState)
          val _tmpReadByUidsJson: String
          _tmpReadByUidsJson = _stmt.getText(_columnIndexOfReadByUidsJson)
          val _tmpReceivedByUidsJson: String
          _tmpReceivedByUidsJson = _stmt.getText(_columnIndexOfReceivedByUidsJson)
          val _tmpChunkCount: Long
          _tmpChunkCount = _stmt.getLong(_columnIndexOfChunkCount)
          val _tmpThumbnailB64: String?
          if (_stmt.isNull(_columnIndexOfThumbnailB64)) {
            _tmpThumbnailB64 = null
          } else {
            _tmpThumbnailB64 = _stmt.getText(_columnIndexOfThumbnailB64)
          }
          val _tmpStickerId: String?
          if (_stmt.isNull(_columnIndexOfStickerId)) {
            _tmpStickerId = null
          } else {
            _tmpStickerId = _stmt.getText(_columnIndexOfStickerId)
          }
          val _tmpGifId: String?
          if (_stmt.isNull(_columnIndexOfGifId)) {
            _tmpGifId = null
          } else {
            _tmpGifId = _stmt.getText(_columnIndexOfGifId)
          }
          val _tmpReactionsJson: String
          _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          val _tmpPollVotesJson: String
          _tmpPollVotesJson = _stmt.getText(_columnIndexOfPollVotesJson)
          val _tmpEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp_3 != 0
          val _tmpEditedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfEditedAtMs)) {
            _tmpEditedAtMs = null
          } else {
            _tmpEditedAtMs = _stmt.getLong(_columnIndexOfEditedAtMs)
          }
          val _tmpDisappearAtMs: Long
          _tmpDisappearAtMs = _stmt.getLong(_columnIndexOfDisappearAtMs)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = LocalMessageEntity(_tmpId,_tmpChatId,_tmpSenderId,_tmpSenderName,_tmpMemberUidsJson,_tmpMessageType,_tmpCiphertextB64,_tmpIvB64,_tmpSenderPublicKeyB64,_tmpEncryptionScheme,_tmpFileName,_tmpFileMimeType,_tmpFileSizeBytes,_tmpAudioDurationSec,_tmpAudioUrl,_tmpWaveformJson,_tmpReplyToId,_tmpReplyToSender,_tmpReplyToText,_tmpViewOnce,_tmpViewOnceOpenedByJson,_tmpMediaCleared,_tmpScreenshotAlertBy,_tmpForwarded,_tmpForwardCount,_tmpDeliveryState,_tmpReadByUidsJson,_tmpReceivedByUidsJson,_tmpChunkCount,_tmpThumbnailB64,_tmpStickerId,_tmpGifId,_tmpReactionsJson,_tmpPollVotesJson,_tmpEdited,_tmpEditedAtMs,_tmpDisappearAtMs,_tmpCreatedAtMs,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single message by id. The LIMIT 1 query yields at most one row, and the method
   * returns null when no row matches.
   */
  public override suspend fun getMessageById(id: String): LocalMessageEntity? {
    val _sql: String = "SELECT * FROM local_messages WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfMemberUidsJson: Int = getColumnIndexOrThrow(_stmt, "memberUidsJson")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfCiphertextB64: Int = getColumnIndexOrThrow(_stmt, "ciphertextB64")
        val _columnIndexOfIvB64: Int = getColumnIndexOrThrow(_stmt, "ivB64")
        val _columnIndexOfSenderPublicKeyB64: Int = getColumnIndexOrThrow(_stmt,
            "senderPublicKeyB64")
        val _columnIndexOfEncryptionScheme: Int = getColumnIndexOrThrow(_stmt, "encryptionScheme")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileMimeType: Int = getColumnIndexOrThrow(_stmt, "fileMimeType")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfAudioDurationSec: Int = getColumnIndexOrThrow(_stmt, "audioDurationSec")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfWaveformJson: Int = getColumnIndexOrThrow(_stmt, "waveformJson")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfViewOnceOpenedByJson: Int = getColumnIndexOrThrow(_stmt,
            "viewOnceOpenedByJson")
        val _columnIndexOfMediaCleared: Int = getColumnIndexOrThrow(_stmt, "mediaCleared")
        val _columnIndexOfScreenshotAlertBy: Int = getColumnIndexOrThrow(_stmt, "screenshotAlertBy")
        val _columnIndexOfForwarded: Int = getColumnIndexOrThrow(_stmt, "forwarded")
        val _columnIndexOfForwardCount: Int = getColumnIndexOrThrow(_stmt, "forwardCount")
        val _columnIndexOfDeliveryState: Int = getColumnIndexOrThrow(_stmt, "deliveryState")
        val _columnIndexOfReadByUidsJson: Int = getColumnIndexOrThrow(_stmt, "readByUidsJson")
        val _columnIndexOfReceivedByUidsJson: Int = getColumnIndexOrThrow(_stmt,
            "receivedByUidsJson")
        val _columnIndexOfChunkCount: Int = getColumnIndexOrThrow(_stmt, "chunkCount")
        val _columnIndexOfThumbnailB64: Int = getColumnIndexOrThrow(_stmt, "thumbnailB64")
        val _columnIndexOfStickerId: Int = getColumnIndexOrThrow(_stmt, "stickerId")
        val _columnIndexOfGifId: Int = getColumnIndexOrThrow(_stmt, "gifId")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfPollVotesJson: Int = getColumnIndexOrThrow(_stmt, "pollVotesJson")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfEditedAtMs: Int = getColumnIndexOrThrow(_stmt, "editedAtMs")
        val _columnIndexOfDisappearAtMs: Int = getColumnIndexOrThrow(_stmt, "disappearAtMs")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        // Declared without a value and assigned on exactly one of the two branches below, so the
        // compiler checks that both the found and not-found paths set it.
        val _result: LocalMessageEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpSenderName: String
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          val _tmpMemberUidsJson: String
          _tmpMemberUidsJson = _stmt.getText(_columnIndexOfMemberUidsJson)
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpCiphertextB64: String
          _tmpCiphertextB64 = _stmt.getText(_columnIndexOfCiphertextB64)
          val _tmpIvB64: String
          _tmpIvB64 = _stmt.getText(_columnIndexOfIvB64)
          val _tmpSenderPublicKeyB64: String
          _tmpSenderPublicKeyB64 = _stmt.getText(_columnIndexOfSenderPublicKeyB64)
          val _tmpEncryptionScheme: String
          _tmpEncryptionScheme = _stmt.getText(_columnIndexOfEncryptionScheme)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileMimeType: String?
          if (_stmt.isNull(_columnIndexOfFileMimeType)) {
            _tmpFileMimeType = null
          } else {
            _tmpFileMimeType = _stmt.getText(_columnIndexOfFileMimeType)
          }
          val _tmpFileSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfFileSizeBytes)) {
            _tmpFileSizeBytes = null
          } else {
            _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          }
          val _tmpAudioDurationSec: Long?
          if (_stmt.isNull(_columnIndexOfAudioDurationSec)) {
            _tmpAudioDurationSec = null
          } else {
            _tmpAudioDurationSec = _stmt.getLong(_columnIndexOfAudioDurationSec)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpWaveformJson: String
          _tmpWaveformJson = _stmt.getText(_columnIndexOfWaveformJson)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToSender: String?
          if (_stmt.isNull(_columnIndexOfReplyToSender)) {
            _tmpReplyToSender = null
          } else {
            _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpViewOnce: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp != 0
          val _tmpViewOnceOpenedByJson: String
          _tmpViewOnceOpenedByJson = _stmt.getText(_columnIndexOfViewOnceOpenedByJson)
          val _tmpMediaCleared: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMediaCleared).toInt()
          _tmpMediaCleared = _tmp_1 != 0
          val _tmpScreenshotAlertBy: String?
          if (_stmt.isNull(_columnIndexOfScreenshotAlertBy)) {
            _tmpScreenshotAlertBy = null
          } else {
            _tmpScreenshotAlertBy = _stmt.getText(_columnIndexOfScreenshotAlertBy)
          }
          val _tmpForwarded: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfForwarded).toInt()
          _tmpForwarded = _tmp_2 != 0
          val _tmpForwardCount: Long
          _tmpForwardCount = _stmt.getLong(_columnIndexOfForwardCount)
          val _tmpDeliveryState: String
          _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState)
          val _tmpReadByUidsJson: String
          _tmpReadByUidsJson = _stmt.getText(_columnIndexOfReadByUidsJson)
          val _tmpReceivedByUidsJson: String
          _tmpReceivedByUidsJson = _stmt.getText(_columnIndexOfReceivedByUidsJson)
          val _tmpChunkCount: Long
          _tmpChunkCount = _stmt.getLong(_columnIndexOfChunkCount)
          val _tmpThumbnailB64: String?
          if (_stmt.isNull(_columnIndexOfThumbnailB64)) {
            _tmpThumbnailB64 = null
          } else {
            _tmpThumbnailB64 = _stmt.getText(_columnIndexOfThumbnailB64)
          }
          val _tmpStickerId: String?
          if (_stmt.isNull(_columnIndexOfStickerId)) {
            _tmpStickerId = null
          } else {
            _tmpStickerId = _stmt.getText(_columnIndexOfStickerId)
          }
          val _tmpGifId: String?
          if (_stmt.isNull(_columnIndexOfGifId)) {
            _tmpGifId = null
          } else {
            _tmpGifId = _stmt.getText(_columnIndexOfGifId)
          }
          val _tmpReactionsJson: String
          _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          val _tmpPollVotesJson: String
          _tmpPollVotesJson = _stmt.getText(_columnIndexOfPollVotesJson)
          val _tmpEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp_3 != 0
          val _tmpEditedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfEditedAtMs)) {
            _tmpEditedAtMs = null
          } else {
            _tmpEditedAtMs = _stmt.getLong(_columnIndexOfEditedAtMs)
          }
          val _tmpDisappearAtMs: Long
          _tmpDisappearAtMs = _stmt.getLong(_columnIndexOfDisappearAtMs)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result = LocalMessageEntity(_tmpId,_tmpChatId,_tmpSenderId,_tmpSenderName,_tmpMemberUidsJson,_tmpMessageType,_tmpCiphertextB64,_tmpIvB64,_tmpSenderPublicKeyB64,_tmpEncryptionScheme,_tmpFileName,_tmpFileMimeType,_tmpFileSizeBytes,_tmpAudioDurationSec,_tmpAudioUrl,_tmpWaveformJson,_tmpReplyToId,_tmpReplyToSender,_tmpReplyToText,_tmpViewOnce,_tmpViewOnceOpenedByJson,_tmpMediaCleared,_tmpScreenshotAlertBy,_tmpForwarded,_tmpForwardCount,_tmpDeliveryState,_tmpReadByUidsJson,_tmpReceivedByUidsJson,_tmpChunkCount,_tmpThumbnailB64,_tmpStickerId,_tmpGifId,_tmpReactionsJson,_tmpPollVotesJson,_tmpEdited,_tmpEditedAtMs,_tmpDisappearAtMs,_tmpCreatedAtMs,_tmpUpdatedAtMs)
        } else {
          // No row means the id is not stored. Callers get null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every message whose deliveryState is exactly PENDING, oldest first, so a sender
   * working through the list in order keeps each chat's original sequence. Unlike
   * observeAllMessages, the list has no size limit.
   */
  public override suspend fun getPendingOutboxMessages(): List<LocalMessageEntity> {
    // The state is compared with = and no COLLATE clause, which in SQLite is an exact,
    // case-sensitive match: a stored pending or Pending does not count.
    val _sql: String = "SELECT * FROM local_messages WHERE deliveryState = 'PENDING' ORDER BY createdAtMs ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfMemberUidsJson: Int = getColumnIndexOrThrow(_stmt, "memberUidsJson")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfCiphertextB64: Int = getColumnIndexOrThrow(_stmt, "ciphertextB64")
        val _columnIndexOfIvB64: Int = getColumnIndexOrThrow(_stmt, "ivB64")
        val _columnIndexOfSenderPublicKeyB64: Int = getColumnIndexOrThrow(_stmt,
            "senderPublicKeyB64")
        val _columnIndexOfEncryptionScheme: Int = getColumnIndexOrThrow(_stmt, "encryptionScheme")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileMimeType: Int = getColumnIndexOrThrow(_stmt, "fileMimeType")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfAudioDurationSec: Int = getColumnIndexOrThrow(_stmt, "audioDurationSec")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfWaveformJson: Int = getColumnIndexOrThrow(_stmt, "waveformJson")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfViewOnceOpenedByJson: Int = getColumnIndexOrThrow(_stmt,
            "viewOnceOpenedByJson")
        val _columnIndexOfMediaCleared: Int = getColumnIndexOrThrow(_stmt, "mediaCleared")
        val _columnIndexOfScreenshotAlertBy: Int = getColumnIndexOrThrow(_stmt, "screenshotAlertBy")
        val _columnIndexOfForwarded: Int = getColumnIndexOrThrow(_stmt, "forwarded")
        val _columnIndexOfForwardCount: Int = getColumnIndexOrThrow(_stmt, "forwardCount")
        val _columnIndexOfDeliveryState: Int = getColumnIndexOrThrow(_stmt, "deliveryState")
        val _columnIndexOfReadByUidsJson: Int = getColumnIndexOrThrow(_stmt, "readByUidsJson")
        val _columnIndexOfReceivedByUidsJson: Int = getColumnIndexOrThrow(_stmt,
            "receivedByUidsJson")
        val _columnIndexOfChunkCount: Int = getColumnIndexOrThrow(_stmt, "chunkCount")
        val _columnIndexOfThumbnailB64: Int = getColumnIndexOrThrow(_stmt, "thumbnailB64")
        val _columnIndexOfStickerId: Int = getColumnIndexOrThrow(_stmt, "stickerId")
        val _columnIndexOfGifId: Int = getColumnIndexOrThrow(_stmt, "gifId")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfPollVotesJson: Int = getColumnIndexOrThrow(_stmt, "pollVotesJson")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfEditedAtMs: Int = getColumnIndexOrThrow(_stmt, "editedAtMs")
        val _columnIndexOfDisappearAtMs: Int = getColumnIndexOrThrow(_stmt, "disappearAtMs")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<LocalMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalMessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpSenderName: String
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          val _tmpMemberUidsJson: String
          _tmpMemberUidsJson = _stmt.getText(_columnIndexOfMemberUidsJson)
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpCiphertextB64: String
          _tmpCiphertextB64 = _stmt.getText(_columnIndexOfCiphertextB64)
          val _tmpIvB64: String
          _tmpIvB64 = _stmt.getText(_columnIndexOfIvB64)
          val _tmpSenderPublicKeyB64: String
          _tmpSenderPublicKeyB64 = _stmt.getText(_columnIndexOfSenderPublicKeyB64)
          val _tmpEncryptionScheme: String
          _tmpEncryptionScheme = _stmt.getText(_columnIndexOfEncryptionScheme)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileMimeType: String?
          if (_stmt.isNull(_columnIndexOfFileMimeType)) {
            _tmpFileMimeType = null
          } else {
            _tmpFileMimeType = _stmt.getText(_columnIndexOfFileMimeType)
          }
          val _tmpFileSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfFileSizeBytes)) {
            _tmpFileSizeBytes = null
          } else {
            _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          }
          val _tmpAudioDurationSec: Long?
          if (_stmt.isNull(_columnIndexOfAudioDurationSec)) {
            _tmpAudioDurationSec = null
          } else {
            _tmpAudioDurationSec = _stmt.getLong(_columnIndexOfAudioDurationSec)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpWaveformJson: String
          _tmpWaveformJson = _stmt.getText(_columnIndexOfWaveformJson)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToSender: String?
          if (_stmt.isNull(_columnIndexOfReplyToSender)) {
            _tmpReplyToSender = null
          } else {
            _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpViewOnce: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp != 0
          val _tmpViewOnceOpenedByJson: String
          _tmpViewOnceOpenedByJson = _stmt.getText(_columnIndexOfViewOnceOpenedByJson)
          val _tmpMediaCleared: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMediaCleared).toInt()
          _tmpMediaCleared = _tmp_1 != 0
          val _tmpScreenshotAlertBy: String?
          if (_stmt.isNull(_columnIndexOfScreenshotAlertBy)) {
            _tmpScreenshotAlertBy = null
          } else {
            _tmpScreenshotAlertBy = _stmt.getText(_columnIndexOfScreenshotAlertBy)
          }
          val _tmpForwarded: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfForwarded).toInt()
          _tmpForwarded = _tmp_2 != 0
          val _tmpForwardCount: Long
          _tmpForwardCount = _stmt.getLong(_columnIndexOfForwardCount)
          val _tmpDeliveryState: String
          _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState)
          val _tmpReadByUidsJson: String
          _tmpReadByUidsJson = _stmt.getText(_columnIndexOfReadByUidsJson)
          val _tmpReceivedByUidsJson: String
          _tmpReceivedByUidsJson = _stmt.getText(_columnIndexOfReceivedByUidsJson)
          val _tmpChunkCount: Long
          _tmpChunkCount = _stmt.getLong(_columnIndexOfChunkCount)
          val _tmpThumbnailB64: String?
          if (_stmt.isNull(_columnIndexOfThumbnailB64)) {
            _tmpThumbnailB64 = null
          } else {
            _tmpThumbnailB64 = _stmt.getText(_columnIndexOfThumbnailB64)
          }
          val _tmpStickerId: String?
          if (_stmt.isNull(_columnIndexOfStickerId)) {
            _tmpStickerId = null
          } else {
            _tmpStickerId = _stmt.getText(_columnIndexOfStickerId)
          }
          val _tmpGifId: String?
          if (_stmt.isNull(_columnIndexOfGifId)) {
            _tmpGifId = null
          } else {
            _tmpGifId = _stmt.getText(_columnIndexOfGifId)
          }
          val _tmpReactionsJson: String
          _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          val _tmpPollVotesJson: String
          _tmpPollVotesJson = _stmt.getText(_columnIndexOfPollVotesJson)
          val _tmpEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp_3 != 0
          val _tmpEditedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfEditedAtMs)) {
            _tmpEditedAtMs = null
          } else {
            _tmpEditedAtMs = _stmt.getLong(_columnIndexOfEditedAtMs)
          }
          val _tmpDisappearAtMs: Long
          _tmpDisappearAtMs = _stmt.getLong(_columnIndexOfDisappearAtMs)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = LocalMessageEntity(_tmpId,_tmpChatId,_tmpSenderId,_tmpSenderName,_tmpMemberUidsJson,_tmpMessageType,_tmpCiphertextB64,_tmpIvB64,_tmpSenderPublicKeyB64,_tmpEncryptionScheme,_tmpFileName,_tmpFileMimeType,_tmpFileSizeBytes,_tmpAudioDurationSec,_tmpAudioUrl,_tmpWaveformJson,_tmpReplyToId,_tmpReplyToSender,_tmpReplyToText,_tmpViewOnce,_tmpViewOnceOpenedByJson,_tmpMediaCleared,_tmpScreenshotAlertBy,_tmpForwarded,_tmpForwardCount,_tmpDeliveryState,_tmpReadByUidsJson,_tmpReceivedByUidsJson,_tmpChunkCount,_tmpThumbnailB64,_tmpStickerId,_tmpGifId,_tmpReactionsJson,_tmpPollVotesJson,_tmpEdited,_tmpEditedAtMs,_tmpDisappearAtMs,_tmpCreatedAtMs,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of PENDING messages and a new count after every write to local_messages. The
   * count is recomputed even when the write did not touch delivery state.
   */
  public override fun observePendingOutboxCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM local_messages WHERE deliveryState = 'PENDING'"
    return createFlow(__db, false, arrayOf("local_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, so the first branch is the one taken. The zero fallback
        // keeps _result assigned on every path.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is column 0 of the one-column result and is read as a Long, then narrowed to
          // Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all stored messages once across every chat, by the same single-row COUNT(*) read as
   * observePendingOutboxCount.
   */
  public override suspend fun getMessageCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM local_messages"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns ids of messages created strictly before cutoffMs. With a cutoff of 1000, a message at
   * 999 is returned and one at exactly 1000 is not. deleteMessagesOlderThan uses the same
   * comparison.
   */
  public override suspend fun getMessageIdsOlderThan(cutoffMs: Long): List<String> {
    val _sql: String = "SELECT id FROM local_messages WHERE createdAtMs < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, cutoffMs)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only the id column is selected, so it is always at index 0 of each row.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns ids of messages that fall outside the newest keepPerChat messages of their own chat.
   * Each row counts the rows in the same chat that are strictly newer and is returned when that
   * count reaches the limit. For a chat with createdAtMs 10, 20, 30 and 40 and keepPerChat 2, the
   * newer counts are 3, 2, 1 and 0, so the messages at 10 and 20 are returned.
   */
  public override suspend fun getMessageIdsBeyondLatestPerChat(keepPerChat: Int): List<String> {
    // Because the comparison is strict, messages with equal createdAtMs do not count each other as
    // newer. Ties at the boundary can therefore leave more than keepPerChat messages in a chat. A
    // keepPerChat of 0 returns every message, since every count is at least 0.
    val _sql: String = """
        |
        |        SELECT id FROM local_messages m
        |        WHERE (
        |            SELECT COUNT(*) FROM local_messages newer
        |            WHERE newer.chatId = m.chatId AND newer.createdAtMs > m.createdAtMs
        |        ) >= ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The Int is widened to Long for bindLong. This is the only placeholder and takes the
        // right-hand side of the >= comparison.
        _stmt.bindLong(_argIndex, keepPerChat.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the ids of all messages stored for one chat, in no specified order because the query
   * has no ORDER BY.
   */
  public override suspend fun getMessageIdsForChat(chatId: String): List<String> {
    val _sql: String = "SELECT id FROM local_messages WHERE chatId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, chatId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observes up to 100 chats, most recently updated first. The list is driven only by each chat
   * row's own updatedAtMs.
   */
  public override fun observeLocalChats(): Flow<List<LocalChatEntity>> {
    val _sql: String = "SELECT * FROM local_chats ORDER BY updatedAtMs DESC LIMIT 100"
    // Watches only local_chats. Storing a new message does not re-emit this list unless the
    // matching chat row is also upserted.
    return createFlow(__db, false, arrayOf("local_chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatType: Int = getColumnIndexOrThrow(_stmt, "chatType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfLastMessagePreview: Int = getColumnIndexOrThrow(_stmt,
            "lastMessagePreview")
        val _columnIndexOfLastSenderId: Int = getColumnIndexOrThrow(_stmt, "lastSenderId")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _columnIndexOfMemberUidsJson: Int = getColumnIndexOrThrow(_stmt, "memberUidsJson")
        val _result: MutableList<LocalChatEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalChatEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatType: String
          _tmpChatType = _stmt.getText(_columnIndexOfChatType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpLastMessagePreview: String
          _tmpLastMessagePreview = _stmt.getText(_columnIndexOfLastMessagePreview)
          // lastSenderId is the only nullable chat column and comes back as null when stored as
          // NULL.
          val _tmpLastSenderId: String?
          if (_stmt.isNull(_columnIndexOfLastSenderId)) {
            _tmpLastSenderId = null
          } else {
            _tmpLastSenderId = _stmt.getText(_columnIndexOfLastSenderId)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpMemberUidsJson: String
          _tmpMemberUidsJson = _stmt.getText(_columnIndexOfMemberUidsJson)
          // Constructor arguments are positional, in the same order as the chat insert adapter's
          // columns.
          _item = LocalChatEntity(_tmpId,_tmpChatType,_tmpTitle,_tmpLastMessagePreview,_tmpLastSenderId,_tmpUpdatedAtMs,_tmpMemberUidsJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeLocalChats with the same 100-row limit and ordering, so chats beyond
   * the 100 most recently updated are not returned here either.
   */
  public override suspend fun getAllLocalChatsOnce(): List<LocalChatEntity> {
    val _sql: String = "SELECT * FROM local_chats ORDER BY updatedAtMs DESC LIMIT 100"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatType: Int = getColumnIndexOrThrow(_stmt, "chatType")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfLastMessagePreview: Int = getColumnIndexOrThrow(_stmt,
            "lastMessagePreview")
        val _columnIndexOfLastSenderId: Int = getColumnIndexOrThrow(_stmt, "lastSenderId")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _columnIndexOfMemberUidsJson: Int = getColumnIndexOrThrow(_stmt, "memberUidsJson")
        val _result: MutableList<LocalChatEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalChatEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatType: String
          _tmpChatType = _stmt.getText(_columnIndexOfChatType)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpLastMessagePreview: String
          _tmpLastMessagePreview = _stmt.getText(_columnIndexOfLastMessagePreview)
          val _tmpLastSenderId: String?
          if (_stmt.isNull(_columnIndexOfLastSenderId)) {
            _tmpLastSenderId = null
          } else {
            _tmpLastSenderId = _stmt.getText(_columnIndexOfLastSenderId)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpMemberUidsJson: String
          _tmpMemberUidsJson = _stmt.getText(_columnIndexOfMemberUidsJson)
          _item = LocalChatEntity(_tmpId,_tmpChatType,_tmpTitle,_tmpLastMessagePreview,_tmpLastSenderId,_tmpUpdatedAtMs,_tmpMemberUidsJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads only the title column of one chat. Both a missing chat row and a NULL title produce
   * null, and the caller cannot tell the two cases apart.
   */
  public override suspend fun getChatTitleById(chatId: String): String? {
    val _sql: String = "SELECT title FROM local_chats WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, chatId)
        val _result: String?
        if (_stmt.step()) {
          // The single selected column is index 0. A stored NULL is checked for before reading
          // text.
          if (_stmt.isNull(0)) {
            _result = null
          } else {
            _result = _stmt.getText(0)
          }
        } else {
          // No chat has this id.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads every message in the table, oldest first, with no limit. The whole result is built in
   * memory before returning.
   */
  public override suspend fun getAllMessagesOnce(): List<LocalMessageEntity> {
    val _sql: String = "SELECT * FROM local_messages ORDER BY createdAtMs ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfSenderId: Int = getColumnIndexOrThrow(_stmt, "senderId")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfMemberUidsJson: Int = getColumnIndexOrThrow(_stmt, "memberUidsJson")
        val _columnIndexOfMessageType: Int = getColumnIndexOrThrow(_stmt, "messageType")
        val _columnIndexOfCiphertextB64: Int = getColumnIndexOrThrow(_stmt, "ciphertextB64")
        val _columnIndexOfIvB64: Int = getColumnIndexOrThrow(_stmt, "ivB64")
        val _columnIndexOfSenderPublicKeyB64: Int = getColumnIndexOrThrow(_stmt,
            "senderPublicKeyB64")
        val _columnIndexOfEncryptionScheme: Int = getColumnIndexOrThrow(_stmt, "encryptionScheme")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFileMimeType: Int = getColumnIndexOrThrow(_stmt, "fileMimeType")
        val _columnIndexOfFileSizeBytes: Int = getColumnIndexOrThrow(_stmt, "fileSizeBytes")
        val _columnIndexOfAudioDurationSec: Int = getColumnIndexOrThrow(_stmt, "audioDurationSec")
        val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audioUrl")
        val _columnIndexOfWaveformJson: Int = getColumnIndexOrThrow(_stmt, "waveformJson")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToSender: Int = getColumnIndexOrThrow(_stmt, "replyToSender")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfViewOnce: Int = getColumnIndexOrThrow(_stmt, "viewOnce")
        val _columnIndexOfViewOnceOpenedByJson: Int = getColumnIndexOrThrow(_stmt,
            "viewOnceOpenedByJson")
        val _columnIndexOfMediaCleared: Int = getColumnIndexOrThrow(_stmt, "mediaCleared")
        val _columnIndexOfScreenshotAlertBy: Int = getColumnIndexOrThrow(_stmt, "screenshotAlertBy")
        val _columnIndexOfForwarded: Int = getColumnIndexOrThrow(_stmt, "forwarded")
        val _columnIndexOfForwardCount: Int = getColumnIndexOrThrow(_stmt, "forwardCount")
        val _columnIndexOfDeliveryState: Int = getColumnIndexOrThrow(_stmt, "deliveryState")
        val _columnIndexOfReadByUidsJson: Int = getColumnIndexOrThrow(_stmt, "readByUidsJson")
        val _columnIndexOfReceivedByUidsJson: Int = getColumnIndexOrThrow(_stmt,
            "receivedByUidsJson")
        val _columnIndexOfChunkCount: Int = getColumnIndexOrThrow(_stmt, "chunkCount")
        val _columnIndexOfThumbnailB64: Int = getColumnIndexOrThrow(_stmt, "thumbnailB64")
        val _columnIndexOfStickerId: Int = getColumnIndexOrThrow(_stmt, "stickerId")
        val _columnIndexOfGifId: Int = getColumnIndexOrThrow(_stmt, "gifId")
        val _columnIndexOfReactionsJson: Int = getColumnIndexOrThrow(_stmt, "reactionsJson")
        val _columnIndexOfPollVotesJson: Int = getColumnIndexOrThrow(_stmt, "pollVotesJson")
        val _columnIndexOfEdited: Int = getColumnIndexOrThrow(_stmt, "edited")
        val _columnIndexOfEditedAtMs: Int = getColumnIndexOrThrow(_stmt, "editedAtMs")
        val _columnIndexOfDisappearAtMs: Int = getColumnIndexOrThrow(_stmt, "disappearAtMs")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<LocalMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalMessageEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: String
          _tmpChatId = _stmt.getText(_columnIndexOfChatId)
          val _tmpSenderId: String
          _tmpSenderId = _stmt.getText(_columnIndexOfSenderId)
          val _tmpSenderName: String
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          val _tmpMemberUidsJson: String
          _tmpMemberUidsJson = _stmt.getText(_columnIndexOfMemberUidsJson)
          val _tmpMessageType: String
          _tmpMessageType = _stmt.getText(_columnIndexOfMessageType)
          val _tmpCiphertextB64: String
          _tmpCiphertextB64 = _stmt.getText(_columnIndexOfCiphertextB64)
          val _tmpIvB64: String
          _tmpIvB64 = _stmt.getText(_columnIndexOfIvB64)
          val _tmpSenderPublicKeyB64: String
          _tmpSenderPublicKeyB64 = _stmt.getText(_columnIndexOfSenderPublicKeyB64)
          val _tmpEncryptionScheme: String
          _tmpEncryptionScheme = _stmt.getText(_columnIndexOfEncryptionScheme)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpFileMimeType: String?
          if (_stmt.isNull(_columnIndexOfFileMimeType)) {
            _tmpFileMimeType = null
          } else {
            _tmpFileMimeType = _stmt.getText(_columnIndexOfFileMimeType)
          }
          val _tmpFileSizeBytes: Long?
          if (_stmt.isNull(_columnIndexOfFileSizeBytes)) {
            _tmpFileSizeBytes = null
          } else {
            _tmpFileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes)
          }
          val _tmpAudioDurationSec: Long?
          if (_stmt.isNull(_columnIndexOfAudioDurationSec)) {
            _tmpAudioDurationSec = null
          } else {
            _tmpAudioDurationSec = _stmt.getLong(_columnIndexOfAudioDurationSec)
          }
          val _tmpAudioUrl: String?
          if (_stmt.isNull(_columnIndexOfAudioUrl)) {
            _tmpAudioUrl = null
          } else {
            _tmpAudioUrl = _stmt.getText(_columnIndexOfAudioUrl)
          }
          val _tmpWaveformJson: String
          _tmpWaveformJson = _stmt.getText(_columnIndexOfWaveformJson)
          val _tmpReplyToId: String?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getText(_columnIndexOfReplyToId)
          }
          val _tmpReplyToSender: String?
          if (_stmt.isNull(_columnIndexOfReplyToSender)) {
            _tmpReplyToSender = null
          } else {
            _tmpReplyToSender = _stmt.getText(_columnIndexOfReplyToSender)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpViewOnce: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfViewOnce).toInt()
          _tmpViewOnce = _tmp != 0
          val _tmpViewOnceOpenedByJson: String
          _tmpViewOnceOpenedByJson = _stmt.getText(_columnIndexOfViewOnceOpenedByJson)
          val _tmpMediaCleared: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfMediaCleared).toInt()
          _tmpMediaCleared = _tmp_1 != 0
          val _tmpScreenshotAlertBy: String?
          if (_stmt.isNull(_columnIndexOfScreenshotAlertBy)) {
            _tmpScreenshotAlertBy = null
          } else {
            _tmpScreenshotAlertBy = _stmt.getText(_columnIndexOfScreenshotAlertBy)
          }
          val _tmpForwarded: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfForwarded).toInt()
          _tmpForwarded = _tmp_2 != 0
          val _tmpForwardCount: Long
          _tmpForwardCount = _stmt.getLong(_columnIndexOfForwardCount)
          val _tmpDeliveryState: String
          _tmpDeliveryState = _stmt.getText(_columnIndexOfDeliveryState)
          val _tmpReadByUidsJson: String
          _tmpReadByUidsJson = _stmt.getText(_columnIndexOfReadByUidsJson)
          val _tmpReceivedByUidsJson: String
          _tmpReceivedByUidsJson = _stmt.getText(_columnIndexOfReceivedByUidsJson)
          val _tmpChunkCount: Long
          _tmpChunkCount = _stmt.getLong(_columnIndexOfChunkCount)
          val _tmpThumbnailB64: String?
          if (_stmt.isNull(_columnIndexOfThumbnailB64)) {
            _tmpThumbnailB64 = null
          } else {
            _tmpThumbnailB64 = _stmt.getText(_columnIndexOfThumbnailB64)
          }
          val _tmpStickerId: String?
          if (_stmt.isNull(_columnIndexOfStickerId)) {
            _tmpStickerId = null
          } else {
            _tmpStickerId = _stmt.getText(_columnIndexOfStickerId)
          }
          val _tmpGifId: String?
          if (_stmt.isNull(_columnIndexOfGifId)) {
            _tmpGifId = null
          } else {
            _tmpGifId = _stmt.getText(_columnIndexOfGifId)
          }
          val _tmpReactionsJson: String
          _tmpReactionsJson = _stmt.getText(_columnIndexOfReactionsJson)
          val _tmpPollVotesJson: String
          _tmpPollVotesJson = _stmt.getText(_columnIndexOfPollVotesJson)
          val _tmpEdited: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfEdited).toInt()
          _tmpEdited = _tmp_3 != 0
          val _tmpEditedAtMs: Long?
          if (_stmt.isNull(_columnIndexOfEditedAtMs)) {
            _tmpEditedAtMs = null
          } else {
            _tmpEditedAtMs = _stmt.getLong(_columnIndexOfEditedAtMs)
          }
          val _tmpDisappearAtMs: Long
          _tmpDisappearAtMs = _stmt.getLong(_columnIndexOfDisappearAtMs)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = LocalMessageEntity(_tmpId,_tmpChatId,_tmpSenderId,_tmpSenderName,_tmpMemberUidsJson,_tmpMessageType,_tmpCiphertextB64,_tmpIvB64,_tmpSenderPublicKeyB64,_tmpEncryptionScheme,_tmpFileName,_tmpFileMimeType,_tmpFileSizeBytes,_tmpAudioDurationSec,_tmpAudioUrl,_tmpWaveformJson,_tmpReplyToId,_tmpReplyToSender,_tmpReplyToText,_tmpViewOnce,_tmpViewOnceOpenedByJson,_tmpMediaCleared,_tmpScreenshotAlertBy,_tmpForwarded,_tmpForwardCount,_tmpDeliveryState,_tmpReadByUidsJson,_tmpReceivedByUidsJson,_tmpChunkCount,_tmpThumbnailB64,_tmpStickerId,_tmpGifId,_tmpReactionsJson,_tmpPollVotesJson,_tmpEdited,_tmpEditedAtMs,_tmpDisappearAtMs,_tmpCreatedAtMs,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns ids of messages whose messageType is exactly VIDEO and whose createdAtMs is strictly
   * before cutoffMs. Other types and newer videos are left out.
   */
  public override suspend fun getOldVideoMessageIds(cutoffMs: Long): List<String> {
    val _sql: String = "SELECT id FROM local_messages WHERE messageType = 'VIDEO' AND createdAtMs < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, cutoffMs)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns ids of VIDEO and IMAGE messages whose fileSizeBytes is at least minSizeBytes, either
   * within one chat or, when chatId is null, across all chats.
   */
  public override suspend fun getLargeMediaMessageIds(chatId: String?, minSizeBytes: Long):
      List<String> {
    // The same chatId is bound to both of the first two placeholders. When it is null, the first
    // test is true and the chat filter drops out. Rows with a NULL fileSizeBytes never pass the
    // size test, because comparing NULL yields NULL. With a minimum of 5000, a 4999-byte file is
    // excluded and a 5000-byte file is included.
    val _sql: String = "SELECT id FROM local_messages WHERE messageType IN ('VIDEO', 'IMAGE') AND (? IS NULL OR chatId = ?) AND fileSizeBytes >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Null is bound as SQL NULL so that the IS NULL test can see it. Binding text here would
        // leave the filter always on.
        if (chatId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, chatId)
        }
        // Moves on to the second placeholder, the right-hand side of chatId = ?, which receives
        // the same value.
        _argIndex = 2
        if (chatId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, chatId)
        }
        _argIndex = 3
        // The third placeholder is the inclusive lower bound for fileSizeBytes.
        _stmt.bindLong(_argIndex, minSizeBytes)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the cached payload for one key, or null when nothing has been stored under it.
   */
  public override suspend fun getOzaraConfigCache(key: String): OzaraConfigCacheEntity? {
    // The column name key is wrapped in backticks, which makes SQLite read it as an identifier.
    // The placeholder takes the lookup key.
    val _sql: String = "SELECT * FROM ozara_config_cache WHERE `key` = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: OzaraConfigCacheEntity?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          // Rebuilds the entity with key, payloadJson and updatedAtMs in the same order the config
          // adapter binds them.
          _result = OzaraConfigCacheEntity(_tmpKey,_tmpPayloadJson,_tmpUpdatedAtMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes messages created strictly before cutoffMs inside a write transaction and returns how
   * many were removed, which is 0 when none qualify. getMessageIdsOlderThan selects exactly the
   * rows this call would delete.
   */
  public override suspend fun deleteMessagesOlderThan(cutoffMs: Long): Int {
    val _sql: String = "DELETE FROM local_messages WHERE createdAtMs < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, cutoffMs)
        // A DELETE returns no rows, so a single step runs it to completion.
        _stmt.step()
        // Reads the number of rows changed by the statement just stepped on this connection. It
        // has to come after step and before any other write on the same connection, or it would
        // report that write's count instead.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the listed message ids and returns the number of rows removed. Ids that are not stored
   * are ignored, and a duplicated id is deleted once and counted once.
   */
  public override suspend fun deleteMessagesByIds(ids: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM local_messages WHERE id IN (")
    val _inputSize: Int = ids.size
    // Writes one ? per id, separated by commas, so three ids produce IN (?,?,?). The SQL text
    // therefore changes with the list size and is built before the connection is taken. With an
    // empty list the IN list is empty, no row matches, and the result is 0.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Binds the ids in list order to placeholders 1 to n, matching the count written by
        // appendPlaceholders.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every message of one chat and returns the count. The chat's row in local_chats is left
   * in place; deleteChat removes that separately.
   */
  public override suspend fun deleteMessagesForChat(chatId: String): Int {
    val _sql: String = "DELETE FROM local_messages WHERE chatId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, chatId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes a single message by id and returns 1 when it existed or 0 otherwise.
   */
  public override suspend fun deleteMessageById(messageId: String): Int {
    val _sql: String = "DELETE FROM local_messages WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties local_messages and returns the number of rows removed. Chat rows and config cache rows
   * are untouched.
   */
  public override suspend fun clearAllMessages(): Int {
    val _sql: String = "DELETE FROM local_messages"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the chat's row from local_chats. The chat's messages stay unless
   * deleteMessagesForChat is also called. Unlike the other deletes, it reports no count.
   */
  public override suspend fun deleteChat(chatId: String) {
    val _sql: String = "DELETE FROM local_chats WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, chatId)
        // Runs the delete. The change count is never read because the method returns no value.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties local_chats and returns how many rows were removed, leaving all messages in place.
   */
  public override suspend fun clearAllChats(): Int {
    val _sql: String = "DELETE FROM local_chats"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Blanks the ciphertext of the listed messages and marks them as cleared, keeping the rest of
   * each row: sender, reply fields, file name, size, thumbnail and timestamps stay as they were.
   * Returns the number of rows updated, so ids that are not stored do not count.
   */
  public override suspend fun clearMediaBlobsKeepTextMeta(ids: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    // ciphertextB64 is set to an empty string rather than NULL, because the entity reads the
    // column as a non-null String. mediaCleared becomes 1, which the read paths map to true.
    _stringBuilder.append("UPDATE local_messages SET ciphertextB64 = '', mediaCleared = 1 WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        // Counts the rows the UPDATE touched. A row that was already cleared still counts, because
        // its columns are rewritten.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Room looks up this list for type converters this DAO needs. It is empty because every column
   * is bound and read as text, integer or a 0/1 flag directly.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

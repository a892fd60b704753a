/*
 * Defines the Room database behind MobiChatDatabase, with four tables: local messages, local
 * chats, local posts and a keyed config cache. Room asks createOpenDelegate for a delegate that
 * creates the schema on a fresh file, drops it when falling back, and checks on every open that
 * each live table matches the declared columns and indices. The table lists in createAllTables,
 * dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables must all name the
 * same four tables. The two DAO implementations are built lazily on first request and then shared
 * for the life of the database object.
 */
package com.example.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * The suppressions cover the unchecked casts and deprecated or soon-removed Room APIs that the
 * overrides below must use, so they compile without warnings.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MobiChatDatabase_Impl : MobiChatDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to localChatDao still get a
   * single LocalChatDao_Impl bound to this database.
   */
  private val _localChatDao: Lazy<LocalChatDao> = lazy {
    LocalChatDao_Impl(this)
  }

  /**
   * Same pattern as the chat DAO: one LocalPostDao_Impl per database instance, created only when
   * localPostDao is first called.
   */
  private val _localPostDao: Lazy<LocalPostDao> = lazy {
    LocalPostDao_Impl(this)
  }

  /**
   * Builds a new delegate on each call; the object holds no state of its own and works only on the
   * connection Room passes to each hook.
   */
  public override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version, 5; the two strings are the identity hashes Room
    // compares with the one stored in the file to decide whether the schema is unchanged.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5, "b6cf60c37d4b7acb47952324e1215219", "1c61e66ef1279dbbc0d7b7bb3bc35a1f") {
      // Runs only when the database file is new; every statement uses IF NOT EXISTS, so rerunning
      // it on a partly built file does not fail on tables that already exist.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every entity field is a column here; nullable ones omit NOT NULL, such as fileName,
        // editedAtMs and thumbnailB64. The text id is the primary key, so rows are unique by
        // message id. Any change here must match the column map in onValidateSchema, or the next
        // open fails validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_messages` (`id` TEXT NOT NULL, `chatId` TEXT NOT NULL, `senderId` TEXT NOT NULL, `senderName` TEXT NOT NULL, `memberUidsJson` TEXT NOT NULL, `messageType` TEXT NOT NULL, `ciphertextB64` TEXT NOT NULL, `ivB64` TEXT NOT NULL, `senderPublicKeyB64` TEXT NOT NULL, `encryptionScheme` TEXT NOT NULL, `fileName` TEXT, `fileMimeType` TEXT, `fileSizeBytes` INTEGER, `audioDurationSec` INTEGER, `audioUrl` TEXT, `waveformJson` TEXT NOT NULL, `replyToId` TEXT, `replyToSender` TEXT, `replyToText` TEXT, `viewOnce` INTEGER NOT NULL, `viewOnceOpenedByJson` TEXT NOT NULL, `mediaCleared` INTEGER NOT NULL, `screenshotAlertBy` TEXT, `forwarded` INTEGER NOT NULL, `forwardCount` INTEGER NOT NULL, `deliveryState` TEXT NOT NULL, `readByUidsJson` TEXT NOT NULL, `receivedByUidsJson` TEXT NOT NULL, `chunkCount` INTEGER NOT NULL, `thumbnailB64` TEXT, `stickerId` TEXT, `gifId` TEXT, `reactionsJson` TEXT NOT NULL, `pollVotesJson` TEXT NOT NULL, `edited` INTEGER NOT NULL, `editedAtMs` INTEGER, `disappearAtMs` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // A composite index on chatId then createdAtMs serves lookups of one chat's messages in
        // time order without scanning the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_local_messages_chatId_createdAtMs` ON `local_messages` (`chatId`, `createdAtMs`)")
        // A separate index on createdAtMs alone serves time-ordered queries that span all chats,
        // which the composite index cannot serve because its leading column is chatId.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_local_messages_createdAtMs` ON `local_messages` (`createdAtMs`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_chats` (`id` TEXT NOT NULL, `chatType` TEXT NOT NULL, `title` TEXT NOT NULL, `lastMessagePreview` TEXT NOT NULL, `lastSenderId` TEXT, `updatedAtMs` INTEGER NOT NULL, `memberUidsJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_posts` (`id` TEXT NOT NULL, `authorId` TEXT NOT NULL, `authorName` TEXT NOT NULL, `authorUsername` TEXT NOT NULL, `authorAvatarData` TEXT, `verifiedBlackStar` INTEGER NOT NULL, `caption` TEXT NOT NULL, `mediaType` TEXT NOT NULL, `mediaDataB64` TEXT, `songTitle` TEXT, `songArtist` TEXT, `songPreviewUrl` TEXT, `active` INTEGER NOT NULL, `viewerUidsJson` TEXT NOT NULL, `viewCount` INTEGER NOT NULL, `likedByUidsJson` TEXT NOT NULL, `likeCount` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Posts get only a createdAtMs index; they have no per-chat column to group by.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_local_posts_createdAtMs` ON `local_posts` (`createdAtMs`)")
        // The config cache is keyed by a text key with one JSON payload per key, so writing the
        // same key again targets the same primary-key row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ozara_config_cache` (`key` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `updatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        // Room's bookkeeping table holds the schema identity hash so the next open can tell
        // whether the file still matches this schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row at that id, and the hash written is the same string
        // passed as the first hash to the delegate above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b6cf60c37d4b7acb47952324e1215219')")
      }

      // Drops the four entity tables but not room_master_table; Room calls this before
      // createAllTables when it rebuilds the schema destructively.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `local_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `local_chats`")
        connection.execSQL("DROP TABLE IF EXISTS `local_posts`")
        connection.execSQL("DROP TABLE IF EXISTS `ozara_config_cache`")
      }

      // Nothing extra runs after first creation; createAllTables already seeded the identity row.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up the invalidation tracker on each open so later writes to the four tables can
      // notify observers of those tables.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes FTS sync triggers before any migration runs; the shadow-table map in
      // createInvalidationTracker is empty, so no FTS tables are declared here.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No cleanup runs after migrations.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the four tables in a fixed order and returns at the first mismatch, so a broken
      // local_messages hides any problems in later tables until it is fixed.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsLocalMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type affinity, not-null flag, primary-key position (1 for
        // the key, 0 otherwise), default value and origin; for example fileName below passes false
        // because its column is nullable.
        _columnsLocalMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("chatId", TableInfo.Column("chatId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("senderId", TableInfo.Column("senderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("senderName", TableInfo.Column("senderName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("memberUidsJson", TableInfo.Column("memberUidsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("messageType", TableInfo.Column("messageType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("ciphertextB64", TableInfo.Column("ciphertextB64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("ivB64", TableInfo.Column("ivB64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("senderPublicKeyB64", TableInfo.Column("senderPublicKeyB64", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("encryptionScheme", TableInfo.Column("encryptionScheme", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("fileName", TableInfo.Column("fileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("fileMimeType", TableInfo.Column("fileMimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("fileSizeBytes", TableInfo.Column("fileSizeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("audioDurationSec", TableInfo.Column("audioDurationSec", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("audioUrl", TableInfo.Column("audioUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("waveformJson", TableInfo.Column("waveformJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("replyToId", TableInfo.Column("replyToId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("replyToSender", TableInfo.Column("replyToSender", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("replyToText", TableInfo.Column("replyToText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("viewOnce", TableInfo.Column("viewOnce", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("viewOnceOpenedByJson", TableInfo.Column("viewOnceOpenedByJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("mediaCleared", TableInfo.Column("mediaCleared", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("screenshotAlertBy", TableInfo.Column("screenshotAlertBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("forwarded", TableInfo.Column("forwarded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("forwardCount", TableInfo.Column("forwardCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("deliveryState", TableInfo.Column("deliveryState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("readByUidsJson", TableInfo.Column("readByUidsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("receivedByUidsJson", TableInfo.Column("receivedByUidsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("chunkCount", TableInfo.Column("chunkCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("thumbnailB64", TableInfo.Column("thumbnailB64", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("stickerId", TableInfo.Column("stickerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("gifId", TableInfo.Column("gifId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("reactionsJson", TableInfo.Column("reactionsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("pollVotesJson", TableInfo.Column("pollVotesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("edited", TableInfo.Column("edited", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("editedAtMs", TableInfo.Column("editedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("disappearAtMs", TableInfo.Column("disappearAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The empty set means local_messages declares no foreign keys; a live table that has any
        // would fail the equality check.
        val _foreignKeysLocalMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, columns and sort orders; false matches the plain
        // CREATE INDEX above, and both columns are ascending.
        _indicesLocalMessages.add(TableInfo.Index("index_local_messages_chatId_createdAtMs", false, listOf("chatId", "createdAtMs"), listOf("ASC", "ASC")))
        _indicesLocalMessages.add(TableInfo.Index("index_local_messages_createdAtMs", false, listOf("createdAtMs"), listOf("ASC")))
        val _infoLocalMessages: TableInfo = TableInfo("local_messages", _columnsLocalMessages, _foreignKeysLocalMessages, _indicesLocalMessages)
        // Reads the table as it exists in the open file, so the comparison below is against real
        // on-disk state rather than the declaration.
        val _existingLocalMessages: TableInfo = read(connection, "local_messages")
        // TableInfo equality compares columns, foreign keys and indices. If a device file lacked
        // the chunkCount column, the Found block would omit it, and the false result carries both
        // dumps so the difference can be read from the error.
        if (!_infoLocalMessages.equals(_existingLocalMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |local_messages(com.example.data.local.LocalMessageEntity).
              | Expected:
              |${_infoLocalMessages}
              | Found:
              |${_existingLocalMessages}
              """.trimMargin())
        }
        // local_chats declares no indices, so the expected index set stays empty and any extra
        // index in the file makes validation fail.
        val _columnsLocalChats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLocalChats.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalChats.put("chatType", TableInfo.Column("chatType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalChats.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalChats.put("lastMessagePreview", TableInfo.Column("lastMessagePreview", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalChats.put("lastSenderId", TableInfo.Column("lastSenderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalChats.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalChats.put("memberUidsJson", TableInfo.Column("memberUidsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalChats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalChats: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocalChats: TableInfo = TableInfo("local_chats", _columnsLocalChats, _foreignKeysLocalChats, _indicesLocalChats)
        val _existingLocalChats: TableInfo = read(connection, "local_chats")
        if (!_infoLocalChats.equals(_existingLocalChats)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |local_chats(com.example.data.local.LocalChatEntity).
              | Expected:
              |${_infoLocalChats}
              | Found:
              |${_existingLocalChats}
              """.trimMargin())
        }
        // local_posts is checked only after local_messages and local_chats have matched.
        val _columnsLocalPosts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLocalPosts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("authorId", TableInfo.Column("authorId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("authorName", TableInfo.Column("authorName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("authorUsername", TableInfo.Column("authorUsername", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("authorAvatarData", TableInfo.Column("authorAvatarData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("verifiedBlackStar", TableInfo.Column("verifiedBlackStar", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("caption", TableInfo.Column("caption", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("mediaType", TableInfo.Column("mediaType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("mediaDataB64", TableInfo.Column("mediaDataB64", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("songTitle", TableInfo.Column("songTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("songArtist", TableInfo.Column("songArtist", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("songPreviewUrl", TableInfo.Column("songPreviewUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("active", TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("viewerUidsJson", TableInfo.Column("viewerUidsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("viewCount", TableInfo.Column("viewCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("likedByUidsJson", TableInfo.Column("likedByUidsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("likeCount", TableInfo.Column("likeCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("createdAtMs", TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalPosts.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocalPosts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalPosts: MutableSet<TableInfo.Index> = mutableSetOf()
        // Matches the single createdAtMs index created for local_posts in createAllTables.
        _indicesLocalPosts.add(TableInfo.Index("index_local_posts_createdAtMs", false, listOf("createdAtMs"), listOf("ASC")))
        val _infoLocalPosts: TableInfo = TableInfo("local_posts", _columnsLocalPosts, _foreignKeysLocalPosts, _indicesLocalPosts)
        val _existingLocalPosts: TableInfo = read(connection, "local_posts")
        if (!_infoLocalPosts.equals(_existingLocalPosts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |local_posts(com.example.data.local.LocalPostEntity).
              | Expected:
              |${_infoLocalPosts}
              | Found:
              |${_existingLocalPosts}
              """.trimMargin())
        }
        // Three columns with key as the only primary key; like local_chats, this table has no
        // indices or foreign keys.
        val _columnsOzaraConfigCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOzaraConfigCache.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOzaraConfigCache.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOzaraConfigCache.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOzaraConfigCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOzaraConfigCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOzaraConfigCache: TableInfo = TableInfo("ozara_config_cache", _columnsOzaraConfigCache, _foreignKeysOzaraConfigCache, _indicesOzaraConfigCache)
        val _existingOzaraConfigCache: TableInfo = read(connection, "ozara_config_cache")
        if (!_infoOzaraConfigCache.equals(_existingOzaraConfigCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ozara_config_cache(com.example.data.local.OzaraConfigCacheEntity).
              | Expected:
              |${_infoOzaraConfigCache}
              | Found:
              |${_existingOzaraConfigCache}
              """.trimMargin())
        }
        // Reached only when all four tables match; a null message signals success.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty: no FTS shadow tables and no views, so only the four named tables are
   * watched for changes.
   */
  public override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Keep this table list in step with createAllTables; a table left out here would never notify
    // observers when its rows change.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_messages", "local_chats", "local_posts", "ozara_config_cache")
  }

  /**
   * false tells performClear that no foreign keys need handling, which matches the empty
   * foreign-key sets above; only row contents of the four tables are removed and the schema stays.
   */
  public override fun clearAllTables() {
    super.performClear(false, "local_messages", "local_chats", "local_posts", "ozara_config_cache")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs, so Room can check
   * at build time that every required converter was supplied.
   */
  public override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(LocalChatDao::class, LocalChatDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LocalPostDao::class, LocalPostDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty: no auto-migration in this schema needs a spec instance.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so no migrations are produced here and any version upgrade has to come
   * from elsewhere.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first call builds the DAO through the lazy field above; later calls return the same
   * instance.
   */
  public override fun localChatDao(): LocalChatDao = _localChatDao.value

  public override fun localPostDao(): LocalPostDao = _localPostDao.value
}

/*
 * Implements LocalPostDao on Room's connection API, mapping LocalPostEntity to and from the
 * local_posts table. All writes share one insert adapter, built in init, whose bind positions must
 * follow the column list in its INSERT text. Reads prepare a SELECT *, look up each column's index
 * by name, and rebuild entities field by field. Writes run through performSuspending as read-write
 * transactions, getPostById runs read-only, and observeAllPosts returns a Flow that Room re-runs
 * whenever local_posts changes. Every prepared statement is closed in a finally block, so an
 * exception thrown while binding or reading does not leave it open.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class LocalPostDao_Impl(
  __db: RoomDatabase,
) : LocalPostDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by both upsert methods, so the INSERT text and its binding logic
   * live in one place.
   */
  private val __insertAdapterOfLocalPostEntity: EntityInsertAdapter<LocalPostEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfLocalPostEntity = object : EntityInsertAdapter<LocalPostEntity>() {
      // OR REPLACE makes SQLite delete any existing row that breaks a uniqueness constraint and
      // insert the new one, so every column is overwritten rather than merged; the nineteen
      // placeholders line up one-to-one with the nineteen listed columns.
      override fun createQuery(): String = "INSERT OR REPLACE INTO `local_posts` (`id`,`authorId`,`authorName`,`authorUsername`,`authorAvatarData`,`verifiedBlackStar`,`caption`,`mediaType`,`mediaDataB64`,`songTitle`,`songArtist`,`songPreviewUrl`,`active`,`viewerUidsJson`,`viewCount`,`likedByUidsJson`,`likeCount`,`createdAtMs`,`updatedAtMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions are 1-based and follow the column list in createQuery, so adding, removing or
      // reordering a column means changing both the INSERT text and every index here.
      protected override fun bind(statement: SQLiteStatement, entity: LocalPostEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.authorId)
        statement.bindText(3, entity.authorName)
        statement.bindText(4, entity.authorUsername)
        // Nullable fields are bound as SQL NULL rather than as text, which is what lets the read
        // paths tell them apart with isNull.
        val _tmpAuthorAvatarData: String? = entity.authorAvatarData
        if (_tmpAuthorAvatarData == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpAuthorAvatarData)
        }
        // Booleans are stored as integers: true is written as 1 and false as 0, and the readers
        // decode any nonzero value as true.
        val _tmp: Int = if (entity.verifiedBlackStar) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.caption)
        statement.bindText(8, entity.mediaType)
        val _tmpMediaDataB64: String? = entity.mediaDataB64
        if (_tmpMediaDataB64 == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpMediaDataB64)
        }
        val _tmpSongTitle: String? = entity.songTitle
        if (_tmpSongTitle == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSongTitle)
        }
        val _tmpSongArtist: String? = entity.songArtist
        if (_tmpSongArtist == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpSongArtist)
        }
        val _tmpSongPreviewUrl: String? = entity.songPreviewUrl
        if (_tmpSongPreviewUrl == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpSongPreviewUrl)
        }
        val _tmp_1: Int = if (entity.active) 1 else 0
        statement.bindLong(13, _tmp_1.toLong())
        statement.bindText(14, entity.viewerUidsJson)
        // Counts and millisecond timestamps are bound as 64-bit integers and read back with
        // getLong, so no narrowing happens on this path.
        statement.bindLong(15, entity.viewCount)
        statement.bindText(16, entity.likedByUidsJson)
        statement.bindLong(17, entity.likeCount)
        statement.bindLong(18, entity.createdAtMs)
        statement.bindLong(19, entity.updatedAtMs)
      }
    }
  }

  /**
   * Runs read-write inside a transaction; because of OR REPLACE, calling it with a post whose key
   * already exists replaces the stored row instead of failing.
   */
  public override suspend fun upsertPost(post: LocalPostEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocalPostEntity.insert(_connection, post)
  }

  /**
   * The whole list is inserted in one transaction, so an exception on any element rolls back the
   * batch; if the list holds two posts with the same key, the later one replaces the earlier, and
   * an empty list writes nothing.
   */
  public override suspend fun upsertPosts(posts: List<LocalPostEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocalPostEntity.insert(_connection, posts)
  }

  public override fun observeAllPosts(): Flow<List<LocalPostEntity>> {
    // Only rows with active = 1 are returned, newest createdAtMs first, capped at 200; rows
    // sharing the same createdAtMs have no defined order among themselves.
    val _sql: String = "SELECT * FROM local_posts WHERE active = 1 ORDER BY createdAtMs DESC LIMIT 200"
    // The false argument means the query is not wrapped in a transaction; listing local_posts
    // makes Room run the block again and emit a fresh list after each committed change to that
    // table.
    return createFlow(__db, false, arrayOf("local_posts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are found by name because SELECT * returns the table's real column order; a
        // column missing from the result makes getColumnIndexOrThrow throw instead of reading the
        // wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAuthorId: Int = getColumnIndexOrThrow(_stmt, "authorId")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
        val _columnIndexOfAuthorUsername: Int = getColumnIndexOrThrow(_stmt, "authorUsername")
        val _columnIndexOfAuthorAvatarData: Int = getColumnIndexOrThrow(_stmt, "authorAvatarData")
        val _columnIndexOfVerifiedBlackStar: Int = getColumnIndexOrThrow(_stmt, "verifiedBlackStar")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfMediaDataB64: Int = getColumnIndexOrThrow(_stmt, "mediaDataB64")
        val _columnIndexOfSongTitle: Int = getColumnIndexOrThrow(_stmt, "songTitle")
        val _columnIndexOfSongArtist: Int = getColumnIndexOrThrow(_stmt, "songArtist")
        val _columnIndexOfSongPreviewUrl: Int = getColumnIndexOrThrow(_stmt, "songPreviewUrl")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfViewerUidsJson: Int = getColumnIndexOrThrow(_stmt, "viewerUidsJson")
        val _columnIndexOfViewCount: Int = getColumnIndexOrThrow(_stmt, "viewCount")
        val _columnIndexOfLikedByUidsJson: Int = getColumnIndexOrThrow(_stmt, "likedByUidsJson")
        val _columnIndexOfLikeCount: Int = getColumnIndexOrThrow(_stmt, "likeCount")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: MutableList<LocalPostEntity> = mutableListOf()
        // Each step moves to the next row until the result is used up; an empty table, or one with
        // no active rows, yields an empty list rather than null.
        while (_stmt.step()) {
          val _item: LocalPostEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAuthorId: String
          _tmpAuthorId = _stmt.getText(_columnIndexOfAuthorId)
          val _tmpAuthorName: String
          _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          val _tmpAuthorUsername: String
          _tmpAuthorUsername = _stmt.getText(_columnIndexOfAuthorUsername)
          val _tmpAuthorAvatarData: String?
          if (_stmt.isNull(_columnIndexOfAuthorAvatarData)) {
            _tmpAuthorAvatarData = null
          } else {
            _tmpAuthorAvatarData = _stmt.getText(_columnIndexOfAuthorAvatarData)
          }
          val _tmpVerifiedBlackStar: Boolean
          val _tmp: Int
          // The 0/1 integer written by bind is turned back into a Boolean by comparing with zero,
          // for example 1 becomes true and 0 becomes false.
          _tmp = _stmt.getLong(_columnIndexOfVerifiedBlackStar).toInt()
          _tmpVerifiedBlackStar = _tmp != 0
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpMediaDataB64: String?
          if (_stmt.isNull(_columnIndexOfMediaDataB64)) {
            _tmpMediaDataB64 = null
          } else {
            _tmpMediaDataB64 = _stmt.getText(_columnIndexOfMediaDataB64)
          }
          val _tmpSongTitle: String?
          if (_stmt.isNull(_columnIndexOfSongTitle)) {
            _tmpSongTitle = null
          } else {
            _tmpSongTitle = _stmt.getText(_columnIndexOfSongTitle)
          }
          val _tmpSongArtist: String?
          if (_stmt.isNull(_columnIndexOfSongArtist)) {
            _tmpSongArtist = null
          } else {
            _tmpSongArtist = _stmt.getText(_columnIndexOfSongArtist)
          }
          val _tmpSongPreviewUrl: String?
          if (_stmt.isNull(_columnIndexOfSongPreviewUrl)) {
            _tmpSongPreviewUrl = null
          } else {
            _tmpSongPreviewUrl = _stmt.getText(_columnIndexOfSongPreviewUrl)
          }
          val _tmpActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfActive).toInt()
          // The active flag is decoded the same way, so every row reaching this line was stored
          // with active = 1 and decodes as true.
          _tmpActive = _tmp_1 != 0
          val _tmpViewerUidsJson: String
          _tmpViewerUidsJson = _stmt.getText(_columnIndexOfViewerUidsJson)
          val _tmpViewCount: Long
          _tmpViewCount = _stmt.getLong(_columnIndexOfViewCount)
          val _tmpLikedByUidsJson: String
          _tmpLikedByUidsJson = _stmt.getText(_columnIndexOfLikedByUidsJson)
          val _tmpLikeCount: Long
          _tmpLikeCount = _stmt.getLong(_columnIndexOfLikeCount)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          // Arguments are passed by position in the same order as the columns, so this call must
          // change whenever the entity's constructor order changes.
          _item = LocalPostEntity(_tmpId,_tmpAuthorId,_tmpAuthorName,_tmpAuthorUsername,_tmpAuthorAvatarData,_tmpVerifiedBlackStar,_tmpCaption,_tmpMediaType,_tmpMediaDataB64,_tmpSongTitle,_tmpSongArtist,_tmpSongPreviewUrl,_tmpActive,_tmpViewerUidsJson,_tmpViewCount,_tmpLikedByUidsJson,_tmpLikeCount,_tmpCreatedAtMs,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement whether the loop finished or a read threw.
        _stmt.close()
      }
    }
  }

  /**
   * Read-only and outside a transaction; binds postId as the only parameter and returns the
   * matching row, or null when no row has that id.
   */
  public override suspend fun getPostById(postId: String): LocalPostEntity? {
    val _sql: String = "SELECT * FROM local_posts WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, postId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAuthorId: Int = getColumnIndexOrThrow(_stmt, "authorId")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
        val _columnIndexOfAuthorUsername: Int = getColumnIndexOrThrow(_stmt, "authorUsername")
        val _columnIndexOfAuthorAvatarData: Int = getColumnIndexOrThrow(_stmt, "authorAvatarData")
        val _columnIndexOfVerifiedBlackStar: Int = getColumnIndexOrThrow(_stmt, "verifiedBlackStar")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfMediaType: Int = getColumnIndexOrThrow(_stmt, "mediaType")
        val _columnIndexOfMediaDataB64: Int = getColumnIndexOrThrow(_stmt, "mediaDataB64")
        val _columnIndexOfSongTitle: Int = getColumnIndexOrThrow(_stmt, "songTitle")
        val _columnIndexOfSongArtist: Int = getColumnIndexOrThrow(_stmt, "songArtist")
        val _columnIndexOfSongPreviewUrl: Int = getColumnIndexOrThrow(_stmt, "songPreviewUrl")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfViewerUidsJson: Int = getColumnIndexOrThrow(_stmt, "viewerUidsJson")
        val _columnIndexOfViewCount: Int = getColumnIndexOrThrow(_stmt, "viewCount")
        val _columnIndexOfLikedByUidsJson: Int = getColumnIndexOrThrow(_stmt, "likedByUidsJson")
        val _columnIndexOfLikeCount: Int = getColumnIndexOrThrow(_stmt, "likeCount")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "createdAtMs")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
        val _result: LocalPostEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpAuthorId: String
          _tmpAuthorId = _stmt.getText(_columnIndexOfAuthorId)
          val _tmpAuthorName: String
          _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          val _tmpAuthorUsername: String
          _tmpAuthorUsername = _stmt.getText(_columnIndexOfAuthorUsername)
          val _tmpAuthorAvatarData: String?
          if (_stmt.isNull(_columnIndexOfAuthorAvatarData)) {
            _tmpAuthorAvatarData = null
          } else {
            _tmpAuthorAvatarData = _stmt.getText(_columnIndexOfAuthorAvatarData)
          }
          val _tmpVerifiedBlackStar: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVerifiedBlackStar).toInt()
          _tmpVerifiedBlackStar = _tmp != 0
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          val _tmpMediaType: String
          _tmpMediaType = _stmt.getText(_columnIndexOfMediaType)
          val _tmpMediaDataB64: String?
          if (_stmt.isNull(_columnIndexOfMediaDataB64)) {
            _tmpMediaDataB64 = null
          } else {
            _tmpMediaDataB64 = _stmt.getText(_columnIndexOfMediaDataB64)
          }
          val _tmpSongTitle: String?
          if (_stmt.isNull(_columnIndexOfSongTitle)) {
            _tmpSongTitle = null
          } else {
            _tmpSongTitle = _stmt.getText(_columnIndexOfSongTitle)
          }
          val _tmpSongArtist: String?
          if (_stmt.isNull(_columnIndexOfSongArtist)) {
            _tmpSongArtist = null
          } else {
            _tmpSongArtist = _stmt.getText(_columnIndexOfSongArtist)
          }
          val _tmpSongPreviewUrl: String?
          if (_stmt.isNull(_columnIndexOfSongPreviewUrl)) {
            _tmpSongPreviewUrl = null
          } else {
            _tmpSongPreviewUrl = _stmt.getText(_columnIndexOfSongPreviewUrl)
          }
          val _tmpActive: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp_1 != 0
          val _tmpViewerUidsJson: String
          _tmpViewerUidsJson = _stmt.getText(_columnIndexOfViewerUidsJson)
          val _tmpViewCount: Long
          _tmpViewCount = _stmt.getLong(_columnIndexOfViewCount)
          val _tmpLikedByUidsJson: String
          _tmpLikedByUidsJson = _stmt.getText(_columnIndexOfLikedByUidsJson)
          val _tmpLikeCount: Long
          _tmpLikeCount = _stmt.getLong(_columnIndexOfLikeCount)
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result = LocalPostEntity(_tmpId,_tmpAuthorId,_tmpAuthorName,_tmpAuthorUsername,_tmpAuthorAvatarData,_tmpVerifiedBlackStar,_tmpCaption,_tmpMediaType,_tmpMediaDataB64,_tmpSongTitle,_tmpSongArtist,_tmpSongPreviewUrl,_tmpActive,_tmpViewerUidsJson,_tmpViewCount,_tmpLikedByUidsJson,_tmpLikeCount,_tmpCreatedAtMs,_tmpUpdatedAtMs)
        } else {
          // A missing id is reported as null rather than as an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with the given id inside a write transaction; if no row matches, step changes
   * nothing and no error is raised.
   */
  public override suspend fun deletePost(postId: String) {
    val _sql: String = "DELETE FROM local_posts WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, postId)
        // The result of step is ignored because a DELETE returns no rows; running it once carries
        // out the whole statement.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row whose id is not in activeIds, leaving only posts present in the list, all
   * inside one write transaction.
   */
  public override suspend fun deletePostsNotIn(activeIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM local_posts WHERE id NOT IN (")
    val _inputSize: Int = activeIds.size
    // Adds one placeholder per id separated by commas, for example three ids give "NOT IN
    // (?,?,?)"; with an empty list the text becomes "NOT IN ()", which SQLite treats as true for
    // every row, so the whole table is cleared.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The SQL text is built outside the transaction because it depends only on the list size, and
    // placeholders keep the ids themselves out of the statement text.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Ids are bound from position 1 in list order, matching the placeholders written above one
        // for one; SQLite limits how many parameters a statement may have, so a very long list
        // makes prepare or bind fail.
        for (_item: String in activeIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row, active or not, in one write transaction; running it on an empty table has
   * no effect.
   */
  public override suspend fun clearAllPosts() {
    val _sql: String = "DELETE FROM local_posts"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every entity field maps straight to text or integer columns,
     * so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

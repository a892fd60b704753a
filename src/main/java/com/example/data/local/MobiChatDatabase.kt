/*
 * Holds the app's single Room database over chats, messages, posts and the config cache, built on
 * the first getInstance call and shared with every later caller. An installed database at version
 * 1 to 4 is upgraded to 5 by running the registered migrations in sequence: a version 2 file runs
 * 2→3, then 3→4, then 4→5. Only a file newer than 5 is dropped and rebuilt empty.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The local Room database, shared as a singleton. The migrations 1→5 are explicit;
 * only a downgrade to an earlier version recreates the database.
 */
@Database(entities = [LocalMessageEntity::class, LocalChatEntity::class, LocalPostEntity::class, OzaraConfigCacheEntity::class], version = 5, exportSchema = false)
abstract class MobiChatDatabase : RoomDatabase() {
    abstract fun localChatDao(): LocalChatDao
    abstract fun localPostDao(): LocalPostDao

    companion object {
        /**
         * Volatile makes a reference written inside the lock visible to threads that read it on
         * the unlocked fast path.
         */
        @Volatile
        private var INSTANCE: MobiChatDatabase? = null

        /**
         * The application context is used so that the long-lived singleton keeps no reference to
         * an Activity.
         */
        fun getInstance(context: Context): MobiChatDatabase {
            // The second null check inside synchronized stops two threads that both missed the
            // fast path from each building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    MobiChatDatabase::class.java,
                    "mobichat_local.db"
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                    .fallbackToDestructiveMigrationOnDowngrade()
                    .build()
                    .also { INSTANCE = it }
            }
        }

        /**
         * Creates the posts table for databases that predate it. Each column mirrors a
         * LocalPostEntity field: Boolean and Long map to INTEGER NOT NULL, String? maps to
         * nullable TEXT, and id is the primary key.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `local_posts` (
                        `id` TEXT NOT NULL,
                        `authorId` TEXT NOT NULL,
                        `authorName` TEXT NOT NULL,
                        `authorUsername` TEXT NOT NULL,
                        `authorAvatarData` TEXT,
                        `verifiedBlackStar` INTEGER NOT NULL DEFAULT 0,
                        `caption` TEXT NOT NULL,
                        `mediaType` TEXT NOT NULL,
                        `mediaDataB64` TEXT,
                        `songTitle` TEXT,
                        `songArtist` TEXT,
                        `songPreviewUrl` TEXT,
                        `active` INTEGER NOT NULL DEFAULT 1,
                        `viewerUidsJson` TEXT NOT NULL,
                        `viewCount` INTEGER NOT NULL DEFAULT 0,
                        `likedByUidsJson` TEXT NOT NULL,
                        `likeCount` INTEGER NOT NULL DEFAULT 0,
                        `createdAtMs` INTEGER NOT NULL DEFAULT 0,
                        `updatedAtMs` INTEGER NOT NULL DEFAULT 0,
                        PRIMARY KEY(`id`)
                    )
                    """.trimIndent()
                )
                // This matches the name Room gives the entity's createdAtMs index, so a migrated
                // schema agrees with a freshly created one.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_posts_createdAtMs` ON `local_posts` (`createdAtMs`)")
            }
        }

        /** Migration 2→3 : colonne memberUidsJson. */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // A NOT NULL column added to a table that already has rows needs a default, so
                // existing chats get an empty JSON array.
                db.execSQL("ALTER TABLE `local_chats` ADD COLUMN `memberUidsJson` TEXT NOT NULL DEFAULT '[]'")
            }
        }

        /** Migration 3→4 : réactions, votes, édition & disparition. */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing messages start with empty JSON objects for reactions and poll votes,
                // with edited and disappearAtMs set to 0.
                db.execSQL("ALTER TABLE `local_messages` ADD COLUMN `reactionsJson` TEXT NOT NULL DEFAULT '{}'")
                db.execSQL("ALTER TABLE `local_messages` ADD COLUMN `pollVotesJson` TEXT NOT NULL DEFAULT '{}'")
                db.execSQL("ALTER TABLE `local_messages` ADD COLUMN `edited` INTEGER NOT NULL DEFAULT 0")
                // This is the only nullable column added here, so existing rows keep NULL for
                // editedAtMs.
                db.execSQL("ALTER TABLE `local_messages` ADD COLUMN `editedAtMs` INTEGER")
                db.execSQL("ALTER TABLE `local_messages` ADD COLUMN `disappearAtMs` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /** Migration 4→5 : cache local des configs Ozara. */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // IF NOT EXISTS lets this step run without error when the table is already
                // present.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `ozara_config_cache` (
                        `key` TEXT NOT NULL,
                        `payloadJson` TEXT NOT NULL,
                        `updatedAtMs` INTEGER NOT NULL DEFAULT 0,
                        PRIMARY KEY(`key`)
                    )
                    """.trimIndent()
                )
            }
        }
    }
}

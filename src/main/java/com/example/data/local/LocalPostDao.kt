/*
 * Declares Room access to cached posts in local_posts: a Flow of all posts ordered newest server
 * time first, REPLACE upserts, single lookups and deletes.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LocalPostDao {

    @Query("SELECT * FROM local_posts ORDER BY serverCreatedAtMs DESC")
    fun observeAllPosts(): Flow<List<LocalPostEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPost(post: LocalPostEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPosts(posts: List<LocalPostEntity>)

    @Query("SELECT * FROM local_posts WHERE id = :postId LIMIT 1")
    suspend fun getPostById(postId: String): LocalPostEntity?

    @Query("DELETE FROM local_posts WHERE id = :postId")
    suspend fun deletePost(postId: String)

    /**
     * Keeps only the rows whose ids are in activeIds and deletes all the others, which syncs the
     * cache to a known active set.
     */
    @Query("DELETE FROM local_posts WHERE id NOT IN (:activeIds)")
    suspend fun deletePostsNotIn(activeIds: List<String>)

    @Query("DELETE FROM local_posts")
    suspend fun clearAllPosts()
}

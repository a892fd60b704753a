/*
 * Room row caching one JSON payload per unique string key, stamped with epoch milliseconds when
 * the object is built.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ozara_config_cache")
data class OzaraConfigCacheEntity(
    @PrimaryKey val key: String,
    val payloadJson: String,
    val updatedAtMs: Long = System.currentTimeMillis()
)

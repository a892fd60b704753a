/*
 * Room row caching one JSON payload per unique string key, stamped with epoch milliseconds when
 * the object is built.
 */
package com.example.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ozara_config_cache")
data class OzaraConfigCacheEntity(
    @PrimaryKey val key: String,
    @ColumnInfo(name = "payload_json") val payloadJson: String,
    @ColumnInfo(name = "updated_at_ms") val updatedAtMs: Long = System.currentTimeMillis()
)

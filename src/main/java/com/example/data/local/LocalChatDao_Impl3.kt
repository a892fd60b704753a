/*
 * Binds an OzaraConfigCacheEntity to an INSERT OR REPLACE on ozara_config_cache, so saving under
 * an existing key overwrites its payload and timestamp.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class LocalChatDao_Impl3 : EntityInsertAdapter<OzaraConfigCacheEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `ozara_config_cache` (`key`,`payloadJson`,`updatedAtMs`) VALUES (?,?,?)"

    protected override fun bind(
        statement: SQLiteStatement,
        entity: OzaraConfigCacheEntity,
    ) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.payloadJson)
        statement.bindLong(3, entity.updatedAtMs)
    }
}

/*
 * Binds a LocalChatEntity to a seven-column INSERT OR REPLACE on local_chats, so writing a chat
 * with an existing id replaces that row. Only lastSenderId may be null and is then bound as SQL
 * NULL; bind indexes follow the column list order.
 */
package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class LocalChatDao_Impl2 : EntityInsertAdapter<LocalChatEntity>() {
    protected override fun createQuery():
            String = "INSERT OR REPLACE INTO `local_chats` (`id`,`chatType`,`title`,`lastMessagePreview`,`lastSenderId`,`updatedAtMs`,`memberUidsJson`) VALUES (?,?,?,?,?,?,?)"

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

package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * セッションの連絡先から [uid] の非公開プロフィールを組み立てて流す。
 */
internal fun Flow<UserSession?>.observeMyPrivateProfileMap(uid: String): Flow<UserPrivate> =
    map { session -> mapSessionToUserPrivate(session, uid) }

package com.example.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Builds the private profile of [uid] from the session's contact details and emits it.
 */
internal fun Flow<UserSession?>.observeMyPrivateProfileMap(uid: String): Flow<UserPrivate> =
    map { session -> mapSessionToUserPrivate(session, uid) }

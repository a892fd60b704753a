/*
 * Decides which public profile a uid may expose, or none.
 */
package com.example.data

/**
 * 公開プロフィール解決: 明示キャッシュ → リモート → ローカルキャッシュの順で探し、
 * 電話番号未登録かつ未認証なら返さない。見つからない場合は自分のセッションから既定値を作る。
 */
internal fun MobiChatRepository.resolvePublicProfile(
    uid: String,
    session: UserSession?,
    cache: Map<String, UserPublic>,
    remoteDir: UserPublic?,
): UserPublic? {
    val p = cache[uid] ?: remoteDir ?: loadLocalProfileCache(uid)
    if (p != null) {
        // Any found profile passes once the session has a phone; otherwise p.phoneVerified must be
        // exactly true.
        return if (session?.phoneNumber?.isNotBlank() == true || p.phoneVerified == true) p else null
    }
    // A default is built only for the session's own uid when it has a phone.
    if (session != null && session.uid == uid && !session.phoneNumber.isNullOrBlank()) {
        return buildDefaultUserPublic(uid)
    }
    return null
}

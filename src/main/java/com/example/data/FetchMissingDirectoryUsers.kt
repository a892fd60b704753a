/*
 * Hands every missing id to the repository in one batch call.
 */
package com.example.data

/**
 * تحميل بيانات مستخدمي الدليل المفقودين.
 */
internal suspend fun fetchMissingDirectoryUsers(
    repository: MobiChatRepository,
    missingDirIds: List<String>,
) {
    repository.fetchDirectoryUsersByIds(missingDirIds)
}

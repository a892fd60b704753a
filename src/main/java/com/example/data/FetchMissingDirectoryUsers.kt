/*
 * Hands every missing id to the repository in one batch call.
 */
package com.example.data

/**
 * Loads the data of the directory users that are missing.
 */
internal suspend fun fetchMissingDirectoryUsers(
    repository: MobiChatRepository,
    missingDirIds: List<String>,
) {
    repository.fetchDirectoryUsersByIds(missingDirIds)
}

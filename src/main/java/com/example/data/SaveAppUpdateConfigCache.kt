/*
 * Caches the update config via the store using the repository's app context.
 */
package com.example.data

internal suspend fun saveAppUpdateConfigCache(repository: MobiChatRepository, cfg: AppUpdateConfig) {
    OzaraConfigCacheStore.saveAppUpdateCache(repository.appContext, cfg)
}

/*
 * Writes the given banner config to the banner cache, using the repository's app context.
 */
package com.example.data

class MobiChatRepositorySaveCfgAction(
    private val repository: MobiChatRepository,
    private val cfg: OzaraTopBannerConfig
) {
    suspend operator fun invoke() {
        OzaraConfigCacheStore.saveBannerCache(repository.appContext, cfg)
    }
}

/*
 * Writes the supplied empty banner config to the banner cache, using the repository's app context.
 */
package com.example.data

class MobiChatRepositorySaveEmptyCfgAction(
    private val repository: MobiChatRepository,
    private val emptyCfg: OzaraTopBannerConfig
) {
    suspend operator fun invoke() {
        OzaraConfigCacheStore.saveBannerCache(repository.appContext, emptyCfg)
    }
}

/*
 * Stores the given pricing config in the config cache using the repository's appContext.
 */
package com.example.data

internal suspend fun MobiChatRepository.savePricingConfig(cfg: OzaraPricingConfig) {
    OzaraConfigCacheStore.savePricingCache(appContext, cfg)
}

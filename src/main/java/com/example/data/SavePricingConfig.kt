/*
 * Stores the given pricing config in the config cache using the repository's appContext.
 */
package com.example.data

private suspend fun MobiChatRepository.savePricingConfig(cfg: OzaraPricingConfig) {
    OzaraConfigCacheStore.savePricingCache(appContext, cfg)
}

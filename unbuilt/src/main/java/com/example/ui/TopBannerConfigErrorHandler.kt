/*
 * Catch handler for the banner config flow that swaps any non-cancellation failure for a
 * default-constructed config.
 */
package com.example.ui

import com.example.data.OzaraTopBannerConfig

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class TopBannerConfigErrorHandler :
    suspend FlowCollector<OzaraTopBannerConfig>.(Throwable) -> Unit {
    override suspend fun invoke(receiver: FlowCollector<OzaraTopBannerConfig>, e: Throwable) {
        // Rethrown so cancellation is never turned into a default config.
        if (e is CancellationException) throw e
        receiver.emit(OzaraTopBannerConfig())
    }
}

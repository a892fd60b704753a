/*
 * Cancellation is rethrown; any other failure emits null, so collectors receive no update config.
 */
package com.example.ui

import java.util.concurrent.CancellationException

private suspend fun kotlinx.coroutines.flow.FlowCollector<com.example.data.AppUpdateConfig?>.appUpdateConfigErrorHandler(
    error: Throwable
) {
    if (error is CancellationException) throw error
    emit(null)
}

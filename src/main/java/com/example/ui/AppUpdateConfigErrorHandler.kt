/*
 * Cancellation is rethrown; any other failure emits null, so collectors receive no update config.
 */
package com.example.ui

import java.util.concurrent.CancellationException

private suspend fun kotlinx.coroutines.flow.FlowCollector<com.example.data.AppUpdateConfig?>.appUpdateConfigErrorHandler(
    it: Throwable
) {
    if (it is CancellationException) throw it
    emit(null)
}

/*
 * Drains the flow pairing Ozara follow and reel upload lists and ignores every pair, null halves
 * included.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector

/** No-op collector. */
private object OzaraSecondPairSink :
    FlowCollector<Pair<List<com.example.data.OzaraFollow>?, List<com.example.data.OzaraReelUpload>?>> {
    override suspend fun emit(
        value: Pair<List<com.example.data.OzaraFollow>?, List<com.example.data.OzaraReelUpload>?>
    ) = Unit
}

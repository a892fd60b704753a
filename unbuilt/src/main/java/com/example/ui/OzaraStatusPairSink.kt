/*
 * Drains the flow of paired Ozara user status and reviewed item lists, ignoring every value,
 * including pairs whose lists are null.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector

/**
 * No-op collector.
 */
private object OzaraStatusPairSink :
    FlowCollector<Pair<List<com.example.data.OzaraUserStatus>?, List<com.example.data.OzaraReviewedItem>?>> {
    override suspend fun emit(
        value: Pair<List<com.example.data.OzaraUserStatus>?, List<com.example.data.OzaraReviewedItem>?>
    ) = Unit
}

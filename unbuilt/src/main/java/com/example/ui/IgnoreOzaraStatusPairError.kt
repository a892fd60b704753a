/*
 * Swallows any error from the flow of paired Ozara user statuses and reviewed items, cancellation
 * included.
 */
package com.example.ui

import com.example.data.OzaraReviewedItem
import com.example.data.OzaraUserStatus
import kotlinx.coroutines.flow.FlowCollector

private inline fun FlowCollector<Pair<List<OzaraUserStatus>?, List<OzaraReviewedItem>?>>.ignoreOzaraStatusPairError(error: Throwable) = Unit

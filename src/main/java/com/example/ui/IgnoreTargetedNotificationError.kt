/*
 * Ignores every error from the targeted notification payload flow, cancellation included.
 */
package com.example.ui

import com.example.data.TargetedNotificationPayload
import kotlinx.coroutines.flow.FlowCollector

private inline fun FlowCollector<TargetedNotificationPayload?>.ignoreTargetedNotificationError(error: Throwable) = Unit

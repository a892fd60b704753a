/*
 * A collector that drops every emitted list; collecting into it keeps an upstream flow running.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector

internal object ChatQueueRelaysSink : FlowCollector<List<*>> { override suspend fun emit(value: List<*>) { /* values are discarded; collecting keeps the relay running */ } }

/*
 * Discards each country control config, so collecting exists only to run the upstream flow.
 */
package com.example.ui

import com.example.data.CountryControlConfig
import kotlinx.coroutines.flow.FlowCollector

// No-op collector.
private object CountryControlConfigSink : FlowCollector<CountryControlConfig> {
    override suspend fun emit(value: CountryControlConfig) = Unit
}

/*
 * Consumes maintenance config values without acting on them, so collecting only runs the upstream
 * flow's own effects.
 */
package com.example.ui

import com.example.data.ServiceMaintenanceConfig
import kotlinx.coroutines.flow.FlowCollector

/** No-op collector. */
private object ServiceMaintenanceConfigSink : FlowCollector<ServiceMaintenanceConfig> {
    override suspend fun emit(value: ServiceMaintenanceConfig) = Unit
}

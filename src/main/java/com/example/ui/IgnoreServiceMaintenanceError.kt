/*
 * Error handler for the maintenance config flow that drops every error, cancellation included.
 */
package com.example.ui

import com.example.data.ServiceMaintenanceConfig
import kotlinx.coroutines.flow.FlowCollector

private inline fun FlowCollector<ServiceMaintenanceConfig>.ignoreServiceMaintenanceError(error: Throwable) = Unit

/*
 * Describes whether the service is offline, with a user message and an end time; by default it is
 * online.
 */
package com.example.data

data class ServiceMaintenanceConfig(
    val isOffline: Boolean = false,
    val message: String = "System Update in progress. Please try again later.",
    val offlineUntilMs: Long = 0L,
    val allowExtend: Boolean = false,
    val updatedAtMs: Long = 0L,
)

/*
 * One login event record; currentDevice defaults to false unless set explicitly.
 */
package com.example.data

data class LoginAlertEntry(
    val id: String,
    val deviceName: String,
    val platform: String,
    val timestampMs: Long,
    val currentDevice: Boolean = false
)

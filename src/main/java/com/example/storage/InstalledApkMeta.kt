/*
 * Immutable APK description: version, size, SHA-256 checksum and source path.
 */
package com.example.storage

data class InstalledApkMeta(
    val fileName: String,
    val versionName: String,
    val versionCode: Int,
    val sizeBytes: Long,
    val sha256Checksum: String,
    val sourceApkPath: String
)

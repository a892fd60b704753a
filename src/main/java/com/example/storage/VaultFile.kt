/*
 * Describes one stored file, with category defaulting to "Files".
 */
package com.example.storage

data class VaultFile(
    val id: String,
    val name: String,
    val sizeBytes: Long,
    val lastModifiedMs: Long,
    val absolutePath: String,
    val category: String = "Files"
)

/*
 * Immutable saved media record: local path, nullable content URI, MIME type, size and save time;
 * subtitle may be omitted.
 */
package com.example.storage

data class SavedMediaEntry(
    val id: String,
    val title: String,
    val kind: String,
    val sourceType: String,
    val localPath: String,
    val contentUri: String?,
    val mimeType: String,
    val sizeBytes: Long,
    val savedAtMs: Long,
    val subtitle: String = ""
)

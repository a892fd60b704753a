/*
 * Saved link record; category defaults to WEB and createdAtMs to construction time.
 */
package com.example.data

data class LocalSavedLink(
    val id: String,
    val title: String,
    val url: String,
    val category: LocalLinkCategory = LocalLinkCategory.WEB,
    val createdAtMs: Long = System.currentTimeMillis()
)

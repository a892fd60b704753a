/*
 * One catalog row. In the catalog data, dialCode keeps its leading "+".
 */
package com.example.data

data class CountryInfo(
    val code: String,
    val name: String,
    val dialCode: String,
    val flagEmoji: String
)

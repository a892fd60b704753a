/*
 * Holds the set of disabled country codes and updatedAtMs. The defaults are an empty set and zero.
 */
package com.example.data

data class CountryControlConfig(
    val disabledCountryCodes: Set<String> = emptySet(),
    val updatedAtMs: Long = 0L
)

/*
 * Publishes the scanned media URL list to Compose state, replacing any earlier list as a whole.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun storeDetectedMediaLinks(
    found: List<String>,
    detectedMediaLinksDelegate: MutableState<List<String>>,
) {
    detectedMediaLinksDelegate.value = found
}

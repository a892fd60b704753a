/*
 * Returns a click handler that opens the viewer with this status's userId.
 */
package com.example.ui.screens

import com.example.data.StatusUpdate

internal fun openLatestStatus(
    onOpenStatusViewer: (String) -> Unit,
    latest: StatusUpdate
): () -> Unit {
    return {
        onOpenStatusViewer(latest.userId)
    }
}

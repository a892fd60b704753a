/*
 * Refreshes and syncs the FCM token, then reports the outcome to the user in a short toast.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.notifications.OzaraFcmManager

internal suspend fun syncFcmToken(context: Context) {
    val result = OzaraFcmManager.refreshTokenAndSync(context)
    val message = if (result.isSuccess) {
        "FCM token synced"
    } else {
        // Falls back to "Retry" when the failure carries no exception or no localized message.
        val error = result.exceptionOrNull()?.localizedMessage ?: "Retry"
        "FCM error: $error"
    }
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

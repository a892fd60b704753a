/*
 * Passes the context to OzaraFcmManager's environment inspection and does nothing else.
 */
package com.example.ui.screens

import android.content.Context
import com.example.notifications.OzaraFcmManager

internal fun inspectFcmEnvironment(context: Context) {
    OzaraFcmManager.inspectEnvironment(context)
}

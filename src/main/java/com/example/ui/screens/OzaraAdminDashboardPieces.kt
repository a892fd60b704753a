/*
 * The admin dashboard's constant composable lambda that ChannelRowContent names: the icon inside
 * a TV channel row's remove button. The dashboard itself lives in OzaraAdminDashboard.kt.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.example.ui.theme.LiveCrimson

@Suppress("ktlint:standard:property-naming")
object OzaraAdminDashboardPieces {
    internal val removeChannelIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Filled.Delete, contentDescription = "Remove channel", tint = LiveCrimson)
    }
}

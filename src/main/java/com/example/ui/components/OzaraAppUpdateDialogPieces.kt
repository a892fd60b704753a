/*
 * Holds the fixed text content for an app update dialog: a required-update notice and the labels
 * for install, pause, cancel, resume and update-now actions. Each lambda is a top-level value
 * built once, so every use passes the same instance and Compose can treat it as unchanged across
 * recompositions. The RowScope receiver on all but the first matches the content slot type of
 * Material 3 buttons.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.liveCrimson

/**
 * Has no receiver, so unlike the others it fits any plain composable slot rather than a row.
 */
@androidx.compose.runtime.Stable
internal val updateDialogRequiredNotice: @Composable () -> Unit = { Text(
    "Required update to keep using OZARA+.",
    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
    color = liveCrimson,
    fontSize = 12.sp,
    fontWeight = FontWeight.SemiBold
) }

@androidx.compose.runtime.Stable
internal val updateDialogInstallLabel: @Composable RowScope.() -> Unit = { Text(text = "Install Update", color = Color.White, fontWeight = FontWeight.Bold) }

@androidx.compose.runtime.Stable
internal val updateDialogPauseLabel: @Composable RowScope.() -> Unit = { Text(text = "Pause") }

@androidx.compose.runtime.Stable
internal val updateDialogCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = liveCrimson) }

@androidx.compose.runtime.Stable
internal val updateDialogResumeLabel: @Composable RowScope.() -> Unit = { Text(text = "Resume", color = Color.White, fontWeight = FontWeight.Bold) }

/**
 * Same content as updateDialogCancelLabel but a separate instance, so the two are not reference-equal.
 */
@androidx.compose.runtime.Stable
internal val updateDialogSecondCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel", color = liveCrimson) }

@androidx.compose.runtime.Stable
internal val updateDialogUpdateNowLabel: @Composable RowScope.() -> Unit = { Text(text = "Update Now", color = Color.White, fontWeight = FontWeight.Bold) }

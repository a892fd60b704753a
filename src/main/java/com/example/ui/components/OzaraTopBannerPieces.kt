/*
 * Holds one prebuilt composable label for a top banner, created once at top level so callers reuse
 * a single instance.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * With maxLines = 1 the label never wraps and is cut off when space runs short.
 */
@androidx.compose.runtime.Stable
internal val topBannerLearnMoreLabel: @Composable () -> Unit = { Text(
    text = "Tap to Learn More",
    color = Color(0xFF111B21),
    fontSize = 12.sp,
    fontWeight = FontWeight.SemiBold,
    modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
    maxLines = 1,
) }

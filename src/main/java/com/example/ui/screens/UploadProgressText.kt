/*
 * Draws a small white, semibold label that shows a pending upload's progress as a whole
 * percentage.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class UploadProgressText(
    private val upload: PendingMediaUpload
) {
    @Composable
    operator fun invoke() {
        // Progress is scaled by 100 and truncated by toInt, so 0.456 shows as 45% and 0.999 as
        // 99%.
        Text(
            text = "Uploading ${(upload.progress * 100f).toInt()}%",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/*
 * Draws the body of an in-progress media upload card from two inputs: an optional thumbnail bitmap
 * and the upload's label and progress. With a bitmap it shows a cropped image with a dark pill
 * overlay on top; without one it shows a single-line file row. Both layouts end with the same
 * progress bar and caption row.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.WaLightBlue

@Composable
internal fun UploadPreviewContent(thumbBmp: ImageBitmap?, upload: PendingMediaUpload) {
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A null bitmap selects the compact icon-and-label row instead of the fixed 110dp image
        // area.
        if (thumbBmp != null) {
            Box(Modifier.fillMaxWidth().height(110.dp)
                    .clip(RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
                Image(thumbBmp, upload.label, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // The Box centres this semi-transparent pill over the cropped image.
                Surface(shape = RoundedCornerShape(20.dp), color = Color.Black.copy(0.68f)) { UploadProgressText(upload)() }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null, Modifier.size(20.dp), Color.White)
                // One line with an ellipsis keeps long labels from pushing the row taller.
                Text(upload.label, color = Color.White, fontSize = 13.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
        }
        // Progress goes in as a lambda so it is read when the bar draws. Material3 expects a
        // fraction from 0 to 1.
        LinearProgressIndicator({ upload.progress }, Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)),
            color = WaLightBlue, trackColor = Color.White.copy(0.25f))
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            // toInt truncates rather than rounds, so a progress of 0.487 shows as 48%.
            Text("Sending... ${(upload.progress * 100).toInt()}%",
                color = Color(0xFFE9EDEF), fontSize = 11.sp)
            Text("Tap to cancel", color = Color(0xFF93C5FD), fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

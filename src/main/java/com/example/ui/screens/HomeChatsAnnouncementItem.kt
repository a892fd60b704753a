/*
 * Renders one lazy-list row as a dismissible announcement banner. The list calls invoke with an
 * index; it reads that element from items, casts it to Announcement, picks a colour from its
 * priority, and draws a bordered card with the message, an upper-cased priority pill and a close
 * button. The close button only hands the announcement id to onDismissAnnouncement, leaving
 * removal to the caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.Announcement
import com.example.ui.theme.whatsAppGreen
import java.util.Locale

/**
 * items is read by position only; onDismissAnnouncement receives the id of the banner whose close
 * button was tapped.
 */
class HomeChatsAnnouncementItem(
        val items: List<Any?>,
        val onDismissAnnouncement: (String) -> Unit,
    ) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        run {
            // index must lie within items, or this throws IndexOutOfBoundsException.
            val value = items[index]
            // Every element must be an Announcement; anything else, null included, makes this cast
            // throw.
            val announcement = value as Announcement
            // Priority is matched case-insensitively, so "Alert" and "alert" both count as ALERT.
            val isAlert = announcement.priority.equals("ALERT", ignoreCase = true)
            val isNotice = announcement.priority.equals("NOTICE", ignoreCase = true)
            // ALERT is tested first; any priority other than ALERT or NOTICE falls back to
            // whatsAppGreen.
            val priorityColor = when {
                isAlert -> Color(0xFFEF4444)
                isNotice -> Color(0xFFF59E0B)
                else -> whatsAppGreen
            }
            val announcementBackground = Color(0xFF101012)
            // The testTag embeds the id so tests can find one banner among many; the outer border
            // reuses priorityColor at 55% alpha.
            androidx.compose.material3.Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 6.dp)
                    .testTag("announcement_banner_${announcement.id}"),
                shape = RoundedCornerShape(14.dp),
                color = announcementBackground,
                border = BorderStroke(1.dp, priorityColor.copy(alpha = 0.55f)),
                content = {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // weight(1f) gives the text column all width left after the spacer and
                        // close button, so long messages wrap instead of pushing the button off
                        // the row.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            val priority = announcement.priority
                            val locale = Locale.ROOT
                            // Locale.ROOT keeps upper-casing independent of the device language,
                            // so "notice" always renders as "NOTICE".
                            val uppercase = priority.uppercase(locale)
                            androidx.compose.material3.Text(
                                text = announcement.title + "\n" + announcement.body,
                                color = Color(0xFFF6FBF8),
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 14.sp,
                                lineHeight = 18.sp,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Modifier order matters: background and border are drawn at the
                                // pill's outer bounds, then padding insets the label by 9 dp and 4
                                // dp; 50 dp corners exceed half the height, giving fully round
                                // ends.
                                androidx.compose.material3.Text(
                                    text = uppercase,
                                    color = priorityColor,
                                    fontWeight = FontWeight.ExtraBold,
                                    fontSize = 10.sp,
                                    lineHeight = 14.sp,
                                    modifier = Modifier
                                        .background(
                                            Color(0xFF10221D),
                                            RoundedCornerShape(50.dp)
                                        )
                                        .border(
                                            BorderStroke(
                                                1.dp,
                                                priorityColor.copy(
                                                    alpha = 0.45f
                                                )
                                            ),
                                            RoundedCornerShape(
                                                50.dp
                                            )
                                        )
                                        .padding(
                                            horizontal = 9.dp,
                                            vertical = 4.dp
                                        ),
                                )
                            }
                        }
                        Spacer(
                            modifier = Modifier.width(8.dp)
                        )
                        // This row keeps no dismissed state of its own, so the banner stays until
                        // items no longer contains the announcement.
                        IconButton(
                            onClick = { this@HomeChatsAnnouncementItem.onDismissAnnouncement(announcement.id) },
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = "Dismiss announcement",
                            )
                        }
                    }
                },
            )
        }
    }
}

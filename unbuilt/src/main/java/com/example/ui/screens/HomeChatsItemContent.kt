/*
 * Renders one lazy-list row as a dismissible announcement banner. The list calls invoke with an
 * index; it reads that element from items, casts it to Announcement, picks a colour from its
 * priority, and draws a bordered card with the message, an upper-cased priority pill and a close
 * button. The close button only hands the announcement id to onDismissAnnouncement, leaving
 * removal to the caller. The body is skipped when the composer reports scope and index unchanged.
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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
import kotlin.jvm.internal.Lambda

/**
 * items is read by position only; onDismissAnnouncement receives the id of the banner whose close
 * button was tapped.
 */
class HomeChatsItemContent(
        val items: List<Any?>,
        val onDismissAnnouncement: (String) -> Unit,
    ) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Skip recomposition when neither the item scope nor the index changed.
        var dirty = changed
        // Bits 1–2 of changed (mask 6) describe itemScope; when they are zero the state is
        // unknown, so composer.changed is asked and 4 (different) or 2 (same) is recorded.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(itemScope)) {
                4
            } else {
                2
            }
        }
        // Likewise bits 4–5 (mask 48) describe index: 32 marks it different, 16 the same.
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) {
                32
            } else {
                16
            }
        }
        // Mask 147 keeps bits 0, 1, 4, 5 and 7; the body is skipped only when they read 146,
        // meaning both inputs are the same and bit 128 is set. Example: changed = 0 with nothing
        // different gives dirty = 2 + 16 = 18, and 18 and 147 = 18, so the body still runs.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // index must lie within items, or this throws IndexOutOfBoundsException.
            val value = items[index]
            val value2 = dirty and 14
            // Every element must be an Announcement; anything else, null included, makes this cast
            // throw.
            val announcement = value as Announcement
            // Must stay paired with endReplaceGroup below on every path through this branch.
            composer.startReplaceGroup(-2011392800)
            sourceInformation(composer, "C*557@28411L3549,549@27892L4068:HomeChatsScreen.kt#2thlc2")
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
                                text = announcement.message,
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
                            onClick = { this@HomeChatsItemContent.onDismissAnnouncement(announcement.id) },
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = "Dismiss announcement",
                            )
                        }
                    }
                },
            )
            composer.endReplaceGroup()
            // Closes the trace section opened by traceEventStart above.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

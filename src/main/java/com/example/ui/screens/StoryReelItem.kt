/*
 * Renders one card of a horizontal status reel as an item lambda for a lazy list. Each index picks
 * one author's group of statuses: the first status supplies the card content, and the whole group
 * sets the unseen ring from seen flags in shared preferences. The list's scroll position drives a
 * per-card scale that shrinks cards away from the viewport centre. The preview bitmap loads
 * asynchronously into state that is passed on to StoryReelCard.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.example.data.StatusUpdate
import com.example.data.UserPublic
import com.example.ui.theme.whatsAppGreen

internal class StoryReelItem(
    private val items: List<List<StatusUpdate>>,
    private val userMap: Map<String, UserPublic>,
    private val storyReelState: androidx.compose.foundation.lazy.LazyListState,
    private val onOpenStatusViewer: (StatusUpdate) -> Unit,
    private val seenPrefs: android.content.SharedPreferences
) : @androidx.compose.runtime.Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val group = items[index]
        // Each group must be non-empty, since first() throws on an empty list.
        val update = group.first()
        val sid = "reel_${update.userId}"
        // author is null when userMap has no entry for the user id, and StoryReelCard receives it
        // as is.
        val author = userMap[update.userId]
        // Any unwatched status in the group lights the ring.
        val groupHasUnseen = group.any {
            // A status counts as seen only when its st_ flag is stored as true; a missing key
            // reads as unseen.
            !seenPrefs.getBoolean("st_${it.id}", false)
        }

        // Spotlight: the reel card nearest the viewport center stays full-size while
        // cards further from the center are scaled down.
        val firstVisibleIndex = storyReelState.firstVisibleItemIndex
        val firstVisibleOffset = storyReelState.firstVisibleItemScrollOffset
        // Keyed on the first visible index and its offset, so the spotlight is recomputed on every
        // scroll step.
        val (spotScale, spotElevate) = androidx.compose.runtime.remember(
            firstVisibleIndex, firstVisibleOffset, sid
        ) {
            val layoutInfo = storyReelState.layoutInfo
            val info = layoutInfo.visibleItemsInfo.firstOrNull { it.key == sid }
            // A card whose key is not among the visible items, or a viewport with no extent, stays
            // at full size.
            if (info == null || layoutInfo.viewportEndOffset <= 0) return@remember 1f to 1f
            val cardCenter = info.offset + info.size / 2f
            val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
            val distance = kotlin.math.abs(cardCenter - viewportCenter)
            val halfSpan = layoutInfo.viewportEndOffset.toFloat().coerceAtLeast(1f) * 0.65f
            // Example: a viewport of 0..1000 has its centre at 500 and a halfSpan of 650; a card
            // at offset 800 with size 300 is centred at 950, a distance of 450, so t is about
            // 0.69, scaleX about 0.945 and scaleY about 0.876.
            val t = (distance / halfSpan).coerceIn(0f, 1f)
            (1f - 0.08f * t) to (1f - 0.18f * t)
        }

        val statusBitmapState =
            androidx.compose.runtime.produceState<ImageBitmap?>(
                initialValue = null,
                key1 = update.mediaData,
                producer = { loadStatusBitmap(update) }
            )
        // Card background from the status's own colour.
        val statusTone = parseStatusBgColor(update.bgColorHex)
        androidx.compose.material3.Surface(
            modifier = with(scope) { Modifier.animateItem() }
                .width(106.dp)
                .height(148.dp)
                .graphicsLayer {
                    scaleX = spotScale
                    scaleY = spotElevate
                }
                .clickable { onOpenStatusViewer(update) },
            shape = RoundedCornerShape(16.dp),
            border = androidx.compose.foundation.BorderStroke(
                if (groupHasUnseen) 2.dp else 1.dp,
                if (groupHasUnseen) whatsAppGreen
                else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)
            ),
            shadowElevation = if (groupHasUnseen) 3.dp else 0.dp
        ) { StoryReelCard(statusTone, update, statusBitmapState, author, groupHasUnseen) }
    }
}

/*
 * Draws one entry of a horizontal status strip, covering one user's group of status updates, as a
 * tappable avatar with a coloured ring, a first name and an optional badge. The strip invokes the
 * object for each lazy item with that item's scope and index. The index picks a group from items,
 * and the group's first update supplies the user id, the name and the update opened on tap. Viewed
 * flags come from per-profile shared preferences. Scale and opacity come from the strip's scroll
 * state.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.StatusUpdate
import com.example.data.UserPublic
import com.example.ui.components.BlackStarBadge
import com.example.ui.components.UserAvatar
import com.example.ui.theme.whatsAppGreen
import kotlin.math.abs

/**
 * first() is called on each inner list, so every group needs at least one update or invoke throws.
 */
class StatusStripItem(
    private val items: List<List<StatusUpdate>>,
    private val userMap: Map<String, UserPublic>,
    private val myProfile: UserPublic,
    private val statusStripState: LazyListState,
    private val onOpenStatusViewer: (StatusUpdate) -> Unit,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val group = items[index]
            val firstUpdate = group.first()
            // The scale lookup below finds this entry in the strip's layout only by this string,
            // so the lazy list must key the item the same way or it falls back to full size.
            val itemKey = "status_user_${firstUpdate.userId}"
            val userPublic = userMap[firstUpdate.userId]
            
            // Keyed on the profile id, so the preferences handle is fetched again only when the
            // local user changes. The file name embeds that id, keeping each account's viewed
            // flags apart.
            val prefs = remember(myProfile.userId) {
                context.getSharedPreferences("mobichat_local_views_${myProfile.userId}", Context.MODE_PRIVATE)
            }
            
            // A missing flag reads as false, so a new update counts as unseen. Example: three
            // updates with flags set for two give unseenCount 1, a green ring and a bold name.
            var unseenCount = 0
            for (update in group) {
                val viewedKey = "st_${update.id}"
                val isLocalSeen = prefs.getBoolean(viewedKey, false)
                if (!isLocalSeen) {
                    unseenCount++
                }
            }
            val isAllSeen = unseenCount == 0
            
            // Indicator color: WhatsApp Green if unseen updates exist, gray if fully viewed
            val indicatorColor = if (!isAllSeen) {
                whatsAppGreen
            } else {
                Color(0xFF6B7280) // Grey for viewed items
            }
            
            // Scale and fade the item by its distance from the centre of the strip
            val scaleInfo = remember(statusStripState.firstVisibleItemIndex, statusStripState.firstVisibleItemScrollOffset, itemKey) {
                val layoutInfo = statusStripState.layoutInfo
                val currentVisibleItem = layoutInfo.visibleItemsInfo.find { it.key == itemKey }
                // An entry not currently laid out, or a viewport with no extent, keeps full size
                // and opacity.
                if (currentVisibleItem != null && layoutInfo.viewportEndOffset > 0) {
                    val itemCenter = currentVisibleItem.offset + (currentVisibleItem.size / 2f)
                    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
                    val distance = abs(itemCenter - viewportCenter)
                    // Example with a viewport of 0 to 1000 and an item centre at 100: distance
                    // 400, maxDist 650, factor about 0.615, scale about 0.951, alpha about 0.902.
                    val maxDist = layoutInfo.viewportEndOffset.toFloat().coerceAtLeast(1f) * 0.65f
                    val factor = (distance / maxDist).coerceIn(0f, 1f)
                    
                    val scale = 1.0f - (factor * 0.08f) // scale from 1.0f down to 0.92f
                    val alpha = 1.0f - (factor * 0.16f) // opacity from 1.0f down to 0.84f
                    Pair(scale, alpha)
                } else {
                    Pair(1.0f, 1.0f)
                }
            }
            
            Column(
                modifier = with(scope) { Modifier.animateItem() }
                    .width(72.dp)
                    .graphicsLayer {
                        // Scaling in the graphics layer changes only drawing, so the 72dp slot and
                        // the neighbours' positions stay fixed.
                        scaleX = scaleInfo.first
                        scaleY = scaleInfo.first
                        alpha = scaleInfo.second
                    }
                    .clickable {
                        // A tap always passes the group's first update, whether or not it has been
                        // seen.
                        onOpenStatusViewer(firstUpdate)
                    }
                    .testTag("status_ring_${firstUpdate.userId}"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(contentAlignment = Alignment.TopStart) {
                    UserAvatar(
                        displayName = firstUpdate.displayName,
                        avatarData = userPublic?.avatarData,
                        isOnline = userPublic?.online == true,
                        size = 54.dp,
                        avatarUrl = userPublic?.avatarUrl,
                        ringColor = indicatorColor
                    )
                }
                
                Row(
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only the text before the first space is shown. A name with no space is shown
                    // whole.
                    val firstName = firstUpdate.displayName.substringBefore(" ")
                    Text(
                        text = firstName,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = if (!isAllSeen) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The badge follows the first update's flag, not the user entry from userMap.
                    if (firstUpdate.verifiedBlackStar) {
                        BlackStarBadge(size = 12.dp)
                    }
                }
            }
        }
}

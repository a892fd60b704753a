/*
 * Draws one 68dp-wide tappable cell for a list of grouped status updates, with an avatar above a
 * shortened name and an optional badge. The cell looks up the poster's public profile by user id.
 * Tapping it passes the group's first update to the viewer callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.StatusUpdate
import com.example.data.UserPublic
import com.example.ui.components.BlackStarBadge
import com.example.ui.components.UserAvatar
import com.example.ui.theme.WhatsAppGreen

class OzaraHomeTabItemContent(
    private val items: List<List<StatusUpdate>>,
    private val userMap: Map<String, UserPublic>,
    private val onOpenStatusViewer: (StatusUpdate) -> Unit,
) {
    // Renders one status group; the first update of the group represents it.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // first() throws on an empty group, so every group in items must hold at least one update.
        val update = items[index].first()
        // A missing profile gives null, and the avatar then gets no image data, no URL and an
        // offline state.
        val up = userMap[update.userId]
        // Keying remember on both the callback and the update keeps the same lambda across
        // recompositions until either changes, so clickable receives a stable handler.
        val onClick = remember(onOpenStatusViewer, update) {
            { onOpenStatusViewer(update) }
        }
        Column(
            modifier = Modifier
                .width(68.dp)
                .clickable(onClick = onClick),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            UserAvatar(update.displayName, up?.avatarData, up?.online == true, size = 52.dp, avatarUrl = up?.avatarUrl, borderColor = WhatsAppGreen)
            Spacer(Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only the first word of the name is shown, so "Ana Lima" becomes "Ana", and a
                // name without spaces stays whole.
                Text(
                    update.displayName.substringBefore(" "),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (update.verifiedBlackStar) {
                    Spacer(Modifier.width(2.dp))
                    BlackStarBadge(11.dp)
                }
            }
        }
    }
}

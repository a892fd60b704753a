/*
 * Draws one watch-party entry of a lazy list as a rounded, bordered, clickable surface. invoke
 * casts the item at index to WatchParty and builds a click callback that passes that party to
 * onOpenWatchParty. It then places WatchPartyContent inside the surface.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.data.WatchParty

internal class HomeChatsWatchPartyItem(
    private val items: List<Any?>,
    private val onOpenWatchParty: (WatchParty) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a WatchParty.
        val watchParty = items[index] as WatchParty
        val partyShape = RoundedCornerShape(14.dp)
        val partyBorder = BorderStroke(1.dp, Color(0xFF25D366))
        // Keyed on both the callback and the party, so a slot reused for another party gets a new
        // lambda and a click never reports the earlier item.
        val onOpenParty = remember(onOpenWatchParty, watchParty) {
            { onOpenWatchParty(watchParty) }
        }
        Surface(
            modifier = Modifier.clickable(onClick = onOpenParty),
            shape = partyShape,
            color = Color(0xFF132229),
            border = partyBorder
        ) {
            WatchPartyContent(watchParty)
        }
    }
}

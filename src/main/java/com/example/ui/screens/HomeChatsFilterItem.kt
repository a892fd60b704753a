/*
 * Draws one filter chip of a lazy list and ties it to a shared selection. Each item is a pair of
 * filter id and label. The chip counts as selected when selectedChatFilter holds that id, which
 * switches its fill and border colours. A click writes the id back into the state, so every chip
 * reading it recomposes with the new choice.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.theme.WhatsAppGreen
import java.util.Locale

internal class HomeChatsFilterItem(
    private val items: List<Any?>,
    private val selectedChatFilter: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as Pair<String, String>
        val filter = item.first
        val label = item.second
        // Reading the state here makes this chip recompose whenever the selection changes.
        val isSelected = selectedChatFilter.value == filter
        // An Int here is a percentage, and 50 percent rounds both ends into half circles.
        val shape = RoundedCornerShape(50)
        val color = if (isSelected) WhatsAppGreen else MaterialTheme.colorScheme.surfaceVariant
        val contentColor = if (isSelected) WhatsAppGreen else MaterialTheme.colorScheme.outlineVariant
        val border = BorderStroke(1.dp, contentColor)
        // Keyed on filter, so the lambda is rebuilt when this slot shows a different filter.
        val onSelectFilter = remember(filter) { { selectedChatFilter.value = filter } }
        Surface(
            modifier = Modifier.clickable(onClick = onSelectFilter)
                .testTag("chat_filter_" + filter.lowercase(Locale.ROOT)),
            shape = shape,
            color = color,
            border = border,
        ) {
            FilterChipContent(isSelected = isSelected, label = label)
        }
    }
}

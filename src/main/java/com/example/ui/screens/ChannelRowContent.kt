/*
 * Draws one channel as a full-width row: a text column holding the name, a meta line and the
 * stream URI, then a 48dp icon button. The button's click handler is built from the channel, the
 * view model and the shared pendingConfirm state, which this row passes on but never reads. The
 * calling screen owns that state. Because invoke is composable, it must be called from inside a
 * composition.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.TvChannel
import com.example.ui.MobiChatViewModel

class ChannelRowContent(private val channel: TvChannel, private val viewModel: MobiChatViewModel, private val pendingConfirm: MutableState<AdminPendingConfirmation?>) {
    @Composable
    operator fun invoke() {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
          // Weight 1f makes the column take whatever width the 48dp button leaves, so long names
          // and URIs are cut with an ellipsis instead of pushing the button off the row.
          Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = channel.name, fontSize = 14.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The meta line joins country, category label and stream kind with bullets. For
            // example, country "IN", label "News" and isEmbed false give "IN • News • HLS".
            Text(text = "" + channel.country + " • " + channel.category.label + " • " + (if (channel.isEmbed) "Web/Embed" else "HLS"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
            Text(text = channel.streamUri, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
          }
          // The handler is remembered with only channel and viewModel as keys. The same instance
          // is reused across recompositions until one of those two changes.
          val onConfirmRequest: () -> Unit = remember(channel, viewModel) { RemoveChannelRequest(channel, viewModel, pendingConfirm) }
          IconButton(onClick = onConfirmRequest, modifier = Modifier.size(48.dp), content = OzaraAdminDashboardPieces.removeChannelIcon)
        }
    }
}

/*
 * Draws one row of a status viewer list inside a lazy list, picking the entry at the given index
 * and showing the viewer's avatar, name, a subtitle with the view time or handle, a liked marker
 * and a chat button. Both tapping the row and pressing the chat button call onOpenViewerChat with
 * the viewer and then set the shared showViewers flag to false. An entry without a user still
 * renders, but it is not clickable and has no chat button.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.data.resolveUserDisplayName
import com.example.data.formatStatusViewedTime
import com.example.data.StatusViewerEntry
import com.example.data.UserPublic
import com.example.ui.components.BlackStarBadge
import com.example.ui.components.UserAvatar

/**
 * Extends LazyItemScope so the row can use lazy item modifiers; the caller passes the whole list
 * and a position rather than a single entry.
 */
@Composable
fun LazyItemScope.StatusViewerItem(
    items: List<StatusViewerEntry>,
    index: Int,
    onOpenViewerChat: (UserPublic) -> Unit,
    showViewers: MutableState<Boolean>,
) {
      // index must lie within items, otherwise the list lookup throws before anything is drawn.
      val entry = items[index]
      val viewer = entry.user
      // The display name is resolved once and reused for the avatar, the title text and the chat
      // button's accessibility label, so all three stay consistent.
      val displayName = resolveUserDisplayName(viewer?.displayName, viewer?.username)
      // The subtitle uses this only when viewedAtMs is positive; for example, viewedAtMs null or 0
      // with username "amy" gives "@amy • Viewed", and a blank username gives just "Viewed".
      val viewedTime = formatStatusViewedTime(entry.viewedAtMs)
      // Falls back to the viewer's handle when no view time is known
      val subtitle =
          if ((entry.viewedAtMs ?: 0L) > 0L) viewedTime
          else viewer?.username?.takeIf { it.isNotBlank() }?.let { "@$it \u2022 Viewed" } ?: "Viewed"
      // Clipping comes before clickable so the press ripple follows the 12dp rounded corners, and
      // padding comes after so the whole padded area is tappable.
      Row(
              modifier =
                  Modifier
                      .fillMaxWidth()
                      .clip(RoundedCornerShape(12.dp))
                      .clickable(
                          enabled = viewer != null,
                          onClick = {
                            if (viewer != null) {
                              // The chat callback runs before the flag is cleared, so the caller
                              // gets the viewer while showViewers is still true.
                              onOpenViewerChat(viewer)
                              showViewers.value = false
                            }
                          },
                      )
                      .padding(horizontal = 6.dp, vertical = 8.dp),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(12.dp),
          ) {
            // online is true only when there is a viewer whose online value is true; with no
            // viewer the avatar gets only the display name.
            UserAvatar(
                name = displayName,
                avatarData = viewer?.avatarData,
                online = viewer?.online == true,
                size = 46.dp,
                avatarUrl = viewer?.avatarUrl,
                showBorder = false,
            )
            // Weight 1 gives the text column all width left after the avatar and trailing icons,
            // so long names and subtitles are cut off with an ellipsis instead of pushing the
            // icons off the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
              Row(
                  verticalAlignment = Alignment.CenterVertically,
                  horizontalArrangement = Arrangement.spacedBy(4.dp),
              ) {
                Text(
                    text = displayName,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The badge is drawn only when verifiedBlackStar is exactly true; null or false
                // hides it.
                if (viewer?.verifiedBlackStar == true) {
                  BlackStarBadge(size = 15.dp)
                }
              }
              Text(
                  text = subtitle,
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                  style = MaterialTheme.typography.bodySmall,
                  maxLines = 1,
                  overflow = TextOverflow.Ellipsis,
              )
            }
            // The heart shows only for entries the viewer liked, between the text and the chat
            // button.
            if (entry.hasLiked) {
              Icon(
                  imageVector = Icons.Default.Favorite,
                  contentDescription = "Liked status",
                  modifier = Modifier.size(18.dp),
                  tint = Color(0xFFFE2C55),
              )
            }
            // The button repeats the row's click action, so it appears only when a viewer exists
            // to open a chat with.
            viewer?.let {
              IconButton(
                  onClick = {
                    onOpenViewerChat(viewer)
                    showViewers.value = false
                  },
                  modifier = Modifier.size(38.dp),
              ) {
                Icon(
                    imageVector = Icons.Default.Chat,
                    contentDescription = "Open chat with $displayName",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
              }
            }
          }
}

/*
 * Draws the top bar of the universal chat screen as one horizontal row: back button, round globe
 * avatar, a title column with a live message and member count, and a search toggle. The caller
 * owns all data and state. The header only reads the counts, calls onBack, and hands the two
 * MutableState holders, showSearch and searchQuery, to toggleSearch and searchToggleContent.
 * Because the holders are shared, a change made here is seen wherever else the caller reads them.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.theme.WhatsAppStyle

// Header bar of the chat screen: the back button, the globe avatar, the title with the
// message and member counts, and the search toggle.
@Composable
fun UniversalChatHeader(
    onBack: () -> Unit,
    activeMessageCount: Int,
    directoryUsers: List<DeviceUser>,
    showSearch: MutableState<Boolean>,
    searchQuery: MutableState<String>
) {
    // The row fills the width at a fixed header height with no vertical padding, so children are
    // centred vertically within that height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(WhatsAppStyle.headerHeight)
            .padding(horizontal = WhatsAppStyle.headerPaddingHorizontal, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Back button
        Box(
            modifier = Modifier
                .size(width = 36.dp, height = 48.dp)
                .clickable { onBack() }
                .testTag("universal_back_button"),
            contentAlignment = Alignment.CenterStart
        ) {
            // The whole 36 by 48 dp box is clickable and carries the test tag, so the tap target
            // is larger than the icon, which is pinned to the box's left edge.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                modifier = Modifier.size(WhatsAppStyle.headerBackIconSize),
                tint = Color.White
            )
        }

        // Universal Chat globe avatar
        Box(
            modifier = Modifier
                .size(WhatsAppStyle.headerAvatarSize)
                .clip(CircleShape)
                .background(WhatsAppStyle.accentGreen),
            contentAlignment = Alignment.Center
        ) {
            // The avatar box clips to a circle before painting the background, so the green fills
            // only the circle. Reversing the two modifiers would paint a green square.
            Icon(
                imageVector = Icons.Filled.Public,
                contentDescription = "Universal Chat",
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
        }

        // The spacer keeps the title from touching the avatar.
        Spacer(modifier = Modifier.width(8.dp))

        // Header Title Column
        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The parent column's weight(1f) gives it all width left after the fixed-size
            // children. The search toggle therefore stays at the right edge however long the text
            // is.
            Text(
                text = "Universal Chat",
                color = Color.White,
                fontSize = WhatsAppStyle.headerNameFontSize,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            
            // The member count is the list size, so 12 messages and 3 users give "12 messages • 3
            // members", and an empty list shows 0 members.
            val membersText = "$activeMessageCount messages • ${directoryUsers.size} members"
            Text(
                text = membersText,
                color = WhatsAppStyle.accentGreen,
                fontSize = WhatsAppStyle.headerSubtitleFontSize,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // Search toggle
        IconButton(
            onClick = { toggleSearch(showSearch, searchQuery) },
            modifier = Modifier.testTag("universal_search_toggle")
        ) {
            // The icon comes from the same showSearch holder that the click passes to
            // toggleSearch.
            searchToggleContent(showSearch)
        }
    }
}

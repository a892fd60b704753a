/*
 * Holds fixed pieces of the Live TV screen's UI as stored composable lambdas: icons, labels,
 * placeholders and empty-state cards. Each is built once and handed to a slot parameter elsewhere
 * instead of being rebuilt on every recomposition. None takes arguments or reads state, so each
 * always draws the same content. Two of them nest others: the recordings banner and the
 * empty-recordings card each pass an earlier lambda from this object as a Surface's content.
 * Object properties initialize in declaration order, so those inner lambdas must stay declared
 * above the ones that use them.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.PictureInPictureAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.OliLightGreen

/**
 * Compiler-generated object holding the screen's constant composable lambdas.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
object LiveTvPieces {
  /**
   * Back button icon; the AutoMirrored variant flips the arrow in right-to-left layouts, so it
   * points the way the user navigates.
   */
  internal val backIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack,  contentDescription = "Back",
        tint = Color.White)
  }

  internal val linkBrowserIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.Public, contentDescription = "Open Link Browser", tint = Color.White)
  }

  internal val pipIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.PictureInPictureAlt,  contentDescription =
        "Picture in Picture", tint = Color.White)
  }

  internal val fullscreenIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.Fullscreen,  contentDescription =
        "Fullscreen", tint = Color.White)
  }

  /**
   * Quality label with no color set, so it takes the content color of whatever container it is
   * placed in.
   */
  internal val quality480pLabel: @Composable () -> Unit = @Composable {
    Text(text = "480p", fontSize = 11.sp, fontWeight = FontWeight.Bold)
  }

  internal val brandBadge: @Composable () -> Unit = @Composable {
    Text(text = "OZARA+", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
  }

  /**
   * The RowScope receiver lets this fit slots typed RowScope.() -> Unit, such as a button's
   * content, where the label sits in the button's row.
   */
  internal val startWatchTogetherLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Start Watch Together (Live TV / YouTube)", color = Color.White, fontWeight = FontWeight.Bold)
  }

  /**
   * The LazyItemScope receiver makes this usable as a single lazy-list item, shown when the
   * watch-party list has no entries.
   */
  internal val noWatchPartiesItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(text = "No active Watch Parties right now. Start one from any channel!", color = Color(0xFFD4D4D8), fontSize = 13.sp)
  }

  /**
   * Inner content of the recordings banner, drawn by the Surface in the lambda below; it is
   * declared first so it is already set when that Surface reads it.
   */
  internal val recordingsBannerContent: @Composable () -> Unit = @Composable {
    Row(
      modifier = Modifier.padding(12.dp),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // A null contentDescription marks the icon as decorative, because the text beside it already
      // carries the meaning.
      Icon(imageVector = Icons.Filled.VideoLibrary,  contentDescription = null, tint = OliLightGreen)
      // weight(1f) lets the text column take all width left after the icon and the 10dp gap, so
      // long lines wrap instead of pushing past the row.
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      	  Text(text = "OZARA+ Auto-Saved TV", color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
      	  Text(text = "Saved directly to Phone Gallery • Movies/OZARA+/TV Recordings", color = Color(0xFFD4D4D8), fontSize = 11.5.sp)
      }
    }
  }

  internal val recordingsBannerItem: @Composable LazyItemScope.() -> Unit = @Composable {
    // Banner card: the theme green at 0.5 alpha forms a softened outline around a dark green fill.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFF0D2818),
        border = BorderStroke(1.dp, OliLightGreen.copy(alpha = 0.5f)),
        content = recordingsBannerContent
      )
  }

  /**
   * Inner content of the empty-recordings card; it must stay above the lambda that wraps it.
   */
  internal val noRecordingsContent: @Composable () -> Unit = @Composable {
    Column(
      modifier = Modifier.padding(20.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // Decorative, enlarged dot above the heading; with no contentDescription, screen readers use
      // the texts below.
      Icon(imageVector = Icons.Filled.FiberManualRecord,  contentDescription = null, modifier = Modifier.size(28.dp), tint = OliLightGreen)
      Text(text = "No TV Recordings Yet", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
      // TextAlign.Center is needed here, because the column's centering only positions the Text
      // box and would leave wrapped lines left-aligned.
      Text(text = "Tap Record under the live TV screen and tap Stop & Save when finished. Your clip saves straight to your phone.", color = Color(0xFFD4D4D8), fontSize = 12.5.sp, textAlign = TextAlign.Center)
    }
  }

  /**
   * Empty-state card: a dark fill with a thin gray border, holding the centered column above.
   */
  internal val noRecordingsItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFF121212),
        border = BorderStroke(1.dp, Color(0xFF262626)),
        content = noRecordingsContent
      )
  }

  /**
   * Only the play action uses the theme green; share and delete icons are tinted separately.
   */
  internal val playRecordingIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.PlayArrow,  contentDescription = "Play recording", tint = OliLightGreen)
  }

  internal val shareRecordingIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.Share,  contentDescription = "Share recording", tint = Color.White)
  }

  internal val deleteRecordingIcon: @Composable () -> Unit = @Composable {
    // The red tint sets delete apart as the destructive action.
    Icon(imageVector = Icons.Filled.Delete,  contentDescription = "Delete recording", tint = Color(0xFFEF4444))
  }

  internal val searchPlaceholder: @Composable () -> Unit = @Composable {
    // Placeholder text for the channel search field, shown while the query is empty.
    Text(text = "Search TV channels (NTV, Bukedde, Spark, CNN)...", color = Color(0xFFD4D4D8), fontSize = 13.sp)
  }

  internal val exitFullscreenCloseIcon: @Composable () -> Unit = @Composable {
    // Uses a Close icon but has the same "Exit Fullscreen" description as the FullscreenExit icon
    // further down.
    Icon(imageVector = Icons.Filled.Close,  contentDescription = "Exit Fullscreen", tint = Color.White)
  }

  internal val pipIconOverlay: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.PictureInPictureAlt,  contentDescription =
        "Picture in Picture", tint = Color.White)
  }

  internal val exitFullscreenIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.FullscreenExit,  contentDescription =
        "Exit Fullscreen", tint = Color.White)
  }

  /**
   * The padding sets the badge's size inside whatever colored container holds it.
   */
  internal val liveBadge: @Composable () -> Unit = @Composable {
    Text(text = "LIVE", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * Leading search icon, sized to 18dp to match the field's smaller text.
   */
  internal val searchIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.Search, contentDescription =
        "Search", modifier = Modifier.size(18.dp), tint = OliLightGreen)
  }

  /**
   * Clear button icon, slightly smaller than the search icon at 16dp.
   */
  internal val clearSearchIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.Close, contentDescription =
        "Clear", modifier = Modifier.size(16.dp), tint = Color.White)
  }

  /**
   * The Box centers the 18dp icon within whatever size the parent gives it.
   */
  internal val fullscreenIconSmall: @Composable () -> Unit = @Composable {
    Box(
      contentAlignment = Alignment.Center
    ) {
      Icon(imageVector = Icons.Filled.Fullscreen,  contentDescription = "Fullscreen", modifier = Modifier.size(18.dp), tint = Color.White)
    }
  }
}

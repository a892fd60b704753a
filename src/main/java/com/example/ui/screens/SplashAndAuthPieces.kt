/*
 * Holds fixed pieces of the splash and sign-in screens as shared composable lambdas: button
 * labels, field labels, a highlight list and a terms body. Each piece is built once and passed by
 * reference wherever a screen needs it. Fields typed with a RowScope receiver suit row-style
 * content slots such as button labels; the others take none and suit plain label, title or body
 * slots. The blocks read only theme typography and brand colors, so they carry no per-call state.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.BrandAccentGreen
import com.example.ui.theme.BrandDarkBorder
import com.example.ui.theme.BrandMutedInk
import com.example.ui.theme.BrandScreenBg
import com.example.ui.theme.BrandSubInk
import com.example.ui.theme.WhatsAppGreen

// Shared composable lambda instances reused by the splash and auth screens.
object SplashAndAuthPieces {
  /**
   * Low-emphasis skip label in the muted ink at 14 sp, medium weight.
   */
  internal val skipLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(
        text = "Skip",
        color = BrandMutedInk,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
      )
    }

  /**
   * Uses the screen background color as its text color, so it stays readable only when drawn on a
   * filled surface of a contrasting color.
   */
  internal val continueLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(
        text = "Continue",
        color = BrandScreenBg,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
      )
    }

  /**
   * Highlight list: dividers go only between rows, so n rows draw n-1 dividers; here three rows
   * give two dividers.
   */
  internal val introHighlights: @Composable () -> Unit = @Composable {
      // spacedBy adds 14 dp between every child, dividers included, so each divider has 14 dp
      // above and below it inside the 18 dp horizontal and 16 dp vertical padding.
      Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        IntroHighlightRow("Real-Time Cloud Relay", "Messages deliver instantly across active devices.")
        // copy returns a new color at 75% alpha, so the divider is softer than the border color
        // while the shared border color stays unchanged.
        HorizontalDivider(
          color = BrandDarkBorder.copy(alpha = 0.75f),
        )
        IntroHighlightRow("Saved on Your Phone", "Your chats, voice notes, and media stay on device.")
        HorizontalDivider(
          color = BrandDarkBorder.copy(alpha = 0.75f),
        )
        IntroHighlightRow("Groups, Status & Live TV", "Connect in communities and watch live channels.")
      }
    }

  /**
   * Accent-colored link-style label for opening the terms.
   */
  internal val readTermsLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(
        text = "Read Terms",
        color = BrandAccentGreen,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge,
      )
    }

  /**
   * Bold title for the terms content, in the sub ink color.
   */
  internal val termsTitle: @Composable () -> Unit = @Composable {
      Text(
        text = "OZARA+ Terms & Conditions",
        color = BrandSubInk,
        fontWeight = FontWeight.Bold,
      )
    }

  /**
   * White bold label for the action that accepts the terms and dismisses them.
   */
  internal val agreeCloseLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(
        text = "Agree & Close",
        color = Color.White,
        fontWeight = FontWeight.Bold,
      )
    }

  /**
   * Plain close label in the sub ink color, lighter than the agree action beside it.
   */
  internal val closeLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(
        text = "Close",
        color = BrandSubInk,
      )
    }

  internal val displayNameLabel: @Composable () -> Unit = @Composable {
      Text(text = "Display Name")
    }

  internal val usernameLabel: @Composable () -> Unit = @Composable {
      Text(text = "Username")
    }

  /**
   * A lone @ glyph in the green accent, semibold.
   */
  internal val atPrefix: @Composable () -> Unit = @Composable {
      Text(
        text = "@",
        color = WhatsAppGreen,
        fontWeight = FontWeight.SemiBold,
      )
    }

  /**
   * States the username rule of letters, numbers or underscore with at least 3 characters; this
   * block only shows the rule and checks nothing.
   */
  internal val usernameHint: @Composable () -> Unit = @Composable {
      Text(
        text = "Letters, numbers, or _ (min 3)",
        color = BrandMutedInk,
      )
    }

  internal val otpLabel: @Composable () -> Unit = @Composable {
      Text(text = "OTP Code")
    }

  internal val bioLabel: @Composable () -> Unit = @Composable {
      Text(text = "About / Bio (optional)")
    }

  /**
   * Small muted label for switching to another Google account.
   */
  internal val otherAccountLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(
        text = "Use Different Google Account",
        color = BrandMutedInk,
        style = MaterialTheme.typography.bodySmall,
      )
    }

  internal val signOutLabel: @Composable RowScope.() -> Unit = @Composable {
      Text(
        text = "Sign Out",
        color = Color.White,
      )
    }

  internal val avatarCameraBadge: @Composable () -> Unit = @Composable {
      // The Box centers the 15 dp white camera icon, and contentDescription gives screen readers a
      // label for the picture chooser.
      Box(
        content = {
          Icon(
            imageVector = Icons.Filled.CameraAlt,
            contentDescription = "Choose profile picture",
            modifier = Modifier.size(15.dp),
            tint = Color.White,
          )
        },
        contentAlignment = Alignment.Center,
      )
    }

  internal val termsBody: @Composable () -> Unit = @Composable {
      // The body scrolls vertically, so long text stays reachable when the height is bounded;
      // rememberScrollState keeps the scroll position across recompositions.
      Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // Each numbered clause is its own Text, so spacedBy puts 10 dp between clauses.
        Text(
          text = "1. Respectful Use: Do not post illegal, abusive, or harmful content in chats, groups, or statuses.",
          color = BrandSubInk,
          style = MaterialTheme.typography.bodySmall,
        )
        // States that live messages pass through Google Cloud while chats and media are stored on
        // the phone.
        Text(
          text = "2. Phone Storage & Cloud Relay: Google Cloud relays live messages in real time while your chats and media save directly on your phone.",
          color = BrandSubInk,
          style = MaterialTheme.typography.bodySmall,
        )
        Text(
          text = "3. Groups & Live TV: Group chats, statuses, and Live TV are provided by Acme Labs for personal use.",
          color = BrandSubInk,
          style = MaterialTheme.typography.bodySmall,
        )
      }
    }
}

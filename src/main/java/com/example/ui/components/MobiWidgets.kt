/*
 * Small shared pieces of the chat UI: the user and group avatar (photo, remote picture, group
 * colour or a drawn cartoon face), the verified star badge, the brand mark, date and system pills,
 * the search field, the profile quick view, the chat wallpaper, the GIF card and the background
 * notifications prompt. The fixed labels and icons come from MobiComponentsPieces.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.ChatWallpaperOption
import com.example.data.GroupThemeColorOption
import com.example.data.UserPublic
import com.example.ui.screens.decodeCustomWallpaper
import com.example.ui.theme.OnlineGreen
import com.example.ui.theme.WaDarkBg
import com.example.ui.theme.WaDarkBorder
import com.example.ui.theme.WhatsAppStyle
import com.example.ui.theme.whatsAppGreen
import kotlin.math.abs

// Faces drawn for users without a picture; the name picks one, so a user keeps the same face.
private val cartoonPalettes = listOf(
    CartoonAvatarPalette(Color(0xFF25D366), Color(0xFF075E54), Color(0xFFF1C27D), Color(0xFF3B2417), Color(0xFF0B141A), 0),
    CartoonAvatarPalette(Color(0xFF53BDEB), Color(0xFF1F5F8B), Color(0xFF8D5524), Color(0xFF111111), Color(0xFFEAB308), 1),
    CartoonAvatarPalette(Color(0xFFF28B82), Color(0xFFD93025), Color(0xFFC68642), Color(0xFF1B1B1B), Color(0xFF202C33), 2),
    CartoonAvatarPalette(Color(0xFFEAB308), Color(0xFF9A6B00), Color(0xFFE0AC69), Color(0xFF5A3825), Color(0xFF075E54), 1),
    CartoonAvatarPalette(Color(0xFFB39DDB), Color(0xFF5E35B1), Color(0xFF6F4E37), Color(0xFF0D0D0D), Color(0xFFE9EDEF), 0),
)

/**
 * Callers name the same inputs differently (name/displayName, avatarData/base64Photo/imageData,
 * online/isOnline, groupColor/groupColorHex, borderColor/ringColor); each later name defaults to
 * its earlier one, so any of them may be passed.
 */
@Composable
fun UserAvatar(
    name: String = "",
    avatarData: String? = null,
    online: Boolean = false,
    size: Dp = 40.dp,
    avatarUrl: String? = null,
    isGroup: Boolean = false,
    groupColor: String? = null,
    borderColor: Color? = null,
    showBorder: Boolean = true,
    displayName: String = name,
    base64Photo: String? = avatarData,
    imageData: String? = base64Photo,
    isOnline: Boolean = online,
    groupColorHex: String? = groupColor,
    ringColor: Color? = borderColor,
) {
    // The decode runs only when imageData is non-null, and remember keyed on imageData reruns it
    // only when that string changes, not on every recomposition.
    val photo = remember(imageData) { imageData?.let { decodeBannerBase64IfPresent(it) } }
    // A ring colour wins even when showBorder is false; with neither, the avatar gets no border at
    // all.
    val ring = when {
        ringColor != null -> Modifier.border(2.dp, ringColor, CircleShape)
        showBorder -> Modifier.border(1.dp, WaDarkBorder, CircleShape)
        else -> Modifier
    }
    // The outer box is the unclipped square that the online dot is aligned to, so the dot can sit
    // over the circle's edge without being cut off.
    Box(modifier = Modifier.size(size)) {
        // With a ring colour, the 3 dp padding after the 2 dp border leaves a gap between ring and
        // picture. The circle clip comes last, so it also trims the cartoon face's shirt, which is
        // drawn past the bottom edge.
        Box(
            modifier = Modifier.fillMaxSize().then(ring).padding(if (ringColor != null) 3.dp else 0.dp).clip(CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The branches are tried in order: a decoded photo beats everything, so even a group
            // shows it. A remote URL counts only for non-groups and only with an http or https
            // scheme. Groups then get their colour, and anyone else gets a cartoon face.
            when {
                photo != null -> Image(photo, displayName, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                !isGroup && (avatarUrl?.startsWith("http://") == true || avatarUrl?.startsWith("https://") == true) ->
                    AsyncImage(avatarUrl, displayName, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                isGroup -> Box(
                    Modifier.fillMaxSize().background(Color(GroupThemeColorOption.fromHex(groupColorHex).colorLong)),
                    contentAlignment = Alignment.Center
                ) {
                    // The group icon scales with the avatar: a 40 dp avatar gets a 22 dp icon.
                    Icon(Icons.Filled.Groups, displayName, Modifier.size(size * 0.55f), tint = Color.White)
                }
                else -> CartoonFace(cartoonPalettes[abs(displayName.trim().lowercase().hashCode()) % cartoonPalettes.size])
            }
        }
        // The dot is 28% of the avatar, 11.2 dp at 40 dp. The dark disc padded by 2 dp around a
        // green inner disc gives it a dark outline against the picture.
        if (isOnline) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(size * 0.28f)
                    .clip(CircleShape)
                    .background(WaDarkBg)
                    .padding(2.dp)
                    .clip(CircleShape)
                    .background(OnlineGreen)
            )
        }
    }
}

// accessoryStyle 1 draws glasses, 2 a cap; 0 draws none.
@Composable
private fun CartoonFace(palette: CartoonAvatarPalette) {
    // Every coordinate is a fraction of the width, including the vertical ones. This assumes a
    // square canvas, which the square avatar box provides.
    Canvas(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(palette.bgTop, palette.bgBottom)))) {
        val w = size.width
        // The shirt oval runs from 0.72w down to 1.32w, below the canvas, so only its top curve
        // shows once the parent's circle clip applies.
        drawOval(palette.shirt, topLeft = Offset(w * 0.14f, w * 0.72f), size = Size(w * 0.72f, w * 0.6f))
        // The head is centred at half width and 0.44w down with radius 0.24w, so its top is at
        // 0.20w.
        drawCircle(palette.skin, radius = w * 0.24f, center = Offset(w / 2, w * 0.44f))
        // A 180° sweep starting at 180° fills the upper half of an oval spanning 0.18w to 0.54w.
        // That gives a cap of hair from 0.18w to 0.36w, covering the head's top.
        drawArc(palette.hair, 180f, 180f, true, topLeft = Offset(w * 0.25f, w * 0.18f), size = Size(w * 0.5f, w * 0.36f))
        // The when has no else, so any style other than 1 or 2 draws no accessory.
        when (palette.accessoryStyle) {
            // Two lens rings sit symmetrically about the centre line, at 0.41w and 0.59w, level
            // with the middle of the head.
            1 -> listOf(0.41f, 0.59f).forEach {
                drawCircle(Color.Black, radius = w * 0.07f, center = Offset(w * it, w * 0.46f), style = Stroke(w * 0.025f))
            }
            // The cap is a thin bar in the shirt colour across the hairline, from 0.22w to 0.78w
            // wide and 0.06w tall.
            2 -> drawRect(palette.shirt, topLeft = Offset(w * 0.22f, w * 0.24f), size = Size(w * 0.56f, w * 0.06f))
        }
    }
}

// The verified "black star": a gold star on a black disc.
@Composable
fun BlackStarBadge(size: Dp) {
    // The background is clipped to the circle first and the gold border is drawn over it, so the
    // disc edge stays crisp.
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(Color(0xFF0A0A0A)).border(0.75.dp, Color(0xFFEAB308), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The star takes 70% of the badge, 12.6 dp in the 18 dp use in the profile dialog. Its
        // description "Verified" is what accessibility services read.
        Icon(Icons.Filled.Star, contentDescription = "Verified", modifier = Modifier.size(size * 0.7f), tint = Color(0xFFEAB308))
    }
}

// The OZARA+ mark: a ring with a plus at its upper right.
@Composable
fun OzaraBrandMark(size: Dp, color: Color) {
    // Inside the canvas, this.size is the DrawScope pixel size, which the Dp parameter of the same
    // name would otherwise shadow.
    Canvas(modifier = Modifier.size(size)) {
        val w = this.size.width
        // The stroke is 12% of the width and is shared by the ring and both bars of the plus.
        val stroke = w * 0.12f
        // The ring is shifted down-left of centre to leave the upper-right corner free for the
        // plus.
        drawCircle(color, radius = w * 0.32f, center = Offset(w * 0.42f, w * 0.58f), style = Stroke(stroke))
        // The two bars cross at (0.82w, 0.22w), each reaching 0.16w from that point.
        drawLine(color, Offset(w * 0.82f, w * 0.06f), Offset(w * 0.82f, w * 0.38f), stroke)
        drawLine(color, Offset(w * 0.66f, w * 0.22f), Offset(w * 0.98f, w * 0.22f), stroke)
    }
}

/**
 * Draws one centred rounded label spanning the row, with 6 dp above and below. Only its inner
 * padding varies between callers.
 */
@Composable
private fun ChatPill(text: String, padH: Dp, padV: Dp) {
    // The full-width box is what centres the pill horizontally.
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(WhatsAppStyle.PillRadius), color = WhatsAppStyle.SystemPillBg) {
            Text(
                text = text,
                modifier = Modifier.padding(horizontal = padH, vertical = padV),
                color = WhatsAppStyle.SystemPillText,
                fontSize = WhatsAppStyle.SystemPillFontSize,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * A pill with the date-pill padding from the shared style.
 */
@Composable
fun DatePill(text: String) = ChatPill(text, WhatsAppStyle.DatePillPadHorizontal, WhatsAppStyle.DatePillPadVertical)

/**
 * The same pill with the system-message padding.
 */
@Composable
fun SystemPill(text: String) = ChatPill(text, WhatsAppStyle.SystemPillPadHorizontal, WhatsAppStyle.SystemPillPadVertical)

/**
 * A single-line pill-shaped field whose container keeps the same colour focused or not.
 */
@Composable
fun MobiTextField(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier, placeholder: String = "") {
    // Transparent indicator colours remove the default underline, so only the rounded container
    // shows.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        placeholder = { Text(placeholder, color = WhatsAppStyle.TextMuted) },
        singleLine = true,
        shape = RoundedCornerShape(WhatsAppStyle.InputPillRadius),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = WhatsAppStyle.InputPillBg,
            unfocusedContainerColor = WhatsAppStyle.InputPillBg,
            focusedTextColor = WhatsAppStyle.TextPrimary,
            unfocusedTextColor = WhatsAppStyle.TextPrimary,
            cursorColor = WhatsAppStyle.AccentGreen,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        )
    )
}

/**
 * Shows a user's avatar, name, handle, presence and bio in a dialog. Message and dismissal are
 * left to the caller, as the dialog never closes itself.
 */
@Composable
fun ProfileQuickViewerDialog(user: UserPublic, onDismiss: () -> Unit, onRequestChat: (() -> Unit)? = null, onMessage: () -> Unit) {
    // Back presses and taps outside go to onDismiss, like the Close button.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { UserAvatar(user.displayName, user.avatarData, user.online, 72.dp, avatarUrl = user.avatarUrl) },
        title = {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // A blank display name falls back to the @username handle.
                Text(user.displayName.ifBlank { "@${user.username}" }, fontWeight = FontWeight.Bold)
                if (user.verifiedBlackStar) BlackStarBadge(18.dp)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The handle line is skipped when the username is blank.
                if (user.username.isNotBlank()) Text("@${user.username}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // When online, the text reads "online" and is drawn in the online green; otherwise
                // the last-seen text is muted.
                Text(formatLastSeen(user.lastSeen, user.online), color = if (user.online) OnlineGreen else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                // The bio appears only when it is non-null and not blank.
                user.bio?.takeIf { it.isNotBlank() }?.let { Text(it) }
            }
        },
        confirmButton = {
            Button(onClick = onMessage, colors = ButtonDefaults.buttonColors(containerColor = whatsAppGreen)) { Text("Message", color = Color.White) }
        },
        dismissButton = {
            Row {
                // The chat-request button appears only when the caller supplies a callback.
                onRequestChat?.let { TextButton(onClick = it) { Text("Send chat request") } }
                TextButton(onClick = onDismiss, content = MobiComponentsPieces.closeLabel)
            }
        }
    )
}

// A saved custom picture wins over the chosen wallpaper, which is drawn faintly over its colour.
@Composable
fun ChatWallpaperBackground(
    selectedWallpaper: ChatWallpaperOption,
    darkMode: Boolean,
    customWallpaperPath: String?,
    modifier: Modifier = Modifier
) {
    // The decode reruns only when the path changes. A blank path, or a decode result of null,
    // leaves custom null, so the drawable wallpaper is used.
    val custom = remember(customWallpaperPath) {
        customWallpaperPath?.takeIf { it.isNotBlank() }?.let { decodeCustomWallpaper(it) }?.asImageBitmap()
    }
    // The box colour comes from the option's dark or light value, and the wallpaper images are
    // drawn over it.
    Box(modifier = modifier.background(Color(if (darkMode) selectedWallpaper.darkBgHex else selectedWallpaper.lightBgHex))) {
        if (custom != null) {
            // The custom picture is drawn fully opaque and cropped to fill the box, so it covers
            // the colour.
            Image(custom, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The pattern is faint, at 18% opacity in dark mode and 30% in light mode, so the
            // background colour dominates.
            Image(painterResource(selectedWallpaper.drawableRes), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = if (darkMode) 0.18f else 0.3f)
        }
    }
}

// A catalogue "GIF": its emoji and caption on its two-colour gradient, with the GIF badge.
@Composable
fun MobiGifCard(item: MobiGifItem, modifier: Modifier = Modifier) {
    // Clipping before the background rounds the gradient's corners. The 12 dp padding applies to
    // the children, so the badge sits 12 dp in from the corner.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(WhatsAppStyle.MediaCornerRadius))
            .background(Brush.linearGradient(listOf(Color(item.startHex), Color(item.endHex))))
            .padding(12.dp)
    ) {
        // The emoji and caption are stacked and centred, independent of the badge.
        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(item.emoji, fontSize = 44.sp)
            Text(item.caption, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        }
        // The 55% black backing keeps the white GIF text readable on any gradient.
        Surface(Modifier.align(Alignment.TopStart), shape = RoundedCornerShape(4.dp), color = Color.Black.copy(alpha = 0.55f)) {
            MobiComponentsPieces.gifLabel()
        }
    }
}

// Asks once to let the app keep running for notifications; the caller opens the settings on Allow.
@Composable
fun BackgroundNotificationsPrompt(onAllow: () -> Unit, onLater: () -> Unit) {
    // Back presses and taps outside call onLater, so dismissing counts as choosing Later. The
    // shared lambdas are passed straight into the dialog slots.
    AlertDialog(
        onDismissRequest = onLater,
        icon = MobiComponentsPieces.backgroundNotificationsIcon,
        title = MobiComponentsPieces.backgroundNotificationsTitle,
        text = MobiComponentsPieces.backgroundNotificationsText,
        confirmButton = {
            Button(
                onClick = onAllow,
                colors = ButtonDefaults.buttonColors(containerColor = whatsAppGreen),
                content = MobiComponentsPieces.allowButtonContent
            )
        },
        dismissButton = { TextButton(onClick = onLater, content = MobiComponentsPieces.laterLabel) }
    )
}

/*
 * Shows a strip of sponsored banners at the top of a screen. The carousel filters the configured
 * banners and reports views and taps through the caller's callbacks. One banner is shown as a
 * plain card; two or more go into a pager with page dots and optional auto-advance. Each card gets
 * its image from an inline base64 payload first, then from a remote http(s) URL, and otherwise
 * falls back to a text badge. A tap always reports the click through handleTap before trying to
 * open the link.
 */
package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.OzaraBannerItem
import com.example.data.OzaraBannerPolicy
import com.example.data.OzaraTopBannerConfig
import com.example.ui.theme.WhatsAppGreen
import kotlinx.coroutines.delay
import java.util.Locale

@Composable
fun OzaraTopBannerCarousel(
    config: OzaraTopBannerConfig,
    isProUser: Boolean,
    onBannerView: (String) -> Unit,
    onBannerClick: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // When the config is disabled, nothing is emitted at all, not even the padded Column.
    if (!config.enabled) return
    // showTo is compared case-insensitively, so "free_only" also hides the strip from pro users.
    // Any other value shows it to everyone.
    if (isProUser && config.showTo.equals("FREE_ONLY", ignoreCase = true)) return

    // The filtering is remembered against the banners list, so it reruns only when that list
    // changes. take(5) runs after filtering, so inactive or rejected banners never use a slot. For
    // example, with 8 banners of which 2 are inactive, the first 5 of the remaining 6 are kept.
    val activeBanners = remember(config.banners) {
        config.banners
            .filter { it.active && OzaraBannerPolicy.isAllowed(it.title, it.subtitle, it.sponsorName, it.linkUrl) }
            .take(5)
    }
    // If nothing survives the filter, the component renders nothing and takes no space.
    if (activeBanners.isEmpty()) return

    // The context is read during composition so that the tap lambdas can later launch an activity
    // from outside composition.
    val context = LocalContext.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .testTag("ozara_top_banner_carousel"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A single banner skips the pager, the dots and the auto-play loop.
        if (activeBanners.size == 1) {
            val only = activeBanners.first()
            // The effect is keyed on the id, so recomposing with the same banner does not report a
            // second view.
            LaunchedEffect(only.id) { onBannerView(only.id) }
            OzaraTopBannerCard(item = only, onClick = { handleTap(onBannerClick, context, only) })
        } else {
            val pagerState = rememberPagerState { activeBanners.size }

            // This restarts each time currentPage changes, so swiping back and forth reports the
            // same banner again. getOrNull covers a page index left over after the list shrinks.
            LaunchedEffect(pagerState.currentPage, activeBanners) {
                val visibleBanner = activeBanners.getOrNull(pagerState.currentPage) ?: return@LaunchedEffect
                onBannerView(visibleBanner.id)
            }

            // The loop is keyed on autoPlay, duration and count, so changing any of them cancels
            // the loop and restarts its timer. A manual swipe does not reset the timer.
            LaunchedEffect(config.autoPlay, config.slideDuration, activeBanners.size) {
                if (!config.autoPlay || activeBanners.size <= 1) return@LaunchedEffect
                // The interval is clamped to between 2.5 and 10 seconds, passed to delay as
                // milliseconds. For example, 1000 becomes 2500, 15000 becomes 10000 and 4000 stays
                // 4000.
                val interval = config.slideDuration.coerceIn(2500, 10000)
                while (true) {
                    delay(interval)
                    // The modulo wraps from the last page back to the first: with 3 banners, page
                    // 2 goes to (2+1)%3 = 0. The loop only ends when the effect is cancelled.
                    pagerState.animateScrollToPage((pagerState.currentPage + 1) % activeBanners.size)
                }
            }

            // The Box lets the dot row sit on top of the pager's lower edge instead of below it.
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxWidth()
                ) { page ->
                    val item = activeBanners[page]
                    // Each page builds its own tap lambda, capturing that page's item, so a tap
                    // reports the banner actually shown.
                    OzaraTopBannerCard(item = item, onClick = { handleTap(onBannerClick, context, item) })
                }

                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // There is one dot per banner. The dot for the current page is 7dp and opaque,
                    // and the others are 5dp at 42% alpha. Reading currentPage here makes the dots
                    // follow page changes.
                    repeat(activeBanners.size) { index ->
                        val active = pagerState.currentPage == index
                        val size = if (active) 7.dp else 5.dp
                        Box(
                            modifier = Modifier
                                .size(size)
                                .clip(CircleShape)
                                .background(
                                    if (active) Color.White else Color.White.copy(alpha = 0.42f)
                                )
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun OzaraTopBannerCard(item: OzaraBannerItem, onClick: () -> Unit) {
    // Decoding is remembered against imageUrl, so the base64 work is not repeated on every
    // recomposition. The result is null whenever the URL is not an inline image.
    val decodedImage = remember(item.imageUrl) { decodeBannerBase64IfPresent(item.imageUrl) }
    // The clip comes before clickable, so the touch ripple stays inside the rounded corners. The
    // fixed 110dp height keeps every page of the pager the same size.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(110.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable { onClick() }
            .testTag("ozara_top_banner_card_${item.id}"),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF1F2C34),
        border = BorderStroke(1.dp, Color(0xFF2A3942))
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The background image is chosen in order: decoded inline bitmap, then a remote
            // http(s) URL, and otherwise only the surface colour.
            if (decodedImage != null) {
                Image(
                    bitmap = decodedImage,
                    contentDescription = item.sponsorName.ifBlank { item.title },
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // The translucent layer is drawn over the image so the white text on top stays
                // readable. It is only added when an image is actually drawn.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x9E0B141A))
                )
            } else if (item.imageUrl.startsWith("http://") || item.imageUrl.startsWith("https://")) {
                // The remote image is loaded asynchronously; until it arrives, the surface colour
                // and the overlay show through.
                AsyncImage(
                    model = item.imageUrl,
                    contentDescription = item.sponsorName.ifBlank { item.title },
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0x9E0B141A))
                )
            }

            Text(
                text = "Sponsored • Ad",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 8.dp, end = 12.dp),
                color = Color(0xFFE9EDEF).copy(alpha = 0.85f),
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium
            )

            // The content row fills the card, so the fixed-size boxes at each end and the weighted
            // column share the full width.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF111B21)),
                    contentAlignment = Alignment.Center
                ) {
                    OzaraBrandMark(size = 24.dp, color = Color.White)
                }

                // weight(1f) gives the text column only the width left after the 34dp and 64dp
                // boxes, so long text is cut with an ellipsis instead of pushing the thumbnail off
                // the card.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // ifBlank treats whitespace-only titles as blank, so those also get the
                    // default text.
                    Text(
                        text = item.title.ifBlank { "OZARA+ x NSSF" },
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 19.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = item.subtitle.ifBlank { "Save For Your Future" },
                        color = Color(0xFFD1D7DB),
                        fontSize = 13.sp,
                        lineHeight = 16.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    Spacer(modifier = Modifier.height(3.dp))

                    // The pill has no click handler of its own; a tap on it falls through to the
                    // card-wide clickable.
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = Color.White
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Text(
                                text = "Learn More",
                                color = Color(0xFF20242A),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Icon(
                                imageVector = Icons.Default.Info,
                                contentDescription = "Learn More",
                                tint = Color(0xFF20242A),
                                modifier = Modifier.size(12.dp)
                            )
                        }
                    }
                }

                // The thumbnail uses the same source order as the background, with a sponsor badge
                // as the final fallback.
                Box(
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .size(64.dp)
                        .clip(CircleShape)
                        .background(WhatsAppGreen.copy(alpha = 0.22f)),
                    contentAlignment = Alignment.Center
                ) {
                    if (decodedImage != null) {
                        Image(
                            bitmap = decodedImage,
                            contentDescription = item.sponsorName.ifBlank { "Sponsor" },
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else if (item.imageUrl.startsWith("http://") || item.imageUrl.startsWith("https://")) {
                        AsyncImage(
                            model = item.imageUrl,
                            contentDescription = item.sponsorName.ifBlank { "Sponsor" },
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // The badge is built from the sponsor name: " acme corp " trims to "acme
                        // corp", take(4) gives "acme", and uppercasing gives "ACME". A blank name
                        // gives "O+". Locale.ROOT keeps the uppercasing the same whatever the
                        // device language.
                        val sponsorBadge = item.sponsorName.trim().ifBlank { "O+" }
                            .take(4)
                            .uppercase(Locale.ROOT)
                        Text(
                            text = sponsorBadge,
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

// Decodes an inline data URI or a bare base64 payload; remote URLs and short strings yield null.
fun decodeBannerBase64IfPresent(imageUrl: String): ImageBitmap? {
    // Trimming first stops leading whitespace from defeating the prefix checks below.
    val clean = imageUrl.trim()
    if (clean.isBlank()) return null
    // The order matters here. Data URIs are matched case-insensitively and keep only the text
    // after the first comma. http(s) URLs return null. Any other string longer than 64 characters
    // is treated as bare base64, and shorter ones return null.
    val payload = when {
        clean.startsWith("data:image", ignoreCase = true) && clean.contains(",") -> clean.substringAfter(",")
        clean.startsWith("http://") || clean.startsWith("https://") -> return null
        clean.length > 64 -> clean
        else -> return null
    }
    // A malformed base64 payload throws, and bytes that are not an image make decodeByteArray
    // return null. Both cases end in null, so the card falls through to its URL check and then the
    // badge.
    return runCatching {
        val bytes = Base64.decode(payload, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }.getOrNull()
}

// Reports the click, then opens the banner link, defaulting to https when no scheme is given.
private fun handleTap(onBannerClick: (String) -> Unit, context: Context, item: OzaraBannerItem) {
    // The click is reported before any checks, so it counts even when the link is blank or cannot
    // be opened.
    onBannerClick(item.id)
    val target = item.linkUrl.trim()
    if (target.isBlank()) return
    val uri = if (target.startsWith("http://") || target.startsWith("https://")) target else "https://$target"
    // runCatching keeps a launch failure, such as no app being able to handle the link, from
    // crashing the tap; the failure is silently dropped.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }
}

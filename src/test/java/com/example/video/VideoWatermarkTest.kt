/*
 * Tests the parts of OzaraVideoWatermarkProcessor that run without codecs: the corner the badge
 * takes at a given time, the badge's height and its scale on a 1080×1920 frame, the overlay
 * anchors, and the refusal to brand an empty or absent file.
 */
package com.example.video

import android.content.Context
import androidx.media3.common.util.Size
import androidx.media3.effect.StaticOverlaySettings
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Media3's Transformer needs the device's codecs and OpenGL, which Robolectric has not: the export
 * itself is not run here. The badge, its size and its corner over time are.
 */
@RunWith(RobolectricTestRunner::class)
class VideoWatermarkTest {
    @Test
    fun badgeAlternatesCornersAndFollowsTheVideoWidth() {
        // At 0 s and at 7.5 s the badge is at the top left and at 4 s at the bottom right; a
        // negative time also gives the top left.
        assertEquals(TikTokCorner.TOP_LEFT, OzaraVideoWatermarkProcessor.tiktokPlacementForTimeUs(0L).corner)
        assertEquals(TikTokCorner.BOTTOM_RIGHT, OzaraVideoWatermarkProcessor.tiktokPlacementForTimeUs(4_000_000L).corner)
        assertEquals(TikTokCorner.TOP_LEFT, OzaraVideoWatermarkProcessor.tiktokPlacementForTimeUs(7_500_000L).corner)
        assertEquals(TikTokCorner.TOP_LEFT, OzaraVideoWatermarkProcessor.tiktokPlacementForTimeUs(-5L).corner)

        val badge = OzaraVideoWatermarkProcessor.createOfficialOzaraWatermarkBitmap("@mobi")
        assertEquals(100, badge.height)
        val overlay = OzaraVideoWatermarkProcessor.TikTokOzaraBitmapOverlay(badge)
        overlay.configure(Size(1080, 1920))
        // 324 is 30% of the 1080-pixel width. The scale is 324 over the badge width, kept between
        // 0.42 and 1, so a 600-pixel badge would get 0.54.
        val expected = (324f / badge.width).coerceIn(0.42f, 1f)
        assertEquals(expected, overlay.computedScale, 0.001f)
        val settings = overlay.getOverlaySettings(3_000_000L) as StaticOverlaySettings
        assertEquals(0.90f, settings.backgroundFrameAnchor.first, 0.001f)
        assertEquals(-1f, settings.overlayFrameAnchor.second, 0.001f)
    }

    @Test
    fun missingOrEmptyVideoIsNotBranded() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val empty = File(context.cacheDir, "empty.mp4").apply { writeBytes(ByteArray(0)) }
        val out = File(context.cacheDir, "out.mp4")
        // Both calls return false, and neither leaves an output file behind.
        assertFalse(OzaraVideoWatermarkProcessor.brandVideoFile(context, empty, out, "x"))
        assertFalse(OzaraVideoWatermarkProcessor.brandVideoFile(context, File(context.cacheDir, "none.mp4"), out, "x"))
        assertFalse(out.exists())
    }
}

/*
 * Renders the top banner carousel under a manual clock so slide timing is driven step by step,
 * recording which banner ids are reported as viewed and clicked. The first test checks which
 * banners enter the rotation, the intent a banner link opens, and the move to the next slide. The
 * second checks that a free_only audience hides the whole carousel from a pro user.
 */
package com.example.ui.components

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.data.OzaraBannerItem
import com.example.data.OzaraTopBannerConfig
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OzaraTopBannerTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun close() = closeUi()

    @Test
    fun carouselShowsAllowedBannersAndReportsViewsAndClicks() {
        val views = mutableListOf<String>()
        val clicks = mutableListOf<String>()
        val config = OzaraTopBannerConfig(
            enabled = true,
            slideDuration = 3000L,
            banners = listOf(
                OzaraBannerItem(id = "b1", title = "Fresh Rolex", linkUrl = "rolex.example.com"),
                OzaraBannerItem(id = "b2", title = "Casino night"),
                OzaraBannerItem(id = "b3", title = "Old offer", active = false),
                OzaraBannerItem(id = "b4", title = "Better boda rides between stages"),
            )
        )
        // With auto-advance off, the clock moves only on the calls below, so the slide timer
        // cannot fire between assertions.
        compose.mainClock.autoAdvance = false
        showUi { OzaraTopBannerCarousel(config, isProUser = false, onBannerView = { views += it }, onBannerClick = { clicks += it }) }
        // One frame lets the first banner compose and report its view.
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("Fresh Rolex").assertExists()
        assertEquals(listOf("b1"), views)

        compose.onNodeWithTag("ozara_top_banner_card_b1").performClick()
        assertEquals(listOf("b1"), clicks)
        // The banner's link has no scheme and is expected to open with https prefixed.
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://rolex.example.com", opened.dataString)

        // With a 3000 ms slide duration, 4000 ms passes one slide change; the next viewed id is
        // b4, so b2 and the inactive b3 are expected to be left out of the rotation.
        compose.mainClock.advanceTimeBy(4000)
        assertEquals(listOf("b1", "b4"), views)
    }

    @Test
    fun freeOnlyBannersAreHiddenFromProUsers() {
        val config = OzaraTopBannerConfig(enabled = true, showTo = "free_only", banners = listOf(OzaraBannerItem(id = "b1", title = "Fresh Rolex")))
        showUi { OzaraTopBannerCarousel(config, isProUser = true, onBannerView = {}, onBannerClick = {}) }
        compose.onNodeWithTag("ozara_top_banner_carousel").assertDoesNotExist()
    }
}

/*
 * Launches MainActivity under Robolectric with native graphics and waits for the sign-in button.
 * It prints every text and content description in the Compose semantics tree and saves a PNG of
 * the window. Without the signin.account property the run ends there. With it, the run goes
 * through Google sign-in and the onboarding form, then captures the tabbed shell and the opened
 * drawer in the same way. composeRoot finds the tree, texts walks it, show pairs that walk with
 * drawing, and waitFor polls the semantics for up to 10 seconds.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): starts MainActivity under Robolectric, prints the texts on screen and
 * writes the window to target/screenshots/MainActivity.png; signed in (README), the shell's too.
 * Not part of the test suite (no *Test name).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Depth-first search of the view hierarchy for the first Compose root view. It returns null
     * when the window holds no Compose content, and show then prints an empty list.
     */
    private fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Pre-order walk of the unmerged semantics tree, so each child's text appears on its own
     * instead of merged into its parent. Content descriptions are bracketed to set them apart from
     * visible text.
     */
    private fun texts(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
        node.children.forEach { texts(it, out) }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun show(activity: MainActivity, name: String) {
        // Lets recomposition and layout settle, so the printed texts and the drawn bitmap show the
        // same state.
        compose.waitForIdle()
        val decor = activity.window.decorView
        val found = mutableListOf<String>()
        composeRoot(decor)?.let { texts(it.semanticsOwner.unmergedRootSemanticsNode, found) }
        println("texts on screen: $found")
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws on a zero
        // width or height, so this must run after layout.
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        val out = File("target/screenshots/$name.png")
        // Creates target/screenshots under the working directory when it is missing.
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${decor.width}x${decor.height} -> ${out.absolutePath}")
    }

    /**
     * Fails with a timeout unless at least one node matches within 10,000 ms.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor(hasText("Sign in with Google"))
        show(activity, "MainActivity")
        // With -Dsignin.account and -Dsignin.phone (README) the stand-in account signs in and, as a
        // new user, gives a username and phone number in the onboarding: the shell opens on its
        // tabs, then its drawer.
        val uid = System.getProperty("signin.account")?.substringBefore(',') ?: return
        compose.onNodeWithText("Sign in with Google").performScrollTo().performClick()
        waitFor(hasText("Phone number"))
        // Replacement overwrites any prefilled username with the uid's letters and digits only:
        // "a1-ann" becomes "a1ann".
        compose.onNode(hasSetTextAction() and hasText("Username")).performTextReplacement(uid.filter(Char::isLetterOrDigit))
        // An unset signin.phone types an empty string.
        compose.onNode(hasSetTextAction() and hasText("Phone number")).performTextInput(System.getProperty("signin.phone").orEmpty())
        compose.onNodeWithText("Continue").performScrollTo().performClick()
        waitFor(hasTestTag("main_tabs"))
        show(activity, "MainActivity-tabs")
        compose.onNodeWithContentDescription("Menu").performClick()
        show(activity, "MainActivity-drawer")
    }
}

/*
 * Swipe a message to the right to reply: the content follows the finger up to 96 dp with a reply
 * icon showing behind it, and a release past 64 dp calls onSwipedRight. Either way it slides back.
 * A view-once photo shows full screen in a secure window; a screenshot that Android reports (API 34+)
 * goes to onScreenshot.
 */
package com.example.ui.components

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.BitmapFactory
import android.os.Build
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import kotlin.jvm.internal.Ref
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.example.ui.theme.WhatsAppStyle
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun SwipeToReplyWrapper(onSwipedRight: () -> Unit, content: @Composable () -> Unit) {
    // remember keeps one Animatable across recompositions. The body reads offsetX.value both for
    // the icon and inside the offset lambda, so each snap or animation moves the content and fades
    // the icon from this one value.
    val offsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // pointerInput is keyed on Unit, so its gesture block is never restarted. rememberUpdatedState
    // lets that block call the latest onSwipedRight instead of the one captured at first
    // composition.
    val onSwiped by rememberUpdatedState(onSwipedRight)
    val density = LocalDensity.current
    // Both limits are converted with the current density. At density 2.0 the threshold is 128 px
    // and the cap is 192 px.
    val threshold = with(density) { 64.dp.toPx() }
    val maxOffset = with(density) { 96.dp.toPx() }
    Box(
        modifier = Modifier.fillMaxWidth().pointerInput(Unit) {
            // On release the offset is compared with the threshold before any animation is
            // launched, so a drag held at 70 dp fires the reply. A cancelled drag skips that
            // check. Each drag delta is added to the current offset and clamped to 0..maxOffset,
            // so a leftward drag never moves the content past its start, and a 150 dp pull stops
            // at 96 dp. Consuming each change keeps parent handlers from also acting on it.
            detectHorizontalDragGestures(
                onDragEnd = {
                    if (offsetX.value >= threshold) onSwiped()
                    scope.launch { swipeToReplyWrapperAnimateToZero(offsetX) }
                },
                onDragCancel = { scope.launch { swipeToReplyWrapperReturnToZero(offsetX) } },
                onHorizontalDrag = { change, dragAmount ->
                    change.consume()
                    scope.launch { swipeToReplyWrapperSnapTo(offsetX, (offsetX.value + dragAmount).coerceIn(0f, maxOffset)) }
                }
            )
        }
    ) {
        // The icon is composed only while the content is displaced. Its alpha is offset divided by
        // threshold, clamped, so at 32 dp it is half visible and it is fully opaque from 64 dp on.
        if (offsetX.value > 0f) {
            Icon(
                Icons.AutoMirrored.Filled.Reply,
                contentDescription = "Reply",
                tint = WhatsAppStyle.TextMuted,
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 12.dp).size(22.dp)
                    .alpha((offsetX.value / threshold).coerceIn(0f, 1f))
            )
        }
        // This Box is declared after the icon, so the content is drawn over it. The offset lambda
        // rounds the pixel offset to whole pixels.
        Box(modifier = Modifier.offset { IntOffset(offsetX.value.roundToInt(), 0) }) { content() }
    }
}

@Composable
fun ViewOnceFullscreenViewer(title: String, bytes: ByteArray?, onScreenshot: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    // The photo is decoded once per bytes array. Null bytes or data that decodeByteArray cannot
    // read leave image null, which shows the "Photo unavailable" text.
    val image = remember(bytes) { bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
    // The screen-capture callback is registered once, inside DisposableEffect(Unit), so it reads
    // onScreenshot through this updated state to reach the latest lambda.
    val screenshot by rememberUpdatedState(onScreenshot)
    DisposableEffect(Unit) {
        var ctx = context
        // This walks the baseContext chain of ContextWrappers until it reaches an Activity or a
        // context that is not a wrapper. With no Activity, activity is null, and the secure flag
        // and the callback are both skipped.
        while (ctx !is Activity && ctx is ContextWrapper) ctx = ctx.baseContext
        val activity = ctx as? Activity
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays
        // while the viewer is shown.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // This holder receives the callback only after it registers. It stays null below API 34,
        // without an activity, or when registration throws.
        val callbackRef = Ref.ObjectRef<Any?>()
        if (Build.VERSION.SDK_INT >= 34 && activity != null) {
            val callback = Activity.ScreenCaptureCallback { screenshot() }
            // Registration can throw, for example when the screen-capture detection permission is
            // missing. runCatching keeps the viewer open in that case and leaves the holder empty.
            runCatching { activity.registerScreenCaptureCallback(activity.mainExecutor, callback) }.onSuccess { callbackRef.element = callback }
        }
        // The activity and the callback holder go to viewOnceFullscreenViewerOnDispose, which
        // supplies this effect's cleanup for when the viewer leaves the composition.
        viewOnceFullscreenViewerOnDispose(activity, callbackRef)
    }
    BackHandler(onBack = onClose)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // ContentScale.Fit shows the whole photo, letterboxed on the black background.
        if (image != null) Image(image, title, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        else Text("Photo unavailable", color = Color.White, modifier = Modifier.align(Alignment.Center))
        // The title and the close button are declared after the image, so they are drawn on top of
        // it.
        Text("$title · view once", color = Color.White, modifier = Modifier.align(Alignment.TopStart).padding(16.dp))
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd)) { Icon(Icons.Filled.Close, "Close", tint = Color.White) }
    }
}

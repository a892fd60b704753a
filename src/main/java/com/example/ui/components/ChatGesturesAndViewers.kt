/*
 * Swipe a message to the right to reply: the content follows the finger up to 96 dp with a reply
 * icon showing behind it, and a release past 64 dp calls onSwipedRight. Either way it slides back.
 */
package com.example.ui.components

import androidx.compose.animation.core.Animatable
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
    val offsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val onSwiped by rememberUpdatedState(onSwipedRight)
    val density = LocalDensity.current
    val threshold = with(density) { 64.dp.toPx() }
    val maxOffset = with(density) { 96.dp.toPx() }
    Box(
        modifier = Modifier.fillMaxWidth().pointerInput(Unit) {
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
        if (offsetX.value > 0f) {
            Icon(
                Icons.AutoMirrored.Filled.Reply,
                contentDescription = "Reply",
                tint = WhatsAppStyle.TextMuted,
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 12.dp).size(22.dp)
                    .alpha((offsetX.value / threshold).coerceIn(0f, 1f))
            )
        }
        Box(modifier = Modifier.offset { IntOffset(offsetX.value.roundToInt(), 0) }) { content() }
    }
}

package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Slides the swiped message bubble back to its resting position.
suspend fun swipeToReplyWrapperReturnToZero(offsetX: Animatable<Float, AnimationVector1D>) { offsetX.animateTo(0f, tween(160)) }

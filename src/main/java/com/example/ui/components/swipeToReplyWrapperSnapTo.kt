package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Moves the bubble to the current drag offset without animation.
suspend fun swipeToReplyWrapperSnapTo(offsetX: Animatable<Float, AnimationVector1D>, next: Float) { offsetX.snapTo(next) }

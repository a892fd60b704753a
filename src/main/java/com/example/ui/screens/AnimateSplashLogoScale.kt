/*
 * Grows the splash logo to scale 1 over 320 ms with fast-out-slow-in easing, suspending the caller
 * until the animation finishes.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateSplashLogoScale(logoScale: Animatable<Float, AnimationVector1D>) {
    logoScale.animateTo(
        1f,
        animationSpec = tween(320, easing = FastOutSlowInEasing)
    )
}

/*
 * Fades the splash logo to full opacity over 280 ms with fast-out-slow-in easing, suspending the
 * caller until the animation finishes.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateSplashLogoAlpha(logoAlpha: Animatable<Float, AnimationVector1D>) {
    logoAlpha.animateTo(
        1f,
        animationSpec = tween(280, easing = FastOutSlowInEasing)
    )
}

/*
 * Returns a layer block in which the pair's first value scales both axes and its second value sets
 * alpha.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.GraphicsLayerScope

internal fun cardGraphicsLayer(cardTransform: Pair<Float, Float>): GraphicsLayerScope.() -> Unit = {
    scaleX = cardTransform.first
    scaleY = cardTransform.first
    alpha = cardTransform.second
}

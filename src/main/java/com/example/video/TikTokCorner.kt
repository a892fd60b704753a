/*
 * The two video corners that the watermark badge alternates between.
 */
package com.example.video

enum class TikTokCorner { TOP_LEFT, BOTTOM_RIGHT }

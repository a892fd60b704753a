/*
 * Runs a drive-link probe for the add-movie sheet and turns its result into either a publish call
 * or a validation error, updating the sheet's progress flags along the way.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

// Probes the drive link; posts the movie when valid, otherwise shows the probe's error.
internal suspend fun addDriveMovieSheetProbe(
    onPostMovie: (String, String, String, Long, String, com.example.data.DriveMovieProbeResult, String?, String?) -> Unit,
    probing: MutableState<Boolean>,
    driveLink: MutableState<String>,
    probeResult: MutableState<com.example.data.DriveMovieProbeResult?>,
    localPublishing: MutableState<Boolean>,
    title: MutableState<String>,
    description: MutableState<String>,
    category: MutableState<String>,
    boardTag: MutableState<String>,
    customPosterB64: MutableState<String?>,
    posterKey: MutableState<String?>,
    validationError: MutableState<String?>
) {
    // probing stays true only while the suspending probe runs, so the sheet can show progress
    // during that time.
    probing.value = true
    val res = com.example.data.DriveLinkHelper.probeDriveMovieLink(driveLink.value)
    probing.value = false
    // The result is stored whether or not it is valid.
    probeResult.value = res
    if (res.valid) {
        localPublishing.value = true
        // A blank title falls back to the detected title, so a title of "  " with a detectedTitle
        // of "Film" posts "Film".
        onPostMovie(title.value.ifBlank { res.detectedTitle }, description.value, category.value, 0, boardTag.value, res, customPosterB64.value, posterKey.value)
    } else {
        validationError.value = res.errorMessage
    }
}

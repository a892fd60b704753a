/*
 * Removes the branded and raw recording files.
 */
package com.example.ui.screens

import java.io.File

/** Deletes both recording files; the result is that of deleting the raw file. */
internal fun deleteRecordedFiles(brandedOut: File, rawFile: File): Result<Boolean> {
    // Any error on the branded file is ignored.
    runCatching { brandedOut.delete() }
    return runCatching { rawFile.delete() }
}

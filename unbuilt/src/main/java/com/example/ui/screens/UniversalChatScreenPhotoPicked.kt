/*
 * Reads a picked photo on the IO dispatcher, rejects unreadable or oversized images with a
 * message, and otherwise plays the sent tick and passes the name and bytes to the send callback as
 * an IMAGE.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.audio.MobiSoundEffects
import com.example.data.LocalThemeConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun handlePhotoPicked(
    context: Context,
    uri: Uri,
    onShowMessage: (String) -> Unit,
    themeConfig: LocalThemeConfig,
    onSendUniversal: (String, String, ByteArray?, String?, Any?, Any?, Any?) -> Unit,
    replyingTo: MutableState<Any?>
) {
    // Reads the picked image off the main thread: (name, mime, bytes) or null on failure
    val picked: Triple<String, *, ByteArray>? = withContext(Dispatchers.IO) { readPickedPhoto(context, uri) }
    // The limit is strict, so 360,000 bytes passes and 360,001 is rejected; a failed read gets the
    // same message.
    if (picked == null || picked.third.size > 360_000) {
        onShowMessage("Photo must be under 360 KB for Universal Chat")
        return
    }
    MobiSoundEffects.playSentTickSound(themeConfig.soundEnabled)
    dispatchUniversal(onSendUniversal, replyingTo, "IMAGE", picked.first, picked.third, null)
}

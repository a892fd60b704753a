/*
 * Text looked up by key among the app's string resources (res/values/strings.xml), so the
 * labels follow the device language; a key without a string shows as itself.
 */
package com.example.ui.strings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.TextUnit

@Composable
fun Text(key: String, fontSize: TextUnit = TextUnit.Unspecified) {
    val context = LocalContext.current
    val id = remember(key) { context.resources.getIdentifier(key, "string", context.packageName) }
    androidx.compose.material3.Text(if (id != 0) stringResource(id) else key, fontSize = fontSize)
}

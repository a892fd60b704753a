/*
 * Swallows any error from the flow pairing Ozara follows with reel uploads, cancellation included.
 */
package com.example.ui

import com.example.data.OzaraFollow
import com.example.data.OzaraReelUpload
import kotlinx.coroutines.flow.FlowCollector

private inline fun FlowCollector<Pair<List<OzaraFollow>?, List<OzaraReelUpload>?>>.ignoreOzaraSecondPairError(error: Throwable) = Unit

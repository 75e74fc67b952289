package com.renvevia.mobile

import android.content.Context
import android.net.Uri

/** Send text, or the picked file when there is one, to one Nearby target. */
internal suspend fun sendNearbyContent(file: Uri?, n: Nearby, text: String?, color: String, minutes: Int, language: String, ctx: Context, s: Session) {
    // A picked file wins over text; null text goes out as empty.
    if (file == null) nearbyListClient(s, n).showText(text.orEmpty(), color, minutes, language)
    else sendFile(ctx, nearbyListClient(s, n), file, minutes)
}

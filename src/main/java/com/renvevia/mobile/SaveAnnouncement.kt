/*
 * Creates the event's announcement, reloads the media list, then saves a card with its title and
 * text to the phone album.
 */
package com.renvevia.mobile

import android.content.Context
import android.graphics.Color
import androidx.core.graphics.toColorInt
import com.renvevia.shared.MediaAsset

internal suspend fun saveAnnouncement(
    session: Session,
    text: String,
    color: String,
    language: String,
    eventId: String,
    media: Loader<List<MediaAsset>>,
    ctx: Context
) {
    val created = session.api.createAnnouncement(
        session.token, text, color, language, eventId)
    // An unparseable color string throws only after the announcement is created and the list
    // reloaded.
    media.reload()
    // Save the notice card to the phone album.
    PhoneAlbum.saveNotice(ctx, session.store, created.title, text,
        color.toColorInt(), Color.WHITE)
}

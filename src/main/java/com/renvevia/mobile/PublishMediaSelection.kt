package com.renvevia.mobile

import com.renvevia.shared.DeviceResponse

/** Publishes a chosen piece of media to the device. */
suspend fun publishMediaSelection(session: Session, response: DeviceResponse, id: String, kind: Int) {
    // Nothing is reloaded afterwards.
    session.api.publishMedia(session.token, response.id, id, kind)
}

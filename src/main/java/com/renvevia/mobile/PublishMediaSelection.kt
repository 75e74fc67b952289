package com.renvevia.mobile

import com.renvevia.shared.DeviceResponse

/** Publishes a chosen piece of media to the device. */
suspend fun publishMediaSelection(session: Session, response: DeviceResponse, id: String?, kind: Int) {
    // id is passed on even when null; nothing is reloaded afterwards.
    session.api.publishMedia(session.token, response.id, id, kind)
}

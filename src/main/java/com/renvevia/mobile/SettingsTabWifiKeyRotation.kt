/*
 * Gets a rotated local key from the API and saves it, skipping this without a store.
 */
package com.renvevia.mobile

suspend fun settingsTabRotateWifiKey(
    session: Session,
) {
    val store = session.store ?: return
    val fresh = session.api.rotateLocalKey(session.token)
    store.saveLocalKey(fresh)
}

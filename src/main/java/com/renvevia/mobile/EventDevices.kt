/*
 * Loads devices from the session's API using its token.
 */
package com.renvevia.mobile

import com.renvevia.shared.DeviceResponse

internal suspend fun Session.loadEventDevices(): List<DeviceResponse> = api.listDevices(token)

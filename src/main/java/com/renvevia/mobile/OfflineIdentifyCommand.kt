package com.renvevia.mobile

import com.renvevia.shared.OfflineLibrary
import com.renvevia.shared.OfflineScreen
import org.json.JSONObject

/**
 * Sends the identify command to an offline screen.
 */
internal class OfflineIdentifyCommand(
    private val screen: OfflineScreen,
    private val phone: String,
    private val lib: OfflineLibrary,
) {
    /**
     * Returns the screen's raw JSON reply to the identify command.
     */
    suspend fun run(): JSONObject = clientFor(phone, lib, screen).command("identify")
}

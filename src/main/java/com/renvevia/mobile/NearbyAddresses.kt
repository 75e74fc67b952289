/*
 * Keeps same-network screen addresses as JSON arrays in two LocalStore preferences, one filled
 * from device responses and one from manual entries. parse checks a typed "host:port" before
 * addManual stores it; known reads both lists back, saved entries first, treating unreadable JSON
 * as empty.
 */
package com.renvevia.mobile

import com.renvevia.shared.DeviceResponse
import com.renvevia.shared.LocalStore
import org.json.JSONArray
import org.json.JSONObject

/** Remembered addresses of same-network screens: an IP and a port. */
internal object NearbyAddresses {
    private const val MANUAL = "local_manual"
    private const val SAVED = "local_screens"

    fun parse(text: String): Pair<String, Int>? {
        val clean = text.trim()
        val host = clean.substringBeforeLast(':', clean)
        val port = when {
            clean.contains(':') -> clean.substringAfterLast(':').toIntOrNull() ?: return null
            else -> 8765
        }
        return if (host.isBlank() || port !in 1..65535 || !host.matches(Regex("^[0-9A-Za-z.\\-]+$"))) null else host to port
    }

    fun saveFromDevices(store: LocalStore, devices: List<DeviceResponse>) {
        val array = JSONArray()
        for (device in devices) {
            val local = device.local ?: continue
            if (local.lanIp == null || local.port <= 0) continue
            array.put(JSONObject().put("host", local.lanIp).put("port", local.port).put("name", device.name))
        }
        // Writes only when some device had a LAN address, so an empty result keeps the earlier
        // list.
        if (array.length() > 0) store.putPreference(SAVED, array.toString())
    }

    fun addManual(store: LocalStore, hostPort: Pair<String, Int>) {
        // Appends without checking for duplicates.
        val array = runCatching { JSONArray(store.getPreference(MANUAL) ?: "[]") }.getOrElse { JSONArray() }
        array.put(JSONObject().put("host", hostPort.first).put("port", hostPort.second))
        store.putPreference(MANUAL, array.toString())
    }

    fun known(store: LocalStore): List<Triple<String, Int, String?>> = listOf(SAVED, MANUAL).flatMap { key ->
        val array = runCatching { JSONArray(store.getPreference(key) ?: "[]") }.getOrElse { JSONArray() }
        (0 until array.length()).map { array.getJSONObject(it) }.map {
            // A blank or missing name becomes null.
            Triple(it.getString("host"), it.optInt("port", 8765), it.optString("name").takeIf { name -> name.isNotBlank() })
        }
    }
}

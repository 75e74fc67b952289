package com.renvevia.shared

import android.content.Context
import org.json.JSONObject

/**
 * The app's key-value store on the phone, over one private SharedPreferences file: the signed-in
 * credentials, the user's preferences and the cached venue key. Strings and preferences share one
 * namespace, so a value put under either name reads back under the other.
 */
class LocalStore(context: Context) {
    private val prefs = context.getSharedPreferences("local_store", Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun clear(key: String) = prefs.edit().remove(key).apply()

    fun getPreference(key: String): String? = getString(key)

    fun putPreference(key: String, value: String) = putString(key, value)

    fun getBoolean(key: String, default: Boolean = false): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /** The venue's Wi-Fi key, kept for signing requests to the screens on the LAN. */
    fun saveLocalKey(key: LocalKey) = putString(LOCAL_KEY, JsonParsing.localKeyJson(key).toString())

    fun localKey(): LocalKey? =
        getString(LOCAL_KEY)?.let { runCatching { JsonParsing.localKey(JSONObject(it)) }.getOrNull() }

    private companion object {
        const val LOCAL_KEY = "local_key"
    }
}

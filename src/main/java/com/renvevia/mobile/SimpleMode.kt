package com.renvevia.mobile

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.renvevia.shared.LocalStore

// Owns the persisted simple-mode switch and the manifest component that is
// enabled alongside it.

object SimpleMode {
    private const val KEY = "simple_mode"
    private const val KEY_FULL_NOTE = "simple_full_note"

    /** User-chosen venue line. */
    const val KEY_VENUE = "venue_name"

    /** Last screen the user picked. */
    const val KEY_LAST_TV = "simple_last_tv"

    /**
     * No store, or no stored value, means off.
     */
    fun isOn(store: LocalStore?): Boolean =
        store?.getPreference(KEY) == "on"

    fun set(context: Context, store: LocalStore?, on: Boolean) {
        // Preferences are written before the component toggle, so a failed toggle leaves the mode
        // still saved.
        store?.putPreference(KEY, if (on) "on" else "off")
        // Turning simple mode off leaves a pending "full mode" note.
        store?.putPreference(KEY_FULL_NOTE, if (on) "" else "pending")
        enableShareAlias(context, on)
    }

    fun fullNotePending(store: LocalStore?): Boolean =
        store?.getPreference(KEY_FULL_NOTE) == "pending"

    fun dismissFullNote(store: LocalStore?) =
        store?.putPreference(KEY_FULL_NOTE, "")

    /** Enables or disables the SimpleShare manifest component to match the
     *  mode; failures are ignored. */
    fun enableShareAlias(context: Context, on: Boolean) {
        // Toggle failures are swallowed so set() never throws.
        runCatching {
            context.packageManager.setComponentEnabledSetting(
                ComponentName(context, "com.renvevia.mobile.SimpleShare"),
                if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
    }
}

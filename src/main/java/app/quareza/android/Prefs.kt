package app.quareza.android

import android.content.Context
import android.content.SharedPreferences

/**
 * Disk-backed state: the server URL, the list of scheduled alarms, and the
 * snoozed alarms. The alarm lists are plain JSON strings.
 */
class Prefs(context: Context) {
    private val sp: SharedPreferences = context.getSharedPreferences("quareza", Context.MODE_PRIVATE)

    /**
     * Stored trimmed and without trailing slashes, so callers can append "/app" or a path without
     * doubling "/".
     */
    var server: String
        get() = sp.getString("server", "") ?: ""
        set(v) { sp.edit().putString("server", v.trim().trimEnd('/')).apply() }

    /**
     * The "[]" default lets callers parse an empty list when nothing is stored.
     */
    var alarms: String
        get() = sp.getString("alarms", "[]") ?: "[]"
        set(v) { sp.edit().putString("alarms", v).apply() }

    var snoozed: String
        get() = sp.getString("snoozed", "[]") ?: "[]"
        set(v) { sp.edit().putString("snoozed", v).apply() }
}

/*
 * Converts alarm records to and from JSON, the form used for intent extras and for the stored
 * alarm lists. Parsing is lenient, so bad input gives null or an empty list instead of an
 * exception. String fields are also truncated.
 */
package app.quareza.android

import org.json.JSONArray
import org.json.JSONObject

/** A scheduled local notification. */
data class Alarm(
    val id: String,
    val at: Long,
    val title: String,
    val body: String,
    val path: String,
) {
    fun json(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("at", at)
            .put("title", title)
            .put("body", body)
            .put("path", path)

    companion object {
        // optString yields an empty string for a missing key. An id or title that is empty after
        // truncation to 200 characters therefore rejects the whole record.
        fun from(o: JSONObject?): Alarm? {
            if (o == null) return null
            val id = o.optString("id").take(200)
            val title = o.optString("title").take(200)
            if (id.isEmpty() || title.isEmpty()) return null
            // Only app-relative paths are accepted; anything else falls back to /app.
            val path = o.optString("path").let { if (it.startsWith("/") && !it.startsWith("//")) it else "/app" }
            return Alarm(
                id = id,
                at = o.optLong("at"),
                title = title,
                body = o.optString("body").take(500),
                path = path.take(500),
            )
        }

        // Any exception thrown while parsing the text becomes null.
        fun from(s: String?): Alarm? = try {
            from(JSONObject(s ?: ""))
        } catch (e: Exception) {
            null
        }

        // Entries that are not objects or fail validation are dropped one by one. Only an array
        // that cannot be parsed at all yields an empty list.
        fun list(s: String?): List<Alarm> = try {
            val a = JSONArray(s ?: "[]")
            (0 until a.length()).mapNotNull { from(a.optJSONObject(it)) }
        } catch (e: Exception) {
            emptyList()
        }

        fun json(list: List<Alarm>) = JSONArray().apply { list.forEach { put(it.json()) } }.toString()
    }
}

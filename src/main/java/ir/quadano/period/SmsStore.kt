/*
 * Persists the SMS reminder settings in a private SharedPreferences file named "sms". Each
 * property reads or writes its key directly on every access, so no values are cached.
 */
package ir.quadano.period

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

/** Settings for the automatic SMS: first name, on/off switch, contacts and sent keys. */
class SmsStore(ctx: Context) {
    private val p: SharedPreferences = ctx.getSharedPreferences("sms", Context.MODE_PRIVATE)

    var firstName: String
        get() = p.getString("fn", "")!!
        set(v) = p.edit { putString("fn", v) }

    var enabled: Boolean
        get() = p.getBoolean("on", false)
        set(v) = p.edit { putBoolean("on", v) }

    var contacts: List<Contact>
        get() {
            // Missing fields default to SMS on, WhatsApp and Telegram off, and an empty username;
            // a missing n or p makes getString throw JSONException.
            val j = JSONArray(p.getString("contacts", "[]"))
            return (0 until j.length()).map { i ->
                val o = j.getJSONObject(i)
                Contact(
                    o.getString("n"), o.getString("p"),
                    o.optBoolean("s", true), o.optBoolean("w"),
                    o.optBoolean("t"), o.optString("u")
                )
            }
        }
        set(v) = p.edit {
            // Serializes the whole list each time, replacing whatever list was stored before.
            putString(
                "contacts",
                JSONArray(v.map { c ->
                    JSONObject().put("n", c.name).put("p", c.phone)
                        .put("s", c.sms).put("w", c.wa).put("t", c.tg)
                        .put("u", c.tgUser)
                }).toString()
            )
        }

    /** Sent keys look like "<nextPeriodEpochDay>:<stage>", with ":wa:<phone>" or ":tg:<phone>" appended per messenger. */
    fun wasSent(k: String) = p.getStringSet("sent", emptySet())!!.contains(k)
    /**
     * Builds a new set with k added instead of mutating the returned one; a key that is already
     * present leaves the stored set unchanged.
     */
    fun markSent(k: String) = p.edit { putStringSet("sent", p.getStringSet("sent", emptySet())!! + k) }
}

/*
 * Reads the extras ch, nid, phone, u and msg from the launching intent. A missing channel defaults
 * to "wa" and missing strings default to empty.
 */
package ir.quadano.period

import android.app.NotificationManager
import android.os.Bundle
import android.widget.Toast

/** Headless relay: cancels the notification, opens the selected messenger, then finishes. */
class ShareActivity : LocaleActivity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val ch = intent.getStringExtra("ch") ?: "wa"
        // A missing nid cancels notification id 0.
        getSystemService(NotificationManager::class.java).cancel(intent.getIntExtra("nid", 0))
        // When open returns false, the toast uses the wa message for "wa" and the tg message for
        // any other channel.
        if (!Messengers.open(this, ch, intent.getStringExtra("phone") ?: "", intent.getStringExtra("u") ?: "", intent.getStringExtra("msg") ?: ""))
            Toast.makeText(this, if (ch == "wa") s(R.string.wa_not_installed) else s(R.string.tg_not_installed), Toast.LENGTH_LONG).show()
        finish()
    }
}

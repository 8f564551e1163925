/*
 * Opens a WhatsApp or Telegram chat with a pre-filled message. It builds an ordered list of
 * candidate intents and starts the first one that succeeds. If that is not possible, it posts a
 * high-importance notification, and tapping it launches ShareActivity with the same channel,
 * phone, username and message. A channel of "wa" selects WhatsApp, and any other value is treated
 * as Telegram.
 */
package ir.quadano.period

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URLEncoder

object Messengers {
    // WhatsApp and WhatsApp Business.
    val WA = listOf("com.whatsapp", "com.whatsapp.w4b")
    val TG = listOf(
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "org.thunderdog.challegram",
        "org.telegram.plus",
        "ir.ilmili.telegraph",
    )
    /**
     * Drops one leading zero and prefixes "98", so "0123" becomes "98123"; a number without a
     * leading zero just gets the prefix.
     */
    fun intl(phone: String) = "98" + phone.removePrefix("0")

    /**
     * URLEncoder uses form encoding, where a space becomes "+" and a literal "+" becomes "%2B".
     * Replacing "+" with "%20" afterwards therefore changes only spaces, which keeps them spaces
     * in URI query strings.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    /**
     * A missing package makes getPackageInfo throw; any throwable at all counts as not installed.
     */
    private fun installed(ctx: Context, pkg: String) =
        try { ctx.packageManager.getPackageInfo(pkg, 0); true } catch (_: Throwable) { false }

    /**
     * Try a sequence of intents, one per installed client (+ generic fallbacks).
     * Returns true if some intent started.
     */
    fun open(ctx: Context, channel: String, phone: String, tgUser: String, msg: String): Boolean {
        // List order is priority, because the loop below stops at the first intent that starts.
        val tries = mutableListOf<Intent>()
        if (channel == "wa") {
            // pass 1 — direct, pre-filled chat
            WA.filter { installed(ctx, it) }.forEach { pkg ->
                tries += Intent(
                    Intent.ACTION_VIEW, Uri.parse("https://wa.me/${intl(phone)}?text=${enc(msg)}")
                ).setPackage(pkg)
            }
            // pass 2 — share sheet
            WA.filter { installed(ctx, it) }.forEach { pkg ->
                tries += Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, msg).setPackage(pkg)
            }
            // pass 3 — generic (let OS pick)
            tries += Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${intl(phone)}?text=${enc(msg)}"))
        } else {
            // Trims the name and strips one leading "@", so "@name" and "name" resolve the same
            // way; an empty result skips every username-based intent.
            val u = tgUser.trim().removePrefix("@")
            // Computed once and reused by the three package-bound passes.
            val tgInstalled = TG.filter { installed(ctx, it) }
            // pass 1 — resolve by @username
            if (u.isNotEmpty()) tgInstalled.forEach { pkg ->
                tries += Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=$u&text=${enc(msg)}")).setPackage(pkg)
            }
            // pass 2 — share sheet
            tgInstalled.forEach { pkg ->
                tries += Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, msg).setPackage(pkg)
            }
            // pass 3 — compose, no recipient
            tgInstalled.forEach { pkg ->
                tries += Intent(Intent.ACTION_VIEW, Uri.parse("tg://msg?text=${enc(msg)}")).setPackage(pkg)
            }
            // pass 4 — open the profile
            if (u.isNotEmpty()) tries += Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/$u"))
        }
        for (i in tries) {
            // Starting an activity from a non-Activity context, such as a service or receiver,
            // requires FLAG_ACTIVITY_NEW_TASK.
            if (ctx !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Any failure to start, such as no matching handler, moves on to the next candidate.
            try { ctx.startActivity(i); return true } catch (_: Throwable) {}
        }
        // Reached when every attempt failed or the list was empty, for example Telegram with no
        // client installed and a blank username.
        return false
    }

    /** Notification fallback: tap → Share (recipient already known). */
    fun notify(ctx: Context, c: Contact, channel: String, msg: String, idx: Int) {
        // Use the language-wrapped context so the notification follows the app language.
        val wrapped = Lang.wrap(ctx)
        val nm = wrapped.getSystemService(NotificationManager::class.java)
        // Calling this again with the same id is allowed; an existing channel keeps its
        // importance, but its name is updated to the current language.
        nm.createNotificationChannel(
            NotificationChannel("msg", wrapped.getString(R.string.msg_channel_name), NotificationManager.IMPORTANCE_HIGH)
        )
        val ch = wrapped.getString(if (channel == "wa") R.string.channel_wa else R.string.channel_tg)
        // Each contact index gets two ids, even for WhatsApp and odd for Telegram, so idx 3 gives
        // 106 or 107. The same value serves as the request code and is passed to ShareActivity in
        // the extras.
        val nid = 100 + idx * 2 + if (channel == "wa") 0 else 1
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so the newest message for that contact and channel wins.
        val pi = PendingIntent.getActivity(
            wrapped, nid,
            Intent(wrapped, ShareActivity::class.java)
                .putExtra("ch", channel).putExtra("phone", c.phone).putExtra("u", c.tgUser)
                .putExtra("msg", msg).putExtra("nid", nid),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Channel id "msg" must match the channel created above.
        val n = Notification.Builder(wrapped, "msg")
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(wrapped.s(R.string.msg_notif_title, c.name, ch))
            .setContentText(wrapped.s(R.string.msg_notif_text, ch))
            .setStyle(Notification.BigTextStyle().bigText(msg))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // Any exception from posting is swallowed, so callers never see a failure.
        try { nm.notify(nid, n) } catch (_: Throwable) {}
    }
}

/*
 * Shows a reminder notification that names up to three symptoms from Store.symptomFreq when they
 * map to catalog titles. It also schedules its own one-shot alarm for 10:00, three days before the
 * next predicted start.
 */
package ir.quadano.period

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.LocalDate
import java.time.ZoneId

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        val c = Lang.wrap(ctx)
        Catalog.load(c)
        val nm = c.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("rem", c.getString(R.string.rem_channel_name), NotificationManager.IMPORTANCE_DEFAULT))
        // Keeps the first three entries in symptomFreq order and drops ids that Catalog.byId
        // cannot resolve, so fewer than three titles may remain.
        val top = Store(c).symptomFreq().take(3).mapNotNull { Catalog.byId(it.first)?.title }
        val pi = PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(c, "rem").setSmallIcon(android.R.drawable.ic_menu_my_calendar)
            .setContentTitle(c.getString(R.string.rem_title))
            .setContentText(if (top.isEmpty()) c.getString(R.string.rem_body_generic) else
                c.s(R.string.rem_body_symptoms, top.joinToString(c.listSep()))).setContentIntent(pi).setAutoCancel(true).build()
        // Any exception from notify is discarded, so the receiver finishes without crashing.
        runCatching { nm.notify(1, n) }
    }

    companion object {
        fun schedule(ctx: Context, st: Store) {
            val np = st.nextPeriod() ?: return
            // 10:00 local time, three local days before the predicted start
            val at = LocalDate.ofEpochDay(np - 3).atTime(10, 0)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            // No alarm is set once the reminder moment has passed, for example when the start is
            // only two days away.
            if (at < System.currentTimeMillis()) return
            // The request code and intent are the same every time, so AlarmManager replaces any
            // earlier alarm for them instead of adding another.
            val pi = PendingIntent.getBroadcast(ctx, 0, Intent(ctx, ReminderReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            ctx.getSystemService(AlarmManager::class.java).set(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }
}

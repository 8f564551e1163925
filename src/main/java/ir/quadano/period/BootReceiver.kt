/*
 * After device boot, re-schedules reminders from a Store built on the Lang-wrapped context and
 * enqueues SmsWorker again.
 */
package ir.quadano.period

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        if (i.action != Intent.ACTION_BOOT_COMPLETED) return
        val c = Lang.wrap(ctx); val s = Store(c)
        ReminderReceiver.schedule(c, s)
        SmsWorker.enqueue(c)
    }
}

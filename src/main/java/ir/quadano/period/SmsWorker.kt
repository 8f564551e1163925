/*
 * Runs a daily background check that notifies the saved contacts before the next expected period.
 * enqueue schedules the periodic job plus one immediate run. doWork picks a stage from the days
 * left, composes the text once, and sends it through messengers and SMS, recording sent keys so
 * each stage reaches each channel at most once.
 */
package ir.quadano.period

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.time.LocalDate
import java.util.concurrent.TimeUnit

class SmsWorker(ctx: Context, p: WorkerParameters) : Worker(ctx, p) {
    companion object {
        /** Repeat daily, with exponential backoff on retry. */
        fun enqueue(ctx: Context) {
            val wm = WorkManager.getInstance(ctx)
            // KEEP leaves an existing daily schedule in place, while REPLACE swaps out any pending
            // immediate run.
            wm.enqueueUniquePeriodicWork(
                "sms", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(SmsWorker::class.java, 1, TimeUnit.DAYS)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
                    .build()
            )
            /** One immediate run in addition to the daily one. */
            wm.enqueueUniqueWork(
                "sms_now", ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(SmsWorker::class.java).build()
            )
        }
    }

    /** One run at a time: the daily and the immediate run start together, and both would send. */
    override fun doWork(): Result = synchronized(SmsWorker::class.java) { work() }

    private fun work(): Result {
        val ctx = Lang.wrap(applicationContext)
        // This must run before compose, which reads symptom titles and drugs from Catalog.
        Catalog.load(ctx)
        val ss = SmsStore(ctx)
        val st = Store(ctx)
        if (!ss.enabled || ss.contacts.isEmpty()) return Result.success()
        val hasSms = ctx.checkSelfPermission(Manifest.permission.SEND_SMS) ==
                PackageManager.PERMISSION_GRANTED
        val start = st.nextPeriod() ?: return Result.success()
        val left = start - LocalDate.now().toEpochDay()
        /** At most three texts per expected period: stage 5 (4–5 days left),
         * stage 3 (1–3 days left) and stage 0 (from one day late up to the day itself). */
        val key = "$start:${when { left in 4..5 -> 5; left in 1..3 -> 3; left < -1 || left >= 1 -> return Result.success(); else -> 0 }}"
        if (ss.wasSent(key)) return Result.success()
        val text = Sms.compose(ctx, st, ss, left)
        /** WhatsApp / Telegram channels fire independently of the SMS permission. */
        ss.contacts.forEachIndexed { i, c ->
            if (c.wa && !ss.wasSent("$key:wa:${c.phone}")) {
                Messengers.notify(ctx, c, "wa", text, i)
                // Per-phone keys are stored right after each send, so a retried run skips
                // messengers that were already reached.
                ss.markSent("$key:wa:${c.phone}")
            }
            if (c.tg && !ss.wasSent("$key:tg:${c.phone}")) {
                Messengers.notify(ctx, c, "tg", text, i)
                ss.markSent("$key:tg:${c.phone}")
            }
        }
        val smsTo = ss.contacts.filter { it.sms }.map { it.phone }
        if (smsTo.isNotEmpty() && hasSms) {
            return try {
                Sms.send(ctx, smsTo, text)
                ss.markSent(key)
                Result.success()
            } catch (e: Exception) { Result.retry() }
        }
        // Reached when there are no SMS contacts or no permission. Marking the stage here means
        // SMS is never tried for it later, and messengers are skipped for it as well.
        ss.markSent(key)
        return Result.success()
    }
}

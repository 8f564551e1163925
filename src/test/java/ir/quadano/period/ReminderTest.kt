package ir.quadano.period

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val today = LocalDate.now().toEpochDay()
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    // The receivers schedule through Lang.wrap's context, whose AlarmManager shadow is not the app's
    // one, so there the alarm's PendingIntent (made right before set) is what can be seen.
    private fun pi() = PendingIntent.getBroadcast(app, 0, Intent(app, ReminderReceiver::class.java),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    // a Store whose next predicted start is today + days
    private fun due(days: Long) = Store(app).apply { lastStartSetting = today + days - 28 }
    private fun sym(st: Store, vararg days: List<String>) {
        days.forEachIndexed { i, s -> st.entries[today - 50 - i] = DayEntry(s.toMutableSet()) }
        st.save()
    }

    // The one alarm: RTC_WAKEUP at 10:00 three days before the start, broadcast to ReminderReceiver.
    private fun assertAlarm(start: Long) {
        val a = am.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, a.type)
        assertEquals(LocalDate.ofEpochDay(start - 3).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), a.triggerAtTime)
        val pi = shadowOf(a.operation)
        assertTrue(pi.isBroadcast)
        assertEquals(ReminderReceiver::class.java.name, pi.savedIntent.component!!.className)
    }

    @Before fun start() = Host.start()

    @Test fun alarmFiresSymptomReminder() {
        val st = due(10)
        // counts 4, 3, 2, 1: the unknown id takes a top-3 slot and is dropped, acne is 4th
        sym(st, listOf("cramps", "nope", "headache", "acne"), listOf("cramps", "nope", "headache"),
            listOf("cramps", "nope"), listOf("cramps"))
        ReminderReceiver.schedule(app, st)
        assertAlarm(today + 10)
        am.fireAlarm(am.scheduledAlarms.single()); idle()
        val n = nm.getNotification(1)
        assertEquals(app.getString(R.string.rem_title), n.extras.getString("android.title"))
        val list = app.getString(R.string.sym_cramps) + app.listSep() + app.getString(R.string.sym_headache)
        assertEquals(app.s(R.string.rem_body_symptoms, list), n.extras.getCharSequence("android.text").toString())
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test fun genericBodyWithoutKnownSymptom() {
        sym(due(10), listOf("nope"))
        ReminderReceiver().onReceive(app, Intent())
        assertEquals(app.getString(R.string.rem_body_generic), nm.getNotification(1).extras.getCharSequence("android.text").toString())
    }

    @Test fun bootReschedulesAndEnqueuesSms() {
        due(10)
        // WorkManager may outlive a test in the sandbox: clear work left by earlier tests
        val wm = WorkManager.getInstance(app)
        wm.cancelAllWork().result.get(); wm.pruneWork().result.get()
        val works = { listOf("sms", "sms_now").map { wm.getWorkInfosForUniqueWork(it).get().size } }
        assertEquals(listOf(0, 0), works())
        assertNull(pi())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idle()
        assertNotNull(pi())
        assertEquals(listOf(1, 1), works())
    }

    @Test fun noAlarmUnlessBootAndReminderAhead() {
        ReminderReceiver.schedule(app, Store(app)) // no prediction
        due(10); BootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        ReminderReceiver.schedule(app, due(2)) // 10:00 three days before has passed
        assertTrue(am.scheduledAlarms.isEmpty())
        assertNull(pi())
    }
}

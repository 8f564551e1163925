package ir.quadano.period

import android.Manifest.permission.SEND_SMS
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.LocalDate
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val t = LocalDate.now().toEpochDay()
    private val phone = "09123456789"
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Logs a period that began 26 days ago, so with the default 28-day cycle the next is 2 days away. */
    private fun open(): NotificationsActivity {
        Host.start()
        Store(app).apply { repeat(5) { setType(t - 26 + it, 2) }; save() }
        return Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
    }

    private fun NotificationsActivity.click(id: Int) = Host.click(window.decorView, s(id))
    private fun NotificationsActivity.text() = Sms.compose(this, Store(this), SmsStore(this), 2)

    /** Fills the add_contact form (name, phone) and presses Save. */
    private fun NotificationsActivity.add(name: String, ph: String) {
        click(R.string.add_contact)
        val d = ShadowAlertDialog.getLatestAlertDialog()
        fun eds(v: View): List<EditText> = if (v is EditText) listOf(v)
            else if (v is ViewGroup) (0 until v.childCount).flatMap { eds(v.getChildAt(it)) } else emptyList()
        eds(d.window!!.decorView).zip(listOf(name, ph)).forEach { (e, s) -> e.setText(s) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
    }

    /** Switch on, Yes in the consent dialog, then the system's answer to the permission request. */
    private fun NotificationsActivity.switchOn(grant: Boolean) {
        click(R.string.auto_alerts_on)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        val r = shadowOf(this).lastRequestedPermission
        assertTrue(SEND_SMS in r.requestedPermissions)
        if (grant) shadowOf(app).grantPermissions(*r.requestedPermissions)
        onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size) { if (grant) 0 else -1 })
        idle()
    }

    /** Every SmsManager in use: the worker gets its own per context, which only SmsManager's cache holds. */
    private fun sms() = ReflectionHelpers.getStaticField<Map<*, SmsManager>>(SmsManager::class.java, "sSubInstances").values.map { shadowOf(it) }
    private fun sent() = sms().mapNotNull { it.lastSentMultipartTextMessageParams }.map { it.destinationAddress to it.parts.joinToString("") }
    private fun clearSent() = sms().forEach { it.clearLastSentMultipartTextMessageParams() }

    /** Waits until the daily run has run and the immediate run (not one of [old]) has finished. */
    private fun settle(old: Set<UUID> = emptySet()): Set<UUID> {
        val wm = WorkManager.getInstance(app); val end = System.currentTimeMillis() + 10_000
        while (true) {
            val now = System.currentTimeMillis()
            val p = wm.getWorkInfosForUniqueWork("sms").get(); val n = wm.getWorkInfosForUniqueWork("sms_now").get()
            if (p.any { it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis > now + 3_600_000 } &&
                n.isNotEmpty() && n.none { it.id in old } && n.all { it.state.isFinished }) return n.map { it.id }.toSet()
            assertTrue("SmsWorker did not finish", now < end); idle(); Thread.sleep(10)
        }
    }

    @Test fun addContactTurnAlertsOnAndWorkerTextsIt() {
        val a = open(); clearSent()
        a.add("Sara", "+98 912 345 6789")
        assertEquals(listOf(Contact("Sara", phone)), SmsStore(app).contacts)
        a.click(R.string.send_test_sms)
        assertEquals(a.s(R.string.test_sms_sent), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(phone to a.s(R.string.test_prefix) + a.text()), sent())
        clearSent()
        a.switchOn(grant = true)
        assertTrue(SmsStore(app).enabled)
        val ids = settle()
        // the daily and the immediate run both start now: still one text for this stage
        assertEquals(listOf(phone to a.text()), sent())
        clearSent(); SmsWorker.enqueue(app); settle(ids)
        assertEquals(emptyList<Any>(), sent())
    }

    @Test fun phoneRulesAndRefusals() {
        listOf(phone, "+98 912 345 6789", "00989123456789", "989123456789", "9123456789", "۰۹۱۲۳۴۵۶۷۸۹", "+۹۸۹۱۲۳۴۵۶۷۸۹", "٠٩١٢٣٤٥٦٧٨٩")
            .forEach { assertEquals(it, phone, Sms.normalize(it)) }
        listOf("+98912", "0912345678", "091234567890", "08123456789", "abc").forEach { assertNull(it, Sms.normalize(it)) }
        val a = open()
        a.click(R.string.send_test_sms)
        assertEquals(a.s(R.string.add_contact_first), ShadowToast.getTextOfLatestToast())
        a.add("Sara", "0912345")
        assertEquals(a.s(R.string.invalid_phone), ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Contact>(), SmsStore(app).contacts)
        a.switchOn(grant = false)
        assertTrue(ShadowToast.showedToast(a.s(R.string.sms_perm_denied)))
        assertFalse(SmsStore(app).enabled)
        assertFalse((Host.find(a.window.decorView, a.s(R.string.auto_alerts_on)) as Switch).isChecked)
    }

    @Test fun messengersGetTheText() {
        val a = open()
        a.add("Sara", phone)
        val text = a.text()
        fun opensChat(i: Intent) {
            assertEquals(Intent.ACTION_VIEW, i.action)
            assertEquals("https://wa.me/989123456789", i.data.toString().substringBefore('?'))
            assertEquals(text, i.data!!.getQueryParameter("text"))
        }
        a.click(R.string.send_via_wa)
        opensChat(shadowOf(app).nextStartedActivity)
        a.click(R.string.send_via_tg) // no Telegram client, no username
        assertEquals(a.s(R.string.tg_not_installed), ShadowToast.getTextOfLatestToast())
        // the worker's WhatsApp channel: a notification whose tap relays through ShareActivity
        SmsStore(app).apply { contacts = listOf(Contact("Sara", phone, sms = false, wa = true)); enabled = true }
        SmsWorker.enqueue(app); settle()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val pi = shadowOf(nm.allNotifications.single().contentIntent)
        assertTrue(pi.isActivityIntent)
        val tap = pi.savedIntent
        assertEquals(ShareActivity::class.java.name, tap.component!!.className)
        val sh = Robolectric.buildActivity(ShareActivity::class.java, tap).setup().get()
        opensChat(shadowOf(app).nextStartedActivity)
        assertTrue(sh.isFinishing)
        assertEquals(0, nm.allNotifications.size)
    }
}

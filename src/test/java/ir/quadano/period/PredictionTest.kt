package ir.quadano.period

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import java.net.URLEncoder
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PredictionTest {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val t = LocalDate.now().toEpochDay()

    /** Logs bleed episodes (days-ago of start to length) through the Store, minus [gaps]. */
    private fun log(eps: List<Pair<Int, Int>>, gaps: List<Long> = emptyList(), cfg: Store.() -> Unit = {}) =
        Store(app).apply {
            eps.forEach { (ago, len) -> repeat(len) { setType(t - ago + it, T_BLEED) } }
            gaps.forEach { setType(it, T_NONE) }
            save(); cfg()
        }

    private fun main(): Activity {
        // today's update check already done: keeps the network out
        app.getSharedPreferences("updates", 0).edit().putLong("lastPromptDay", t).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun openCard(a: Activity): String {
        (Host.find(a.window.decorView, a.s(R.string.cycle_prediction))!!.parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    private fun Activity.d(n: Int) = s(R.string.pred_days_unit, n)
    private fun Activity.f(e: Long) = Jalali.fmt(LocalDate.ofEpochDay(e), this)
    private fun Activity.starts(vararg e: Long) = listOf(R.string.pred_ordinal_next, R.string.pred_ordinal_second,
        R.string.pred_ordinal_third).mapIndexed { i, o -> s(R.string.pred_start_line, s(o), f(e[i])) }

    @Test fun predictsFromLoggedCyclesAndExplains() {
        Host.start()
        // gaps 80 (skipped: outside 15..60), 30, 30, 31; one missing day bridged in the 2nd episode
        log(listOf(191 to 6, 111 to 7, 81 to 6, 51 to 6, 20 to 7), listOf(t - 108)) { userCycle = 26; userPeriod = 4 }
        val p = Store(app).pred()
        // average 30 blended with the user's 26: (26 + 3*30) / 4 = 29; period (6+7+6+6+7)/5 -> 6
        assertEquals(Prediction(listOf(t + 9, t + 38, t + 67), 29, 6, 30, 6, 3, srcBlend(3), srcAvgPeriod(5), t - 20), p)
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Host.click(a.window.decorView, a.s(R.string.which_value_used))
        val msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        val exp = listOf(a.s(R.string.pred_how), "") + a.starts(t + 9, t + 38, t + 67) + listOf(
            a.s(R.string.days_until_next, a.qty(R.plurals.unit_days, 9)),
            a.s(R.string.pred_last_start, a.f(t - 20)), "",
            a.s(R.string.pred_cycle_computed, a.d(30), 3), a.s(R.string.pred_period_computed, a.d(6)),
            a.s(R.string.pred_cycle_used, a.d(29), a.s(R.string.pred_src_blend, 3)),
            a.s(R.string.pred_period_used, a.d(6), a.s(R.string.pred_src_avg_period, 5)),
            a.s(R.string.pred_user_cycle, 26, 4))
        assertEquals(exp.joinToString("\n"), msg)
    }

    @Test fun detailsWithoutDataOrWithTooFewCycles() {
        Host.start()
        var a = main()
        var msg = openCard(a)
        assertTrue(msg.contains(a.s(R.string.pred_need_data)))
        assertTrue(msg.contains(a.s(R.string.pred_not_enough)))
        assertTrue(msg.contains(a.s(R.string.pred_cycle_used, a.d(28), a.s(R.string.pred_src_user))))
        // one completed cycle: user cycle kept; a later set start (t-86) steps on to t-2, whose
        // 3-day window still covers today
        log(listOf(160 to 3, 130 to 3)) { lastStartSetting = t - 86 }
        a = main()
        assertTrue(Host.texts(a.window.decorView).contains(a.s(R.string.in_predicted_window)))
        msg = openCard(a)
        val exp = listOf(a.s(R.string.pred_how), "") + a.starts(t - 2, t + 26, t + 54) + listOf(
            a.s(R.string.pred_last_start, a.f(t - 86)), "", a.s(R.string.pred_not_enough),
            a.s(R.string.pred_cycle_computed, a.d(30), 1), a.s(R.string.pred_period_computed, a.d(3)),
            a.s(R.string.pred_cycle_used, a.d(28), a.s(R.string.pred_src_user)),
            a.s(R.string.pred_period_used, a.d(3), a.s(R.string.pred_src_avg_period, 2)),
            a.s(R.string.pred_user_cycle, 28, 5))
        assertEquals(exp.joinToString("\n"), msg)
    }

    private fun day(vararg ids: String): Activity {
        Store(app).apply {
            entries[t] = DayEntry(ids.toMutableSet()); save()
            pharmacyName = "Sina"; pharmacyPhone = "۰۹۱۲-۳۴۵ ٦٧٨٩"; buyUrl = "https://ph.test/?s="
        }
        return Robolectric.buildActivity(DayActivity::class.java, Intent(app, DayActivity::class.java).putExtra("day", t)).setup().get()
    }

    @Test fun recommendationsForDaySymptoms() {
        Host.start()
        var a = day("gone")
        val sugg = a.s(R.string.suggestions_today)
        // only unknown ids: section header but no cards, not even the pharmacy one
        assertEquals(listOf(sugg), Host.texts(a.window.decorView).dropWhile { it != sugg })
        a = day("gone", "cramps")
        val c = Catalog.byId("cramps")!!
        val exp = listOf(c.title, a.s(R.string.drug_suggestions)) + c.drugs.flatMap {
            listOf(it.name, a.s(R.string.safety_label, it.safety), a.s(R.string.search_term_label, it.term), a.s(R.string.buy))
        } + a.s(R.string.non_drug_tips) + c.tips.map { "• $it" } +
            listOf(a.s(R.string.pharmacy_caption, "Sina"), a.s(R.string.call_pharmacy), a.s(R.string.disclaimer))
        val root = a.window.decorView
        assertEquals(exp, Host.texts(root).dropWhile { it != sugg }.drop(1))
        Host.click(root, a.s(R.string.buy))
        var i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("https://ph.test/?s=" + URLEncoder.encode(c.drugs[0].term, "UTF-8"), i.data.toString())
        Host.click(root, a.s(R.string.call_pharmacy))
        i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, i.action)
        assertEquals("tel:09123456789", i.data.toString())
    }

    @Test fun jalaliAndDigits() {
        Host.start()
        val g = { y: Int, m: Int, d: Int -> LocalDate.of(y, m, d) }
        // 1403 is a Jalali leap year (Esfand 30), 1402 is not; 2024 is a Gregorian leap year
        val pairs = listOf(g(2025, 3, 20) to listOf(1403, 12, 30), g(2025, 3, 21) to listOf(1404, 1, 1),
            g(2024, 3, 19) to listOf(1402, 12, 29), g(2024, 2, 29) to listOf(1402, 12, 10),
            g(2024, 9, 22) to listOf(1403, 7, 1), g(2000, 3, 1) to listOf(1378, 12, 11))
        for ((gd, j) in pairs) {
            assertEquals(j, Jalali.fromG(gd).toList())
            assertEquals(gd, Jalali.toG(j[0], j[1], j[2]))
        }
        assertEquals(30, Jalali.monthLen(1403, 12)); assertEquals(29, Jalali.monthLen(1402, 12))
        // round trip, and consecutive days stay consecutive, across 1990..2059
        var prev = Jalali.fromG(g(1990, 1, 1))
        for (e in g(1990, 1, 2).toEpochDay()..g(2059, 12, 31).toEpochDay()) {
            val j = Jalali.fromG(LocalDate.ofEpochDay(e))
            assertEquals(e, Jalali.toG(j[0], j[1], j[2]).toEpochDay())
            val next = if (prev[2] < Jalali.monthLen(prev[0], prev[1])) listOf(prev[0], prev[1], prev[2] + 1)
                else if (prev[1] < 12) listOf(prev[0], prev[1] + 1, 1) else listOf(prev[0] + 1, 1, 1)
            assertEquals(next, j.toList()); prev = j
        }
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("۱ ${Jalali.months(a)[0]} ۱۴۰۴", Jalali.fmt(g(2025, 3, 21), a))
        val mixed = "a12 ۳٤ ۵٦-"
        assertEquals("a۱۲ ۳۴ ۵۶-", a.loc(mixed))
        Lang.set(a, "ar")
        assertEquals("a١٢ ٣٤ ٥٦-", a.loc(mixed))
        Lang.set(a, "en")
        assertEquals("a12 34 56-", a.loc(mixed))
    }
}

package ir.quadano.period

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val today get() = LocalDate.now()
    private val ym get() = Jalali.fromG(today)

    @Before fun host() = Host.start()

    private fun <T : View> first(v: View, c: Class<T>): T? = if (c.isInstance(v)) c.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { first(g.getChildAt(it), c) } }
    private fun root(a: Activity) = a.window.decorView
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun pick(i: Int) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i); shadowOf(Looper.getMainLooper()).idle() }
    private fun note(a: Activity) = first(root(a), EditText::class.java)!!

    @Test fun monthGridFollowsArrowsAcrossYear() {
        val a = home(); val (y, m) = ym
        fun shows(y: Int, m: Int) {
            val t = Host.texts(root(a))
            assertTrue(Jalali.months(a)[m - 1] in t); assertTrue(a.loc("$y") in t)
            // Saturday-first grid: 7 weekday labels, blanks before day 1, then every day of the month
            val blanks = (Jalali.toG(y, m, 1).dayOfWeek.value + 1) % 7
            assertEquals(List(blanks) { "" } + (1..Jalali.monthLen(y, m)).map { a.loc("$it") },
                Host.texts(first(root(a), GridLayout::class.java)!!).drop(7))
        }
        shows(y, m)
        repeat(13 - m) { Host.click(root(a), "›") }
        shows(y + 1, 1)
        Host.click(root(a), "‹"); shows(y, 12)
    }

    @Test fun markModeStoresAndShowsDayType() {
        val a = home(); val g = Jalali.toG(ym[0], ym[1], 1).toEpochDay(); val one = a.loc("1")
        Host.click(root(a), a.s(R.string.mark_mode))
        assertTrue(a.s(R.string.mark_mode_hint) in Host.texts(root(a)))
        fun tap(want: Int) {
            Host.click(root(a), one)
            assertEquals(want, Store(app).typeOf(g))
            val fill = (Host.find(root(a), one)!!.background as GradientDrawable).color!!.defaultColor
            if (want != 0) assertEquals(a.dayTypes()[want].third, fill)
        }
        tap(2)
        // another type overwrites; tapping again with the same type clears
        Host.click(root(a), a.s(R.string.mark_type, a.dayTypes()[2].second)); pick(0)
        tap(1); tap(0)
    }

    @Test fun daySheetFromCalendarSavesTypeSymptomsNote() {
        val (y, m) = ym; val g = Jalali.toG(y, m, 2).toEpochDay()
        val a = home(); Host.click(root(a), a.loc("2"))
        val i = shadowOf(app).nextStartedActivity
        assertEquals(g, i.getLongExtra("day", 0))
        val d = Robolectric.buildActivity(DayActivity::class.java, i).setup().get()
        assertTrue(Jalali.fmt(LocalDate.ofEpochDay(g), d) in Host.texts(root(d)))
        Host.click(root(d), "▼ " + d.dayTypes()[0].second); pick(2)
        note(d).setText("cramps")
        // confirming symptoms rebuilds the sheet; the typed note must survive it
        val sym = Catalog.all.first { !it.mood && it.enabled }
        Host.click(root(d), "▼ " + d.s(R.string.none_selected)); pick(0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("cramps", note(d).text.toString())
        Host.click(root(d), d.s(R.string.action_save))
        assertTrue(d.isFinishing)
        val st = Store(app)
        assertEquals(2, st.typeOf(g))
        assertEquals(DayEntry(mutableSetOf(sym.id), "cramps"), st.entries[g])
        // back on the calendar the day carries the symptom dot
        assertNotNull(Host.find(root(home()), a.loc("2") + "\n•"))
    }

    @Test fun daySheetAutoSavesAndDropsClearedDay() {
        val g = today.toEpochDay()
        val c = Robolectric.buildActivity(DayActivity::class.java).setup(); val d = c.get()
        note(d).setText("a")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("a", Store(app).entries[g]?.note)
        note(d).setText("b"); c.pause()
        assertEquals("b", Store(app).entries[g]?.note)
        c.resume()
        note(d).setText(""); Host.click(root(d), "✕")
        assertTrue(d.isFinishing)
        assertFalse(g in Store(app).entries)
    }

    @Test fun historyShowsLoggedCyclesAndNotes() {
        val t = today.toEpochDay(); val s1 = t - 40; val s2 = s1 + 28
        val st = Store(app)
        for (k in 0..4) { st.setType(s1 + k, 2); st.setType(s2 + k, 2) }
        val sym = Catalog.all.first()
        st.entries[s1 + 1] = DayEntry(mutableSetOf(sym.id), "n1")
        st.entries[s2] = DayEntry(mutableSetOf(), "n2"); st.save()
        val h = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val tx = Host.texts(root(h))
        fun f(d: Long) = Jalali.fmt(LocalDate.ofEpochDay(d), h)
        assertTrue(h.s(R.string.periods_logged, 2) in tx)
        // newest cycle first and still open; the closed one shows its length
        val cur = tx.indexOf(h.s(R.string.cycle_from, f(s2) + h.s(R.string.cycle_current)))
        val old = tx.indexOf(h.s(R.string.cycle_from, f(s1) + h.s(R.string.cycle_len_days, 28)))
        assertTrue(cur in 0 until old)
        assertEquals(tx.indexOf(h.s(R.string.no_symptom_recorded)), cur + 1)
        assertEquals(tx.indexOf(h.s(R.string.symptom_days, sym.title, 1)), old + 1)
        // daily notes, newest day first
        assertEquals(listOf(f(s2), h.s(R.string.no_symptom) + " — n2", f(s1 + 1), sym.title + " — n1"),
            tx.subList(tx.indexOf(f(s2)), tx.indexOf(f(s2)) + 4))
    }

    @Test fun historyEmptyState() {
        val h = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val tx = Host.texts(root(h))
        for (r in listOf(R.string.no_symptoms_yet_title, R.string.no_cycles_title, R.string.no_notes_title))
            assertTrue(h.s(r) in tx)
        assertTrue(h.s(R.string.periods_logged, 0) in tx)
    }
}

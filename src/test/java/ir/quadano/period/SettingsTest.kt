/*
 * Drives the settings, symptom and treatment screens under Robolectric by clicking views found
 * through their visible text and filling the AlertDialogs those clicks open, then checks what
 * Store and Catalog hold afterwards. Views are collected by walking the window's view tree, so
 * lookups by index follow layout order and lookups by text follow the string resources of the
 * current language. Each dialog confirmation idles the main looper so posted work runs before the
 * next lookup or assert.
 */
package ir.quadano.period

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Switch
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Pre-order walk: the view itself comes first if it matches, then each child's subtree in
     * child order, so indexes such as tipEdit[3] or the order of form fields depend on how the
     * screen is laid out.
     */
    private fun <T : View> all(v: View, c: Class<T>): List<T> = (if (c.isInstance(v)) listOf(c.cast(v)!!) else emptyList()) +
        if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it), c) } else emptyList()
    /**
     * The cast throws if the dialog Robolectric last recorded is not an AlertDialog.
     */
    private fun dlg() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dv() = dlg().window!!.decorView
    /**
     * Idling after the positive button lets the dialog's handler finish its store writes and list
     * redraws before the test looks again.
     */
    private fun ok() { dlg().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
    /**
     * Fills the latest dialog's EditTexts in tree order; t needs at least as many entries as there
     * are fields, or the call throws before confirming.
     */
    private fun form(vararg t: String) { all(dv(), EditText::class.java).forEachIndexed { i, e -> e.setText(t[i]) }; ok() }
    private fun root(a: Activity) = a.window.decorView
    private fun texts(a: Activity) = Host.texts(root(a))
    private fun <T : Activity> start(c: Class<T>, i: Intent? = null) = Robolectric.buildActivity(c, i).setup().get()
    /** The card holding the symptom titled [t]. */
    private fun card(a: Activity, t: String) = all(root(a), android.widget.TextView::class.java)
        .first { it.text.startsWith(t + " (") }.parent.parent as ViewGroup

    // Catalog is a process-wide object: start every test from the shipped list.
    @Before fun setUp() { Host.start(); Catalog.reload(app); Catalog.reset() }

    @Test fun cycleValuesLastStartAndFields() {
        val a = start(SettingsActivity::class.java)
        Host.click(root(a), a.s(R.string.approx_cycle, 28))
        all(dv(), NumberPicker::class.java).single().value = 33; ok()
        Host.click(root(a), a.s(R.string.approx_period, 5))
        all(dv(), NumberPicker::class.java).single().value = 7; ok()
        // A new Store is built for each read, so the check goes through what the screen stored
        // rather than through the activity's own instance.
        assertEquals(33, Store(app).userCycle); assertEquals(7, Store(app).userPeriod)
        assertTrue(texts(a).containsAll(listOf(a.s(R.string.approx_cycle, 33), a.s(R.string.approx_period, 7))))
        // The clear button exists only while a last start is set: it is absent here, appears after
        // the pick and is gone again after clearing.
        assertNull(Host.find(root(a), a.s(R.string.clear_set_date)))
        // Jalali picker: day, month, year; pick 1 Farvardin of last year
        Host.click(root(a), a.s(R.string.last_start_btn, a.s(R.string.not_set)))
        val (d, m, y) = all(dv(), NumberPicker::class.java)
        // jy is read from the picker after the decrement, so the expected year is whatever the
        // picker's own year range allows.
        y.value -= 1; m.value = 1; d.value = 1; val jy = y.value; ok()
        val picked = LocalDate.ofEpochDay(Store(app).lastStartSetting!!)
        assertEquals(listOf(jy, 1, 1), Jalali.fromG(picked).toList())
        // 1 Farvardin falls on 20 or 21 March, depending on the year.
        assertTrue(picked.monthValue == 3 && picked.dayOfMonth in 20..21)
        assertTrue(a.s(R.string.last_start_btn, Jalali.fmt(picked, a)) in texts(a))
        Host.click(root(a), a.s(R.string.clear_set_date)); ok()
        assertNull(Store(app).lastStartSetting)
        assertTrue(a.s(R.string.last_start_btn, a.s(R.string.not_set)) in texts(a))
        assertNull(Host.find(root(a), a.s(R.string.clear_set_date)))
        // owner auto-saves (trimmed) once typing pauses 600 ms; Save button stores the rest
        val (owner, ph, phone, url) = all(root(a), EditText::class.java)
        owner.setText("  Sara ")
        // The two idles bracket the delay: the name is not stored 500 ms after the last setText
        // and is stored once 600 ms have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("", Store(app).ownerName)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("Sara", Store(app).ownerName)
        ph.setText("Ph"); phone.setText("0912"); url.setText("https://x.ir/?s=")
        Host.click(root(a), a.s(R.string.action_save))
        Store(app).run { assertEquals(listOf("Ph", "0912", "https://x.ir/?s="), listOf(pharmacyName, pharmacyPhone, buyUrl)) }
        // Saving finishes the screen and announces it with a toast.
        assertTrue(a.isFinishing); assertEquals(a.s(R.string.action_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test fun languageSwitch() {
        Catalog.byId("headache")!!.title = "My head"; Catalog.save()
        val c = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        Host.click(root(c.get()), "▼ " + app.getString(R.string.lang_fa))
        // Item 1 of the language list is English and item 2 is Arabic, as the following asserts
        // show.
        shadowOf(dlg()).clickOnItem(1); idle()
        val en = c.get()
        assertEquals("en", Lang.code(app))
        assertTrue(texts(en).containsAll(listOf("Settings", "Usual cycle length: 28 days", "▼ English")))
        assertEquals("Cramps", Catalog.byId("cramps")!!.title)
        assertEquals("My head", Catalog.byId("headache")!!.title) // user's own title kept
        assertTrue("Local pharmacy" in texts(en)) // default pharmacy name follows the language
        // The reset drops the user's own title, so the headache entry takes the English shipped
        // title again.
        Host.click(root(en), "Reset symptoms and treatments"); ok()
        assertEquals("Headache", Catalog.byId("headache")!!.title)
        Host.click(root(en), "▼ English")
        shadowOf(dlg()).clickOnItem(2); idle()
        val ar = c.get()
        // The Arabic texts use Arabic-Indic digits, so the cycle length 28 appears as ٢٨.
        assertTrue(texts(ar).containsAll(listOf("الإعدادات", "طول الدورة التقريبي: ٢٨ يومًا", "صيدلية الحي")))
        assertEquals("تقلصات البطن", Catalog.byId("cramps")!!.title)
    }

    @Test fun symptomCatalog() {
        val a = start(SymptomsActivity::class.java)
        val n = Catalog.all.size
        // A title of spaces only is rejected, so the catalog size stays n.
        Host.click(root(a), a.s(R.string.add_symptom)); form("   ")
        assertEquals(n, Catalog.all.size) // blank title is not added
        Host.click(root(a), a.s(R.string.add_symptom))
        // The add dialog has one checkbox, and it is stored as the symptom's mood.
        all(dv(), CheckBox::class.java).single().isChecked = true; form(" Foo ")
        val foo = Catalog.all.last()
        assertEquals("Foo" to true, foo.title to foo.mood)
        Host.click(card(a, "Foo"), a.s(R.string.action_edit))
        all(dv(), CheckBox::class.java).single().isChecked = false; form("Bar")
        // This switch on a symptom's card sets the symptom's enabled flag, which is checked after
        // the reload.
        all(card(a, Catalog.byId("cramps")!!.title), Switch::class.java).single().performClick(); idle()
        Host.click(card(a, Catalog.byId("acne")!!.title), a.s(R.string.action_delete)); ok()
        assertNull(Catalog.byId("acne")) // a shipped symptom comes back on reload, by design
        // Reloading shows that the edit, the switch and the delete were all persisted, not just
        // held in memory.
        Catalog.reload(app)
        Catalog.byId(foo.id)!!.run { assertEquals("Bar" to false, title to mood) }
        assertFalse(Catalog.byId("cramps")!!.enabled)
        assertTrue(Host.texts(root(start(SymptomsActivity::class.java))).any { it.startsWith("Bar (") })
        // The delete goes through the first activity, whose list still shows the renamed card.
        Host.click(card(a, "Bar"), a.s(R.string.action_delete)); ok()
        Catalog.reload(app); assertNull(Catalog.byId(foo.id))
        // Settings' reset brings back the shipped list, also after a reload
        val s = start(SettingsActivity::class.java)
        Host.click(root(s), s.s(R.string.reset_catalog)); ok()
        assertEquals(s.s(R.string.reset_done), ShadowToast.getTextOfLatestToast())
        Catalog.reload(app)
        assertEquals(Catalog.defaultsFor(app), Catalog.all)
    }

    @Test fun treatments() {
        // Without an "id" extra the screen finishes at once.
        assertTrue(Robolectric.buildActivity(TreatmentsActivity::class.java).setup().get().isFinishing)
        val a = start(TreatmentsActivity::class.java, Intent(app, TreatmentsActivity::class.java).putExtra("id", "acne"))
        val sym = Catalog.byId("acne")!!
        // The shipped acne entry needs at least three drugs and exactly three tips for the final
        // lists to match.
        val (_, d1, d2) = sym.drugs; val t2 = sym.tips[2]
        Host.click(root(a), a.s(R.string.add_drug)); form("", "x", "y", "z")
        assertEquals(3, sym.drugs.size) // nameless drug is not added
        Host.click(root(a), a.s(R.string.add_drug)); form("D", "1x", "safe", "t")
        assertTrue(texts(a).containsAll(listOf("D", a.s(R.string.dose_label, "1x"))))
        // The first Edit button in the tree belongs to the first listed drug, so the shipped first
        // drug becomes E and is then deleted, leaving d1, d2 and D.
        Host.click(root(a), a.s(R.string.action_edit)); form("E", "", "", "")
        Host.click(root(a), a.s(R.string.action_delete)); ok() // drug E, confirmed
        Host.click(root(a), a.s(R.string.add_tip)); form("walk")
        val tipEdit = all(root(a), android.widget.TextView::class.java).filter { it.text == a.s(R.string.action_edit) }
        // After the deletion three drug rows come first, so edit button 3 is the first tip.
        tipEdit[3].performClick(); idle(); form("rest") // first tip
        val tipDel = all(root(a), android.widget.TextView::class.java).filter { it.text == a.s(R.string.action_delete) }
        // Delete button 4 is the second tip; unlike drugs, tips are removed without a dialog.
        tipDel[4].performClick(); idle() // second tip, no confirm
        Catalog.reload(app)
        Catalog.byId("acne")!!.run {
            // The form's second and third fields ("1x", "safe") land in Drug's third and second
            // arguments.
            assertEquals(listOf(d1, d2, Drug("D", "safe", "1x", "t")), drugs)
            assertEquals(listOf("rest", t2, "walk"), tips)
        }
    }
}

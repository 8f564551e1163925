/*
 * Shows a bottom-sheet editor for one day: its day type, physical and mood symptoms and a note,
 * plus suggestions when symptoms are set. A working copy of the stored entry is edited and written
 * back through persist, while the day type goes straight to the store. Every change rebuilds the
 * whole sheet with render, so saveNow captures the current note text before each rebuild.
 */
package ir.quadano.period

import android.app.AlertDialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import java.time.LocalDate

class DayActivity : BaseActivity() {
    private var day = 0L
    private lateinit var st: Store
    private lateinit var entry: DayEntry
    private var noteEd: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        st = Store(this)
        day = intent.getLongExtra("day", LocalDate.now().toEpochDay())
        val stored = st.entries[day]
        // The copy gets a fresh mutable symptom set because data class copy is shallow, so edits
        // stay off the stored entry until persist.
        entry = if (stored != null) stored.copy(symptoms = stored.symptoms.toMutableSet()) else DayEntry()
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (resources.displayMetrics.heightPixels * 0.88).toInt())
        window.setGravity(Gravity.BOTTOM)
        val sheetBg = roundBg(Pal.surface, 0)
        val r = dp(28).toFloat()
        // Only the first four of the eight radii are non-zero, so just the top corners are rounded
        // by 28dp.
        sheetBg.cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
        window.setBackgroundDrawable(sheetBg)
        render()
    }

    /**
     * Rebuilds the whole content view from entry and the store, and runs again after each type or
     * symptom change.
     */
    private fun render() {
        title = Jalali.fmt(LocalDate.ofEpochDay(day), this)
        val pair = page(sheet = true)
        setContentView(pair.first)
        pair.second.apply {
            addView(View(this@DayActivity).apply { background = roundBg(Pal.line, 2) }, LinearLayout.LayoutParams(dp(40), dp(4)).also { it.gravity = Gravity.CENTER_HORIZONTAL; it.bottomMargin = dp(10) })
            addView(LinearLayout(this@DayActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(text(Jalali.fmt(LocalDate.ofEpochDay(day), this@DayActivity), 20f, bold = true, color = Pal.primary), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(iconBtn("✕") { attemptExit() })
            })
            addView(View(this@DayActivity).apply { setBackgroundColor(Pal.line) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).also { it.topMargin = dp(8); it.bottomMargin = dp(12) })
            addView(text(s(R.string.day_type), 14f, color = Pal.muted, label = true))
            val ti = st.typeOf(day)
            val types = dayTypes()
            // Picking a type saves its list index through setType at once and redraws the sheet;
            // this does not touch entry.
            addView(button("▼ " + types[ti].second, Pal.primarySoft) {
                AlertDialog.Builder(this@DayActivity, dialogTheme()).setTitle(s(R.string.day_type))
                    .setSingleChoiceItems(types.map { it.second }.toTypedArray(), ti) { dlg, which ->
                        st.setType(day, which); st.save(); dlg.dismiss(); render()
                    }
                    .setNegativeButton(s(R.string.action_cancel), null).show()
            })
            // In each group, a disabled catalog symptom still appears if it is already selected
            // for this day, so it can be cleared.
            listOf(false to s(R.string.physical_symptoms), true to s(R.string.mood_symptoms)).forEach { (isMood, title) ->
                val groupList = Catalog.all.filter { it.mood == isMood && (it.enabled || entry.symptoms.contains(it.id)) }
                val selStr = groupList.filter { entry.symptoms.contains(it.id) }.joinToString(listSep()) { it.title }.ifEmpty { s(R.string.none_selected) }
                addView(text(title, 14f, color = Pal.muted, label = true).apply { setPadding(dp(2), dp(10), dp(2), dp(4)) })
                addView(button("▼ $selStr", Pal.primarySoft) {
                    // chk is a scratch copy: Cancel drops it, and Confirm applies it only to this
                    // group's symptoms, leaving the other group's untouched.
                    val chk = groupList.map { entry.symptoms.contains(it.id) }.toBooleanArray()
                    AlertDialog.Builder(this@DayActivity, dialogTheme()).setTitle(title)
                        .setMultiChoiceItems(groupList.map { it.title }.toTypedArray(), chk) { _, which, ok -> chk[which] = ok }
                        .setPositiveButton(s(R.string.action_confirm)) { _, _ ->
                            groupList.forEachIndexed { i, sym -> if (chk[i]) entry.symptoms.add(sym.id) else entry.symptoms.remove(sym.id) }
                            // saveNow runs before render so the typed note is kept, because render
                            // recreates the editor from entry.note.
                            saveNow(); render()
                        }
                        .setNegativeButton(s(R.string.action_cancel), null).show()
                })
            }
            addView(text(s(R.string.note), 14f, color = Pal.muted, label = true).apply { setPadding(dp(2), dp(10), dp(2), dp(4)) })
            val ed = input(entry.note, s(R.string.note_hint)).apply { minLines = 3 }
            // noteEd is kept so saveNow can read the latest note text.
            addView(ed); noteEd = ed; autoSave(ed)
            saveButton(this)
            if (entry.symptoms.isNotEmpty()) {
                addView(section(s(R.string.suggestions_today)))
                // Suggestions follow catalog order, not the order in which symptoms were picked.
                addRecommendations(this, st, Catalog.all.map { it.id }.filter { entry.symptoms.contains(it) })
            }
        }
    }

    override fun saveNow() { noteEd?.let { entry.note = it.text.toString() }; persist() }

    /**
     * Replaces the map entry with the working copy and writes the store.
     */
    private fun persist() { st.entries[day] = entry; st.save() }
}

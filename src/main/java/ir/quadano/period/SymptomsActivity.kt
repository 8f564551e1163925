/*
 * Shows every symptom from Catalog.all in two groups, physical first and then mood, as cards with
 * an enable switch and buttons for treatments, editing and deletion. Every action changes the
 * shared Catalog.all list or one of its Symptom objects in place, calls Catalog.save, and then
 * calls render again, which rebuilds the whole page and replaces the content view. onResume
 * renders again each time the screen comes back, so drug and tip counts changed on the treatments
 * screen show on return.
 */
package ir.quadano.period

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout

/**
 * Symptom manager. Each change is saved right away (Catalog.save). Symptoms can be
 * toggled enabled/disabled, edited, added and removed; their drug and tip lists are
 * managed from each symptom's treatment screen.
 */
class SymptomsActivity : BaseActivity() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        title = s(R.string.manage_symptoms_title)
    }

    override fun onResume() { super.onResume(); Store(this); render() }

    private fun render() {
        val (sv, w) = page(s(R.string.manage_symptoms_title))
        setContentView(sv)
        w.addView(caption(s(R.string.manage_symptoms_caption)))
        // The pair list fixes the section order, false (physical) before true (mood); because mood
        // is a Boolean, each symptom appears under exactly one section.
        for ((mood, label) in listOf(false to s(R.string.physical_symptoms), true to s(R.string.mood_symptoms))) {
            w.addView(section(label))
            for (s in Catalog.all.filter { it.mood == mood }) {
                // A disabled symptom keeps its card and buttons, but the card uses the alternate
                // surface colour and its title uses the hint colour.
                val c = card(if (s.enabled) Pal.cardRose else Pal.surfaceAlt)
                w.addView(c)
                c.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    addView(text(s.title + s(R.string.symptom_counts, s.drugs.size, s.tips.size),
                        14.5f, true, if (s.enabled) Pal.text else Pal.hint),
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    // The switch captures this loop's symptom object, so toggling changes that
                    // entry of Catalog.all directly before saving and redrawing.
                    addView(styledSwitch("", s.enabled) { on ->
                        // Save the change right away.
                        s.enabled = on; Catalog.save(); render()
                    })
                })
                c.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    val lp = { LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(dp(3), 0, dp(3), 0) } }
                    // The treatments screen receives only the symptom's id, under the "id" extra.
                    addView(button(s(R.string.treatments_btn), Pal.successSoft) { startActivity(Intent(this@SymptomsActivity, TreatmentsActivity::class.java).putExtra("id", s.id)) }, lp())
                    addView(button(s(R.string.action_edit), Pal.primarySoft) { edit(s) }, lp())
                    addView(button(s(R.string.action_delete), Pal.dangerSoft) {
                        // The symptom is removed by object identity, and only once the
                        // confirmation callback runs.
                        confirm(s(R.string.delete_symptom_q, s.title)) { Catalog.all.remove(s); Catalog.save(); render() }
                    }, lp())
                })
            }
        }
        w.addView(caption(s(R.string.changes_saved_now), Pal.success))
        w.addView(button(s(R.string.add_symptom)) { edit(null) })
    }

    /**
     * A null argument creates a new symptom; a non-null one is edited in place, so its id, drugs
     * and tips are kept.
     */
    private fun edit(s: Symptom?) {
        val cb = CheckBox(this).apply {
            text = s(R.string.mood_checkbox)
            isChecked = s?.mood ?: false
            setTextColor(Pal.text)
        }
        formDialog(if (s == null) s(R.string.new_symptom) else s(R.string.edit_symptom),
            listOf(s(R.string.symptom_title_label)), listOf(s?.title ?: ""), cb) { v ->
            if (v[0].isBlank()) return@formDialog
            // New ids are "u" plus the current time in milliseconds, so a clock value of 1234
            // gives "u1234"; drugs and tips start empty, and enabled keeps its default of true.
            if (s == null) Catalog.all.add(Symptom("u${System.currentTimeMillis()}", v[0], cb.isChecked,
                emptyList(), emptyList()))
            else { s.title = v[0]; s.mood = cb.isChecked }
            Catalog.save(); render()
        }
    }
}

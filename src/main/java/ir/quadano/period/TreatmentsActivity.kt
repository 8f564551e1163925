/*
 * Shows and edits the drug suggestions and non-drug tips of one symptom, which is looked up in
 * Catalog by the "id" intent extra. The symptom is held in currentSymptom, and all of the UI is
 * built by render(). Each edit, add or delete replaces the symptom's drugs or tips list with a new
 * list, calls Catalog.save(), and then calls render() again to rebuild the page. The drug() and
 * tip() dialogs take an index, and a negative index means a new entry is added.
 */
package ir.quadano.period

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout

class TreatmentsActivity : BaseActivity() {
    private lateinit var currentSymptom: Symptom

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Store(this)
        // A missing extra becomes an empty id instead of null. If Catalog cannot resolve the id,
        // the activity finishes before currentSymptom is set or any view is built.
        val found = Catalog.byId(intent.getStringExtra("id").orEmpty())
        if (found == null) {
            finish()
            return
        }
        currentSymptom = found
        title = s(R.string.treatments_for, currentSymptom.title)
        render()
    }

    /**
     * Each call returns a new params object. Width 0 with weight 1 makes the buttons in a row
     * split the free width equally.
     */
    private fun buttonParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also {
            it.setMargins(dp(3), 0, dp(3), 0)
        }

    /**
     * Builds the whole page from scratch. setContentView swaps out the previous tree, so the page
     * always matches the current lists after a change.
     */
    private fun render() {
        val (scroll, column) = page(s(R.string.treatments_title))
        setContentView(scroll)
        column.addView(text(currentSymptom.title, 22f, true, Pal.primary))

        column.addView(section(s(R.string.drug_suggestions_section)))
        if (currentSymptom.drugs.isEmpty()) {
            column.addView(emptyState(
                s(R.string.no_drug_title),
                s(R.string.no_drug_body)
            ))
        }
        // The click handlers capture index. This stays correct because every change rebuilds all
        // cards with new indices.
        currentSymptom.drugs.forEachIndexed { index, drug ->
            val card = card()
            column.addView(card)
            card.addView(text(drug.name, 16f, true))
            if (drug.dose.isNotBlank()) card.addView(caption(s(R.string.dose_label, drug.dose)))
            if (drug.safety.isNotBlank()) card.addView(caption(s(R.string.safety_label, drug.safety)))
            if (drug.term.isNotBlank()) card.addView(caption(s(R.string.search_term_label, drug.term)))
            val drugActions = LinearLayout(this)
            drugActions.orientation = LinearLayout.HORIZONTAL
            drugActions.addView(
                button(s(R.string.action_edit), Pal.primarySoft) { this.drug(index) },
                buttonParams()
            )
            drugActions.addView(
                button(s(R.string.action_delete), Pal.dangerSoft) {
                    confirm(s(R.string.delete_named_q, drug.name)) {
                        // Builds a list without the chosen position, so drugs [A,B,C] with index 1
                        // become [A,C].
                        currentSymptom.drugs = currentSymptom.drugs.filterIndexed { i, _ -> i != index }
                        Catalog.save(); render()
                    }
                },
                buttonParams()
            )
            card.addView(drugActions)
        }
        column.addView(caption(s(R.string.changes_saved_now), Pal.success))
        // currentSymptom.drugs.getOrNull(-1) is null, so drug() opens in new-drug mode.
        column.addView(button(s(R.string.add_drug), Pal.successSoft) { drug(-1) })

        column.addView(section(s(R.string.non_drug_tips)))
        if (currentSymptom.tips.isEmpty()) {
            column.addView(emptyState(
                s(R.string.no_tip_title),
                s(R.string.no_tip_body)
            ))
        }
        currentSymptom.tips.forEachIndexed { index, tip ->
            val tipCard = card(Pal.cardMint, 16, 12)
            column.addView(tipCard)
            val tipRow = LinearLayout(this)
            tipRow.orientation = LinearLayout.HORIZONTAL
            tipRow.gravity = Gravity.CENTER_VERTICAL
            // A weight of 2 against the two buttons' weight of 1 each gives the tip text half of
            // the row width.
            tipRow.addView(
                text(tip, 13.5f),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f)
            )
            tipRow.addView(
                button(s(R.string.action_edit), Pal.primarySoft) { this.tip(index) },
                buttonParams()
            )
            tipRow.addView(
                button(s(R.string.action_delete), Pal.dangerSoft) {
                    // Unlike drugs, a tip is removed at once with no confirm step.
                    currentSymptom.tips = currentSymptom.tips.filterIndexed { i, _ -> i != index }
                    Catalog.save(); render()
                },
                buttonParams()
            )
            tipCard.addView(tipRow)
        }
        column.addView(button(s(R.string.add_tip), Pal.successSoft) { tip(-1) })
    }

    private fun drug(i: Int) {
        val current = currentSymptom.drugs.getOrNull(i)
        formDialog(
            if (current == null) s(R.string.new_drug) else s(R.string.edit_drug),
            listOf(
                s(R.string.drug_name_label),
                s(R.string.drug_dose_label),
                s(R.string.drug_safety_label),
                s(R.string.drug_term_label)
            ),
            listOf(current?.name.orEmpty(), current?.dose.orEmpty(), current?.safety.orEmpty(), current?.term.orEmpty())
        ) { f ->
            if (f[0].isBlank()) return@formDialog
            val value = Drug(f[0], f[2], f[1], f[3])
            // A new entry is appended. An edit replaces only slot i, so editing i=2 in [A,B,C]
            // gives [A,B,value].
            currentSymptom.drugs = if (current == null) currentSymptom.drugs + value
                else currentSymptom.drugs.mapIndexed { j, x -> if (j == i) value else x }
            Catalog.save(); render()
        }
    }

    private fun tip(i: Int) {
        formDialog(
            s(R.string.tip_dialog_title),
            listOf(s(R.string.tip_text_label)),
            listOf(currentSymptom.tips.getOrNull(i).orEmpty())
        ) { f ->
            if (f[0].isBlank()) return@formDialog
            // Here the mode is chosen by the sign of i. The prefill used getOrNull, so an
            // out-of-range non-negative i shows an empty field and then replaces nothing.
            currentSymptom.tips = if (i < 0) currentSymptom.tips + f[0]
                else currentSymptom.tips.mapIndexed { j, x -> if (j == i) f[0] else x }
            Catalog.save(); render()
        }
    }
}

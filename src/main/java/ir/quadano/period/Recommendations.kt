/*
 * Adds, for each catalog symptom id, a card with its drugs and non-drug tips, then one pharmacy
 * card with the Store's pharmacy name and phone and the disclaimer. Ids missing from the catalog
 * are skipped. Each drug's buy button opens the Store's shop link with the drug's term appended.
 */
package ir.quadano.period

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import java.net.URLEncoder

fun Activity.addRecommendations(col: LinearLayout, store: Store, symptomIds: List<String>) {
    val syms = symptomIds.mapNotNull { Catalog.byId(it) }
    if (syms.isEmpty()) return
    val open = { i: Intent -> runCatching { startActivity(i) }.onFailure { toast(it.message ?: "") } }
    syms.forEach { sym ->
        col.addView(card(Pal.cardRose).apply {
            addView(text(sym.title, 16f, bold = true, color = Pal.primary))
            if (sym.drugs.isNotEmpty()) addView(text(s(R.string.drug_suggestions), 13f, color = Pal.muted, label = true))
            sym.drugs.forEach { d ->
                addView(text(d.name, 14.5f, bold = true))
                if (d.dose.isNotBlank()) addView(caption(s(R.string.dose_label, d.dose)))
                if (d.safety.isNotBlank()) addView(caption(s(R.string.safety_label, d.safety)))
                if (d.term.isNotBlank()) addView(caption(s(R.string.search_term_label, d.term)))
                addView(outlineButton(s(R.string.buy)) {
                    val q = URLEncoder.encode(d.term.ifBlank { d.name }, "UTF-8")
                    open(Intent(Intent.ACTION_VIEW, Uri.parse(store.buyUrl + q)))
                })
            }
            if (sym.tips.isNotEmpty()) addView(text(s(R.string.non_drug_tips), 13f, color = Pal.muted, label = true))
            sym.tips.forEach { addView(text("• $it", 13.5f)) }
        })
    }
    col.addView(card(Pal.cardMint).apply {
        addView(caption(s(R.string.pharmacy_caption, store.pharmacyName)))
        addView(button(s(R.string.call_pharmacy), Pal.success) {
            open(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Sms.asciiDigits(store.pharmacyPhone))))
        })
        addView(caption(s(R.string.disclaimer), Pal.hint))
    })
}

private fun Activity.toast(m: String) = android.widget.Toast.makeText(this, m, android.widget.Toast.LENGTH_SHORT).show()

/*
 * Builds a read-only history screen from one Store in four stacked parts: a summary card with the
 * cycle count and averages, a bar chart of how often each symptom was logged, symptom tallies for
 * each cycle, and every daily entry with its note, newest day first. Everything is built once in
 * onCreate, so the screen shows the data as it was when it was created.
 */
package ir.quadano.period

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import java.time.LocalDate

/** شمارش هر عارضه / عوارض هر دوره / یادداشت‌های روزانه. */
class HistoryActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = this
        title = ctx.s(R.string.history_title)
        val store = Store(ctx)
        val (view, root) = ctx.page(ctx.s(R.string.history_title))
        setContentView(view)

        val cycles = store.periods()
        root.addView(ctx.card(Pal.cardLav).apply {
            addView(ctx.text(ctx.s(R.string.periods_logged, cycles.size), 16f, bold = true))
            addView(ctx.caption(ctx.s(R.string.history_avg, store.avgCycle(), store.avgPeriod())))
        })

        // شمارش هر عارضه
        val box = ctx.card()
        root.addView(box)
        box.addView(ctx.text(ctx.s(R.string.frequent_symptoms), 17f, bold = true))
        val freq = store.symptomFreq()
        // The fallback of 1 applies only when freq is empty, and then the loop below never runs;
        // otherwise every fraction lies in 0..1 and the most frequent symptom gets 1.
        val maxFreq = freq.maxOfOrNull { it.second } ?: 1
        if (freq.isEmpty()) box.addView(ctx.emptyState(
            ctx.s(R.string.no_symptoms_yet_title),
            ctx.s(R.string.no_symptoms_yet_body)))
        for ((k, c) in freq) {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, ctx.dp(4), 0, ctx.dp(4))
            }
            // Symptom ids that Catalog does not know are shown as the raw id.
            row.addView(ctx.text(Catalog.byId(k)?.title ?: k, 13.5f),
                LinearLayout.LayoutParams(ctx.dp(140), ViewGroup.LayoutParams.WRAP_CONTENT)
            )
            // نوار با طول تناسبی (weight)
            val bar = View(ctx).apply {
                // Mood-type symptoms get a lavender bar and all others the primary color.
                background = ctx.roundBg(
                    if (Catalog.byId(k)?.mood == true) Pal.lavender else Pal.primary, 6)
            }
            val frac = c.toFloat() / maxFreq
            // The bar and the empty filler share a total weight of 1, so the bar takes 2% plus up
            // to 85% of the free width; e.g. count 3 with a max of 6 gives frac 0.5, a bar weight
            // of 0.445 and a filler weight of 0.555.
            row.addView(bar, LinearLayout.LayoutParams(0, ctx.dp(10), 0.02f + 0.85f * frac))
            row.addView(View(ctx), LinearLayout.LayoutParams(0, ctx.dp(10), 1f - (0.02f + 0.85f * frac)))
            row.addView(ctx.text(ctx.loc(c.toString()), 13f, bold = true))
            box.addView(row)
        }

        // عوارض هر دوره
        root.addView(ctx.section(ctx.s(R.string.symptoms_by_cycle)))
        val starts = cycles.map { it.first }
        if (starts.isEmpty()) root.addView(ctx.emptyState(
            ctx.s(R.string.no_cycles_title),
            ctx.s(R.string.no_cycles_body)))
        // Each cycle runs from its start to the day before the next start, and the last one stays
        // open until 60 days past today; e.g. starts 100 and 128 give (100,127) and (128,
        // today+60).
        val ranges = starts.mapIndexed { i, s ->
            s to (if (i + 1 < starts.size) starts[i + 1] - 1 else LocalDate.now().toEpochDay() + 60)
        }
        // Reversed, so cycles appear in the opposite order to the one periods() returns.
        for ((s, e) in ranges.reversed()) {
            val b = ctx.card(Pal.cardLav)
            root.addView(b)
            val days = e - s
            // For the open last cycle, days is at least 60 whenever its start is not after today,
            // so it is labeled as current instead of showing a length; a finished cycle always
            // shows its length. days+1 counts both end days.
            val lenStr = if (days < 60 || s != starts.last()) ctx.s(R.string.cycle_len_days, (days + 1).toInt())
                else ctx.s(R.string.cycle_current)
            b.addView(ctx.text(
                ctx.s(R.string.cycle_from, Jalali.fmt(LocalDate.ofEpochDay(s), ctx) + lenStr),
                15f, bold = true))
            // Keys are epoch days, and the range includes both ends.
            val map = store.entries.filterKeys { it in s..e }
            val all = mutableListOf<String>()
            map.values.forEach { ent -> all.addAll(ent.symptoms) }
            // Counts the days each symptom was logged across the cycle, highest first;
            // sortedByDescending is stable, so tied symptoms keep the order in which they first
            // appear.
            val ranked = all.groupingBy { it }.eachCount().toList().sortedByDescending { it.second }
            if (ranked.isEmpty()) b.addView(ctx.caption(ctx.s(R.string.no_symptom_recorded)))
            for ((k, c) in ranked)
                b.addView(ctx.text(ctx.s(R.string.symptom_days, Catalog.byId(k)?.title ?: k, c), 13.5f))
        }

        // یادداشت‌های روزانه
        root.addView(ctx.section(ctx.s(R.string.daily_notes)))
        if (store.entries.isEmpty()) root.addView(ctx.emptyState(
            ctx.s(R.string.no_notes_title),
            ctx.s(R.string.no_notes_body)))
        // Reverse key order puts the newest day first.
        for ((k, ent) in store.entries.toSortedMap(reverseOrder())) {
            val b = ctx.card(Pal.surfaceAlt, 16, 12)
            b.addView(ctx.text(Jalali.fmt(LocalDate.ofEpochDay(k), ctx), 14f, bold = true, color = Pal.primary))
            // Unlike the other sections, this drops unknown ids instead of showing them raw, so a
            // day with only unknown ids shows the no-symptom text.
            val tags = ent.symptoms.mapNotNull { Catalog.byId(it)?.title }.joinToString(ctx.listSep())
            val display = tags.ifEmpty { ctx.s(R.string.no_symptom) }
            val noteTail = if (ent.note.isNotBlank()) " — " + ent.note else ""
            b.addView(ctx.text(display + noteTail, 13.5f))
            root.addView(b)
        }
    }
}

/*
 * Defines phase constants and encodes prediction sources as prefix:count strings, which sourceText
 * turns back into localized labels.
 */
package ir.quadano.period

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import java.time.LocalDate

const val T_NONE = 0; const val T_PRE = 1; const val T_BLEED = 2; const val T_POST = 3
const val SRC_USER = "user"
fun srcBlend(n: Int) = "blend:$n"
fun srcAvgCycle(n: Int) = "avg:$n"
fun srcAvgPeriod(n: Int) = "avgP:$n"
fun Context.sourceText(src: String) = when {
    // A string without a known prefix, including SRC_USER, gets the user label; for example,
    // "avg:3" gives the average-cycle text with 3.
    src.startsWith("blend:") -> s(R.string.pred_src_blend, src.substringAfter(":").toInt())
    src.startsWith("avgP:") -> s(R.string.pred_src_avg_period, src.substringAfter(":").toInt())
    src.startsWith("avg:") -> s(R.string.pred_src_avg_cycle, src.substringAfter(":").toInt())
    else -> s(R.string.pred_src_user)
}

/** Explains the forecast from store.pred(): the next starts, the values used and their sources. */
fun Activity.predictionInfo(store: Store) {
    val p = store.pred()
    fun days(n: Int?) = n?.let { s(R.string.pred_days_unit, it) } ?: "—"
    val lines = mutableListOf(s(R.string.pred_how), "")
    if (p.lastStart == null) lines += s(R.string.pred_need_data)
    else {
        val today = LocalDate.now().toEpochDay()
        val ordinals = listOf(R.string.pred_ordinal_next, R.string.pred_ordinal_second, R.string.pred_ordinal_third)
        p.starts.forEachIndexed { i, d ->
            lines += s(R.string.pred_start_line, s(ordinals[i]), Jalali.fmt(LocalDate.ofEpochDay(d), this))
        }
        p.starts.firstOrNull()?.let { n ->
            if (n >= today) lines += s(R.string.days_until_next, qty(R.plurals.unit_days, (n - today).toInt()))
        }
        lines += s(R.string.pred_last_start, Jalali.fmt(LocalDate.ofEpochDay(p.lastStart), this))
    }
    lines += ""
    if (p.completedCycles < 2) lines += s(R.string.pred_not_enough)
    lines += s(R.string.pred_cycle_computed, days(p.computedCycle), p.completedCycles)
    lines += s(R.string.pred_period_computed, days(p.computedPeriod))
    lines += s(R.string.pred_cycle_used, days(p.cycle), sourceText(p.cycleSource))
    lines += s(R.string.pred_period_used, days(p.period), sourceText(p.periodSource))
    lines += s(R.string.pred_user_cycle, store.userCycle, store.userPeriod)
    AlertDialog.Builder(this, dialogTheme()).setTitle(s(R.string.pred_details_title))
        .setMessage(lines.joinToString("\n")).setPositiveButton(s(R.string.action_ok), null).show()
}

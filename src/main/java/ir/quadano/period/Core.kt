/*
 * Defines phase constants and encodes prediction sources as prefix:count strings, which sourceText
 * turns back into localized labels.
 */
package ir.quadano.period

import android.content.Context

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

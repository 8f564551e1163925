/*
 * Splits bleed days into episodes, estimates cycle and period lengths from them with user-value
 * fallbacks, and steps the latest start forward by whole cycles to forecast three starts.
 */
package ir.quadano.period

import kotlin.math.roundToInt

// Pure: episodes from bleed days, blended cycle, predicted starts.
object Predictor {
    fun groups(bleed: Collection<Long>): List<LongRange> {
        val out = mutableListOf<LongRange>()
        for (d in bleed.sorted()) {
            // Days at most two apart join the current episode, so one missing day is bridged: 10,
            // 11, 13, 20 give 10..13 and 20..20; a duplicate day leaves the range unchanged.
            if (out.isNotEmpty() && d - out.last().last <= 2) out[out.size - 1] = out.last().first..d
            else out.add(d..d)
        }
        return out
    }

    fun compute(
        bleed: Collection<Long>, today: Long,
        userCycle: Int = 28, userPeriod: Int = 5,
        lastStartSetting: Long? = null,
    ): Prediction {
        val g = groups(bleed)
        val starts = g.map { it.first }
        val raw = starts.zipWithNext { a, b -> (b - a).toInt() }
        // Gaps outside 15..60 days are left out of both the cycle average and the completed count.
        val clean = raw.filter { it in 15..60 }
        val completed = clean.size

        val computedCycle = if (clean.isNotEmpty()) clean.takeLast(6).average().roundToInt() else null
        val (cycle, cycleSource) = when {
            computedCycle == null || completed < 2 -> userCycle to SRC_USER
            // With two or three gaps, the user value weighs as one more sample: user 28, average
            // 30 and two gaps give (28+60)/3 ≈ 29.
            completed < 4 -> ((userCycle + computedCycle * completed) / (completed + 1.0)).roundToInt() to srcBlend(completed)
            else -> computedCycle to srcAvgCycle(minOf(completed, 6))
        }

        // only episodes that ended before yesterday count towards the period length
        val done = g.filter { it.last < today - 1 }
        val computedPeriod = done.takeIf { it.isNotEmpty() }
            ?.takeLast(6)?.map { it.last - it.first + 1 }?.average()?.roundToInt()?.coerceIn(2, 10)
        val (period, periodSource) = if (computedPeriod == null || done.size < 2)
            userPeriod to SRC_USER else computedPeriod to
            srcAvgPeriod(minOf(done.size, 6))

        val last = listOfNotNull(starts.lastOrNull(), lastStartSetting).maxOrNull()
        if (last == null) return Prediction(emptyList(), cycle, period, computedCycle, computedPeriod, completed, cycleSource, periodSource, null)
        var n = last + cycle
        // Skips forward until the predicted window ends on or after today, so a period under way
        // still counts: last 100, cycle 28, period 5 and today 130 keep 128.
        while (n + period - 1 < today) n += cycle
        val next = (0..2).map { n + it * cycle }
        return Prediction(next, cycle, period, computedCycle, computedPeriod, completed, cycleSource, periodSource, last)
    }
}

/*
 * Carries one forecast: three predicted start epoch days, the chosen cycle and period lengths, and
 * where each came from.
 */
package ir.quadano.period

data class Prediction(
    val starts: List<Long>,         // next 3 predicted, epoch days
    val cycle: Int, val period: Int,
    val computedCycle: Int?, val computedPeriod: Int?,
    val completedCycles: Int,
    val cycleSource: String,
    val periodSource: String,
    val lastStart: Long?,
)

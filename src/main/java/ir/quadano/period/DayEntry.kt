/*
 * Holds one day's selected symptom ids and free-text note, both mutable.
 */
package ir.quadano.period

data class DayEntry(var symptoms: MutableSet<String> = mutableSetOf(), var note: String = "")

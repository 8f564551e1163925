/*
 * Immutable record of a drug's name, safety text, dose and term.
 */
package ir.quadano.period

data class Drug(val name: String, val safety: String, val dose: String = "", val term: String = "")

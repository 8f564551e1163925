package ir.quadano.period

/**
 * One symptom with its drugs and tips. A symptom can be disabled, and a mood
 * symptom is listed apart from the physical ones.
 */
data class Symptom(
    val id: String,
    var title: String,
    var mood: Boolean,          // mood symptom rather than a physical one
    var drugs: List<Drug>,
    var tips: List<String>,
    var enabled: Boolean = true
)

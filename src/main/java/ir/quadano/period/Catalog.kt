/*
 * Keeps the app's list of symptoms, each with suggested drugs and tips, building it from string
 * resources and storing user edits as a JSON string under key "c" in the "catalog" preferences
 * file. prefs stays null until load or reload runs, and while it is null save and reset write
 * nothing. On load or reload, mergeSaved parses the stored JSON. For each symptom field, it uses
 * the current-locale default wherever the saved value still equals the shipped text in some
 * language, and keeps the user's text otherwise. Callers then read or change all and call save to
 * write it back, while reset drops stored edits and rebuilds from the defaults.
 */
package ir.quadano.period

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.annotation.StringRes
import org.json.JSONArray
import org.json.JSONObject

object Catalog {

    /**
     * Kept as the application context so reset can rebuild the defaults later without the caller
     * passing a context.
     */
    private var appCtx: Context? = null
    /**
     * Null until load or reload; load uses it as its already-loaded flag.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Empty until load. load, reload and reset replace the list object wholesale, so anyone still
     * holding the old reference sees stale data.
     */
    var all: MutableList<Symptom> = mutableListOf()

    // The shipped catalog, built from the given context's resources.
    private fun defaults(c: Context): List<Symptom> {
        // Read once so every drug that uses the note gets exactly the same text.
        val n = c.getString(R.string.nsaid_note)
        fun s(@StringRes id: Int) = c.getString(id)
        // `noteOnly` drugs use the NSAID note as their safety text; `nsaid` ones
        // get the note filled into their own safety string.
        fun d(@StringRes name: Int, @StringRes safetyInfo: Int?, nsaid: Boolean = false,
              noteOnly: Boolean = false, term: String = ""): Drug = Drug(
            name = s(name),
            safety = when {
                // The noteOnly branch is checked first, so a drug given both a safetyInfo id and
                // noteOnly = true still gets only the bare note.
                noteOnly -> n
                // Formats the safetyInfo string with the note as its argument; for example, a
                // string with a %1$s placeholder has the note text put in that spot.
                safetyInfo != null && nsaid -> c.getString(safetyInfo, n)
                safetyInfo != null -> s(safetyInfo)
                else -> ""
            },
            term = term
        )
        // This order decides the order of all when nothing is saved, and the order in which
        // missing defaults are appended after saved ones. The third Symptom argument is the mood
        // flag, true from irritability onward. The id strings are what mergeSaved matches saved
        // entries by, so renaming one makes old saved entries look like user-made symptoms.
        return listOf(
            Symptom("cramps", s(R.string.sym_cramps), false, listOf(
                d(R.string.sym_cramps_d1_n, R.string.sym_cramps_d1_s, nsaid = true, term = "ایبوپروفن"),
                d(R.string.sym_cramps_d2_n, R.string.sym_cramps_d2_s, nsaid = true, term = "مفنامیک"),
                d(R.string.sym_cramps_d3_n, R.string.sym_cramps_d3_s, nsaid = true, term = "ناپروکسن"),
                d(R.string.sym_cramps_d4_n, R.string.sym_cramps_d4_s, term = "زنیان"),
            ), listOf(s(R.string.sym_cramps_t1), s(R.string.sym_cramps_t2), s(R.string.sym_cramps_t3), s(R.string.sym_cramps_t4))),

            Symptom("headache", s(R.string.sym_headache), false, listOf(
                d(R.string.sym_headache_d1_n, R.string.sym_headache_d1_s, term = "استامینوفن"),
                d(R.string.sym_headache_d2_n, null, noteOnly = true, term = "ایبوپروفن"),
                d(R.string.sym_headache_d3_n, R.string.sym_headache_d3_s, term = "منیزیم"),
            ), listOf(s(R.string.sym_headache_t1), s(R.string.sym_headache_t2), s(R.string.sym_headache_t3), s(R.string.sym_headache_t4))),

            Symptom("bloating", s(R.string.sym_bloating), false, listOf(
                d(R.string.sym_bloating_d1_n, R.string.sym_bloating_d1_s, term = "سایمتیکون"),
                d(R.string.sym_bloating_d2_n, R.string.sym_bloating_d2_s, term = "ویتامین B6"),
                d(R.string.sym_bloating_d3_n, R.string.sym_bloating_d3_s, term = "منیزیم"),
            ), listOf(s(R.string.sym_bloating_t1), s(R.string.sym_bloating_t2), s(R.string.sym_bloating_t3), s(R.string.sym_bloating_t4))),

            Symptom("breast", s(R.string.sym_breast), false, listOf(
                d(R.string.sym_breast_d1_n, R.string.sym_breast_d1_s, term = "استامینوفن"),
                d(R.string.sym_breast_d2_n, R.string.sym_breast_d2_s, term = "ویتامین E"),
                d(R.string.sym_breast_d3_n, R.string.sym_breast_d3_s, term = "گل مغربی"),
            ), listOf(s(R.string.sym_breast_t1), s(R.string.sym_breast_t2), s(R.string.sym_breast_t3))),

            Symptom("acne", s(R.string.sym_acne), false, listOf(
                d(R.string.sym_acne_d1_n, R.string.sym_acne_d1_s, term = "بنزوئیل پراکساید"),
                d(R.string.sym_acne_d2_n, R.string.sym_acne_d2_s, term = "سالیسیلیک"),
                d(R.string.sym_acne_d3_n, R.string.sym_acne_d3_s, term = "زینک"),
            ), listOf(s(R.string.sym_acne_t1), s(R.string.sym_acne_t2), s(R.string.sym_acne_t3))),

            Symptom("backpain", s(R.string.sym_backpain), false, listOf(
                d(R.string.sym_backpain_d1_n, null, noteOnly = true, term = "ایبوپروفن"),
                d(R.string.sym_backpain_d2_n, null, noteOnly = true, term = "ناپروکسن"),
                d(R.string.sym_backpain_d3_n, R.string.sym_backpain_d3_s, term = "دیکلوفناک"),
            ), listOf(s(R.string.sym_backpain_t1), s(R.string.sym_backpain_t2), s(R.string.sym_backpain_t3))),

            Symptom("fatigue", s(R.string.sym_fatigue), false, listOf(
                d(R.string.sym_fatigue_d1_n, R.string.sym_fatigue_d1_s, term = "آهن"),
                d(R.string.sym_fatigue_d2_n, R.string.sym_fatigue_d2_s, term = "مولتی ویتامین"),
                d(R.string.sym_fatigue_d3_n, R.string.sym_fatigue_d3_s, term = "ویتامین B"),
            ), listOf(s(R.string.sym_fatigue_t1), s(R.string.sym_fatigue_t2), s(R.string.sym_fatigue_t3))),

            Symptom("nausea", s(R.string.sym_nausea), false, listOf(
                d(R.string.sym_nausea_d1_n, R.string.sym_nausea_d1_s, term = "ویتامین B6"),
                d(R.string.sym_nausea_d2_n, R.string.sym_nausea_d2_s, term = "زنجبیل"),
                d(R.string.sym_nausea_d3_n, R.string.sym_nausea_d3_s, term = "دیمن هیدرینات"),
            ), listOf(s(R.string.sym_nausea_t1), s(R.string.sym_nausea_t2), s(R.string.sym_nausea_t3))),

            Symptom("diarrhea", s(R.string.sym_diarrhea), false, listOf(
                d(R.string.sym_diarrhea_d1_n, R.string.sym_diarrhea_d1_s, term = "ORS"),
                d(R.string.sym_diarrhea_d2_n, R.string.sym_diarrhea_d2_s, term = "لوپرامید"),
                d(R.string.sym_diarrhea_d3_n, R.string.sym_diarrhea_d3_s, term = "پسیلیوم"),
            ), listOf(s(R.string.sym_diarrhea_t1), s(R.string.sym_diarrhea_t2), s(R.string.sym_diarrhea_t3))),

            Symptom("irritability", s(R.string.sym_irritability), true, listOf(
                d(R.string.sym_irritability_d1_n, R.string.sym_irritability_d1_s, term = "ویتامین B6"),
                d(R.string.sym_irritability_d2_n, R.string.sym_irritability_d2_s, term = "کلسیم"),
                d(R.string.sym_irritability_d3_n, R.string.sym_irritability_d3_s, term = "ویتکس"),
            ), listOf(s(R.string.sym_irritability_t1), s(R.string.sym_irritability_t2), s(R.string.sym_irritability_t3))),

            Symptom("anxiety", s(R.string.sym_anxiety), true, listOf(
                d(R.string.sym_anxiety_d1_n, R.string.sym_anxiety_d1_s, term = "منیزیم"),
                d(R.string.sym_anxiety_d2_n, R.string.sym_anxiety_d2_s, term = "سنبل الطیب"),
                d(R.string.sym_anxiety_d3_n, R.string.sym_anxiety_d3_s, term = "ویتامین B6"),
            ), listOf(s(R.string.sym_anxiety_t1), s(R.string.sym_anxiety_t2), s(R.string.sym_anxiety_t3))),

            Symptom("sadness", s(R.string.sym_sadness), true, listOf(
                d(R.string.sym_sadness_d1_n, R.string.sym_sadness_d1_s, term = "کلسیم"),
                d(R.string.sym_sadness_d2_n, R.string.sym_sadness_d2_s, term = "امگا 3"),
                d(R.string.sym_sadness_d3_n, R.string.sym_sadness_d3_s, term = "ویتامین B6"),
            ), listOf(s(R.string.sym_sadness_t1), s(R.string.sym_sadness_t2), s(R.string.sym_sadness_t3))),

            Symptom("moodswings", s(R.string.sym_moodswings), true, listOf(
                d(R.string.sym_moodswings_d1_n, R.string.sym_moodswings_d1_s, term = "ویتکس"),
                d(R.string.sym_moodswings_d2_n, R.string.sym_moodswings_d2_s, term = "کلسیم"),
                d(R.string.sym_moodswings_d3_n, R.string.sym_moodswings_d3_s, term = "گل مغربی"),
            ), listOf(s(R.string.sym_moodswings_t1), s(R.string.sym_moodswings_t2), s(R.string.sym_moodswings_t3))),

            Symptom("insomnia", s(R.string.sym_insomnia), true, listOf(
                d(R.string.sym_insomnia_d1_n, R.string.sym_insomnia_d1_s, term = "ملاتونین"),
                d(R.string.sym_insomnia_d2_n, R.string.sym_insomnia_d2_s, term = "منیزیم"),
                d(R.string.sym_insomnia_d3_n, R.string.sym_insomnia_d3_s, term = "بابونه"),
            ), listOf(s(R.string.sym_insomnia_t1), s(R.string.sym_insomnia_t2), s(R.string.sym_insomnia_t3))),

            Symptom("cravings", s(R.string.sym_cravings), true, listOf(
                d(R.string.sym_cravings_d1_n, R.string.sym_cravings_d1_s, term = "کروم"),
                d(R.string.sym_cravings_d2_n, R.string.sym_cravings_d2_s, term = "منیزیم"),
            ), listOf(s(R.string.sym_cravings_t1), s(R.string.sym_cravings_t2), s(R.string.sym_cravings_t3))),
        )
    }

    // The default catalog built from the given context's resources.
    fun defaultsFor(ctx: Context): List<Symptom> = defaults(ctx)

    /**
     * Only the first call has any effect. Later calls return at once, even with another context or
     * a changed locale; reload handles those cases.
     */
    fun load(ctx: Context) {
        if (prefs != null) return
        appCtx = ctx.applicationContext
        prefs = ctx.applicationContext.getSharedPreferences("catalog", Context.MODE_PRIVATE)
        all = mergeSaved(ctx)
    }

    // Reload the merged catalog: defaults come from the current locale's
    // resources, while user edits are re-applied only where the user diverged
    // from every shipped language.
    fun reload(ctx: Context) {
        // Unlike load, this always rebuilds all, which discards in-memory edits that have not been
        // saved.
        appCtx = ctx.applicationContext
        if (prefs == null) prefs = ctx.applicationContext.getSharedPreferences("catalog", Context.MODE_PRIVATE)
        all = mergeSaved(ctx)
    }

    /**
     * Builds the defaults as they read in another language. It copies the current configuration
     * and swaps in that language's locale and layout direction, so ctx itself is left unchanged.
     */
    private fun snapshot(ctx: Context, lang: String): List<Symptom> {
        val cfg = Configuration(ctx.resources.configuration).apply { setLocale(Lang.localeOf(lang)); setLayoutDirection(Lang.localeOf(lang)) }
        return defaults(ctx.createConfigurationContext(cfg))
    }

    /**
     * Example: a saved title equals a shipped title in any language in Lang.ALL, so the current
     * locale's title replaces it. A title the user typed that matches no snapshot is kept. The
     * output follows the saved order, and mood and enabled always come from the saved entry.
     */
    private fun mergeSaved(ctx: Context): MutableList<Symptom> {
        val fresh = defaults(ctx)
        // With nothing saved, the current defaults are used as they are.
        val raw = prefs?.getString("c", null) ?: return fresh.toMutableList()
        // parse throws on malformed JSON or a missing required key. The saved data is then ignored
        // for this merge but stays in preferences until save or reset overwrites or removes it.
        val saved = runCatching { parse(raw) }.getOrElse { return fresh.toMutableList() }
        // Builds the full defaults once per language in Lang.ALL, reading every resource each
        // time, so the cost grows with the number of languages.
        val snaps = Lang.ALL.map { snapshot(ctx, it) }
        val out = mutableListOf<Symptom>()
        for (s in saved) {
            val f = fresh.find { it.id == s.id }
            // A saved id with no shipped match is kept whole.
            if (f == null) { out.add(s); continue }   // user's own symptom
            val freshMatches = snaps.mapNotNull { snap -> snap.find { it.id == s.id } }
            val title = if (freshMatches.any { it.title == s.title }) f.title else s.title
            // The drug list is judged as a whole, so editing a single drug keeps the user's entire
            // list.
            val drugs = if (freshMatches.any { drugsEq(it.drugs, s.drugs) }) f.drugs else s.drugs
            // Tips are compared as lists, with exact text and order; unlike drugs, whitespace is
            // not trimmed here.
            val tips = if (freshMatches.any { it.tips == s.tips }) f.tips else s.tips
            out.add(Symptom(s.id, title, s.mood, drugs, tips, s.enabled))
        }
        // Shipped symptoms missing from saved data, such as ones added after the save was made,
        // are appended at the end.
        for (f in fresh) if (out.none { it.id == f.id }) out.add(f)
        return out
    }

    /**
     * The lists are equal only when they have the same length and each pair, in order, matches on
     * name, safety and dose after trimming. term is not compared, so a change to term alone counts
     * as unchanged.
     */
    private fun drugsEq(a: List<Drug>, b: List<Drug>) =
        a.size == b.size && a.zip(b).all { (x, y) ->
            x.name.trim() == y.name.trim() && x.safety.trim() == y.safety.trim() && x.dose.trim() == y.dose.trim()
        }

    /**
     * Reads the format toJson writes. It throws on a missing id, t, m, d, tips or drug n. Drug s,
     * o and q become empty strings when missing, and e defaults to true.
     */
    fun parse(s: String): MutableList<Symptom> {
        val arr = JSONArray(s)
        val out = mutableListOf<Symptom>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val drugs = o.getJSONArray("d")
            val tips = o.getJSONArray("tips")
            out.add(Symptom(
                id = o.getString("id"),
                title = o.getString("t"),
                mood = o.getBoolean("m"),
                enabled = o.optBoolean("e", true),   // a missing flag counts as enabled
                drugs = (0 until drugs.length()).map {
                    val d = drugs.getJSONObject(it)
                    Drug(d.getString("n"), d.optString("s"), d.optString("o"), d.optString("q"))
                },
                tips = (0 until tips.length()).map { tips.getString(it) },
            ))
        }
        return out
    }

    /**
     * commit writes synchronously on the calling thread.
     */
    fun save() {
        prefs?.edit()?.putString("c", toJson())?.commit()
    }

    /**
     * Uses short keys: id, t for title, m for mood, e for enabled, d for drugs (n name, s safety,
     * o dose, q term), and tips as a plain string array.
     */
    fun toJson(): String {
        val arr = JSONArray()
        for (s in all) {
            arr.put(
                JSONObject()
                    .put("id", s.id)
                    .put("t", s.title)
                    .put("m", s.mood)
                    .put("e", s.enabled)
                    .put("d", JSONArray(s.drugs.map { JSONObject().put("n", it.name).put("s", it.safety).put("o", it.dose).put("q", it.term) }))
                    .put("tips", JSONArray(s.tips))
            )
        }
        return arr.toString()
    }

    /**
     * Removes the stored edits. all becomes the defaults, in the stored language, from the context
     * kept by load or reload, or an empty list if neither has run.
     */
    fun reset() {
        prefs?.edit()?.remove("c")?.commit()
        all = appCtx?.let { defaults(Lang.wrap(it)).toMutableList() } ?: mutableListOf()
    }

    // The symptoms the user has switched on.
    val active: List<Symptom> get() = all.filter { it.enabled }

    /**
     * A linear search: if ids repeat, the first match wins, and it returns null when the id is
     * absent.
     */
    fun byId(id: String): Symptom? = all.find { it.id == id }
}

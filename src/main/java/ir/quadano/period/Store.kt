/*
 * Keeps a cycle tracker's data in SharedPreferences: three sets of epoch days marked pre, period
 * or post, plus per-day symptom and note entries. These are loaded once at construction and
 * written back only by save(). Settings properties instead read and write preferences on every
 * access. Each statistic calls pred(), which recomputes from the in-memory periodDays and today's
 * date, so unsaved marks already shape predictions.
 */
package ir.quadano.period

import android.content.Context
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class Store(ctx: Context) {

    private val app: Context = ctx.applicationContext
    /**
     * Every key lives in this single private file; the application context is kept so the store
     * does not hold on to a shorter-lived context.
     */
    private val prefs = app.getSharedPreferences("data", Context.MODE_PRIVATE)

    // all days are stored as epoch days
    val periodDays: MutableSet<Long> = prefs.getStringSet("period", emptySet())!!.map { it.toLong() }.toMutableSet()
    val preDays: MutableSet<Long> = prefs.getStringSet("pre", emptySet())!!.map { it.toLong() }.toMutableSet()
    val postDays: MutableSet<Long> = prefs.getStringSet("post", emptySet())!!.map { it.toLong() }.toMutableSet()
    /**
     * Keyed by epoch day, like the three sets.
     */
    val entries = mutableMapOf<Long, DayEntry>()

    init {
        Catalog.load(ctx)
        // seed owner name once from the older "sms" preferences
        if (!prefs.contains("owner")) {
            val legacy = app.getSharedPreferences("sms", Context.MODE_PRIVATE)
                .getString("fn", "").orEmpty()
            prefs.edit().putString("owner", legacy).apply()
        }
        // Each stored entry is an object with an "s" array of symptoms and an "n" note; a missing
        // array yields an empty set.
        val obj = JSONObject(prefs.getString("entries", "{}")!!)
        for (k in obj.keys()) {
            val o = obj.getJSONObject(k)
            val a = o.optJSONArray("s") ?: JSONArray()
            val syms = (0 until a.length()).map { a.getString(it) }.toMutableSet()
            val note = o.optString("n")
            entries[k.toLong()] = DayEntry(syms, note)
        }
        // One-time migration: shift every previously saved date +78 days.
        if (!prefs.getBoolean("fix78", false)) {
            val shift: (MutableSet<Long>) -> Unit = { s ->
                val shifted = s.map { it + 78 }; s.clear(); s.addAll(shifted)
            }
            shift(periodDays); shift(preDays); shift(postDays)
            val ne = entries.mapKeysTo(mutableMapOf()) { it.key + 78 }
            entries.clear(); entries.putAll(ne)
            save()
            prefs.edit().putBoolean("fix78", true).apply()
        }
    }

    // user settings passed to the predictor
    var userCycle: Int
        get() = prefs.getInt("u_cycle", 28)
        set(v) { prefs.edit().putInt("u_cycle", v.coerceIn(21, 45)).apply() }
    /**
     * Setters clamp before storing, so setting a cycle of 50 stores 45, and a period of 1 stores
     * 2.
     */
    var userPeriod: Int
        get() = prefs.getInt("u_period", 5)
        set(v) { prefs.edit().putInt("u_period", v.coerceIn(2, 10)).apply() }
    /**
     * Long.MIN_VALUE is read back as null, and assigning null removes the key.
     */
    var lastStartSetting: Long?
        get() = prefs.getLong("u_last", Long.MIN_VALUE).let { if (it == Long.MIN_VALUE) null else it }
        set(v) { prefs.edit().apply { if (v == null) remove("u_last") else putLong("u_last", v) }.apply() }

    fun pred() = Predictor.compute(periodDays, LocalDate.now().toEpochDay(), userCycle, userPeriod, lastStartSetting)

    // pharmacy
    var pharmacyName: String
        get() = prefs.getString("ph_name", null) ?: Lang.resourcesFor(app, Lang.code(app)).getString(R.string.default_pharmacy_name)
        set(v) = prefs.edit().putString("ph_name", v).apply()
    var pharmacyPhone: String
        get() = prefs.getString("ph_phone", "05100000000")!!
        set(v) = prefs.edit().putString("ph_phone", v).apply()
    var buyUrl: String
        get() = prefs.getString("ph_url", "https://pharmacy.example/?post_type=product&s=")!!
        set(v) = prefs.edit().putString("ph_url", v).apply()

    // owner name
    var ownerName: String
        get() = prefs.getString("owner", "")!!
        set(v) = prefs.edit().putString("owner", v).apply()

    // 0 none, 1 pre, 2 period, 3 post
    fun typeOf(d: Long): Int = when (d) {
        in periodDays -> T_BLEED; in preDays -> T_PRE; in postDays -> T_POST; else -> T_NONE
    }

    /**
     * Removing from all three sets first keeps each day in at most one set; t = 0 or any unknown
     * value leaves the day unmarked.
     */
    fun setType(d: Long, t: Int) {
        periodDays.remove(d); preDays.remove(d); postDays.remove(d)
        when (t) {
            T_BLEED -> periodDays.add(d); T_PRE -> preDays.add(d); T_POST -> postDays.add(d)
        }
    }

    // average number of marked pre/post days around recorded periods
    fun avgPre(): Int = periods().map { (s, _) -> (s - 10 until s).count { it in preDays } }
        .filter { it > 0 }.let { if (it.isNotEmpty()) Math.round(it.average()).toInt() else 0 }

    /**
     * Counts marked post days in the 10 days after each period ends; periods with none are
     * ignored. Counts of [2, 0, 3] give round(2.5) = 3.
     */
    fun avgPost(): Int = periods().map { (s, l) ->
        ((s + l) until (s + l + 10)).count { it in postDays }
    }.filter { it > 0 }.let { if (it.isNotEmpty()) Math.round(it.average()).toInt() else 0 }

    // anchored to the predicted next period:
    // pre-period = the n days right before each of the next three starts,
    // post-period = the n days right after each projected end.
    fun predictedPre(): Set<Long> {
        val nx = nextPeriod() ?: return emptySet()
        val cyc = avgCycle(); val n = avgPre()
        val out = mutableSetOf<Long>()
        for (k in 0..2) for (i in 1..n) {
            // With nx = 200, cyc = 28 and n = 2, this yields 199, 198, 227, 226, 255 and 254. Days
            // already marked as any type are skipped.
            val d = nx + k * cyc - i
            if (typeOf(d) == T_NONE) out.add(d)
        }
        return out
    }

    fun predictedPost(): Set<Long> {
        val nx = nextPeriod() ?: return emptySet()
        val cyc = avgCycle(); val n = avgPost(); val pl = avgPeriod()
        val out = mutableSetOf<Long>()
        for (k in 0..2) for (i in 0 until n) {
            // With nx = 200, pl = 5 and n = 2, the first cycle yields 205 and 206.
            val d = nx + k * cyc + pl + i
            if (typeOf(d) == T_NONE) out.add(d)
        }
        return out
    }

    /**
     * Entries with no symptoms and a blank note are dropped. Set changes and entry changes persist
     * only when this is called.
     */
    fun save() {
        val obj = JSONObject()
        for ((d, e) in entries) {
            if (e.symptoms.isEmpty() && e.note.isBlank()) continue
            obj.put(d.toString(), JSONObject().put("s", JSONArray(e.symptoms.toList())).put("n", e.note))
        }
        prefs.edit()
            .putStringSet("period", periodDays.map { it.toString() }.toSet())
            .putStringSet("pre", preDays.map { it.toString() }.toSet())
            .putStringSet("post", postDays.map { it.toString() }.toSet())
            .putString("entries", obj.toString())
            .apply()
    }

    // derived stats
    fun periods(): List<Pair<Long, Int>> = Predictor.groups(periodDays).map { it.first to (it.last - it.first + 1).toInt() }

    fun avgCycle(): Int = pred().cycle

    fun avgPeriod(): Int = pred().period

    fun nextPeriod(): Long? = pred().starts.firstOrNull()

    fun predictedDays(): Set<Long> {
        val p = pred()
        return p.starts.flatMap { st -> (0 until p.period).map { st + it } }.filter { it !in periodDays }.toSet()
    }

    fun ovulationDays(): Set<Long> = pred().starts.map { it - 14 }.toSet()

    fun fertileDays(): Set<Long> = ovulationDays().flatMap { o -> (o - 5)..(o + 1) }.toSet()

    /**
     * Tallies each symptom across all entries, highest count first; sortedByDescending is stable,
     * so tied symptoms keep their grouping order.
     */
    fun symptomFreq(): List<Pair<String, Int>> =
        entries.values.flatMap { it.symptoms }.groupingBy { it }.eachCount().toList().sortedByDescending { it.second }
}

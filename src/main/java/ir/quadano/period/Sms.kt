/*
 * Builds and sends the period reminder text. normalize and asciiDigits reduce phone input written
 * in Persian, Arabic or ASCII digits to plain digits, while shortDrug and shortName shrink drug
 * and symptom names to short labels. compose gathers the owner name, top symptoms, drugs, next
 * date and pharmacy details from Store into one message, and send passes that message to
 * SmsManager for each number.
 */
package ir.quadano.period

import android.content.Context
import android.os.Build
import android.telephony.SmsManager
import java.time.LocalDate

object Sms {
    /** Short labels for symptom ids. */
    private val shortRes = mapOf(
        "cramps" to R.string.short_cramps,
        "headache" to R.string.short_headache,
        "bloating" to R.string.short_bloating,
        "breast" to R.string.short_breast,
        "acne" to R.string.short_acne,
        "backpain" to R.string.short_backpain,
        "fatigue" to R.string.short_fatigue,
        "nausea" to R.string.short_nausea,
        "diarrhea" to R.string.short_diarrhea,
        "irritability" to R.string.short_irritability,
        "anxiety" to R.string.short_anxiety,
        "sadness" to R.string.short_sadness,
        "moodswings" to R.string.short_moodswings,
        "insomnia" to R.string.short_insomnia,
        "cravings" to R.string.short_cravings
    )

    /**
     * Normalizes any digit script (Persian ۰-۹, Arabic ٠-٩, ASCII) to Latin,
     * keeps only digits and '+', and turns +98…, 0098…, 98… (12 digits)
     * or bare 9… (10 digits) into the 0-prefixed form.
     * Returns a canonical 09xxxxxxxxx string or null if invalid.
     */
    fun normalize(raw: String): String? {
        val ascii = raw.map { c ->
            when (c) {
                in '۰'..'۹' -> (c - '۰').digitToChar()
                in '٠'..'٩' -> (c - '٠').digitToChar()
                else -> c
            }
        }.filter { it.isDigit() || it == '+' }.joinToString("")
        // Only the first matching rule applies, and the +98 and 0098 rules check no length. The
        // regex then rejects anything but 11 digits starting with 09: "+98 912 345 6789" gives
        // "09123456789", but "+98912" gives null.
        val canon = when {
            ascii.startsWith("+98") -> "0" + ascii.drop(3)
            ascii.startsWith("0098") -> "0" + ascii.drop(4)
            ascii.startsWith("98") && ascii.length == 12 -> "0" + ascii.drop(2)
            ascii.startsWith("9") && ascii.length == 10 -> "0" + ascii
            else -> ascii
        }
        return if (canon.matches(Regex("09\\d{9}"))) canon else null
    }

    /**
     * Uses the same digit mapping and filter as normalize but has no prefix rules or validation,
     * so it never returns null.
     */
    fun asciiDigits(s: String): String = s.map { c ->
        when (c) {
            in '۰'..'۹' -> (c - '۰').digitToChar()
            in '٠'..'٩' -> (c - '٠').digitToChar()
            else -> c
        }
    }.filter { it.isDigit() || it == '+' }.joinToString("")

    /** Drug name → short label: first segment before a digit, parenthesis or slash. */
    fun shortDrug(n: String): String {
        // Example: "Ibuprofen 400 mg" yields "Ibuprofen"; a name that starts with a digit, '(' or
        // '/' yields an empty string.
        return n.split(Regex("[\u06f0-\u06f9\u0660-\u06690-9(/]"))[0].trim()
    }

    /**
     * Falls back from the short resource to the catalog title, and then to the raw id.
     */
    fun shortName(ctx: Context, id: String): String =
        shortRes[id]?.let(ctx::getString)
            ?: Catalog.byId(id)?.title
            ?: id

    fun compose(ctx: Context, st: Store, ss: SmsStore, left: Long): String {
        val name = st.ownerName.ifBlank { ctx.getString(R.string.your_loved_one) }
        // Keeps the ids of the first three symptomFreq pairs; when there are none, a fixed default
        // trio is used.
        val syms = st.symptomFreq().take(3).map { it.first }.ifEmpty {
            listOf("cramps", "fatigue", "moodswings")
        }
        // Only the first catalog drug of each symptom counts, so at most two distinct labels
        // remain.
        val drugs = syms.mapNotNull { sym ->
            Catalog.byId(sym)?.drugs?.firstOrNull()?.let { shortDrug(it.name) }
        }.distinct().take(2)
        val nextStr = st.nextPeriod()?.let { epoch ->
            val (_, m, d) = Jalali.fromG(LocalDate.ofEpochDay(epoch))
            ctx.loc("$d ${Jalali.months(ctx)[m - 1]}")
        }.orEmpty()
        // Zero or fewer days left uses the today wording. Otherwise left picks the plural form and
        // is also shown as the day count, for example 3 days.
        val head = if (left <= 0) ctx.s(R.string.sms_head_today, name) else {
            ctx.qty(R.plurals.sms_head_upcoming, left.toInt(), name, left.toInt(), nextStr)
        }
        val sep = ctx.listSep()
        return buildString {
            appendLine(head)
            appendLine(ctx.s(R.string.sms_likely_symptoms, syms.joinToString(sep) { shortName(ctx, it) }))
            appendLine(ctx.getString(R.string.sms_care))
            appendLine(ctx.s(R.string.sms_drugs, drugs.joinToString(sep)))
            appendLine(ctx.getString(R.string.sms_food))
            appendLine(ctx.getString(R.string.sms_supplies))
            // The pharmacy phone is appended after loc runs, so loc never processes it.
            append(st.pharmacyName)
        }.let { ctx.loc(it) } + "\n" + asciiDigits(st.pharmacyPhone) + "\n"
    }

    fun send(ctx: Context, to: List<String>, text: String) {
        val sm = if (Build.VERSION.SDK_INT >= 31)
            ctx.getSystemService(SmsManager::class.java)
                .createForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId())
        else SmsManager.getDefault()
        // Every recipient gets the same parts with no sent or delivery intents, and any exception
        // reaches the caller.
        val parts = sm.divideMessage(text)
        to.forEach { sm.sendMultipartTextMessage(it, null, parts, null, null) }
    }
}

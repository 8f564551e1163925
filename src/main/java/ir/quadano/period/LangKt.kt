/*
 * Rewrites the digits in a string to match the language code from Lang.code, and wraps string and
 * plural resource lookups so their formatted output goes through that rewrite. For "fa" all digits
 * become Extended Arabic-Indic, for "ar" Arabic-Indic, and for any other code both Eastern sets
 * are turned back into Latin.
 */
@file:JvmName("LangKt")

package ir.quadano.period

import android.content.Context

fun Context.loc(s: String): String {
    val code = Lang.code(this)
    // fa/ar show their own digits; any other language gets Latin digits
    val eastern = when (code) {
        "fa" -> '۰'
        "ar" -> '٠'
        else -> null
    }
    // Latin branch: both Eastern ranges are mapped back by offset, so U+06F3 and U+0663 both
    // become '3'.
    return if (eastern == null) s.map { c ->
        // already Eastern? map back to Latin
        val i = c.code
        if (i in 0x06F0..0x06F9) (i - 0x06F0 + '0'.code).toChar()
        else if (i in 0x0660..0x0669) (i - 0x0660 + '0'.code).toChar()
        else c
    }.joinToString("") else s.map { c ->
        val i = c.code
        when {
            // Char plus Int gives a Char, so in "fa" the digit '7' becomes '۰' + 7, which is
            // U+06F7.
            i in '0'.code..'9'.code -> (eastern + (i - '0'.code)) // Latin → Eastern
            // Digits from the other Eastern set are converted too, so Arabic-Indic digits inside a
            // Persian string come out as Persian.
            i in 0x06F0..0x06F9 -> if (code == "fa") c else (eastern + (i - 0x06F0))
            i in 0x0660..0x0669 -> if (code == "ar") c else (eastern + (i - 0x0660))
            else -> c
        }
    }.joinToString("")
}

/** Resource string with locale digits. */
fun Context.s(id: Int, vararg args: Any): String = loc(if (args.isEmpty()) getString(id) else getString(id, *args))

/** Plural resource with locale digits. */
fun Context.qty(id: Int, n: Int, vararg args: Any): String = loc(
    if (args.isEmpty()) resources.getQuantityString(id, n, n)
    else resources.getQuantityString(id, n, *args)
)

/** Locale list separator (Latin ", " / Arabic-Persian "، "). */
fun Context.listSep(): String = if (Lang.code(this) == "en") ", " else "، "


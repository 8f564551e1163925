/*
 * Keeps the chosen app language in private preferences and applies it in three ways: it wraps a
 * base Context with a matching locale and layout direction, it builds Resources for any tag, and
 * it registers the language with AppCompatDelegate. Any stored or passed code outside ALL falls
 * back to FA. set saves the code first, then reloads Catalog, updates the delegate and recreates
 * the activity, so the new activity finds the new code already stored.
 */
package ir.quadano.period

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/** مدیریت زبان (فارسی/انگلیسی/عربی):
 *  - [wrap] زبانِ داخل برنامه را روی [Context] پایه (حتی در attachBaseContext) اعمال می‌کند.
 *  - [applyDelegates] زبان را در سطح AppCompatDelegate ثبت می‌کند.
 *  - [resourcesFor] یک نمونهٔ منابع با زبان دلخواه.
 */
object Lang {
    const val FA = "fa"
    const val EN = "en"
    const val AR = "ar"
    val ALL = listOf(FA, EN, AR)

    private const val PREF = "lang"
    private const val KEY = "code"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** فقط زبان ذخیره‌شده. */
    fun code(ctx: Context): String {
        val raw = prefs(ctx).getString(KEY, FA) ?: FA
        return if (raw in ALL) raw else FA
    }

    /**
     * Every supported code except EN is treated as right-to-left.
     */
    fun isRtl(ctx: Context) = code(ctx) != EN

    /** DIR/TEXT_DIR اپ: فقط فارسی و عربی راست‌چین هستند. */
    fun dir(ctx: Context) = if (isRtl(ctx)) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
    fun textDir(ctx: Context) = if (isRtl(ctx)) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR

    /** Locale متناظر با یک کد زبان ذخیره‌شده. */
    fun localeOf(tag: String): Locale = when (tag) {
        AR -> Locale("ar")
        EN -> Locale.ENGLISH
        else -> Locale("fa")
    }

    /** Context پایه را روی زبان/جهت فعلی می‌کارد و آن را برمی‌گرداند. */
    fun wrap(base: Context): Context {
        // Reads preferences through base itself, not through prefs(), which goes through
        // applicationContext.
        val raw = base.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, FA) ?: FA
        val tag = if (raw in ALL) raw else FA
        val locale = localeOf(tag)
        // Also changes the process-wide default Locale, which affects default-locale formatting
        // everywhere.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }

    /** یک نمونهٔ منابع با زبان/جهت دلخواه. */
    fun resourcesFor(ctx: Context, tag: String): Resources {
        val locale = localeOf(tag)
        val config = Configuration(ctx.resources.configuration)
        config.setLocale(locale)
        config.setLayoutDirection(locale)
        return ctx.createConfigurationContext(config).resources
    }

    /** زبان ذخیره‌شده را، اگر با زبان فعلی AppCompatDelegate فرق داشته باشد، در آن ثبت می‌کند. */
    fun applyDelegates(ctx: Context) {
        val tag = code(ctx)
        val current = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        // Compares the language-tag strings and calls setApplicationLocales only when they differ,
        // so nothing changes when the tags already match.
        if (current != tag) AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }

    /** تغییر زبان و رفرش صحنه؛ کاتالوگ عارضه‌ها هم ری‌لود می‌شود. */
    fun set(act: Activity, tag: String) {
        val t = if (tag in ALL) tag else FA
        // Returns early when the code is unchanged, so the activity is not recreated.
        if (t == code(act)) return
        // commit() writes synchronously, so the new code is stored before the recreated activity
        // reads it.
        act.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, t).commit()
        Catalog.reload(wrap(act))
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(t))
        act.recreate()
    }
}

/*
 * Rewrites the digits in a string to match the language code from Lang.code, and wraps string and
 * plural resource lookups so their formatted output goes through that rewrite. For "fa" all digits
 * become Extended Arabic-Indic, for "ar" Arabic-Indic, and for any other code both Eastern sets
 * are turned back into Latin.
 */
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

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

/*
 * Holds four typefaces as process-wide lateinit properties that only ensure() assigns. Reading one
 * before ensure() has run throws.
 */
package ir.quadano.period

import android.content.Context
import android.graphics.Typeface

/**
 * Loads and caches the Regular, Medium, SemiBold and Bold weights of the bundled
 * Vazirmatn font (assets/fonts/). Loaded once, then reused.
 */
object Type {
    lateinit var regular: Typeface; private set
    lateinit var medium: Typeface; private set
    lateinit var semibold: Typeface; private set
    lateinit var bold: Typeface; private set

    fun ensure(ctx: Context) {
        // Only regular is checked, because all four are assigned together. Later calls return
        // without reading assets again.
        if (::regular.isInitialized) return
        val am = ctx.applicationContext.assets
        regular = Typeface.createFromAsset(am, "fonts/Vazirmatn-Regular.ttf")
        medium = Typeface.createFromAsset(am, "fonts/Vazirmatn-Medium.ttf")
        semibold = Typeface.createFromAsset(am, "fonts/Vazirmatn-SemiBold.ttf")
        bold = Typeface.createFromAsset(am, "fonts/Vazirmatn-Bold.ttf")
    }
}

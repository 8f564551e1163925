/*
 * Supplies helpers that colour and decorate views from the Pal palette. PINK and ROSE_BG are
 * getters, so each read returns Pal's current value instead of one fixed when first read.
 * paintChrome calls Pal.apply before it reads Pal.bg and Pal.dark, so the bar colours and icon
 * contrast follow the palette that apply has just set. rippleBg and roundBg build rounded
 * drawables sized in dp, and pressAnim adds a scale animation on touch.
 */
package ir.quadano.period

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.view.MotionEvent
import android.view.View
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

// ---------------------------------------------------------------------------
// Theme - UI helpers driven by the palette (Pal)
// ---------------------------------------------------------------------------

// Live palette colours, so existing call sites follow the theme automatically.
val PINK: Int get() = Pal.primary
val ROSE_BG: Int get() = Pal.bg

/** Day types as (code, label, colour). */
fun Context.dayTypes(): List<Triple<Int, String, Int>> = listOf(
    Triple(0, getString(R.string.day_type_none), 0),
    Triple(1, getString(R.string.day_type_pre), Pal.pre),
    Triple(2, getString(R.string.day_type_bleed), Pal.bleed),
    Triple(3, getString(R.string.day_type_post), Pal.post)
)

/** Prediction tint for the phase before or after a period. */
fun faintPhase(pre: Boolean) = if (pre) Pal.predPre else Pal.predPost

/** Apply system-bar colours/contrast so status & nav bars match the page. */
fun Activity.paintChrome() {
    // This must come first, because every colour and the dark flag read below depend on it.
    Pal.apply(this)
    window.statusBarColor = Pal.bg
    window.navigationBarColor = Pal.bg
    // With this set to true, content is laid out inside the system bars and does not draw under
    // the coloured bars.
    WindowCompat.setDecorFitsSystemWindows(window, true)
    val ic = WindowInsetsControllerCompat(window, window.decorView)
    // Light bar appearance means dark icons, so it is turned on only for a light palette, which
    // keeps icons readable against Pal.bg.
    ic.isAppearanceLightStatusBars = !Pal.dark
    ic.isAppearanceLightNavigationBars = !Pal.dark
    // Keep the nav bar a solid colour, without a contrast overlay (Android 10+).
    if (Build.VERSION.SDK_INT >= 29) {
        window.isNavigationBarContrastEnforced = false
    }
}

/** A rounded background with a themed ripple touch feedback. */
fun Activity.rippleBg(color: Int, radiusDp: Int,
                      ripple: Int = if (Pal.dark) 0x44FFFFFF else 0x33000000): RippleDrawable {
    // The default ripple is translucent white on a dark palette and translucent black on a light
    // one.
    val content = GradientDrawable().apply { cornerRadius = dp(radiusDp).toFloat(); setColor(color) }
    // The mask only limits the ripple to the same rounded shape; its opaque fill gives it full
    // coverage.
    val mask = GradientDrawable().apply { cornerRadius = dp(radiusDp).toFloat(); setColor(0xFFFFFFFF.toInt()) }
    return RippleDrawable(ColorStateList.valueOf(ripple), content, mask)
}

/** A plain rounded background with an optional accent border. */
fun Activity.roundBg(color: Int, radiusDp: Int, stroke: Int? = null, strokeDp: Int = 1): GradientDrawable {
    return GradientDrawable().apply {
        cornerRadius = dp(radiusDp).toFloat()
        setColor(color)
        // A border is drawn only when a stroke colour is passed; its width defaults to 1 dp.
        if (stroke != null) setStroke(dp(strokeDp), stroke)
    }
}

/** Subtle press scale for any view. */
fun View.pressAnim() {
    setOnTouchListener { v, e ->
        when (e.actionMasked) {
            // A press shrinks the view to 97% over 80 ms, and a release or cancel restores full
            // size over 140 ms.
            MotionEvent.ACTION_DOWN -> v.animate().scaleX(0.97f).scaleY(0.97f).setDuration(80).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        false
    }
}

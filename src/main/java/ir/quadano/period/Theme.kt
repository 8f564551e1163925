/*
 * Supplies helpers that colour and decorate views from the Pal palette. PINK and ROSE_BG are
 * getters, so each read returns Pal's current value instead of one fixed when first read.
 * paintChrome calls Pal.apply before it reads Pal.bg and Pal.dark, so the bar colours and icon
 * contrast follow the palette that apply has just set. rippleBg and roundBg build rounded
 * drawables sized in dp, and pressAnim adds a scale animation on touch.
 */
package ir.quadano.period

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.time.LocalDate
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
    Triple(T_NONE, getString(R.string.day_type_none), 0),
    Triple(T_PRE, getString(R.string.day_type_pre), Pal.pre),
    Triple(T_BLEED, getString(R.string.day_type_bleed), Pal.bleed),
    Triple(T_POST, getString(R.string.day_type_post), Pal.post)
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


/** The app palette: light or night colours, chosen by apply from the system's night mode. */
object Pal {
    var dark = false; private set
    var primary = 0; var primarySoft = 0; var primaryDeep = 0
    var text = 0; var muted = 0; var hint = 0
    var bg = 0; var surface = 0; var surfaceAlt = 0; var line = 0
    var success = 0; var successSoft = 0; var dangerSoft = 0; var lavender = 0
    var pre = 0; var post = 0; var bleed = 0; var onBleed = 0
    var predBleed = 0; var predPre = 0; var predPost = 0
    var fertile = 0; var ovul = 0; var onOvul = 0; var todayStroke = 0
    var headerStart = 0; var headerEnd = 0
    var cardRose = 0; var cardLav = 0; var cardMint = 0; var cardAmber = 0

    init { set(false) }

    fun apply(ctx: Context) = set((ctx.resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)

    private fun set(night: Boolean) {
        dark = night
        fun c(light: Long, dark: Long) = (if (night) dark else light).toInt()
        primary = c(0xFFE91E63, 0xFFF06292); primarySoft = c(0xFFFCE4EC, 0xFF4A2030)
        primaryDeep = c(0xFFAD1457, 0xFFF8BBD0); text = c(0xFF212121, 0xFFECECEC)
        muted = c(0xFF616161, 0xFFB0B0B0); hint = c(0xFF9E9E9E, 0xFF808080)
        bg = c(0xFFFFF5F8, 0xFF121015); surface = c(0xFFFFFFFF, 0xFF1E1B22)
        surfaceAlt = c(0xFFF3F0F4, 0xFF2A262E); line = c(0xFFE6DDE2, 0xFF3A343E)
        success = c(0xFF2E7D32, 0xFF81C784); successSoft = c(0xFFE8F5E9, 0xFF1F3322)
        dangerSoft = c(0xFFFFEBEE, 0xFF3D1F22); lavender = c(0xFF7E57C2, 0xFFB39DDB)
        pre = c(0xFFF57C00, 0xFFEF6C00); post = c(0xFFCE93D8, 0xFF8E5A99)
        bleed = c(0xFFD81B60, 0xFFC2185B); onBleed = c(0xFFFFFFFF, 0xFFFFFFFF)
        predBleed = c(0xFFFFCDD2, 0xFF4A2228); predPre = c(0xFFFFE0B2, 0xFF4A3520)
        predPost = c(0xFFF3E5F5, 0xFF3A2A40); fertile = c(0xFFC8E6C9, 0xFF2E5E3A)
        ovul = c(0xFF43A047, 0xFF66BB6A); onOvul = c(0xFFFFFFFF, 0xFF0B1F0C)
        todayStroke = c(0xFF3949AB, 0xFF9FA8DA)
        headerStart = c(0xFFEC407A, 0xFFAD1457); headerEnd = c(0xFFAB47BC, 0xFF6A1B9A)
        cardRose = c(0xFFFFEEF3, 0xFF2B1E24); cardLav = c(0xFFF1ECFA, 0xFF241F2E)
        cardMint = c(0xFFE8F6EF, 0xFF1C2A24); cardAmber = c(0xFFFFF4E0, 0xFF2E2618)
    }
}

fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

/** The AppDialog style that matches the current palette. */
fun Context.dialogTheme(): Int = if (Pal.dark) R.style.AppDialog_Night else R.style.AppDialog

/** A scrolling page and the column to fill; a title adds a header row with a back button. */
fun Activity.page(title: String? = null, sheet: Boolean = false): Pair<ScrollView, LinearLayout> {
    Type.ensure(this)
    val col = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; layoutDirection = Lang.dir(this@page)
        setPadding(dp(16), dp(if (sheet) 10 else 16), dp(16), dp(24))
    }
    if (title != null) col.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        addView(iconBtn(if (Lang.isRtl(this@page)) "→" else "←") {
            (this@page as? BaseActivity)?.attemptExit() ?: finish()
        })
        addView(text(title, 20f, bold = true, color = Pal.primary).apply { setPadding(dp(8), 0, dp(8), 0) })
        setPadding(0, 0, 0, dp(8))
    })
    val root = ScrollView(this).apply {
        if (!sheet) setBackgroundColor(Pal.bg)
        addView(col, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    return root to col
}

fun Activity.card(color: Int = Pal.surface, radiusDp: Int = 20, padDp: Int = 16): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; background = roundBg(color, radiusDp)
        setPadding(dp(padDp), dp(padDp), dp(padDp), dp(padDp))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(6), 0, dp(6)) }
    }

fun Activity.text(s: String, size: Float = 14f, bold: Boolean = false, color: Int = Pal.text,
                  label: Boolean = false): TextView = TextView(this).apply {
    Type.ensure(this@text)
    text = s; textSize = size; setTextColor(color); textDirection = Lang.textDir(this@text)
    typeface = if (bold) Type.bold else if (label) Type.medium else Type.regular
}

fun Activity.caption(s: String, color: Int = Pal.muted): TextView =
    text(s, 12.5f, color = color).apply { setPadding(0, dp(2), 0, dp(2)) }

fun Activity.section(title: String): TextView =
    text(title, 16f, bold = true, color = Pal.primaryDeep).apply { setPadding(dp(2), dp(18), dp(2), dp(6)) }

fun Activity.button(label: String, color: Int = Pal.primary, onClick: () -> Unit): TextView =
    text(label, 14.5f, label = true,
        color = if (Color.luminance(color) < 0.5f) Color.WHITE else 0xFF212121.toInt()).apply {
        gravity = Gravity.CENTER; background = rippleBg(color, 14); pressAnim()
        setPadding(dp(14), dp(12), dp(14), dp(12))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(4), 0, dp(4)) }
        setOnClickListener { onClick() }
    }

fun Activity.outlineButton(label: String, onClick: () -> Unit): TextView =
    button(label, Pal.surface, onClick).apply {
        setTextColor(Pal.primary); background = roundBg(Pal.surface, 14, Pal.primary)
    }

fun Activity.iconBtn(glyph: String, onClick: () -> Unit): TextView =
    text(glyph, 18f, color = Pal.muted).apply {
        gravity = Gravity.CENTER; background = rippleBg(Pal.surfaceAlt, 20)
        layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
        setOnClickListener { onClick() }
    }

fun Activity.input(value: String = "", hint: String = "",
                   kind: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                   ltr: Boolean = false): EditText = EditText(this).apply {
    Type.ensure(this@input)
    inputType = kind; setText(value); this.hint = hint; typeface = Type.regular
    setTextColor(Pal.text); setHintTextColor(Pal.hint); textSize = 15f
    textDirection = if (ltr) View.TEXT_DIRECTION_LTR else Lang.textDir(this@input)
    background = roundBg(Pal.surface, 12, Pal.line)
    setPadding(dp(12), dp(10), dp(12), dp(10))
    layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(4), 0, dp(4)) }
}

fun Activity.emptyState(title: String, body: String): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
    setPadding(dp(8), dp(12), dp(8), dp(12))
    addView(text(title, 15f, bold = true).apply { gravity = Gravity.CENTER })
    addView(caption(body).apply { gravity = Gravity.CENTER })
}

fun Activity.styledSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit): Switch =
    Switch(this).apply {
        Type.ensure(this@styledSwitch)
        text = label; isChecked = checked; typeface = Type.medium; setTextColor(Pal.text)
        thumbTintList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(Pal.primary, Pal.hint))
        setOnCheckedChangeListener { _, on -> onChange(on) }
    }

fun Activity.confirm(message: String, onYes: () -> Unit) {
    AlertDialog.Builder(this, dialogTheme()).setMessage(message)
        .setPositiveButton(s(R.string.action_yes)) { _, _ -> onYes() }
        .setNegativeButton(s(R.string.action_no), null).show()
}

/** One field per label, filled from values; Save hands the texts back in the same order. */
fun Activity.formDialog(title: String, labels: List<String>, values: List<String>,
                        extraView: View? = null, onSave: (List<String>) -> Unit) {
    val box = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0)
        layoutDirection = Lang.dir(this@formDialog)
    }
    val eds = labels.mapIndexed { i, l ->
        box.addView(caption(l))
        input(values.getOrElse(i) { "" }).also { box.addView(it) }
    }
    extraView?.let { box.addView(it) }
    AlertDialog.Builder(this, dialogTheme()).setTitle(title).setView(ScrollView(this).apply { addView(box) })
        .setPositiveButton(s(R.string.action_save)) { _, _ -> onSave(eds.map { it.text.toString().trim() }) }
        .setNegativeButton(s(R.string.action_cancel), null).show()
}

fun Activity.numberPicker(title: String, min: Int, max: Int, value: Int, onPick: (Int) -> Unit) {
    val np = NumberPicker(this).apply {
        minValue = min; maxValue = max; this.value = value.coerceIn(min, max)
        setFormatter { loc(it.toString()) }
    }
    AlertDialog.Builder(this, dialogTheme()).setTitle(title).setView(np)
        .setPositiveButton(s(R.string.action_ok)) { _, _ -> onPick(np.value) }
        .setNegativeButton(s(R.string.action_cancel), null).show()
}

/** Picks a Jalali year, month and day, and hands back the chosen day as an epoch day. */
fun Activity.jalaliDatePicker(title: String, epochDay: Long, onPick: (Long) -> Unit) {
    val j = Jalali.fromG(LocalDate.ofEpochDay(epochDay))
    val fmt = NumberPicker.Formatter { loc(it.toString()) }
    val y = NumberPicker(this).apply { minValue = j[0] - 5; maxValue = j[0] + 1; value = j[0]; setFormatter(fmt) }
    val m = NumberPicker(this).apply { minValue = 1; maxValue = 12; displayedValues = Jalali.months(this@jalaliDatePicker); value = j[1] }
    val d = NumberPicker(this).apply { minValue = 1; maxValue = Jalali.monthLen(j[0], j[1]); value = j[2]; setFormatter(fmt) }
    val fix = NumberPicker.OnValueChangeListener { _, _, _ -> d.maxValue = Jalali.monthLen(y.value, m.value) }
    y.setOnValueChangedListener(fix); m.setOnValueChangedListener(fix)
    val row = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; layoutDirection = Lang.dir(this@jalaliDatePicker)
        listOf(d, m, y).forEach { addView(it, LinearLayout.LayoutParams(0, -2, 1f)) }
    }
    AlertDialog.Builder(this, dialogTheme()).setTitle(title).setView(row)
        .setPositiveButton(s(R.string.action_ok)) { _, _ -> onPick(Jalali.toG(y.value, m.value, d.value).toEpochDay()) }
        .setNegativeButton(s(R.string.action_cancel), null).show()
}

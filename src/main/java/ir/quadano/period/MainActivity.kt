/*
 * Builds the app's main screen: a Jalali month calendar whose day cells are coloured by logged day
 * types and by predicted bleeding, symptom, fertile and ovulation days, plus navigation tiles, a
 * colour legend, a mark-mode card and a prediction card. render() throws away and rebuilds the
 * whole content view on every change, so all screen state lives in the activity fields, not in
 * views. Arrow taps and horizontal flings both go through move(), which shifts the shown month and
 * records a direction for a one-shot grid animation. onResume builds the Store before the first
 * render(), and every cell and card handler reads that same Store.
 */
package ir.quadano.period

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate

class MainActivity : LocaleActivity() {
    private lateinit var store: Store
    /**
     * The month on screen, with jalaliMonth kept in 1..12 by move(); both are set from today's
     * Jalali date in onCreate.
     */
    private var jalaliYear = 0
    private var jalaliMonth = 0
    /**
     * When true, tapping a day toggles its type in place instead of opening the day screen; it is
     * a plain field, so it starts false whenever the activity is created.
     */
    private var markMode = false
    /**
     * Index into dayTypes(); 0 means "no type", so only values from 1 up are offered in the
     * picker.
     */
    private var markType = T_BLEED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        paintChrome()
        // Only the first two elements, year and month, are used here.
        val today = Jalali.fromG(LocalDate.now())
        jalaliYear = today[0]; jalaliMonth = today[1]
        if (Build.VERSION.SDK_INT >= 33)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        // Created in onCreate, before any touch can reach dispatchTouchEvent, which relies on the
        // lateinit field being set.
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                // If the start event is missing, falling back to e2 makes dx and dy zero, so no
                // month change happens.
                val dx = e2.x - (e1?.x ?: e2.x); val dy = e2.y - (e1?.y ?: e2.y)
                // A swipe must travel over 80dp sideways and be at least 1.5 times as wide as it
                // is tall: dx=200, dy=100 moves (200 > 150), but dx=200, dy=150 does not (200 <
                // 225).
                if (kotlin.math.abs(dx) > dp(80) && kotlin.math.abs(dx) > kotlin.math.abs(dy) * 1.5f) {
                    // A rightward swipe goes forward one month, the same as the "›" arrow.
                    move(if (dx > 0) 1 else -1); return true
                }
                return false
            }
        })
    }

    private lateinit var gestureDetector: GestureDetector
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The detector returns true only when a listener callback reports handling, which here is
        // only a qualifying fling, so a fling is not also delivered to the day cell under the
        // finger.
        if (gestureDetector.onTouchEvent(ev)) return true
        return super.dispatchTouchEvent(ev)
    }

    override fun onResume() {
        super.onResume()
        Pal.apply(this)
        // A fresh Store is built before render() reads it; render() and all click handlers use
        // this field, so it must be set before the first render.
        store = Store(this)
        render()
        ReminderReceiver.schedule(this, store)
        SmsWorker.enqueue(this)
        Updates.maybeCheckOnStart(this)
    }

    private var slide = 0

    /**
     * Delta is only ever +1 or -1, so one wrap check each way is enough: month 12 + 1 becomes
     * month 1 of the next year, month 1 - 1 becomes month 12 of the previous year.
     */
    private fun move(delta: Int) {
        jalaliMonth += delta
        if (jalaliMonth > 12) { jalaliMonth = 1; jalaliYear++ }
        if (jalaliMonth < 1) { jalaliMonth = 12; jalaliYear-- }
        // Read and reset by render() to slide the new grid in from the matching side.
        slide = delta
        render()
    }

    private fun renderArrow(ctx: Context, glyph: String, delta: Int): TextView =
        TextView(ctx).apply {
            text = glyph; textSize = 26f; setTextColor(Color.WHITE)  // always on a gradient
            typeface = Type.medium; gravity = Gravity.CENTER
            background = rippleBg(0x22FFFFFF, 22, 0x44FFFFFF); pressAnim()
            layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
            setOnClickListener { move(delta) }
        }

    private fun navTile(emoji: String, label: String, tint: Int, go: () -> Unit): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            background = rippleBg(Pal.surface, 18); pressAnim()
            setPadding(dp(8), dp(12), dp(8), dp(12))
            elevation = dp(if (Pal.dark) 0 else 2).toFloat()
            addView(text(emoji, 20f).apply {
                gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(2))
            })
            addView(text(label, 12f, false, tint, true).apply {
                gravity = Gravity.CENTER
            })
            setOnClickListener { go() }
        }

    /**
     * Replaces the entire content view through setContentView on each call, so any view reference
     * kept from an earlier call is detached afterwards.
     */
    private fun render() {
        title = "periotime"
        val ctx = this
        val (root, col) = page(); setContentView(root)
        root.setBackgroundColor(Pal.bg)

        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), dp(8), dp(4), dp(4))
            addView(text("periotime", 28f, bold = true, color = Pal.primary).apply { letterSpacing = 0.02f })
            addView(text(s(R.string.app_tagline), 13.5f, false, Pal.muted, true))
            addView(caption(Jalali.fmt(LocalDate.now(), ctx), Pal.hint))
        })

        val nav = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // A lambda so that every tile gets its own LayoutParams object; width 0 with weight 1
        // splits the row into three equal tiles.
        val pad = { LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(dp(4), dp(8), dp(4), dp(4)) } }
        nav.addView(navTile("📊", s(R.string.nav_history), Pal.lavender) { startActivity(Intent(this, HistoryActivity::class.java)) }, pad())
        nav.addView(navTile("🔔", s(R.string.nav_notifications), Pal.ovul) { startActivity(Intent(this, NotificationsActivity::class.java)) }, pad())
        nav.addView(navTile("⚙️", s(R.string.nav_settings), Pal.muted) { startActivity(Intent(this, SettingsActivity::class.java)) }, pad())
        col.addView(nav)

        // Calendar
        val cal = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(10), dp(10), dp(10), dp(14))
            elevation = dp(if (Pal.dark) 0 else 3).toFloat()
            background = roundBg(Pal.surface, 28)
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(12), 0, dp(8)) }
        }
        col.addView(cal)

        // Month header on a brand gradient
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(6), dp(12), dp(6), dp(12))
            layoutDirection = Lang.dir(ctx)
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(Pal.headerStart, Pal.headerEnd)).apply { cornerRadius = dp(20).toFloat() }
        }
        header.addView(renderArrow(ctx, "‹", -1))
        header.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            // The month names list is zero-based, hence jalaliMonth - 1.
            addView(text(Jalali.months(ctx)[jalaliMonth - 1], 22f, bold = true, color = Color.WHITE).apply { gravity = Gravity.CENTER })
            addView(text(loc(jalaliYear.toString()), 13.5f, false, 0xFFFFE4EC.toInt(), true).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(2), 0, 0)
            })
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(renderArrow(ctx, "›", 1))
        cal.addView(header)

        // Day grid — RTL-aware, measured day cells
        val cellW = (resources.displayMetrics.widthPixels - dp(40) - dp(20)) / 7
        val grid = GridLayout(ctx).apply { columnCount = 7; layoutDirection = Lang.dir(ctx); setPadding(0, dp(10), 0, 0) }
        // Header row of seven weekday labels; the one at index 6 is drawn in the primary colour.
        resources.getStringArray(R.array.weekdays_short).forEachIndexed { i, w ->
            grid.addView(text(w, 12f, false, if (i == 6) Pal.primary else Pal.muted, true).apply { gravity = Gravity.CENTER; width = cellW })
        }
        // Maps DayOfWeek values (Monday 1 … Sunday 7) to a column: Saturday 6 → 0, Sunday 7 → 1,
        // Monday 1 → 2, Friday 5 → 6; that many blank cells are added before day 1.
        val firstWeekday = (Jalali.toG(jalaliYear, jalaliMonth, 1).dayOfWeek.value % 7 + 1) % 7
        repeat(firstWeekday) { grid.addView(TextView(ctx).apply { width = cellW }) }

        val dayPal = dayTypes()
        // The prediction sets are fetched once per render and then only tested for membership per
        // cell; all day keys are epoch days.
        val pred = store.predictedDays(); val fert = store.fertileDays(); val ovul = store.ovulationDays()
        val preW = store.predictedPre(); val postW = store.predictedPost()
        val today = LocalDate.now().toEpochDay()
        for (d in 1..Jalali.monthLen(jalaliYear, jalaliMonth)) {
            val g = Jalali.toG(jalaliYear, jalaliMonth, d).toEpochDay()
            val cell = TextView(ctx).apply {
                textSize = 15f; gravity = Gravity.CENTER; setTextColor(Pal.text)
                typeface = Type.medium; includeFontPadding = false
            }
            val shape = GradientDrawable().apply { cornerRadius = dp(16).toFloat(); setColor(Color.TRANSPARENT) }
            // A logged type other than 0 wins over every prediction; otherwise the first matching
            // case applies, in the order predicted bleeding, pre window, post window, ovulation,
            // fertile.
            val t = store.typeOf(g)
            if (t != T_NONE) {
                shape.setColor(dayPal[t].third)
                // Only types 1 and 2 change the text colour; other logged types keep Pal.text on
                // their fill.
                if (t == T_PRE) cell.setTextColor(Color.WHITE) else if (t == T_BLEED) cell.setTextColor(Pal.onBleed)
            } else when {
                g in pred -> { shape.setColor(Pal.predBleed)
                    shape.setStroke(dp(1), Pal.bleed, dp(4).toFloat(), dp(3).toFloat()); cell.setTextColor(Pal.primaryDeep) }
                g in preW -> shape.setColor(Pal.predPre)
                g in postW -> shape.setColor(Pal.predPost)
                g in ovul -> { shape.setColor(Pal.ovul); cell.setTextColor(Pal.onOvul) }
                g in fert -> { shape.setColor(Pal.fertile); cell.setTextColor(if (Pal.dark) Pal.onOvul else Pal.text) }
            }
            // Applied last, so on today's cell it replaces the dashed predicted-bleeding stroke.
            if (g == today) { shape.setStroke(dp(2), Pal.todayStroke); cell.typeface = Type.bold }
            // A second line with a dot marks days whose entry has symptoms; the 0.85 line spacing
            // keeps both lines inside the square cell.
            cell.text = loc(d.toString()) +
                if (store.entries[g]?.symptoms?.isNotEmpty() == true) "\n•" else ""
            cell.setLineSpacing(0f, 0.85f); cell.background = shape
            cell.pressAnim()
            cell.setOnClickListener {
                // Tapping a day already marked with markType clears it to 0; any other current
                // type is overwritten with markType; the change is saved and the screen rebuilt.
                if (markMode) { val cur = store.typeOf(g); store.setType(g, if (cur == markType) T_NONE else markType); store.save(); render() }
                else startActivity(Intent(this, DayActivity::class.java).putExtra("day", g))
            }
            grid.addView(cell, GridLayout.LayoutParams().apply {
                width = cellW - dp(4); height = cellW - dp(4); setMargins(dp(2), dp(2), dp(2), dp(2))
            })
        }
        cal.addView(grid)
        // Animate only the month grid on navigation
        if (slide != 0) {
            grid.translationX = (if (slide > 0) -1 else 1).toFloat() * dp(72); grid.alpha = 0f
            grid.animate().translationX(0f).alpha(1f).setDuration(280).setInterpolator(DecelerateInterpolator()).start()
            slide = 0
        }
        cal.addView(caption(s(R.string.swipe_hint)).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(8), 0, 0)
        })

        // Color legend
        col.addView(card(Pal.surface, 20, 14).also { lg ->
            lg.addView(text(s(R.string.color_legend), 13.5f, false, Pal.muted, true)
                .apply { setPadding(0, 0, 0, dp(8)) })
            // Eight colour/label pairs, laid out by chunked(2) as four rows of two.
            val items = listOf(
                Pal.bleed to R.string.legend_bleed, Pal.pre to R.string.legend_pre,
                Pal.post to R.string.legend_post, Pal.predBleed to R.string.legend_pred_bleed,
                Pal.predPre to R.string.legend_pred_symptom, Pal.fertile to R.string.legend_fertile,
                Pal.ovul to R.string.legend_ovulation, Pal.surface to R.string.legend_today)
            items.chunked(2).forEach { row ->
                lg.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(3), 0, dp(3))
                    row.forEach { (c, r) ->
                        addView(LinearLayout(ctx).apply {
                            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                            addView(View(ctx).apply { background = roundBg(c, 5, Pal.line) },
                                LinearLayout.LayoutParams(dp(14), dp(14)).apply { marginEnd = dp(8); marginStart = 0 })
                            addView(text(s(r), 12f, color = Pal.text))
                        }, LinearLayout.LayoutParams(0, -2, 1f))
                    }
                })
            }
        })

        // Mark mode
        col.addView(card(Pal.surface).also {
            // Toggling the switch rebuilds the screen so the hint and type button appear or
            // disappear.
            it.addView(styledSwitch(s(R.string.mark_mode), markMode) { on -> markMode = on; render() })
            if (markMode) {
                it.addView(caption(s(R.string.mark_mode_hint)))
                it.addView(button(s(R.string.mark_type, dayTypes()[markType].second), Pal.primarySoft) {
                    // The list drops type 0, so the checked item is markType - 1 and the chosen
                    // index w maps back to type w + 1.
                    AlertDialog.Builder(ctx, dialogTheme()).setTitle(s(R.string.mark_type_title))
                        .setSingleChoiceItems(dayTypes().drop(1).map { ti -> ti.second }.toTypedArray(), markType - 1) { dlg, w ->
                            markType = w + 1; dlg.dismiss(); render()
                        }.setNegativeButton(s(R.string.action_cancel), null).show()
                })
            } else {
                it.addView(caption(s(R.string.tap_day_hint)))
            }
        })

        // Prediction
        card(Pal.cardRose).also {
            // The card is attached first and filled afterwards; tapping anywhere on it opens the
            // prediction details.
            col.addView(it)
            it.setOnClickListener { predictionInfo(store) }
            it.addView(text(s(R.string.cycle_prediction), 13f, false, Pal.primary, true))
            // Null means no prediction can be made; otherwise the value is used as an epoch day,
            // the same unit as today.
            val nextStart = store.nextPeriod()
            if (nextStart == null) {
                it.addView(emptyState(s(R.string.no_prediction_title), s(R.string.no_prediction_body)))
                it.addView(button(s(R.string.last_period_date), Pal.lavender) {
                    // The picker opens on today; the chosen day is stored as the last period start
                    // and the screen rebuilt so a prediction can appear.
                    jalaliDatePicker(s(R.string.last_period_date), today) { g2 -> store.lastStartSetting = g2; render() }
                })
            } else {
                // Negative once the predicted start has passed, in which case a dash and the "in
                // predicted window" text are shown instead of a count.
                val remain = nextStart - today
                it.addView(text(if (remain >= 0)
                    loc(remain.toString()) else "—", 40f, bold = true, color = Pal.primary)
                    .apply { gravity = Gravity.CENTER; setPadding(0, dp(4), 0, 0) })
                it.addView(text(if (remain >= 0)
                    qty(R.plurals.days_until_period, remain.toInt()) else s(R.string.in_predicted_window), 13.5f, false, Pal.muted, true)
                    .apply { gravity = Gravity.CENTER })
                it.addView(text(Jalali.fmt(LocalDate.ofEpochDay(nextStart), ctx), 16f, bold = true)
                    .apply { gravity = Gravity.CENTER; setPadding(0, dp(4), 0, dp(8)) })
                val pre = store.avgPre(); val post = store.avgPost()
                // The pre/post part is appended only when at least one of the two averages is
                // positive.
                it.addView(caption(s(R.string.cycle_summary, store.avgCycle(), store.avgPeriod()) +
                    if (pre + post > 0) s(R.string.pre_post_summary, pre, post) else "")
                    .apply { gravity = Gravity.CENTER })
                // The fertile window runs from 19 to 13 days before the predicted start, e.g. next
                // start at epoch day 20000 gives days 19981 to 19987.
                it.addView(caption(s(R.string.fertile_window,
                    Jalali.fmt(LocalDate.ofEpochDay(nextStart - 19), ctx),
                    Jalali.fmt(LocalDate.ofEpochDay(nextStart - 13), ctx))).apply { gravity = Gravity.CENTER })
                it.addView(caption(s(R.string.tap_for_details)).apply { gravity = Gravity.CENTER; setTextColor(Pal.primary) })
                // The preparation card is added below the prediction card only when 0 to 5 days
                // remain.
                if (remain in 0..5) prepareCard(col, remain)
            }
        }
    }

    private fun prepareCard(col: LinearLayout, daysLeft: Long) {
        val card = card(Pal.cardAmber)
        col.addView(card)
        card.addView(text(s(R.string.get_ready), 13f, false, 0xFFE65100.toInt(), true))
        card.addView(text(
            qty(R.plurals.next_period_in_days, daysLeft.toInt(), daysLeft.toInt()),
            17f, bold = true, color = Pal.text))
        // Keeps the order from symptomFreq, drops ids whose catalog entry is missing or disabled,
        // and takes at most three.
        val topIds = store.symptomFreq().map { it.first }
            .filter { Catalog.byId(it)?.enabled == true }.take(3)
        if (topIds.isEmpty()) card.addView(caption(s(R.string.no_symptoms_prep)))
        else {
            card.addView(caption(s(R.string.prep_based_on_history)))
            // Recommendations go into the page column as their own views, not into this card.
            addRecommendations(col, store, topIds)
        }
    }
}

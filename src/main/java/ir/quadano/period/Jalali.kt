/*
 * Converts between a Gregorian LocalDate and a Jalali year, month and day triple by reducing a day
 * count through fixed cycle lengths, and formats dates with localized month names. fmt depends on
 * fromG, and monthLen depends on toG.
 */
package ir.quadano.period

import android.content.Context
import java.time.LocalDate

/** تقویم جلالی (خورشیدی) خالص — بدون وابستگی خارجی. */
object Jalali {
    /** Gregorian -> [jy, jm(1..12), jd] */
    fun fromG(d: LocalDate): IntArray {
        val gy = d.year; val gm = d.monthValue; val gd = d.dayOfMonth
        val gdm = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
        // From March onward, using gy+1 makes the leap-day terms count the current year's
        // February.
        val gy2 = if (gm > 2) gy + 1 else gy
        var days = 355666 + 365 * gy + ((gy2 + 3) / 4) - ((gy2 + 99) / 100) + ((gy2 + 399) / 400) + gd + gdm[gm - 1]
        var jy = -1595 + 33 * (days / 12053); days %= 12053
        jy += 4 * (days / 1461); days %= 1461
        if (days > 365) { jy += ((days - 1) / 365); days = (days - 1) % 365 }
        val jm: Int
        val jd: Int
        // Months 1 to 6 have 31 days and the rest have 30, so day offset 0 gives month 1 day 1 and
        // offset 186 gives month 7 day 1.
        if (days < 186) { jm = 1 + (days / 31); jd = 1 + (days % 31) }
        else { jm = 7 + ((days - 186) / 30); jd = 1 + ((days - 186) % 30) }
        return intArrayOf(jy, jm, jd)
    }

    /** Jalali -> Gregorian LocalDate */
    fun toG(jy0: Int, jm: Int, jd: Int): LocalDate {
        val jy2 = jy0 + 1595
        var days = -355668 + 365 * jy2 + (8 * (jy2 / 33)) + ((jy2 % 33 + 3) / 4) + jd +
            (if (jm < 7) (jm - 1) * 31 else (jm - 7) * 30 + 186)
        var gy = 400 * (days / 146097); days %= 146097
        if (days > 36524) { gy += 100 * ((days - 1) / 36524); days = (days - 1) % 36524; if (days >= 365) days += 1 }
        gy += 4 * (days / 1461); days %= 1461
        if (days > 365) { gy += ((days - 1) / 365); days = (days - 1) % 365 }
        var gd = days + 1
        val leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0
        val gdm = intArrayOf(0, 31, if (leap) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        var gm = 0
        // Walks the month table and subtracts each month's length; e.g. gd 45 in a common year
        // skips January's 31 days and lands on February 14.
        for (i in 1..12) { if (gd <= gdm[i]) { gm = i; break }; gd -= gdm[i] }
        return LocalDate.of(gy, gm, gd)
    }

    fun monthLen(jy: Int, jm: Int): Int =
        when {
            jm <= 6 -> 31
            jm <= 11 -> 30
            else -> (toG(jy + 1, 1, 1).toEpochDay() - toG(jy, 12, 1).toEpochDay()).toInt()
        }

    /** نام ماه‌های جلالی — مطابق زبان فعال (فارسی/انگلیسی/عربی). */
    fun months(ctx: Context): Array<String> = ctx.resources.getStringArray(R.array.jalali_months)

    fun fmt(d: LocalDate, ctx: Context): String {
        val j = fromG(d)
        // Formats as day, month name, year; the month index is jm-1 because months run from 1 to
        // 12.
        return ctx.loc("${j[2]} ${months(ctx)[j[1] - 1]} ${j[0]}")
    }
}

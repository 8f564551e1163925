/*
 * Builds the settings screen in code, with a language picker, the owner name, menstrual cycle
 * values, pharmacy details, catalog reset and a manual update check. The four text fields are
 * filled from Store when the screen is created and written back by saveNow, which is registered
 * through autoSave and saveButton. The cycle controls work differently: each picker writes to
 * Store at once and then redraws its own box through cycleUi. Store is assigned first in onCreate
 * because every input and cycleUi read it.
 */
package ir.quadano.period

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import java.time.LocalDate

class SettingsActivity : BaseActivity() {
    /**
     * Reads the lateinit inputs, so it must not run before onCreate assigns them. Each value is
     * trimmed, so a field holding only spaces is saved as an empty string.
     */
    override fun saveNow() {
        store.ownerName = ownerInput.text.toString().trim()
        store.pharmacyName = pharmacyNameInput.text.toString().trim()
        store.pharmacyPhone = pharmacyPhoneInput.text.toString().trim()
        store.buyUrl = buyUrlInput.text.toString().trim()
    }

    private lateinit var store: Store
    private lateinit var ownerInput: EditText
    private lateinit var pharmacyNameInput: EditText
    private lateinit var pharmacyPhoneInput: EditText
    private lateinit var buyUrlInput: EditText
    private lateinit var cycleBox: LinearLayout

    /**
     * Rebuilds the whole box from the current Store values on every call. Each picker callback
     * saves its value and then calls cycleUi again, so the button labels show the new number. The
     * cycle picker allows 21 to 45 and the period picker allows 2 to 10.
     */
    private fun cycleUi(): Unit = cycleBox.run {
        removeAllViews()
        addView(button(s(R.string.approx_cycle, store.userCycle), Pal.primarySoft) {
            numberPicker(s(R.string.approx_cycle_title), 21, 45, store.userCycle) { store.userCycle = it; cycleUi() }
        })
        addView(button(s(R.string.approx_period, store.userPeriod), Pal.primarySoft) {
            numberPicker(s(R.string.approx_period_title), 2, 10, store.userPeriod) { store.userPeriod = it; cycleUi() }
        })
        // lastStartSetting holds an epoch-day Long or null. When it is null, the label shows
        // not_set and the date picker opens on today's epoch day.
        val lastStart = store.lastStartSetting
        val sLabel = lastStart?.let { Jalali.fmt(LocalDate.ofEpochDay(it), this@SettingsActivity) } ?: s(R.string.not_set)
        addView(button(s(R.string.last_start_btn, sLabel), Pal.primarySoft) {
            jalaliDatePicker(s(R.string.last_period_date), lastStart ?: LocalDate.now().toEpochDay()) { store.lastStartSetting = it; cycleUi() }
        })
        // The clear button appears only when a date is set. After confirmation it sets the value
        // to null and rebuilds the box, which also removes this button.
        if (lastStart != null) addView(outlineButton(s(R.string.clear_set_date)) { confirm(s(R.string.clear_set_date_q)) { store.lastStartSetting = null; cycleUi() } })
        addView(outlineButton(s(R.string.which_value_used)) { predictionInfo(store) })
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setTitle(s(R.string.settings)); screenTitle = s(R.string.settings); store = Store(this)
        val (v, c) = page(s(R.string.settings))
        setContentView(v)
        // language picker
        c.addView(section(s(R.string.language)))
        val langLabels = arrayOf<CharSequence>(getString(R.string.lang_fa), getString(R.string.lang_en), getString(R.string.lang_ar))
        val langCodes = arrayOf("fa", "en", "ar")
        // indexOf gives -1 for a current code that is not in the list, and coerceAtLeast(0) turns
        // that into the first entry ("fa"), so langLabels[langIdx] stays in range.
        val langIdx = langCodes.indexOf(Lang.code(this)).coerceAtLeast(0)
        c.addView(button("▼ ${langLabels[langIdx]}", Pal.primarySoft) {
            AlertDialog.Builder(this, dialogTheme()).setTitle(s(R.string.language))
                .setSingleChoiceItems(langLabels, langIdx) { d, w ->
                    d.dismiss(); if (langCodes[w] != Lang.code(this)) Lang.set(this, langCodes[w])
                }.setNegativeButton(s(R.string.action_cancel), null).show()
        })
        c.addView(section(s(R.string.app_owner)))
        c.addView(caption(s(R.string.owner_name_caption)))
        ownerInput = input(store.ownerName, s(R.string.name))
        c.addView(ownerInput)
        c.addView(section(s(R.string.menstrual_cycle)))
        // cycleBox must be assigned before cycleUi runs, since cycleUi clears and fills it.
        cycleBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }; c.addView(cycleBox); cycleUi()
        c.addView(section(s(R.string.pharmacy)))
        c.addView(caption(s(R.string.pharmacy_name)))
        pharmacyNameInput = input(store.pharmacyName)
        c.addView(pharmacyNameInput)
        c.addView(caption(s(R.string.phone_number)))
        pharmacyPhoneInput = input(store.pharmacyPhone, kind = InputType.TYPE_CLASS_PHONE, ltr = true)
        c.addView(pharmacyPhoneInput)
        c.addView(caption(s(R.string.buy_url_caption)))
        buyUrlInput = input(store.buyUrl, ltr = true)
        c.addView(buyUrlInput)
        // Called only after all four inputs exist, because autoSave receives them directly.
        autoSave(ownerInput, pharmacyNameInput, pharmacyPhoneInput, buyUrlInput)
        c.addView(caption(s(R.string.auto_saved), Pal.success))
        saveButton(c)
        // symptoms + treatments management
        c.addView(section(s(R.string.symptoms_and_treatments)))
        c.addView(button(s(R.string.manage_symptoms), Pal.primarySoft) { startActivity(Intent(this, SymptomsActivity::class.java)) })
        c.addView(outlineButton(s(R.string.reset_catalog)) { confirm(s(R.string.reset_catalog_q)) { Catalog.reset(); toast(s(R.string.reset_done)) } })
        // app updates — manual check
        c.addView(section(s(R.string.updates_section)))
        // versionName can be null, and an empty string is shown in that case.
        c.addView(caption(s(R.string.current_version, packageManager.getPackageInfo(packageName, 0).versionName ?: "")))
        c.addView(button(s(R.string.check_update), Pal.primary) { Updates.check(this, silent = false) })
    }
}

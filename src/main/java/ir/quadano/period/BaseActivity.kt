/*
 * Screens get debounced auto-save: text edits mark the screen dirty and restart a 600 ms timer,
 * and the same save also runs on pause, from the Save button and on close. saveNow is the only
 * persistence hook, and doSave clears dirty only when saveNow returns without throwing. Closing
 * tries a silent save first and asks the user only when that save fails.
 */
package ir.quadano.period

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

/** Base for pause-saving screens with auto-save + unsaved-change-aware close. */
open class BaseActivity : LocaleActivity() {
    protected var dirty = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as a single instance so that removeCallbacks can cancel an earlier scheduled save.
     */
    private val pending = Runnable { doSave() }

    var screenTitle: String = ""
        protected set

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Resize the window so views re-flow above the keyboard.
        paintChrome()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    /** Child screens override to persist their data; may throw on invalid input. */
    protected open fun saveNow() {}

    private fun doSave() {
        // Cancels any queued save so that the timer does not repeat a save that is already running
        // now.
        handler.removeCallbacks(pending)
        if (dirty) {
            // A throwing saveNow leaves dirty set, so the next pause or close tries again; the
            // exception is swallowed.
            runCatching { saveNow() }.onSuccess { dirty = false }
        }
    }

    /** Mark screen dirty and schedule a debounced auto-save when text changes. */
    protected fun autoSave(vararg eds: EditText) {
        val tw = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                dirty = true
                handler.removeCallbacks(pending)
                // Each edit restarts the 600 ms delay, so the save happens only once typing
                // pauses.
                handler.postDelayed(pending, 600)
            }
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
        }
        eds.forEach { it.addTextChangedListener(tw) }
    }

    /** Standard bottom Save (+ optional extra on save) then finish. */
    protected fun saveButton(col: LinearLayout, extra: () -> Unit = {}) {
        col.addView(button(s(R.string.action_save), Pal.primary) {
            // dirty is forced true so that doSave calls saveNow even without edits; if the save
            // threw, dirty stays set and attemptExit asks the user instead of closing.
            dirty = true; doSave()
            if (dirty) attemptExit() else { extra(); toast(s(R.string.action_saved)); finish() }
        })
    }

    fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
    override fun onPause() { super.onPause(); doSave() }

    /** Unsaved-aware close: saves silently if dirty; if invalid, asks the user. */
    fun attemptExit() {
        handler.removeCallbacks(pending)
        if (!dirty) { finish(); return }
        // Valid data is saved without asking; a throw here means saveNow rejected the input.
        if (runCatching { saveNow() }.isSuccess) {
            dirty = false; toast(s(R.string.action_saved)); finish(); return
        }
        // The dialog's Save retries saveNow and exits only if it succeeds; Cancel, or a save that
        // throws again, keeps the screen open and dirty.
        AlertDialog.Builder(this, dialogTheme())
            .setMessage(s(R.string.action_save_q))
            .setPositiveButton(s(R.string.action_save)) { _, _ ->
                if (runCatching { saveNow() }.isSuccess) { dirty = false; finish() }
            }
            .setNegativeButton(s(R.string.action_discard)) { _, _ -> dirty = false; finish() }
            .setNeutralButton(s(R.string.action_cancel), null).show()
    }

    @Deprecated("")
    override fun onBackPressed() { attemptExit() }
}

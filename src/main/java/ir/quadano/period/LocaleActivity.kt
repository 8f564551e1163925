/*
 * Any Activity that extends this class gets a base context from Lang.wrap, so its resources follow
 * the app language.
 */
package ir.quadano.period

import android.app.Activity
import android.content.Context

/**
 * Base Activity that applies the Lang locale to its base context.
 */
open class LocaleActivity : Activity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }
}

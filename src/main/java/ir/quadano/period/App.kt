/*
 * Passes the base context through Lang.wrap before attachment, then applies Pal and Lang delegates
 * at startup.
 */
package ir.quadano.period

import android.app.Application
import android.content.Context

class App : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Lang.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        Pal.apply(this)
        Lang.applyDelegates(this)
    }
}

/*
 * Test support: plays the host's part that Robolectric leaves out (androidx.startup's provider,
 * which starts WorkManager) and reads what a screen shows.
 */
package ir.quadano.period

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

object Host {
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ir.quadano.period.androidx-startup")
        // androidx.startup runs once per JVM, so a later test would get an earlier test's WorkManager
        val app = RuntimeEnvironment.getApplication()
        if (WorkManagerImpl.getInstance(app).applicationContext !== app)
            WorkManagerImpl.setDelegate(WorkManagerImpl(app, Configuration.Builder().build()))
        // Catalog is loaded once per process; each test is a new process start on a new app
        Catalog.reload(app)
    }

    /** Every text that the view tree shows, in layout order. */
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The shown view whose text is exactly [label]. */
    fun find(v: View, label: String): TextView? = when {
        v is TextView && v.text.toString() == label -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), label) }
        else -> null
    }

    fun click(v: View, label: String) {
        (find(v, label) ?: error("no view shows \"$label\"")).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

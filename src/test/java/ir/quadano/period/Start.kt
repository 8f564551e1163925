/*
 * The app's start under Robolectric, which plays its Android host: App and MainActivity are
 * launched as a device would launch them, and the home screen's texts are printed. Run it with
 * the start command in README.md; its name keeps it out of the normal test run.
 */
package ir.quadano.period

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun home() {
        Host.start()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println(Host.texts(screen.window.decorView).filter { it.isNotBlank() }.joinToString("\n"))
    }
}

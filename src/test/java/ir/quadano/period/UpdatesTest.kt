/*
 * Runs the update check and download against real local HTTP servers: each test starts python3's
 * http.server as a child process, points the "updates" preference url at it, presses the check
 * button in settings and polls the main looper until the expected dialog, toast or started
 * activity shows up. Started servers are kept in servers and destroyed after each test. The stub
 * directory is always served on port 8765, which offerAndUpdate expects, while other cases use a
 * port picked by the OS.
 */
package ir.quadano.period

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<Process>()
    private val stub = "stubs/update-server"

    /**
     * Waiting for each process to exit frees its port before the next test binds 8765 again.
     */
    @After fun stop() = servers.forEach { it.destroy(); it.waitFor() }

    /** Starts python's http.server on [port] for [dir] and waits until the port answers. */
    private fun serve(port: Int, dir: String) {
        // Output is discarded so the server's request log cannot fill an unread pipe and stall it.
        servers += ProcessBuilder("python3", "-m", "http.server", "$port", "--bind", "127.0.0.1", "--directory", dir)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // The server is ready once a plain TCP connect succeeds; until that happens, failed
        // connects keep the loop going.
        until("port $port") { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    /**
     * Binding port 0 lets the OS pick a port, which is closed again, so nothing listens there
     * afterwards.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** Idles the main looper until [ok], for at most 20 s. */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; toast: ${ShadowToast.getTextOfLatestToast()}" }
            // Idling between polls delivers the main-thread callbacks of the background check or
            // download; the timeout message carries the latest toast to show where the flow
            // stopped.
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /** Opens settings with the update url pointing at [port] and clicks check_update. */
    private fun check(port: Int): SettingsActivity {
        // commit writes synchronously, so the url is in place before the activity reads it.
        app.getSharedPreferences("updates", 0).edit().putString("url", "http://localhost:$port/version.json").commit()
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Host.click(a.window.decorView, a.s(R.string.check_update))
        return a
    }

    /**
     * Only a dialog still showing counts, so one dismissed in an earlier step is not matched
     * again.
     */
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    private fun toast(text: String) {
        until(text) { ShadowToast.getTextOfLatestToast() == text }
        // Clearing the toast keeps a later toast() call from matching this one.
        ShadowToast.reset()
    }

    /** Check -> offer for 1.0.1 -> "update" (the download runs on). */
    private fun offerAndUpdate(): SettingsActivity {
        // Needs serve(8765, stub) first; the stub's version.json must offer 1.0.1.
        val a = check(8765)
        val title = a.s(R.string.upd_offer_title, "1.0.1")
        until("offer") { dialog()?.let { shadowOf(it).title.toString() } == title }
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
        return a
    }

    @Test fun offerDownloadsApkAndOpensInstaller() {
        Host.start()
        serve(8765, stub)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val a = offerAndUpdate()
        until("installer") { shadowOf(a).peekNextStartedActivity() != null }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // the uri is the FileProvider's for the downloaded copy of app.apk in cacheDir/updates
        val apk = File(stub, "app.apk").readBytes()
        // The download directory must hold exactly one file, the fetched copy.
        val saved = File(app.cacheDir, "updates").listFiles()!!.single()
        assertEquals(apk.toList(), saved.readBytes().toList())
        assertEquals(FileProvider.getUriForFile(app, "ir.quadano.period.fileprovider", saved), i.data)
    }

    @Test fun errorPaths() {
        Host.start()
        // nothing listens: the check fails
        var a = check(freePort())
        toast(a.s(R.string.upd_check_failed))
        // the server offers the installed versionCode (1): already latest, no offer
        val dir = Files.createTempDirectory("upd").toFile()
        // The downloadUrl is never fetched, because no offer is made.
        File(dir, "version.json").writeText("""{"versionCode": 1, "versionName": "1.0.0", "downloadUrl": "http://localhost:1/app.apk"}""")
        val port = freePort()
        serve(port, dir.path)
        a = check(port)
        toast(a.s(R.string.upd_already_latest, "1.0.0"))
        assertNull(dialog())
        dir.deleteRecursively()
        // downloaded, but installs from this app are not allowed: the settings hint, no installer
        serve(8765, stub)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        a = offerAndUpdate()
        val hint = a.s(R.string.upd_unknown_sources)
        until("hint") { dialog()?.let { shadowOf(it).message.toString() } == hint }
        // With installs not allowed, no installer activity is started.
        assertNull(shadowOf(a).nextStartedActivity)
    }
}

package ir.quadano.period

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * A small update system for builds installed outside an app store.
 * The JSON at [UPDATE_JSON_URL] describes the latest release. When a newer version is found an
 * "Update" dialog is shown; the new APK is downloaded into the app cache, then the system installer
 * opens (the normal "install from this app" permission is used).
 *
 * Expected JSON:
 *   {"versionCode": 11, "versionName": "1.0.0", "downloadUrl": "https://.../app.apk",
 *    "apk": "https://.../app.apk", "notes": "changelog"}
 * A release is offered only when its versionCode is higher than the installed one. If downloadUrl
 * is blank, the dialog is not shown.
 */
object Updates {

    // Address of the JSON file that describes the latest release.
    const val UPDATE_JSON_URL = "https://updates.example/apps/periotime/version.json"

    data class Info(
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val notes: String,
        val apk: String,
    )

    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Quiet check at most once a day: the day is recorded only when a newer version was offered,
     * so on other days the check runs again.
     */
    fun maybeCheckOnStart(act: Activity) {
        val prefs = act.getSharedPreferences("updates", Context.MODE_PRIVATE)
        val day = LocalDate.now().toEpochDay()
        if (prefs.getLong("lastPromptDay", -1L) == day) return
        check(act, true) { offered -> if (offered) prefs.edit().putLong("lastPromptDay", day).apply() }
    }

    /**
     * Checks the latest version and, if a newer version with a download link is available, shows the
     * offer dialog. [onNewerShown] receives whether the dialog was shown.
     */
    fun check(act: Activity, silent: Boolean, onNewerShown: (Boolean) -> Unit = {}) {
        io.execute {
            val info = kotlin.runCatching { fetch(act) }
            main.post {
                info.exceptionOrNull()?.let {
                    if (!silent) toast(act, act.s(R.string.upd_check_failed))
                    onNewerShown(false)
                    return@post
                }
                val remote = info.getOrThrow()
                val current = PackageInfoCompat.getLongVersionCode(
                    act.packageManager.getPackageInfo(act.packageName, 0)
                ).toInt()
                when {
                    remote.versionCode > current && remote.downloadUrl.isNotBlank() -> {
                        onNewerShown(true)
                        showOffer(act, remote)
                    }
                    silent -> onNewerShown(false)
                    remote.versionCode > current -> {
                        onNewerShown(false)
                        toast(act, act.s(R.string.upd_no_link))
                    }
                    else -> {
                        onNewerShown(false)
                        toast(act, act.s(R.string.upd_already_latest, remote.versionName))
                    }
                }
            }
        }
    }

    // ---- fetch + parse ----

    /** The "url" setting in the "updates" preferences points the check at another server. */
    fun url(ctx: Context): String = ctx.getSharedPreferences("updates", Context.MODE_PRIVATE)
        .getString("url", null)?.takeIf { it.isNotBlank() } ?: UPDATE_JSON_URL

    private fun fetch(ctx: Context): Info {
        val conn = (URL(url(ctx)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 20_000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json,text/plain,*/*")
        }
        try {
            if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
            val body = conn.inputStream.bufferedReader().readText().trim()
            // Reject HTML pages and anything else that is not a JSON object.
            if (body.startsWith("<") || !body.startsWith("{")) {
                error(ctx.getString(R.string.upd_invalid_response))
            }
            val j = JSONObject(body)
            return Info(
                versionCode = j.getInt("versionCode"),
                versionName = j.optString("versionName"),
                downloadUrl = j.optString("downloadUrl"),
                notes       = j.optString("notes"),
                apk         = j.optString("apk"),
            )
        } finally { conn.disconnect() }
    }

    // ---- UI ----

    private fun showOffer(act: Activity, info: Info) {
        Pal.apply(act)
        val notes = info.notes.ifBlank { act.s(R.string.upd_notes_default, info.versionName) }
        AlertDialog.Builder(act, act.dialogTheme())
            .setTitle(act.s(R.string.upd_offer_title, info.versionName))
            .setMessage(notes)
            .setPositiveButton(act.s(R.string.upd_update)) { _, _ -> download(act, info) }
            .setNegativeButton(act.s(R.string.upd_later), null)
            .show()
    }

    private fun download(act: Activity, info: Info) {
        Pal.apply(act)
        val layout = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(act.dp(24), act.dp(12), act.dp(24), act.dp(8))
            layoutDirection = Lang.dir(act)
        }
        val lbl = TextView(act).apply { text = act.s(R.string.upd_downloading); setTextColor(Pal.text); typeface = Type.regular; textSize = 14f }
        val bar = ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal).apply { isIndeterminate = true; max = 100 }
        layout.addView(lbl); layout.addView(bar)
        val dialog = AlertDialog.Builder(act, act.dialogTheme())
            .setTitle(act.s(R.string.upd_download_title)).setView(layout).setCancelable(false)
            .setNegativeButton(act.s(R.string.action_cancel)) { d, _ -> cancelled = true; d.dismiss() }
            .show()

        cancelled = false
        io.execute {
            val result = kotlin.runCatching {
                val dir = File(act.cacheDir, "updates"); dir.mkdirs()
                val out = File(dir, "periotime-update.apk")
                val conn = (URL(info.downloadUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 20_000; readTimeout = 120_000; instanceFollowRedirects = true
                }
                try {
                    if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
                    val total = conn.contentLengthLong
                    conn.inputStream.use { inp ->
                        FileOutputStream(out).use { fos ->
                            val buf = ByteArray(16 * 1024); var read = 0L; var n: Int
                            while (true) {
                                if (cancelled) { out.delete(); return@runCatching null }
                                n = inp.read(buf); if (n <= 0) break
                                fos.write(buf, 0, n); read += n
                                if (total > 0) {
                                    val p = (read * 100 / total).toInt()
                                    main.post { bar.isIndeterminate = false; bar.progress = p; lbl.text = act.s(R.string.upd_progress, p) }
                                }
                            }
                        }
                    }
                    // A real APK is a ZIP file (starts with "PK") and is not tiny;
                    // anything else, such as an HTML page, is rejected.
                    if (out.length() < 1000 || !isApkFile(out)) {
                        out.delete()
                        error(act.getString(R.string.upd_not_apk))
                    }
                    out
                } finally { conn.disconnect() }
            }
            main.post {
                dialog.dismiss()
                result.exceptionOrNull()?.let { toast(act, act.s(R.string.upd_download_failed, it.message ?: "")) }
                result.getOrNull()?.let { install(act, it) }
            }
        }
    }
    @Volatile private var cancelled = false

    private fun install(act: Activity, apk: File) {
        if (!act.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(act, act.dialogTheme())
                .setMessage(act.s(R.string.upd_unknown_sources))
                .setPositiveButton(act.s(R.string.upd_open_settings)) { _, _ ->
                    act.startActivity(
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${act.packageName}"))
                    )
                }
                .setNegativeButton(act.s(R.string.action_cancel), null).show()
            return
        }
        val uri = FileProvider.getUriForFile(act, "ir.quadano.period.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        kotlin.runCatching { act.startActivity(intent) }.exceptionOrNull()?.let {
            toast(act, act.s(R.string.upd_installer_failed))
        }
    }

    /** Minimum sign: the file starts with the ZIP signature, so it is not a text/HTML page. */
    private fun isApkFile(f: File): Boolean {
        f.inputStream().use { inp ->
            val magic = ByteArray(2)
            if (inp.read(magic) < 2) return false

            // "PK" -> ZIP/JAR
            return magic[0] == 0x50.toByte() && magic[1] == 0x4B.toByte()
        }
    }

    private fun toast(c: Context, m: String) = Toast.makeText(c, m, Toast.LENGTH_LONG).show()
}

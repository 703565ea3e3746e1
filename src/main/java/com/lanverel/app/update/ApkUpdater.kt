/*
 * Checks a JSON manifest for a newer shell build, offers it in a dialog, downloads the APK into
 * app-private storage with HTTP Range resume and retries, checks its md5 and hands it to the
 * system installer. One singleton holds all state, shared between the main thread and worker
 * threads. start arms a repeating poll that calls check. check and checkAndDownload fetch the
 * manifest off the main thread, and startDownload shows a progress dialog and then runs doDownload
 * on a worker. doDownload ends in verifyAndInstall or fail, and both clear busy so another
 * download can start later.
 */
package com.lanverel.app.update

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.lanverel.app.R
import com.lanverel.app.h5.H5PackageManager
import com.lanverel.app.h5.H5ShellActivity

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * apk 自更新：拉取 manifest → 发现更新弹框 → 断点续传下载 → md5 校验 → 拉起系统安装。
 * 下载中断后用 Range 从已下载位置续传。
 */
object ApkUpdater {

    private const val TAG = "GmyUpd"
    /**
     * Read on each access, so a system property set at runtime overrides the default manifest
     * address.
     */
    private val MANIFEST_URL get() = System.getProperty("gmy.apk.manifest", "https://updates.example/shell-h5-gmy/apk-update.json")
    private const val PREFS = "gmy_apk_update"
    /**
     * Poll period: 5 min = 300000 ms between manifest checks.
     */
    private const val POLL_MS = 5 * 60 * 1000L
    /**
     * Retry budget in doDownload: each failed connect, bad status or broken transfer uses one
     * attempt, so there are at most 4 tries before fail.
     */
    private const val MAX_ATTEMPTS = 4
    /**
     * Read buffer size: 64 KiB = 65536 bytes per read.
     */
    private const val CHUNK = 64 * 1024

    /**
     * Blocks a second download from starting; set in startDownload and cleared from the worker
     * thread in verifyAndInstall or fail, hence volatile.
     */
    @Volatile private var busy = false
    /**
     * True while the poll runnable should keep rescheduling itself; stop clears it so a run
     * already queued exits early.
     */
    @Volatile private var polling = false
    /**
     * Activity last passed to start; poll and afterUnknownSourceResult read it, and stop clears it
     * only when stopping that same instance.
     */
    private var act: AppCompatActivity? = null
    private val handler = Handler(Looper.getMainLooper())
    private var curDialog: AlertDialog? = null
    private var progDialog: AlertDialog? = null
    private var progText: TextView? = null
    private var progBar: ProgressBar? = null
    private var pendingInstall: File? = null   // 未知来源权限返回后接着装
    private var pendingRemote: Remote? = null

    /**
     * Runs on the main looper: it checks now and then reposts itself, so the first check happens
     * as soon as start posts it. It stops reposting once polling is false or no activity is held;
     * a finishing activity only skips the check and keeps the cycle alive.
     */
    private val poll = object : Runnable {
        override fun run() {
            if (!polling) return
            val a = act ?: return
            if (!a.isFinishing && !a.isDestroyed) check(a, false)
            handler.postDelayed(this, POLL_MS)
        }
    }

    /**
     * Parsed manifest entry: vc is compared with the installed version code and with ack_vc, and
     * force removes the Later choice from the dialog.
     */
    private data class Remote(
        val vc: Int, val vn: String, val url: String,
        val md5: String, val size: Long, val desc: String, val force: Boolean,
    )

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Fixed path for the partial download; its length is the resume offset, so it is kept between
     * attempts and deleted when the version changes or a download fails.
     */
    private fun tmpFile(ctx: Context) =
        File(ctx.filesDir, "update/gmy-update.apk").also { it.parentFile?.mkdirs() }

    /** 启动时检查一次（onResume 幂等）。 */
    fun start(a: AppCompatActivity) {
        // The activity is replaced even when polling is already on, so later polls and dialogs use
        // the newest one.
        act = a
        if (polling) return
        polling = true
        handler.post(poll)
    }

    fun stop(a: AppCompatActivity) {
        polling = false
        // Removes every callback on the shared handler, including the pending poll.
        handler.removeCallbacksAndMessages(null)
        runCatching { curDialog?.dismiss() }
        runCatching { progDialog?.dismiss() }
        // Forgets the activity only if it is the one being stopped, so a late stop from an old
        // activity does not detach a newer one.
        if (act === a) act = null
        curDialog = null; progDialog = null; progText = null; progBar = null
    }

    /** 更新弹框是否正在显示 */
    fun updateDialogShowing() = curDialog?.isShowing == true

    /** 从“允许未知来源”设置页返回后，接着装 */
    fun afterUnknownSourceResult() {
        val a = act ?: return
        val f = pendingInstall ?: return
        // If permission is still missing, the file stays pending and nothing happens.
        if (a.packageManager.canRequestPackageInstalls()) install(a, f)
    }

    fun check(a: AppCompatActivity, manual: Boolean = false) {
        thread(name = "gmy-apk-check") {
            // Network I/O runs off the main thread; any failure becomes null instead of an
            // exception.
            val body = runCatching { httpGet(MANIFEST_URL) }.getOrNull()
            if (body == null) { Log.i(TAG, "fetch fail${if (manual) " (manual)" else ""}"); return@thread }
            val json = runCatching { JSONObject(body) }.getOrNull()
            val remoteVc = json?.optInt("versionCode", 0) ?: 0
            val localVc = H5PackageManager.shellVersionCode(a)
            Log.i(TAG, "json ok=${json != null} remoteVc=$remoteVc localVc=$localVc")
            val ackVc = prefs(a).getInt("ack_vc", 0)
            // A dialog appears only when the remote code is above both the installed build and the
            // last dismissed version. Example: local 10, ack 12, remote 12 stays silent; remote 13
            // shows the dialog.
            if (json == null || remoteVc <= localVc || remoteVc <= ackVc) return@thread
            // downloadUrl wins; url is read only as the fallback when downloadUrl is missing.
            val r = Remote(
                vc = remoteVc,
                vn = json.optString("versionName", ""),
                url = json.optString("downloadUrl", json.optString("url", "")),
                md5 = json.optString("md5", ""),
                size = json.optLong("size", 0),
                desc = json.optString("updateDesc", ""),
                force = json.optBoolean("isForceUpdate", false),
            )
            if (r.url.isEmpty()) return@thread
            // UI work goes back to the main thread and is skipped if the activity is closing.
            a.runOnUiThread { if (!a.isFinishing && !a.isDestroyed) showUpdateDialog(a, r) }
        }
    }

    /** 手动触发：有新版本直接下载；无新版本提示“已是最新”；拉取失败不提示。 */
    fun checkAndDownload(a: AppCompatActivity) {
        thread(name = "gmy-apk-manual") {
            // Unlike check, this ignores ack_vc, so a version dismissed earlier can still be
            // fetched by hand, and the download starts with no dialog first.
            val body = runCatching { httpGet(MANIFEST_URL) }.getOrNull() ?: return@thread
            val json = runCatching { JSONObject(body) }.getOrNull() ?: return@thread
            val remoteVc = json.optInt("versionCode", 0)
            val localVc = H5PackageManager.shellVersionCode(a)
            if (remoteVc > localVc) {
                val r = Remote(
                    vc = remoteVc,
                    vn = json.optString("versionName", ""),
                    url = json.optString("downloadUrl", json.optString("url", "")),
                    md5 = json.optString("md5", ""),
                    size = json.optLong("size", 0),
                    desc = json.optString("updateDesc", ""),
                    force = json.optBoolean("isForceUpdate", false),
                )
                if (r.url.isEmpty()) return@thread
                a.runOnUiThread { if (!a.isFinishing && !a.isDestroyed) startDownload(a, r) }
            } else {
                a.runOnUiThread {
                    if (!a.isFinishing && !a.isDestroyed) toast(a, "已是最新 vc$localVc")
                }
            }
        }
    }

    private fun showUpdateDialog(a: AppCompatActivity, r: Remote) {
        // Only one update dialog at a time; a later poll that finds the same version while it is
        // shown does nothing.
        if (curDialog?.isShowing == true) return
        pendingRemote = r
        val msg = buildString {
            if (r.desc.isNotEmpty()) append(r.desc).append("\n\n")
            append("发现新版本 ").append(r.vn).append("（vc").append(r.vc).append("），下载后点击安装即可更新。")
        }
        val b = AlertDialog.Builder(a)
            .setTitle(R.string.upd_title)
            .setMessage(msg)
            .setPositiveButton(R.string.upd_now) { d, _ -> d.dismiss(); curDialog = null; startDownload(a, r) }
        // A forced update gets no Later button, and back or outside taps cannot close it, so only
        // Update now leads on.
        if (!r.force) {
            b.setNegativeButton(R.string.upd_later) { d, _ ->
                prefs(a).edit().putInt("ack_vc", r.vc).apply()   // 记住这个版本，不再弹
                d.dismiss()
            }
        }
        curDialog = b.create().apply {
            setCancelable(!r.force)
            setCanceledOnTouchOutside(!r.force)
            // Closing by back or outside tap counts as Later and records the version as well.
            if (!r.force) setOnCancelListener { prefs(a).edit().putInt("ack_vc", r.vc).apply() }
        }
        curDialog?.show()
    }

    private fun startDownload(a: AppCompatActivity, r: Remote) {
        if (busy) return
        busy = true
        val sp = prefs(a)
        // The partial file belongs to one version code; a different version restarts from zero so
        // bytes of two builds are never mixed.
        if (sp.getInt("remote_vc", 0) != r.vc) {
            sp.edit().putInt("remote_vc", r.vc).putInt("dl_offset", 0).apply()
            tmpFile(a).delete()
        }
        // 进度弹框
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(48, 32, 48, 16)
        }
        val txt = TextView(a).apply {
            text = String.format(a.getString(R.string.upd_dl_msg), 0, "-", human(r.size))
            textSize = 14f; gravity = Gravity.CENTER; setTextColor(0xFF16202E.toInt())
        }
        val bar = ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = 24 }
            // With a known size the bar has 1000 steps (tenths of a percent); without it max stays
            // 0.
            max = if (r.size > 0) 1000 else 0; progress = 0
        }
        box.addView(txt); box.addView(bar)
        progText = txt; progBar = bar
        progDialog = AlertDialog.Builder(a)
            .setTitle(R.string.upd_dl_title).setView(box).create().apply {
                // Cannot be dismissed by the user; only verifyAndInstall or fail closes it.
                setCancelable(false); setCanceledOnTouchOutside(false); show()
            }

        thread(name = "gmy-apk-dl") { doDownload(a, r) }
    }

    /** 单线程顺序断点下载：统一走 Range，自带重试/续传。 */
    private fun doDownload(a: AppCompatActivity, r: Remote) {
        val sp = prefs(a)
        val f = tmpFile(a)
        var attempt = 0
        var lastErr = "未知错误"
        while (attempt < MAX_ATTEMPTS) {
            // The resume point is re-read from the file length on each attempt, because a broken
            // transfer may already have written more bytes.
            var offset = if (f.isFile) f.length() else 0L
            // If the file already reaches the manifest size, the network is skipped and the md5
            // check runs directly.
            if (r.size > 0 && offset >= r.size) {
                Log.i(TAG, "file already complete ($offset bytes), verify directly")
                verifyAndInstall(a, r, f); return
            }

            val conn = try {
                val sep = if (r.url.indexOf('?') >= 0) "&" else "?"
                // Appending v= with the version code gives each version its own URL, joined with &
                // when a query already exists. Example: x?a=1 with vc 13 becomes x?a=1&v=13.
                val url = URL("${r.url}${sep}v=${r.vc}")  // 按版本号区分下载地址
                val c = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 30000
                    instanceFollowRedirects = true
                    setRequestProperty("Cache-Control", "no-cache")
                    if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
                }
                c.connect(); c.responseCode; c   // 读到状态行才算连上
            } catch (e: Exception) {
                lastErr = "连不上：" + e.javaClass.simpleName
                Log.i(TAG, "attempt $attempt connect fail: ${e.javaClass.simpleName}")
                // A failed connect first waits up to 12 s for a network; if none appears the
                // download fails at once, without using the remaining attempts.
                if (!waitNet(a, offset)) { fail(a, r, lastErr); return }
                attempt++; continue
            }

            // Comes from Content-Range when present, which holds the full file size even on a 206
            // reply.
            val total = totalSize(conn, r.size)
            val code = conn.responseCode
            val resumable = code == 206
            if (code != 200 && !resumable) {
                // 416 = Range 不满足，本地文件已完整时直接校验
                if (code == 416 && total > 0 && offset >= total) {
                    Log.i(TAG, "http 416 but file complete, verify")
                    conn.disconnect(); verifyAndInstall(a, r, f); return
                }
                lastErr = "服务器返回 $code"
                Log.i(TAG, "http $code url=${r.url}")
                conn.disconnect()
                if (!waitNet(a, offset)) { fail(a, r, lastErr); return }
                attempt++; continue
            }
            if (!resumable) { offset = 0; f.delete() }   // 服务器不支持续传 → 覆盖写

            var ok = true
            runCatching {
                RandomAccessFile(f, "rw").use { raf ->
                    raf.seek(offset)
                    conn.inputStream.use { input ->
                        val buf = ByteArray(CHUNK)
                        // done starts at the resume offset, so progress includes bytes from
                        // earlier attempts.
                        var done = offset
                        while (true) {
                            // read returns -1 at end of stream; 0 is treated the same way.
                            val n = input.read(buf); if (n <= 0) break
                            raf.write(buf, 0, n); done += n
                            // Example: done 2621440 of total 5242880 gives pct 50 and bar 500 of
                            // 1000.
                            val pct = if (total > 0) done * 100 / total else 0L
                            // Written after every chunk and reset to 0 on failure; the resume
                            // point itself comes from the file length.
                            sp.edit().putInt("dl_offset", done.toInt()).apply()
                            a.runOnUiThread {
                                progBar?.progress = if (total > 0) (done * 1000 / total).toInt() else 0
                                progText?.text = String.format(
                                    a.getString(R.string.upd_dl_msg), pct.coerceIn(0, 100), "$done",
                                    if (total > 0) "$total" else "-"
                                )
                                // A page loaded in the shell activity can follow progress if it
                                // defines that global function.
                                if (a is H5ShellActivity) a.h5Eval("window.__gmyApkProgress && window.__gmyApkProgress(${pct.coerceIn(0, 100)})")
                            }
                        }
                    }
                }
            }.onFailure { ok = false }
            conn.disconnect()
            if (!ok) {
                lastErr = "传输中断（已下 ${f.length() / 1024} KB）"
                Log.i(TAG, "attempt $attempt copy fail, offset=${f.length()}")
                // The file length is passed so the log shows where the next attempt resumes.
                if (!waitNet(a, f.length())) { fail(a, r, lastErr); return }
                attempt++; continue
            }
            verifyAndInstall(a, r, f); return
        }
        // Reached only after MAX_ATTEMPTS tries have all failed.
        fail(a, r, lastErr)
    }

    /** 等网络恢复（最多 12s），返回是否有网。 */
    private fun waitNet(a: AppCompatActivity, offset: Long): Boolean {
        val cm = a.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        var waited = 0
        // Runs on the download thread and checks once per second for up to 12 s; the sleep comes
        // before each check, so it always waits at least 1 s.
        while (waited < 12000) {
            Thread.sleep(1000); waited += 1000
            if (cm?.activeNetwork != null) { Log.i(TAG, "net back after ${waited}ms, resume at $offset"); return true }
        }
        return false
    }

    private fun totalSize(conn: HttpURLConnection, fallback: Long): Long {
        val cr = conn.getHeaderField("Content-Range")
        // A header like bytes 0-99/5000 yields 5000; a non-numeric or zero total falls through to
        // Content-Length, and then to the manifest size.
        if (cr != null && cr.contains('/')) cr.substringAfter('/').trim().toLongOrNull()?.let { if (it > 0) return it }
        val cl = conn.getHeaderField("Content-Length")?.toLongOrNull()
        return if (cl != null && cl > 0) cl else fallback
    }

    private fun fail(a: AppCompatActivity, r: Remote, err: String) {
        busy = false
        // Backslashes and single quotes are escaped so the message stays inside the JavaScript
        // string literal.
        if (a is H5ShellActivity) a.h5Eval(
            "window.__gmyApkFail && window.__gmyApkFail('${err.replace("\\", "\\\\").replace("'", "\\'")}')"
        )
        a.runOnUiThread {
            runCatching { progDialog?.dismiss() }; progDialog = null
            // Failure discards the partial file, so Retry downloads from zero.
            prefs(a).edit().putInt("dl_offset", 0).apply()
            tmpFile(a).delete()
            AlertDialog.Builder(a)
                .setTitle(R.string.upd_fail_title)
                .setMessage(formatString(a, R.string.upd_fail_msg, err))
                .setPositiveButton(R.string.upd_retry) { d, _ -> d.dismiss(); startDownload(a, r) }
                .setNegativeButton(R.string.upd_later) { d, _ -> d.dismiss() }
                .show()
        }
    }

    private fun verifyAndInstall(a: AppCompatActivity, r: Remote, file: File) {
        val actual = H5PackageManager.md5(file)
        Log.i(TAG, "verify md5=$actual expect=${r.md5}")
        // An empty md5 in the manifest skips the check; the comparison ignores case.
        if (r.md5.isNotEmpty() && !actual.equals(r.md5, ignoreCase = true)) {
            busy = false
            tmpFile(a).delete()
            prefs(a).edit().putInt("dl_offset", 0).apply()
            a.runOnUiThread {
                runCatching { progDialog?.dismiss() }; progDialog = null
                AlertDialog.Builder(a)
                    .setTitle(R.string.upd_verify_fail_title)
                    .setMessage(R.string.upd_verify_fail_msg)
                    .setPositiveButton(R.string.upd_retry) { d, _ -> d.dismiss(); startDownload(a, r) }
                    .setNegativeButton(R.string.upd_later) { d, _ -> d.dismiss() }
                    .show()
            }
            return
        }
        // busy is cleared before installing, so a new download can start even if the installer
        // never opens.
        busy = false
        if (a is H5ShellActivity) a.h5Eval("window.__gmyApkDone && window.__gmyApkDone()")
        a.runOnUiThread {
            runCatching { progDialog?.dismiss() }; progDialog = null
            install(a, file)
        }
    }

    private fun install(a: AppCompatActivity, file: File) {
        // Without the right to install unknown apps, the file is remembered and the user is sent
        // to the settings page; afterUnknownSourceResult continues from there.
        if (!a.packageManager.canRequestPackageInstalls()) {
            pendingInstall = file
            toast(a, a.getString(R.string.upd_unknown_src))
            runCatching {
                a.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}"))
                )
            }.onFailure { toast(a, a.getString(R.string.upd_unknown_src_fail)) }
            return
        }
        pendingInstall = null
        // The authority is the package name plus .fileprovider, and the intent grants the
        // installer read access to that content URI.
        val uri = FileProvider.getUriForFile(a, "${a.packageName}.fileprovider", file)
        runCatching {
            a.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }.onFailure { toast(a, a.getString(R.string.upd_install_fail)) }
    }

    /**
     * Example: 5242880 bytes gives 5.0 MB; 524288 bytes gives 512 KB.
     */
    private fun human(bytes: Long): String =
        if (bytes >= 1024L * 1024L) "%.1f MB".format(bytes / 1048576.0)
        else "${bytes / 1024} KB"

    private fun formatString(c: Context, id: Int, arg: Any) = String.format(c.getString(id), arg)
    private fun toast(a: AppCompatActivity, msg: String) = Toast.makeText(a, msg, Toast.LENGTH_SHORT).show()

    /**
     * Reads the whole response as UTF-8 text; an error status that makes inputStream throw reaches
     * the caller's runCatching.
     */
    private fun httpGet(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000; readTimeout = 20000
            setRequestProperty("Cache-Control", "no-cache")
        }
        return try {
            BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
        } finally { conn.disconnect() }
    }
}

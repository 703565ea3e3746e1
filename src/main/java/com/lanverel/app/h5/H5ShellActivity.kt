/*
 * Shows the installed H5 package's index.html in a WebView with JavaScript and file access on, and
 * lets page scripts call checkUpdate on a bridge named GmyShell, which hands off to ApkUpdater.
 * onCreate lays down the built-in package, loads it, and only then starts a background thread that
 * fetches, installs and shows a newer package. ApkUpdater is started on each onResume and stopped
 * in onDestroy before the WebView is destroyed.
 */
package com.lanverel.app.h5

import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.lanverel.app.R
import com.lanverel.app.update.ApkUpdater

import java.io.File

import kotlin.concurrent.thread

/**
 * 启动页：落地内置 H5 包并显示其 index.html；后台检查 H5 包更新；apk 自更新随 onResume 检查。
 */
class H5ShellActivity : AppCompatActivity() {

    private lateinit var web: WebView
    /**
     * Time in ms of the last Back press that only showed the exit hint; starting at 0 means the
     * first press never exits.
     */
    private var lastBack = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.allowFileAccess = true
            addJavascriptInterface(Bridge(), "GmyShell")
        }
        setContentView(web)
        // Must run before showIndex, which only loads indexFile if it already exists as a file.
        H5PackageManager.ensureBuiltin(this)
        showIndex()
        thread(name = "gmy-h5-update") { updateH5() }
    }

    private fun showIndex() {
        val f = H5PackageManager.indexFile(this)
        if (f.isFile) web.loadUrl(Uri.fromFile(f).toString())
        else Toast.makeText(this, R.string.shell_pkg_missing, Toast.LENGTH_LONG).show()
    }

    /** 拉 H5 清单 → 下载 → 校验安装 → 显示新页面；失败或无更新时保持现状。 */
    private fun updateH5() {
        val u = H5PackageManager.fetchUpdate(this) ?: return
        val zip = File(cacheDir, "h5-update.zip")
        // The && means install runs only when download returned true.
        val ok = H5PackageManager.download(u.zipUrl, zip, expectSize = u.size) &&
            H5PackageManager.install(this, zip, u.version, u.md5)
        // The cache zip is removed whether the update succeeded or not.
        zip.delete()
        if (ok) runOnUiThread {
            // The activity may have been destroyed while the update thread ran, and its WebView
            // with it.
            if (isDestroyed) return@runOnUiThread
            Toast.makeText(this, R.string.shell_h5_applied, Toast.LENGTH_SHORT).show()
            showIndex()
        }
    }

    /** 在页面里执行脚本，任意线程可调。 */
    fun h5Eval(js: String) = runOnUiThread { if (!isDestroyed) web.evaluateJavascript(js, null) }

    /** 页面调用：window.GmyShell.checkUpdate() */
    inner class Bridge {
        @JavascriptInterface
        fun checkUpdate() = ApkUpdater.checkAndDownload(this@H5ShellActivity)
    }

    override fun onResume() {
        super.onResume()
        ApkUpdater.start(this)
        ApkUpdater.afterUnknownSourceResult()
    }

    override fun onDestroy() {
        ApkUpdater.stop(this)
        web.destroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (ApkUpdater.updateDialogShowing()) return   // 更新弹框显示中，不退出
        val now = System.currentTimeMillis()
        // Presses at 10000 and 11500 ms exit; at 10000 and 12500 ms the second only shows the hint
        // again and becomes the new lastBack.
        if (now - lastBack < 2000) { super.onBackPressed(); return }
        lastBack = now
        Toast.makeText(this, R.string.shell_exit_hint, Toast.LENGTH_SHORT).show()
    }
}

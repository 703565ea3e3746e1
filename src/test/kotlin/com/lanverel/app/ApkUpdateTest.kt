/*
 * Drives the APK self-update flow end to end: each test writes apk-update.json, and app.apk when a
 * download should succeed, into the served folder, launches the shell, waits for dialogs by title,
 * presses their buttons, then checks preferences, toasts, started intents and the downloaded file.
 * A finished download is recognised by the page having been sent a script naming __gmyApkDone. The
 * tests treat versionCode 73 as the running app's own.
 */
package com.lanverel.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import com.lanverel.app.h5.H5ShellActivity

class ApkUpdateTest : ShellTestBase() {
    /**
     * 200000 bytes of a repeating 0..250 pattern, so a wrong resume offset changes the content and
     * its MD5.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * Read for ack_vc and written with remote_vc by the tests below.
     */
    private val prefs get() = app.getSharedPreferences("gmy_apk_update", 0)
    /**
     * Where the downloaded APK is expected to land; tests read it, pre-fill it or check it was
     * removed.
     */
    private val local get() = File(app.filesDir, "update/gmy-update.apk")

    /**
     * Defaults describe app.apk correctly: its MD5, its size and the served URL; pass extra = ""
     * to leave out size. The manifest is served even when app.apk is not, which gives a 404 on
     * download.
     */
    private fun manifest(vc: Int, md5: String = md5(apk), extra: String = """, "size":${apk.size}""", url: String = "${base}app.apk") = serve(
        "apk-update.json",
        """{"versionCode":$vc,"versionName":"0.5.$vc","downloadUrl":"$url","md5":"$md5","updateDesc":"修复问题"$extra}""".toByteArray()
    )

    private fun dialog(title: String): AlertDialog {
        // Waits until the latest dialog is showing with this title, so a stale earlier dialog is
        // not taken.
        until { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == title } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Idling after the click runs whatever the click posted to the main looper before the test
     * goes on.
     */
    private fun press(d: AlertDialog, which: Int) { d.getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /** The next started activity with [action], skipping others. */
    private fun started(a: H5ShellActivity, action: String): Intent {
        var i: Intent? = null
        // nextStartedActivity consumes each intent it returns, so intents with other actions are
        // skipped for good.
        until { i = shadowOf(a).nextStartedActivity; i?.action == action }
        return i!!
    }

    /**
     * Polls until the last script the WebView evaluated contains fn.
     */
    private fun h5Saw(a: H5ShellActivity, fn: String) = until { shadowOf(web(a)).lastEvaluatedJavascript?.contains(fn) == true }

    @Test fun newerVersionAsksAndLaterIsRemembered() {
        manifest(74)
        val first = launch()
        val d = dialog("发现新版本")
        // The message is updateDesc, a blank line, then the version line with versionName and
        // versionCode.
        assertTrue(shadowOf(d).message.toString().startsWith("修复问题\n\n发现新版本 0.5.74（vc74）"))
        press(d, DialogInterface.BUTTON_NEGATIVE)
        // Pressing the negative button stored the offered versionCode 74 under ack_vc.
        assertEquals(74, prefs.getInt("ack_vc", 0))
        first.pause().stop().destroy()
        // Cleared so the assertNull below sees only dialogs from the second launch.
        ShadowAlertDialog.reset()
        val a = launch().get()
        // 1.5 s with no dialog, although the manifest still offers 74, which ack_vc now holds.
        idleFor(1500)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        serve("app.apk", apk)
        (shadowOf(web(a)).getJavascriptInterface("GmyShell") as H5ShellActivity.Bridge).checkUpdate()
        h5Saw(a, "__gmyApkDone")
    }

    @Test fun currentVersionShowsNothing() {
        manifest(73)
        launch()
        idleFor(1500)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    /**
     * A forced update hides the negative button, cannot be cancelled, and two Back presses within
     * 2 s do not finish the activity while its dialog shows.
     */
    @Test fun forcedUpdateCannotBeDismissedOrLeft() {
        manifest(74, extra = """, "isForceUpdate":true""")
        val a = launch().get()
        val d = dialog("发现新版本")
        assertFalse(d.getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
        assertFalse(shadowOf(d).isCancelable)
        a.onBackPressed(); a.onBackPressed()
        assertFalse(a.isFinishing)
    }

    @Test fun pageCheckSaysLatestOrDownloadsAtOnce() {
        manifest(73)
        val a = launch().get()
        val bridge = shadowOf(web(a)).getJavascriptInterface("GmyShell") as H5ShellActivity.Bridge
        bridge.checkUpdate()
        // With manifest 73 the page check only toasts that the app is current.
        until { ShadowToast.getTextOfLatestToast() == "已是最新 vc73" }
        serve("app.apk", apk)
        manifest(75)
        // With 75 offered, the page check downloads without first asking, ending at 100% in the
        // progress dialog.
        bridge.checkUpdate()
        h5Saw(a, "__gmyApkDone")   // a local download may end between two looks, so read its dialog afterwards
        val progress = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("正在下载更新", shadowOf(progress).title)
        assertEquals("已下载 100%（200000 / 200000）", ((shadowOf(progress).view as ViewGroup).getChildAt(0) as TextView).text)
        assertTrue(apk.contentEquals(local.readBytes()))
    }

    /**
     * Nine local bytes sit in the target file with remote_vc equal to the manifest's 76; the
     * expected result keeps those 9 bytes and takes the rest from apk at offset 9, and its MD5 is
     * what the manifest declares.
     */
    @Test fun partialDownloadResumesFromItsOffset() {
        local.parentFile!!.mkdirs()
        val mine = "LOCALPART".toByteArray()
        local.writeBytes(mine)
        prefs.edit().putInt("remote_vc", 76).commit()
        serve("app.apk", apk)
        val whole = mine + apk.copyOfRange(mine.size, apk.size)
        manifest(76, md5(whole))
        val a = launch().get()
        press(dialog("发现新版本"), DialogInterface.BUTTON_POSITIVE)
        h5Saw(a, "__gmyApkDone")
        assertTrue(whole.contentEquals(local.readBytes()))
    }

    /**
     * No app.apk served at first, so the server answers 404; once it is served, the retry button
     * completes the download.
     */
    @Test fun serverErrorEndsInFailDialogAndRetryWorks() {
        manifest(77)
        val a = launch().get()
        press(dialog("发现新版本"), DialogInterface.BUTTON_POSITIVE)
        val fail = dialog("下载失败")
        assertEquals("服务器返回 404，请检查网络后重试。", shadowOf(fail).message.toString())
        serve("app.apk", apk)
        press(fail, DialogInterface.BUTTON_POSITIVE)
        h5Saw(a, "__gmyApkDone")
    }

    @Test fun connectionDroppedBeforeStatusLineEndsInFailDialog() {
        val drop = ServerSocket(0)
        // Accepts and closes each connection at once so no HTTP status line is ever sent;
        // runCatching swallows the error accept throws once the socket is closed.
        thread(isDaemon = true) { while (!drop.isClosed) runCatching { drop.accept().close() } }
        manifest(77, url = "http://127.0.0.1:${drop.localPort}/app.apk")
        launch()
        press(dialog("发现新版本"), DialogInterface.BUTTON_POSITIVE)
        assertTrue(shadowOf(dialog("下载失败")).message.toString().startsWith("连不上"))
        drop.close()
    }

    @Test fun wrongMd5GivesVerifyFailDialog() {
        serve("app.apk", apk)
        // Thirty-two zeros never match the MD5 of the served apk, and a failed check must leave no
        // local file.
        manifest(78, "0".repeat(32))
        launch()
        press(dialog("发现新版本"), DialogInterface.BUTTON_POSITIVE)
        dialog("校验失败")
        assertFalse(local.exists())
    }

    /**
     * The local file is already complete, so a ranged request from offset 200000 gets 416 from the
     * server; size is left out of the manifest, and the file must still pass verification.
     */
    @Test fun completeFileAnsweredWith416IsVerified() {
        local.parentFile!!.mkdirs()
        local.writeBytes(apk)
        prefs.edit().putInt("remote_vc", 79).commit()
        serve("app.apk", apk)
        manifest(79, extra = "")
        val a = launch().get()
        press(dialog("发现新版本"), DialogInterface.BUTTON_POSITIVE)
        h5Saw(a, "__gmyApkDone")
    }

    @Test fun verifiedFileGoesToInstallerAfterUnknownSourcesAllowed() {
        serve("app.apk", apk)
        manifest(80)
        val c = launch()
        val a = c.get()
        press(dialog("发现新版本"), DialogInterface.BUTTON_POSITIVE)
        val settings = started(a, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        // Without install permission the app opens the unknown-sources settings for its own
        // package and shows a toast.
        assertEquals(Uri.parse("package:com.lanverel.app"), settings.data)
        assertEquals("请允许安装未知来源应用", ShadowToast.getTextOfLatestToast())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming stands for coming back from settings, which runs onResume again.
        c.pause().resume()
        val install = started(a, Intent.ACTION_VIEW)
        // The installer receives a FileProvider content uri for update/gmy-update.apk, not a file
        // path.
        assertEquals("content://com.lanverel.app.fileprovider/update/gmy-update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(apk.contentEquals(app.contentResolver.openInputStream(install.data!!)!!.readBytes()))
        // After five minutes of main-looper time the update dialog for version 80 is expected to
        // show again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        dialog("发现新版本")
    }
}

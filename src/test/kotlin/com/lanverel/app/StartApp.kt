/*
 * Runs the launched shell under Robolectric for a set time and prints each change it sees: loaded
 * URL, evaluated page script, toast, newly shown dialog and started activity. The -D properties
 * optionally press the page button once at start, answer every dialog with one button, and grant
 * unknown-source installs when settings are opened, then resume as if returning. It asserts
 * nothing.
 */
package com.lanverel.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.lanverel.app.h5.H5ShellActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app under Robolectric as the launcher does and prints what the screen shows
 * (see README). Options, as -D properties: gmy.seconds (how long to run, default 10),
 * gmy.tap=true (press the page's update button), gmy.answer=positive|negative (press that
 * button on each dialog), gmy.allowInstall=true (allow unknown sources when asked, then return).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("launch ${intent.component!!.className}")
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<H5ShellActivity>, intent).setup()
        val a = c.get()
        val web = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // The page button is pressed once, before the loop, only when gmy.tap is exactly "true".
        if (System.getProperty("gmy.tap") == "true") (shadowOf(web).getJavascriptInterface("GmyShell") as H5ShellActivity.Bridge).checkUpdate()
        // Any value other than positive or negative, or none, gives null and no dialog is
        // answered.
        val answer = mapOf("positive" to DialogInterface.BUTTON_POSITIVE, "negative" to DialogInterface.BUTTON_NEGATIVE)[System.getProperty("gmy.answer")]
        var url: String? = null; var js: String? = null; var toast: CharSequence? = null; var dialog: AlertDialog? = null
        // A missing gmy.seconds means 10 s; a value that is not an integer throws
        // NumberFormatException.
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("gmy.seconds") ?: "10").toInt()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            // Each value is printed only when it differs from the one last seen.
            shadowOf(web).lastLoadedUrl.takeIf { it != url }?.let { url = it; println("page: $it") }
            shadowOf(web).lastEvaluatedJavascript.takeIf { it != js }?.let { js = it; println("page script: $it") }
            ShadowToast.getTextOfLatestToast().takeIf { it != toast }?.let { toast = it; println("toast: $it") }
            // A dialog is reported once, the first time it is both new and showing.
            ShadowAlertDialog.getLatestAlertDialog().takeIf { it != dialog && it?.isShowing == true }?.let { d ->
                dialog = d
                // Dialogs with no message, such as the download progress one, fall back to the
                // text of their custom view's first child.
                val message = shadowOf(d).message?.takeIf { it.isNotEmpty() } ?: (shadowOf(d).view as? ViewGroup)?.let { (it.getChildAt(0) as? TextView)?.text }
                // -3..-1 are BUTTON_NEUTRAL, BUTTON_NEGATIVE and BUTTON_POSITIVE; only visible
                // buttons are listed.
                val buttons = (-3..-1).mapNotNull { d.getButton(it)?.takeIf { b -> b.isShown }?.text }
                println("dialog: ${shadowOf(d).title} | $message | $buttons")
                // The chosen button is pressed only if that dialog shows it, so a forced update's
                // hidden negative button is never clicked.
                if (answer != null && d.getButton(answer)?.isShown == true) { println("press ${System.getProperty("gmy.answer")}"); d.getButton(answer).performClick() }
            }
            // nextStartedActivity consumes the intent, so each start is printed once.
            shadowOf(a).nextStartedActivity?.let { i ->
                println("start activity: ${i.action} ${i.data}${i.type?.let { " $it" } ?: ""}")
                if (i.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES && System.getProperty("gmy.allowInstall") == "true") {
                    println("allow unknown sources, return")
                    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    // Pausing and resuming stands for the return from settings.
                    c.pause().resume()
                }
            }
        }
        c.pause().stop().destroy()
    }
}

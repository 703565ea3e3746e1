/*
 * Base for the Robolectric tests: one local UpdateServer per JVM serves a temp folder, each test
 * starts with that folder empty and with manifest URLs pointed at it, and launch() builds the
 * activity the launcher intent names, remembering it so @After can tear it down. until and idleFor
 * pump the main looper while background threads work; md5 and zip build expected checksums and
 * packages.
 */
package com.lanverel.app

import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.lanverel.app.h5.H5ShellActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as the launcher does, against the update-server stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class ShellTestBase {
    companion object {
        /**
         * In the companion, so the folder and server (port 0 picks a free one) are made once and
         * shared by every test class.
         */
        val served: File = Files.createTempDirectory("gmy-served").toFile()
        val base = "http://127.0.0.1:${UpdateServer.start(served, 0).address.port}/"
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    private val started = ArrayList<ActivityController<H5ShellActivity>>()

    @Before fun pointManifestsHere() {
        // Emptied before each test so files served by an earlier test, such as app.apk, cannot
        // leak into the next.
        served.listFiles()?.forEach { it.deleteRecursively() }
        // Both manifest URLs are set as system properties named gmy.apk.manifest and
        // gmy.h5.manifest, pointing at the local server.
        System.setProperty("gmy.apk.manifest", base + "apk-update.json")
        System.setProperty("gmy.h5.manifest", base + "h5-update.json")
    }

    /**
     * Tests may destroy an activity themselves, so only those still alive are torn down.
     */
    @After fun closeActivities() = started.filterNot { it.get().isDestroyed }.forEach { it.pause().stop().destroy() }

    fun launch(): ActivityController<H5ShellActivity> {
        // Resolving the class from the launch intent makes the tests fail if the launcher activity
        // is not an H5ShellActivity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<H5ShellActivity>
        return Robolectric.buildActivity(cls, intent).setup().also { started += it }
    }

    /**
     * The activity sets the WebView as its content view, so it is the content frame's first child.
     */
    fun web(a: H5ShellActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    fun serve(name: String, body: ByteArray) = File(served, name).writeBytes(body)

    /** Runs the main looper until [done] holds, or fails after [ms]. */
    fun until(ms: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            // Throws IllegalStateException with "timed out" once ms has passed without done
            // holding.
            check(System.currentTimeMillis() < end) { "timed out" }
            // The sleep gives background download threads time between looper runs.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Runs the main looper for [ms], for checks that something does not happen. */
    fun idleFor(ms: Long) = runCatching { until(ms) { false } }

    /**
     * Lowercase hex, two digits per byte, 32 characters in all.
     */
    fun md5(b: ByteArray) = MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }

    fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
    }.toByteArray()
}

/*
 * Checks that a plain launch lays the built-in page down at filesDir/h5/1.0.0/index.html, loads it
 * by file URL, and copies it unchanged from src/main/h5.
 */
package com.lanverel.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : ShellTestBase() {
    @Test fun launcherInstallsAndShowsBuiltinPage() {
        val a = launch().get()
        val index = File(app.filesDir, "h5/1.0.0/index.html")
        assertEquals("file://" + index.path, shadowOf(web(a)).lastLoadedUrl)
        assertEquals(File("src/main/h5/index.html").readText(), index.readText())
    }
}

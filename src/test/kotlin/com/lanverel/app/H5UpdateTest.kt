/*
 * Covers the H5 package update path: one end-to-end launch that fetches, installs and shows
 * version 1.0.1, plus direct calls to H5PackageManager for version and shell-version filtering,
 * MD5 rejection and zip entries that leave their folder. The built-in package is version 1.0.0
 * throughout.
 */
package com.lanverel.app

import com.lanverel.app.h5.H5PackageManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class H5UpdateTest : ShellTestBase() {
    /**
     * The update zip: a version file for 1.0.1 and its own index.html.
     */
    private val pkg = zip("H5_VERSION.json" to """{"version":"1.0.1"}""", "index.html" to "<p>1.0.1</p>")

    /**
     * minShellVersionCode defaults to 73, which the running shell satisfies.
     */
    private fun manifest(version: String, md5: String = md5(pkg), minShell: Int = 73) = serve(
        "h5-update.json",
        """{"version":"$version","zipUrl":"${base}h5.zip","md5":"$md5","size":${pkg.size},"minShellVersionCode":$minShell}""".toByteArray()
    )

    private fun pkgFile() = File(app.cacheDir, "t.zip").apply { writeBytes(pkg) }

    @Test fun newerPackageIsAppliedAndShown() {
        serve("h5.zip", pkg)
        manifest("1.0.1")
        val w = web(launch().get())
        // Installed packages live in filesDir/h5/<version>/ and the page is reloaded from there.
        until { shadowOf(w).lastLoadedUrl.endsWith("h5/1.0.1/index.html") }
        assertEquals("页面已更新", ShadowToast.getTextOfLatestToast())
        assertEquals("<p>1.0.1</p>", File(app.filesDir, "h5/1.0.1/index.html").readText())
    }

    @Test fun noUpdateForSameOrOlderVersionOrNewerShell() {
        H5PackageManager.ensureBuiltin(app)
        // Same version, older version, and newer version needing shell 74 must each give null.
        for ((v, minShell) in listOf("1.0.0" to 73, "0.9.9" to 0, "1.0.1" to 74)) {
            manifest(v, minShell = minShell)
            assertNull("$v/$minShell", H5PackageManager.fetchUpdate(app))
        }
    }

    @Test fun wrongMd5IsNotInstalled() {
        H5PackageManager.ensureBuiltin(app)
        assertFalse(H5PackageManager.install(app, pkgFile(), "1.0.1", "0".repeat(32)))
        assertEquals("1.0.0", H5PackageManager.installedVersion(app))
        assertFalse(File(app.filesDir, "h5/1.0.1").exists())
    }

    @Test fun entryEscapingItsFolderIsSkipped() {
        // The second entry resolves two folders above the package folder.
        val evil = File(app.cacheDir, "evil.zip").apply { writeBytes(zip("index.html" to "x", "../../evil.txt" to "x")) }
        // Install still succeeds with a null md5; only the escaping entry is dropped.
        assertTrue(H5PackageManager.install(app, evil, "1.0.2", null))
        assertFalse(File(app.filesDir, "evil.txt").exists())
    }
}

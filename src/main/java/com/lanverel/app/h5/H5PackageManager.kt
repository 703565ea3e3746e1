/*
 * Keeps the H5 web bundle under filesDir/h5, one directory per version, and tracks the active
 * version in SharedPreferences. ensureBuiltin unpacks the asset h5.zip whenever the app's
 * lastUpdateTime or the zip's MD5 changes, and currentDir and indexFile fall back to it when the
 * recorded version has no index.html. fetchUpdate reads a JSON manifest and compares dotted
 * versions. download and md5 fetch and check a zip, and install then unpacks it into a staging
 * directory before swapping it in. The synchronized methods share this object's lock, so unpacking
 * and version switches do not overlap.
 */
package com.lanverel.app.h5

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * H5 资源包管理。
 *
 *  - 版本号 = 压缩包内 H5_VERSION.json，不在本代码里写死。
 *  - 内置兜底：内置版本目录名取自同一份 H5_VERSION.json；读不到时退化为 "builtin-" + 包签名前 8 位，
 *    签名也读不到才用 [BUILTIN_VERSION]。
 *  - 安装版本：SharedPreferences（KEY_VERSION，写 "" 表示未安装）。
 *  - 首条记录：由 [ensureBuiltin] 写入，带包签名 MD5，防同版本不同包读到旧内容。
 */
object H5PackageManager {

    /** 兜底内置版本名（H5_VERSION.json 与包签名都读不到时使用）。 */
    private const val BUILTIN_VERSION = "1.0.0"
    /**
     * The asset is read by three methods: assetSignature hashes it, readBuiltinVersion scans it
     * for the version entry, and ensureBuiltin unpacks it.
     */
    private const val ASSET_ZIP = "h5.zip"
    private const val PREFS = "gmy_h5_shell"
    private const val KEY_VERSION = "h5_version"
    /**
     * Holds the lastUpdateTime seen when the bundle was last confirmed on disk; when it matches,
     * ensureBuiltin takes its fast path.
     */
    private const val KEY_SIG_TS = "h5_sig_ts"
    /**
     * Holds the MD5 hex of the asset zip last seen; a different non-empty value wipes the whole h5
     * root.
     */
    private const val KEY_BUILTIN_SIG = "h5_builtin_sig"

    /** 更新清单地址。 */
    private val MANIFEST_URL get() = System.getProperty("gmy.h5.manifest", "https://h5-updates.example/shell-h5/h5-update.json")

    /**
     * The directory is created on every call, so callers can list or resolve it without checking
     * first.
     */
    private fun root(ctx: Context) = File(ctx.filesDir, "h5").apply { mkdirs() }
    private fun dirFor(ctx: Context, v: String) = File(root(ctx), v)

    /** 版本目录与其 staging 目录都必须是 h5 根目录的直接子目录。 */
    private fun isVersionDirName(ctx: Context, v: String): Boolean = runCatching {
        val base = root(ctx).canonicalFile
        // Both the name and its staging name must resolve directly under the root: "2.1.0" passes,
        // while "../x", "a/b" or "." fail; any IOException also yields false.
        File(base, v).canonicalFile.parentFile == base && File(base, "$v.tmp").canonicalFile.parentFile == base
    }.getOrDefault(false)

    /** 包签名 MD5（内置 ZIP 内容哈希），读取失败返回空串。 */
    private fun assetSignature(ctx: Context): String = runCatching {
        val md = MessageDigest.getInstance("MD5")
        ctx.assets.open(ASSET_ZIP).use { ins ->
            val buf = ByteArray(65536)
            while (true) {
                val n = ins.read(buf)
                // Reading stops when read returns -1 at end of stream, or 0.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each digest byte becomes two lowercase hex digits, so an MD5 yields 32 characters.
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrDefault("")

    /** 内置版本目录名：取自包内 H5_VERSION.json；
     *  读不到退化为 "builtin-" + 包签名前 8 位，签名为空则用 BUILTIN_VERSION。 */
    private fun builtinDirName(ctx: Context): String =
        readBuiltinVersion(ctx).ifEmpty {
            // A digest starting with 1a2b3c4d gives the name builtin-1a2b3c4d.
            assetSignature(ctx).let { if (it.isEmpty()) BUILTIN_VERSION else "builtin-${it.substring(0, 8)}" }
        }

    /** 读内置包 H5_VERSION.json 的 version，读不到返回空串。 */
    private fun readBuiltinVersion(ctx: Context): String = runCatching {
        var raw = ""
        ctx.assets.open(ASSET_ZIP).use { ins ->
            ZipInputStream(ins).use { z ->
                var e = z.nextEntry
                // Only an entry named exactly H5_VERSION.json at the zip root matches, and the
                // scan stops after the first non-empty one.
                while (e != null && raw.isEmpty()) {
                    if (e.name == "H5_VERSION.json") raw = String(z.readBytes(), Charsets.UTF_8)
                    e = z.nextEntry
                }
            }
        }
        // A missing entry gives ""; malformed JSON throws and runCatching also turns that into "".
        if (raw.isEmpty()) "" else JSONObject(raw).optString("version", "")
    }.getOrDefault("")

    /** 当前安装（或内置）版本号。未安装 = ""。 */
    fun installedVersion(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_VERSION, null).orEmpty()

    /** 应用最后更新时间，用于判断首条记录是否与当前内置包一致；失败返回 0。 */
    private fun pkgLastUpdate(ctx: Context): Long = runCatching {
        // lastUpdateTime changes when the app is updated or reinstalled, and this triggers the
        // re-check in ensureBuiltin.
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime
    }.getOrDefault(0L)

    /**
     * Not synchronized itself; when ensureBuiltin falls back to the root directory, the returned
     * path is root/index.html, which is not checked here.
     */
    fun indexFile(ctx: Context): File {
        val v = installedVersion(ctx)
        if (v.isNotEmpty()) dirFor(ctx, v).resolve("index.html").takeIf { it.isFile }?.let { return it }
        return File(ensureBuiltin(ctx), "index.html")
    }

    /** 已安装版本目录可用则返回它，否则回落到内置包。 */
    @Synchronized
    fun currentDir(ctx: Context): File {
        val v = installedVersion(ctx)
        if (v.isNotEmpty()) {
            val d = dirFor(ctx, v)
            if (File(d, "index.html").isFile) return d
        }
        return ensureBuiltin(ctx)
    }

    /** 首条记录只能是内置包版本；同版本不同包（重装覆盖）必须覆盖落地，防止读到旧缓存。 */
    @Synchronized
    fun ensureBuiltin(ctx: Context): File {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ts = pkgLastUpdate(ctx)

        val v = installedVersion(ctx)
        // The default of -1 cannot match a real timestamp, so the first run always goes on to the
        // full check. This path may also return a downloaded version rather than the built-in one.
        if (v.isNotEmpty() && p.getLong(KEY_SIG_TS, -1L) == ts && File(dirFor(ctx, v), "index.html").isFile) {
            return dirFor(ctx, v)
        }
        // 时间戳变了或文件缺失 → 重走插入，覆盖落地

        // 内置包当前签名
        val sig = assetSignature(ctx)
        val bdn = builtinDirName(ctx)
        val dir = dirFor(ctx, bdn)
        val prevSig = p.getString(KEY_BUILTIN_SIG, "")
        // An empty signature, meaning the asset was unreadable, never wipes anything. On the first
        // run prevSig is "", so a readable asset clears the root and its hash is stored.
        if (sig.isNotEmpty() && sig != prevSig) {
            // 同版本不同包 → 清空旧缓存，确保首条记录用到新包内容
            runCatching { root(ctx).listFiles()?.forEach { it.deleteRecursively() } }
            // Clearing KEY_VERSION lets the block below record the built-in name, because the wipe
            // also removed every downloaded version.
            p.edit().putString(KEY_VERSION, "").putString(KEY_BUILTIN_SIG, sig).apply()
        }
        // After a wipe this directory is gone, so this branch is reached only when the signature
        // is unchanged.
        if (File(dir, "index.html").isFile) {
            p.edit().putLong(KEY_SIG_TS, ts).apply()
            return dir
        }
        // Removes leftovers from an earlier partial unpack before writing again.
        dir.deleteRecursively(); dir.mkdirs()
        val result = runCatching {
            ctx.assets.open(ASSET_ZIP).use { i -> ZipInputStream(i).use { z -> unzip(z, dir) } }
        }
        // No preferences are written here, so the next call tries again.
        if (result.isFailure) return root(ctx)   // 解压失败兜底
        if (File(dir, "index.html").isFile) {
            val edit = p.edit()
            // An existing version, such as one set by install, is kept; only an empty one is
            // replaced by the built-in name.
            if (p.getString(KEY_VERSION, null).isNullOrEmpty()) edit.putString(KEY_VERSION, bdn)
            edit.putLong(KEY_SIG_TS, ts)
            edit.apply()
        }
        // If the unzip produced no index.html, nothing is recorded and the next call repeats the
        // unpack.
        return dir
    }

    private fun unzip(zis: ZipInputStream, target: File) {
        // The trailing separator stops a sibling such as h5/1.0x from matching the prefix h5/1.0.
        val canon = target.canonicalPath + File.separator
        var e = zis.nextEntry
        while (e != null) {
            val out = File(target, e.name.replace('\\', '/'))
            // Entries that resolve outside target, such as ../a, are skipped rather than written.
            if (!out.canonicalPath.startsWith(canon)) { e = zis.nextEntry; continue }   // zip slip 防护
            if (e.isDirectory) out.mkdirs()
            else { out.parentFile?.mkdirs(); FileOutputStream(out).use { zis.copyTo(it) } }
            zis.closeEntry(); e = zis.nextEntry
        }
    }

    /** zip 先解到 staging，校验通过再替换（同版本覆盖也安全）。失败旧版本仍可用。 */
    @Synchronized
    fun install(ctx: Context, zip: File, version: String, expectMd5: String?): Boolean {
        if (!isVersionDirName(ctx, version)) return false
        // A null expectMd5 skips this check, and case is ignored; md5 returns "" on read failure,
        // so that counts as a mismatch.
        if (expectMd5 != null && !expectMd5.equals(md5(zip), true)) return false
        val target = dirFor(ctx, version)
        // The staging directory is emptied first, so files from an earlier failed attempt cannot
        // get into this version.
        val staging = dirFor(ctx, "$version.tmp").apply { deleteRecursively(); mkdirs() }
        val ok = runCatching {
            FileInputStream(zip).use { ZipInputStream(it).use { z -> unzip(z, staging) } }
            File(staging, "index.html").isFile
        }.getOrDefault(false)
        if (!ok) { staging.deleteRecursively(); return false }
        target.deleteRecursively()
        // If the rename fails, the files are copied over and then the staging directory is
        // removed.
        if (!staging.renameTo(target)) { staging.copyRecursively(target, true); staging.deleteRecursively() }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_VERSION, version).apply()
        // Runs only after the new version is recorded, so the directories it keeps match the
        // stored version.
        cleanupOld(ctx, version)
        return true
    }

    /** 只保留当前版本目录 + 内置兜底目录；其余删除，避免占空间。 */
    private fun cleanupOld(ctx: Context, keep: String) {
        val builtin = builtinDirName(ctx)
        // Anything else, including leftover .tmp directories, is deleted; the built-in name is
        // worked out again by reading the asset.
        root(ctx).listFiles()?.forEach { if (it.name != keep && it.name != builtin) it.deleteRecursively() }
    }

    data class UpdateInfo(val version: String, val zipUrl: String, val md5: String?, val size: Long)

    /** 拉清单；远端版本 > 已安装版本 且 壳版本号达标才返回，否则 null。 */
    fun fetchUpdate(ctx: Context): UpdateInfo? {
        /**
         * Network and HTTP errors, and JSON parse errors on the next line, give null instead of an
         * exception.
         */
        val body = runCatching { httpGet(MANIFEST_URL) }.getOrNull() ?: return null
        val j = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val version = j.optString("version", "")
        val zipUrl = j.optString("zipUrl", "")
        val minShell = j.optInt("minShellVersionCode", 0)
        if (version.isEmpty() || zipUrl.isEmpty()) return null
        if (minShell > shellVersionCode(ctx)) return null
        val cur = installedVersion(ctx)
        /**
         * Example: remote "1.10.0" against installed "1.9.5" compares 10 > 9, so it counts as
         * newer; an equal or older version gives null.
         */
        if (cur.isNotEmpty() && compareVersion(version, cur) <= 0) return null
        return UpdateInfo(version, zipUrl, if (j.has("md5")) j.getString("md5") else null, j.optLong("size", 0))
    }

    /** 下载到 out。maxMs>0 时超过总时限即停止读取并返回 false；0=不限。 */
    fun download(url: String, out: File, maxMs: Int = 0, expectSize: Long = 0): Boolean = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 30000; instanceFollowRedirects = true
        }
        // The deadline is checked only after each chunk is written, so one slow read can run past
        // it.
        val deadline = if (maxMs > 0) System.currentTimeMillis() + maxMs else 0L
        var cut = false
        conn.inputStream.use { ins ->
            out.parentFile?.mkdirs()
            FileOutputStream(out).use { fos ->
                val b = ByteArray(65536)
                while (true) {
                    val n = ins.read(b); if (n <= 0) break
                    fos.write(b, 0, n)
                    if (deadline > 0 && System.currentTimeMillis() > deadline) { cut = true; break }
                }
            }
        }
        conn.disconnect()
        // With expectSize 1000 and a 999-byte file the result is false; an empty file is always
        // rejected.
        !cut && out.length() > 0 && (expectSize <= 0 || out.length() == expectSize)
    }.getOrDefault(false)

    fun md5(file: File): String = runCatching {
        val md = MessageDigest.getInstance("MD5")
        file.inputStream().use { s -> val b = ByteArray(65536); while (true) { val n = s.read(b); if (n <= 0) break; md.update(b, 0, n) } }
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrDefault("")

    fun shellVersionCode(ctx: Context): Int = runCatching {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
    }.getOrDefault(0)

    private fun compareVersion(a: String, b: String): Int {
        // Parts that are not numbers count as 0, and missing parts are padded with 0, so "1.2"
        // equals "1.2.0".
        val pa = a.split(".").map { it.toIntOrNull() ?: 0 }
        val pb = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0 }; val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    private fun httpGet(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000; readTimeout = 20000
            // Asks caches along the way not to serve a stored copy of the manifest; the connection
            // is closed in finally even when reading fails.
            setRequestProperty("Cache-Control", "no-cache")
        }
        return try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally { conn.disconnect() }
    }
}

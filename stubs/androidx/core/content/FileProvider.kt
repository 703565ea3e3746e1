// Stand-in for androidx.core's FileProvider (no registry here serves androidx):
// maps files under the roots of its android.support.FILE_PROVIDER_PATHS meta-data
// (<files-path>) to content://authority/name/path uris, and serves them.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {

    companion object {
        private const val META_DATA = "android.support.FILE_PROVIDER_PATHS"

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            for ((name, root) in roots(context, authority)) {
                val base = root.canonicalPath
                if (path.startsWith(base + File.separator)) {
                    return Uri.Builder().scheme("content").authority(authority)
                        .appendPath(name).appendEncodedPath(Uri.encode(path.substring(base.length + 1), "/")).build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }

        private fun roots(context: Context, authority: String): Map<String, File> {
            val pm = context.packageManager
            val info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("No provider for $authority")
            val roots = LinkedHashMap<String, File>()
            info.loadXmlMetaData(pm, META_DATA)?.use { xml ->
                while (xml.next() != XmlPullParser.END_DOCUMENT) {
                    // Only <files-path> roots are read here; androidx also honours cache-path,
                    // external-path and the other root tags.
                    if (xml.eventType != XmlPullParser.START_TAG || xml.name != "files-path") continue
                    roots[xml.getAttributeValue(null, "name")] = File(context.filesDir, xml.getAttributeValue(null, "path") ?: "")
                }
            }
            return roots
        }
    }

    private fun fileFor(uri: Uri): File {
        val ctx = context!!
        val root = roots(ctx, uri.authority!!)[uri.pathSegments.first()]
            ?: throw IllegalArgumentException("Unable to find configured root for $uri")
        val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
        require(file.path.startsWith(root.canonicalPath + File.separator)) { "Resolved path jumped beyond root" }
        return file
    }

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode))

    /**
     * The type comes only from a .apk suffix here; androidx looks the extension up in MimeTypeMap.
     */
    override fun getType(uri: Uri): String =
        if (fileFor(uri).name.endsWith(".apk")) "application/vnd.android.package-archive" else "application/octet-stream"

    /**
     * Gives null here; androidx returns a cursor with the file's display name and size.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        throw UnsupportedOperationException("No external updates")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = if (fileFor(uri).delete()) 1 else 0
}

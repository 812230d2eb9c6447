// Stands in for the document service core (not served). Documents come from the folder the setting
// zegodocs.dir names (default <tmp>/zegodocs): <fileId>/doc.properties (name, type, steps, note.<page>)
// and page images <n>.png, either in <fileId>/ or in one sub folder per sheet (sorted by name).
package im.zego.zegodocs.sdk

import android.os.Handler
import android.os.Looper
import im.zego.zegodocs.IZegoDocsViewListener
import im.zego.zegodocs.sdk.model.ZegoDocsPageReply
import im.zego.zegodocs.sdk.model.ZegoDocsSubFile
import java.io.DataInputStream
import java.io.File
import java.util.Properties

data class ZegoSize(val width: Int, val height: Int)

object ErrorCodes {
    const val FILE_NOT_EXIST = -101
    const val PAGE_NOT_EXIST = -102
    const val CACHE_NOT_EXIST = -112
    const val PAGE_UNAVAILABLE = -113

    /** The service's own (negative) codes as the codes the view reports; its positive codes pass. */
    fun toDocsErrorCode(code: Int) = when (code) {
        FILE_NOT_EXIST -> 2030001
        PAGE_NOT_EXIST, PAGE_UNAVAILABLE -> 2030002
        else -> if (code >= 0) code else 2000001
    }
}

typealias FilesCallback = (seq: Int, errCode: Int, typeOrStatus: Int, fileName: String?, subFiles: List<ZegoDocsSubFile>?) -> Unit

object ZegoDocsSDK {
    class Config(val dataDir: File, val imageMaxBuffer: Long)
    private class Doc(val type: Int, val name: String?, val subFiles: List<ZegoDocsSubFile>, val pages: List<File>)

    private val main = Handler(Looper.getMainLooper())
    private val loaded = HashMap<String, Doc>()
    private val listeners = HashMap<String, MutableSet<IZegoDocsViewListener>>()
    private var seq = 0
    var splitSize = ZegoSize(0, 0)
        private set

    fun getInstance() = this

    fun getConfig() = Config(File(System.getProperty("zegodocs.dir") ?: System.getProperty("java.io.tmpdir") + "/zegodocs"), 16L shl 20)

    fun setSplitSize(width: Int, height: Int) {
        splitSize = ZegoSize(width, height)
    }

    fun addDocsViewListener(fileId: String, listener: IZegoDocsViewListener) {
        listeners.getOrPut(fileId) { LinkedHashSet() }.add(listener)
    }

    fun removeDocsViewListener(fileId: String, listener: IZegoDocsViewListener) {
        listeners[fileId]?.remove(listener)
    }

    fun releaseFile(fileId: String) {
        loaded.remove(fileId)
    }

    /** Answers (seq, errCode, docType, fileName, subFiles); sub files without pages are left out. */
    fun loadDocument(fileId: String, token: String?, callback: FilesCallback) = open(fileId, callback) { it.type }

    /** Opens the file again (after releaseFile): (seq, errCode, status 0, fileName, subFiles). */
    fun requestPageFiles(fileId: String, token: String?, callback: FilesCallback) = open(fileId, callback) { 0 }

    private fun open(fileId: String, callback: FilesCallback, third: (Doc) -> Int) {
        val s = ++seq
        val doc = read(fileId)?.also { loaded[fileId] = it }
        main.post { callback(s, if (doc == null) ErrorCodes.FILE_NOT_EXIST else 0, doc?.let(third) ?: 0, doc?.name, doc?.subFiles) }
    }

    /** Answers (seq, err, status, source 1 = the page's image file, reply, userData). */
    fun requestPageImage(fileId: String, virtualPage: Int, rate: Float, userData: Any?,
                         callback: (Int, Int, Int, Int, ZegoDocsPageReply?, Any?) -> Unit) {
        val s = ++seq
        val doc = loaded[fileId]
        val page = doc?.pages?.getOrNull(virtualPage - 1)
        val err = when {
            doc == null -> ErrorCodes.CACHE_NOT_EXIST
            page == null -> ErrorCodes.PAGE_NOT_EXIST
            !page.isFile -> ErrorCodes.PAGE_UNAVAILABLE
            else -> 0
        }
        main.post {
            if (err == ErrorCodes.PAGE_NOT_EXIST || err == ErrorCodes.PAGE_UNAVAILABLE) {
                listeners[fileId]?.toList()?.forEach { it.onError(ErrorCodes.toDocsErrorCode(err)) }
            }
            callback(s, err, 0, 1, ZegoDocsPageReply(virtualPage, page?.takeIf { err == 0 }?.path, rate), userData)
        }
    }

    private fun read(fileId: String): Doc? {
        val dir = File(getConfig().dataDir, fileId)
        val meta = File(dir, "doc.properties").takeIf { it.isFile } ?: return null
        val p = Properties().apply { meta.reader().use { load(it) } }
        val steps = p.getProperty("steps", "").split(',').mapNotNull { it.trim().toIntOrNull() }
        val all = ArrayList<File>()
        val subs = (dir.listFiles { f -> f.isDirectory }?.sortedBy { it.name }?.ifEmpty { null } ?: listOf(dir)).mapNotNull { d ->
            val pages = generateSequence(1) { it + 1 }.map { File(d, "$it.png") }.takeWhile { it.isFile }.toList()
            val first = all.size + 1
            all += pages
            val v = first until first + pages.size
            if (pages.isEmpty()) null else ZegoDocsSubFile(d.name, first, pages.map(::pngSize), pages.map { it.path },
                v.map { steps.getOrElse(it - 1) { 1 } }, v.map { p.getProperty("note.$it") })
        }
        return Doc(p.getProperty("type", "0").toInt(), p.getProperty("name"), subs, all)
    }

    private fun pngSize(f: File) = DataInputStream(f.inputStream()).use { it.skipBytes(16); ZegoSize(it.readInt(), it.readInt()) }
}

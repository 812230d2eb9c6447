// Stands in for the document service core's models (not served): a page rect, a page image reply,
// a sub file (a sheet, or the whole document) as the service reads it from the folder.
package im.zego.zegodocs.sdk.model

import android.graphics.RectF
import im.zego.zegodocs.sdk.ZegoSize

class ZegoDocsViewPage {
    private var rect = RectF()
    fun setRect(rect: RectF) {
        this.rect = rect
    }
    fun getRect() = rect
    override fun toString() = "page rect $rect"
}

class ZegoDocsPageReply(private val virtualPage: Int, private val path: String?, val rate: Float) {
    private var bytes: ByteArray? = null
    fun virtualPageNumber() = virtualPage
    fun imagePath() = path
    fun bytes() = bytes
    fun byteLength() = bytes?.size ?: 0
    fun setBytes(bytes: ByteArray?) {
        this.bytes = bytes
    }
}

/** firstPage: the virtual page number of its page 1; steps and notes per page. */
class ZegoDocsSubFile(val name: String, val firstPage: Int, val sizes: List<ZegoSize>, val paths: List<String>,
                      val steps: List<Int>, val notes: List<String?>)

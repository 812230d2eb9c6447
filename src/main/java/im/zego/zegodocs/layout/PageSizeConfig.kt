package im.zego.zegodocs.layout

import android.content.Context
import android.graphics.Rect
import android.util.Size
import im.zego.zegodocs.sdk.model.ZegoDocsSubFile

/** The largest image edges a page is drawn with, and the list items a sub file's pages make at a width. */
class PageSizeConfig(private val maxWidth: Int, private val maxHeight: Int) {
    fun maxWidth() = maxWidth
    fun maxHeight() = maxHeight

    /** One item per page, as wide as the view; with pieces, a page drawn higher than maxHeight is cut in equal pieces. */
    fun items(sub: ZegoDocsSubFile, width: Int, pieces: Boolean): List<Item> = sub.sizes.flatMapIndexed { i, s ->
        val h = s.height * width / s.width
        val n = if (pieces) (h + maxHeight - 1) / maxHeight else 1
        if (n <= 1) listOf(SizeItem(i + 1, sub.firstPage + i, width, h))
        else (0 until n).map { k -> PieceItem(i + 1, sub.firstPage + i, width, h * (k + 1) / n - h * k / n, Rect(0, s.height * k / n, s.width, s.height * (k + 1) / n)) }
    }

    open class Item(val page: Int, private val virtualPage: Int, val width: Int, val height: Int) {
        fun virtualPageNumber() = virtualPage
    }

    class SizeItem(page: Int, virtualPage: Int, width: Int, height: Int) : Item(page, virtualPage, width, height) {
        fun size() = Size(width, height)
    }

    /** rect: the part of the page image it shows. */
    class PieceItem(page: Int, virtualPage: Int, width: Int, height: Int, private val rect: Rect) : Item(page, virtualPage, width, height) {
        fun rect() = rect
    }

    companion object {
        val DEFAULT = PageSizeConfig(4096, 8192)
        var maxScale = 3f
            private set

        fun setMaxScaleFactor(factor: Float) {
            maxScale = factor
        }

        fun getScreenSize(context: Context) = context.resources.displayMetrics.run { Size(widthPixels, heightPixels) }
    }
}

/*
 * Base class for the per-type document views. It holds the context, file id, type and name given
 * at construction, along with the two listeners set through setDocsViewListener and
 * setVisibleSizeChangedListener, which subclasses reach through the protected fields. Subclasses
 * override only the operations their type supports; every other call falls through to the defaults
 * below. The ImageCache interface is how subclasses keep their decoded page bitmaps.
 */
package im.zego.zegodocs.docview

import android.content.Context
import android.graphics.Bitmap
import android.util.Size
import android.view.View
import im.zego.zegodocs.IZegoDocsViewListener
import im.zego.zegodocs.IZegoDocsViewLoadListener
import im.zego.zegodocs.IZegoDocsViewScrollCompleteListener
import im.zego.zegodocs.IZegoDocsViewVisibleSizeChangedListener
import im.zego.zegodocs.sdk.ZegoDocsSDK
import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.model.ZegoDocsViewPage

/**
 * What ZegoDocsViewImpl shows a file with. The answers here are those for no loaded file:
 * loads fail with 2000001, reloads and sheet switches with 2000002, scrolls with false, getters empty.
 */
abstract class DocsViewDelegate(protected val context: Context, protected val fileId: String,
                                private val docType: Int, private val fileName: String?) {
    protected var viewListener: IZegoDocsViewListener? = null
    protected var visibleSizeListener: IZegoDocsViewVisibleSizeChangedListener? = null

    /**
     * load takes a non-null listener and always calls it. reload, switchSheet and the scroll
     * methods accept null and then report nothing.
     */
    open fun load(size: ZegoSize, token: String?, config: ZegoDocsSDK.Config, listener: IZegoDocsViewLoadListener) = listener.onLoadFile(2000001)
    open fun reload(size: ZegoSize, listener: IZegoDocsViewLoadListener?) {
        listener?.onLoadFile(2000002)
    }
    open fun switchSheet(sheetIndex: Int, size: ZegoSize, listener: IZegoDocsViewLoadListener?) {
        listener?.onLoadFile(2000002)
    }
    open fun flipPage(page: Int, listener: IZegoDocsViewScrollCompleteListener?) {
        listener?.onScrollComplete(false)
    }
    /**
     * By default the step is ignored and the call behaves as flipPage, so it reports whatever the
     * subclass's flipPage reports.
     */
    open fun flipToStep(page: Int, step: Int, listener: IZegoDocsViewScrollCompleteListener?) = flipPage(page, listener)
    open fun scrollTo(verticalPercent: Float, listener: IZegoDocsViewScrollCompleteListener?) {
        listener?.onScrollComplete(false)
    }
    open fun unload() {}
    open fun clearCache() {}
    open fun onScaleEnd(scale: Float) {}
    open fun setManualScrollEnable(enable: Boolean) {}
    open fun isScrolling() = false
    open fun getView(): View? = null

    fun setDocsViewListener(listener: IZegoDocsViewListener?) {
        viewListener = listener
    }
    fun setVisibleSizeChangedListener(listener: IZegoDocsViewVisibleSizeChangedListener?) {
        visibleSizeListener = listener
    }
    /**
     * A null file name reads as an empty string; the type is returned exactly as given.
     */
    fun getFileName() = fileName ?: ""
    fun getFileType() = docType

    open fun getPageCount() = 0
    open fun getCurrentPage() = 0
    /**
     * Unless overridden, the page at the top of the view is the current page.
     */
    open fun getCurrentPageAtTop() = getCurrentPage()
    open fun getPageIndex(verticalOffset: Int) = 0
    open fun getContentSize() = Size(0, 0)
    open fun getVisibleSize(): Size? = null
    open fun getVerticalPercent() = 0f
    open fun getAspectRatio() = 0f
    open fun getCurrentPageInfo() = ZegoDocsViewPage()
    open fun getPPTNotes(page: Int): String? = null
    open fun getSheetNameList(): ArrayList<String>? = null
    open fun getThumbnailUrlList(): ArrayList<String?>? = null

    /** Page bitmaps by key; removeFile drops every key of one file. */
    interface ImageCache {
        /**
         * Returns null when the cache holds no bitmap for the key.
         */
        fun get(key: String): Bitmap?
        fun put(key: String, bitmap: Bitmap)
        fun remove(key: String)
        fun removeFile(fileId: String)
    }
}

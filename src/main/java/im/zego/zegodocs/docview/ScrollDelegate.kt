/*
 * Shows one sheet's pages as a vertical RecyclerView of items that PageSizeConfig sizes to the
 * view width, with tops holding each item's top as a running sum of heights. The scroll position
 * is kept by hand in scrollY: onScrolled adds each scroll delta, and moveTo sets the value
 * directly and then jumps the list there. Percents, the current page and page rects are all worked
 * out from scrollY and tops. load must run first, because it creates the loader and adapter; until
 * then reload, switchSheet and scrollTo fall back to DocsViewDelegate.
 */
package im.zego.zegodocs.docview

import android.content.Context
import android.graphics.RectF
import android.util.Size
import android.view.MotionEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import im.zego.zegodocs.IZegoDocsViewLoadListener
import im.zego.zegodocs.IZegoDocsViewScrollCompleteListener
import im.zego.zegodocs.layout.PageAdapter
import im.zego.zegodocs.layout.PageImageLoader
import im.zego.zegodocs.layout.PageSizeConfig
import im.zego.zegodocs.layout.ScrollSettings
import im.zego.zegodocs.sdk.ZegoDocsSDK
import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.model.ZegoDocsSubFile
import im.zego.zegodocs.sdk.model.ZegoDocsViewPage
import kotlin.math.min

/** Documents of types 1, 2, 4, 8, 16, 32: the pages of one sheet in a vertical list, as wide as the view. */
class ScrollDelegate(context: Context, fileId: String, docType: Int, fileName: String?, private val subFiles: List<ZegoDocsSubFile>) :
    DocsViewDelegate(context, fileId, docType, fileName) {
    private var sheet = 0
    private var items: List<PageSizeConfig.Item> = emptyList()
    /**
     * Starts as [0], so the content height is 0 before any layout; item heights 100 and 250 give
     * [0, 100, 350].
     */
    private var tops = IntArray(1) // top of each item in the content, then the content height
    private var size = ZegoSize(0, 0)
    private var scrollY = 0
    private var scale = 1f
    private var touching = false
    private var manualScroll = true
    private var loader: PageImageLoader? = null
    private var adapter: PageAdapter? = null
    private var scrollCallback: ScrollSettings.Callback? = null
    private val list = RecyclerView(context).apply {
        layoutManager = object : LinearLayoutManager(context) {
            // This is read on every scroll request, so setManualScrollEnable takes effect at once;
            // while it is false, drags and flings do not move the list.
            override fun canScrollVertically() = manualScroll
        }
        itemAnimator = null
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // RecyclerView also reports dy 0 after layouts, and those calls are skipped so
                // listeners hear only real moves.
                if (dy == 0) return
                this@ScrollDelegate.scrollY += dy
                viewListener?.onScroll(false)
                scrollCallback?.onScrolled(getVerticalPercent())
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) viewListener?.onScroll(true)
            }
        })
    }

    /**
     * Builds the loader and adapter and links them both ways, then lays out the current sheet and
     * reports success at once with onLoadFile(0).
     */
    override fun load(size: ZegoSize, token: String?, config: ZegoDocsSDK.Config, listener: IZegoDocsViewLoadListener) {
        val l = PageImageLoader(fileId, token.orEmpty(), config.imageMaxBuffer)
        l.initImageCache(context)
        l.setInSampleSize(1, getFileType())
        loader = l
        adapter = PageAdapter(l).also { l.setAdapter(it); list.adapter = it }
        layout(size)
        listener.onLoadFile(0)
    }

    private fun layout(size: ZegoSize) {
        this.size = size
        // File type 16 lets tall pages be cut into pieces: a 1000×3000 page at width 3000 is 9000
        // high, which is more than 8192, so it becomes two items 4500 high.
        items = PageSizeConfig.DEFAULT.items(subFiles[sheet], size.width, getFileType() == 16)
        tops = IntArray(items.size + 1).also { t -> items.forEachIndexed { i, item -> t[i + 1] = t[i] + item.height } }
        adapter?.items = items
        adapter?.notifyDataSetChanged()
    }

    /** Puts the content's y at the view's top, within the content. */
    private fun moveTo(y: Int) {
        // Clamped to the range from 0 to content height minus view height; the lower bound is
        // applied last, so content shorter than the view stays at 0. With content 2000, view 800
        // and y 1500, the result is 1200.
        scrollY = y.coerceAtMost(tops.last() - size.height).coerceAtLeast(0)
        val i = indexAt(scrollY)
        (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(i, tops[i] - scrollY)
        viewListener?.onScroll(true)
    }

    /**
     * Finds the last item whose top is at or above y; a y past the content gives the last item,
     * and a negative y or an empty list gives 0.
     */
    private fun indexAt(y: Int) = items.indices.lastOrNull { tops[it] <= y } ?: 0

    /**
     * Page numbers count from 1 within the sheet, and every piece of a page shares its number; 0
     * means there are no items.
     */
    private fun pageAt(y: Int) = items.getOrNull(indexAt(y))?.page ?: 0

    override fun reload(size: ZegoSize, listener: IZegoDocsViewLoadListener?) {
        if (adapter == null) return super.reload(size, listener)
        // Taken before the layout so the same fraction can be restored: 0.25 of a new content
        // height of 4000 becomes moveTo(1000).
        val percent = getVerticalPercent()
        layout(size)
        moveTo((percent * tops.last()).toInt())
        listener?.onLoadFile(0)
    }

    override fun switchSheet(sheetIndex: Int, size: ZegoSize, listener: IZegoDocsViewLoadListener?) {
        if (adapter == null || sheetIndex !in subFiles.indices) return super.switchSheet(sheetIndex, size, listener)
        sheet = sheetIndex
        layout(size)
        moveTo(0)
        listener?.onLoadFile(0)
    }

    override fun flipPage(page: Int, listener: IZegoDocsViewScrollCompleteListener?) {
        val i = items.indexOfFirst { it.page == page }
        if (i < 0) return super.flipPage(page, listener)
        moveTo(tops[i])
        listener?.onScrollComplete(true)
    }

    override fun scrollTo(verticalPercent: Float, listener: IZegoDocsViewScrollCompleteListener?) {
        if (adapter == null) return super.scrollTo(verticalPercent, listener)
        moveTo((verticalPercent * tops.last()).toInt())
        listener?.onScrollComplete(true)
    }

    /** Pages are asked for again at the new scale (PageImageLoader's outer scale). */
    override fun onScaleEnd(scale: Float) {
        // Read before the scale changes so the listener gets both the old and the new size; the
        // payload rebind makes PageAdapter ask the loader for each image again.
        val old = getVisibleSize()
        this.scale = scale
        loader?.setOuterScale(scale)
        adapter?.notifyItemRangeChanged(0, items.size, 1)
        visibleSizeListener?.onVisibleSizeChanged(old, getVisibleSize())
    }

    /** The pages are dropped from memory and asked for again. */
    override fun clearCache() {
        loader?.evictImage()
        adapter?.notifyDataSetChanged()
    }

    override fun unload() {
        loader?.setImageCache(null)
        loader?.clearRegionDecoder()
        list.adapter = null
    }

    /** A hidden view keeps no page bitmaps; shown again, it asks for them. */
    fun setViewVisible(visible: Boolean) {
        if (visible) adapter?.notifyDataSetChanged() else loader?.evictImage()
    }

    fun handleTouchEvent(event: MotionEvent) {
        // Stays true from DOWN until UP or CANCEL, including while a second finger lifts, and
        // isScrolling counts it as scrolling.
        touching = event.actionMasked != MotionEvent.ACTION_UP && event.actionMasked != MotionEvent.ACTION_CANCEL
    }

    fun setScrollDefaultCallback(callback: ScrollSettings.Callback?) {
        scrollCallback = callback
    }

    override fun setManualScrollEnable(enable: Boolean) {
        manualScroll = enable
    }

    override fun isScrolling() = touching || list.scrollState != RecyclerView.SCROLL_STATE_IDLE
    override fun getView() = list
    override fun getPageCount() = subFiles[sheet].sizes.size
    /**
     * Uses the page at the middle of what is shown, or at the middle of the content when that is
     * shorter than the view: scrollY 1000 with a view height of 800 looks at 1400.
     */
    override fun getCurrentPage() = pageAt(scrollY + min(size.height, tops.last()) / 2)
    override fun getCurrentPageAtTop() = pageAt(scrollY)
    override fun getPageIndex(verticalOffset: Int) = pageAt(verticalOffset)
    override fun getContentSize() = Size(size.width, tops.last())
    override fun getVisibleSize() = Size((size.width / scale).toInt(), (min(size.height, tops.last()) / scale).toInt())
    override fun getVerticalPercent() = if (tops.last() > 0) scrollY.toFloat() / tops.last() else 0f
    override fun getAspectRatio() = subFiles[sheet].sizes[0].let { it.width.toFloat() / it.height }
    override fun getSheetNameList() = if (getFileType() == 4) ArrayList(subFiles.map { it.name }) else null

    override fun getCurrentPageInfo() = ZegoDocsViewPage().apply {
        val page = getCurrentPage()
        val first = items.indexOfFirst { it.page == page }
        val last = items.indexOfLast { it.page == page }
        // tops[last + 1] is the bottom of the page's last piece, so the rect covers all of its
        // pieces; a page with no item leaves the rect unset.
        if (first >= 0) setRect(RectF(0f, tops[first].toFloat(), size.width.toFloat(), tops[last + 1].toFloat()))
    }
}

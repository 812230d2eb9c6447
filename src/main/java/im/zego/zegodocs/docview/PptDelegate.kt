/*
 * Shows a document in a single ImageView, using the first sub-file's page sizes and per-page step
 * counts. load creates the memory cache and shows page 1. After that, every move goes through go,
 * which checks the target, updates page and step, refetches the image only when the page changed,
 * and then tells the scroll, step and animation listeners. unload drops the cache, and every move
 * fails until load runs again.
 */
package im.zego.zegodocs.docview

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Size
import android.widget.ImageView
import im.zego.zegodocs.IZegoDocsViewAnimationListener
import im.zego.zegodocs.IZegoDocsViewCurrentStepChangeListener
import im.zego.zegodocs.IZegoDocsViewLoadListener
import im.zego.zegodocs.IZegoDocsViewScrollCompleteListener
import im.zego.zegodocs.cache.memory.DocsMemoryConfig
import im.zego.zegodocs.sdk.ZegoDocsSDK
import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.model.ZegoDocsSubFile
import org.json.JSONObject
import kotlin.math.min

/**
 * Documents of types 512 and 4096: one page at a time, fitted in the view, with its steps.
 * A tap goes one step on unless setOperationAuth gives "click" 0. Pages count as stacked, each one view high.
 */
class PptDelegate(context: Context, fileId: String, docType: Int, fileName: String?, subFiles: List<ZegoDocsSubFile>) :
    DocsViewDelegate(context, fileId, docType, fileName) {
    /**
     * Only the first sub-file is used, with its lists indexed by page minus one; an empty subFiles
     * list throws IndexOutOfBoundsException at construction.
     */
    private val sub = subFiles[0]
    private var page = 1
    private var step = 1
    private var size = ZegoSize(0, 0)
    private var cache: ImageCache? = null
    private var auth: Map<String, Int> = emptyMap()
    private var stepListener: IZegoDocsViewCurrentStepChangeListener? = null
    private var animationListener: IZegoDocsViewAnimationListener? = null
    private val image = ImageView(context).apply {
        setOnClickListener { if (auth["click"] != 0) nextStep(null) }
    }

    override fun load(size: ZegoSize, token: String?, config: ZegoDocsSDK.Config, listener: IZegoDocsViewLoadListener) {
        cache = DocsMemoryConfig.createImageCache(context)
        this.size = size
        show()
        listener.onLoadFile(0)
    }

    private fun show() {
        val p = page
        val key = "${fileId}_$p"
        val cached = cache?.get(key)
        image.setImageBitmap(cached)
        if (cached != null) return
        // The SDK numbers pages across sub-files: page 3 with firstPage 10 requests 12. p is
        // captured so a late reply can tell whether the view has moved to another page since.
        ZegoDocsSDK.getInstance().requestPageImage(fileId, sub.firstPage + p - 1, 1f, p) { _, err, _, _, reply, _ ->
            val bitmap = reply?.imagePath()?.takeIf { err == 0 }?.let { BitmapFactory.decodeFile(it) } ?: return@requestPageImage
            cache?.put(key, bitmap)
            // The bitmap is cached whatever happens, but it is shown only if its page is still
            // current.
            if (page == p) image.setImageBitmap(bitmap)
        }
    }

    private fun steps(page: Int) = sub.steps[page - 1]

    private fun go(page: Int, step: Int, listener: IZegoDocsViewScrollCompleteListener?, local: Boolean = true) {
        // The page range is checked before steps(page) indexes the list. With no cache, or with
        // the page or step out of range, nothing changes and the listener gets false.
        if (cache == null || page !in 1..getPageCount() || step !in 1..steps(page)) {
            listener?.onScrollComplete(false)
            return
        }
        val flipped = page != this.page
        this.page = page
        this.step = step
        if (flipped) show()
        listener?.onScrollComplete(true)
        stepListener?.onStepChange(page, step)
        // local is false for moves replayed by playAnimation, so a replayed move is not announced
        // again.
        if (local) animationListener?.onPlayAnimation(JSONObject().put("page", page).put("step", step).toString())
    }

    override fun flipPage(page: Int, listener: IZegoDocsViewScrollCompleteListener?) = go(page, 1, listener)
    override fun flipToStep(page: Int, step: Int, listener: IZegoDocsViewScrollCompleteListener?) = go(page, step, listener)
    override fun scrollTo(verticalPercent: Float, listener: IZegoDocsViewScrollCompleteListener?) =
        go(min((verticalPercent * getPageCount()).toInt() + 1, getPageCount()), 1, listener)

    fun nextStep(listener: IZegoDocsViewScrollCompleteListener?) =
        if (step < steps(page)) go(page, step + 1, listener) else go(page + 1, 1, listener)

    fun previousStep(listener: IZegoDocsViewScrollCompleteListener?) =
        if (step > 1) go(page, step - 1, listener) else go(page - 1, if (page > 1) steps(page - 1) else 1, listener)

    /** Goes to the page and step another view's animation listener was told of ({"page":..,"step":..}). */
    fun playAnimation(animationInfo: String?) {
        val info = JSONObject(animationInfo ?: return)
        // optInt gives 0 for a missing key, and 0 is outside both ranges, so incomplete info
        // changes nothing. Text that is not a JSON object throws JSONException.
        go(info.optInt("page"), info.optInt("step"), null, false)
    }

    /** Pages are still images: no animation runs that could be stopped. */
    fun stopPlay(pageNumber: Int) {}

    fun setOperationAuth(authInfo: HashMap<String, Int>) {
        auth = HashMap(authInfo)
    }

    fun setStepChangeListener(listener: IZegoDocsViewCurrentStepChangeListener?) {
        stepListener = listener
    }

    fun setAnimationListener(listener: IZegoDocsViewAnimationListener?) {
        animationListener = listener
    }

    fun getCurrentStep() = step

    override fun reload(size: ZegoSize, listener: IZegoDocsViewLoadListener?) {
        if (cache == null) return super.reload(size, listener)
        this.size = size
        show()
        listener?.onLoadFile(0)
    }

    override fun clearCache() {
        cache?.removeFile(fileId)
        show()
    }

    override fun unload() {
        cache?.removeFile(fileId)
        cache = null
        image.setImageDrawable(null)
    }

    override fun getView() = image
    override fun getPageCount() = sub.sizes.size
    override fun getCurrentPage() = page
    /**
     * Each page counts as one view height: with a height of 800, offset 1700 gives page 3, clamped
     * to the page range. With no height yet, it returns the current page.
     */
    override fun getPageIndex(verticalOffset: Int) = if (size.height > 0) (verticalOffset / size.height + 1).coerceIn(1, getPageCount()) else page
    override fun getVerticalPercent() = (page - 1f) / getPageCount()
    override fun getAspectRatio() = sub.sizes[0].let { it.width.toFloat() / it.height }
    override fun getPPTNotes(page: Int) = sub.notes.getOrNull(page - 1)
    override fun getThumbnailUrlList() = ArrayList<String?>(sub.paths)
    override fun getVisibleSize() = getContentSize()

    /** The current page fitted in the view. */
    override fun getContentSize() = sub.sizes[page - 1].let {
        // The smaller scale fits both sides: a 1600x900 page in an 800x800 view gives k = 0.5 and
        // a size of 800x450.
        val k = min(size.width.toFloat() / it.width, size.height.toFloat() / it.height)
        Size((it.width * k).toInt(), (it.height * k).toInt())
    }
}

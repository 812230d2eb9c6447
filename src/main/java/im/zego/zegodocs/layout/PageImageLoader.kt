/*
 * Turns page positions into bitmaps for the page adapter. requestImage looks in the image cache
 * under a key of file id, position, virtual page number and scale times ten; on a miss it asks
 * ZegoDocsSDK for the page and packs the position and rate into one Long as the user data. The SDK
 * callback unpacks that Long and sends the reply, by source and item view type, to one decoder.
 * Each decoder reads the bounds first, may raise the sample size, and skips when the memory
 * estimate is too high; otherwise it caches the bitmap and notifies the adapter, so the rebind
 * finds the bitmap in the cache. Piece pages share one BitmapRegionDecoder opened from the image
 * path, and each piece is then cut out on an AsyncTask; setAdapter has to come before any request.
 */
package im.zego.zegodocs.layout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.os.AsyncTask
import im.zego.zegodocs.cache.memory.DocsMemoryConfig
import im.zego.zegodocs.docview.DocsViewDelegate
import im.zego.zegodocs.sdk.ErrorCodes
import im.zego.zegodocs.sdk.ZegoDocsSDK
import im.zego.zegodocs.sdk.util.log.DocsLogger
import im.zego.zegodocs.sdk.model.ZegoDocsPageReply
import java.io.FileInputStream
import java.lang.ref.WeakReference
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.sqrt

/**
 * 页面图片加载管理器
 *
 * 根据页面类型（普通页/分片页）从 SDK 请求图片，缓存并通知 Adapter 刷新
 */
internal class PageImageLoader(private val fileId: String, private val fileAccessToken: String, private val sdkImageMaxBuffer: Long) {

    private val sdkType = "docs-java"
    /**
     * Multiplies the rate passed to requestImage before the caps are applied; it changes only
     * through setOuterScale.
     */
    private var outerScale = 1F
    private var imageCache: DocsViewDelegate.ImageCache? = null
    private var adapterRef: WeakReference<PageAdapter>? = null
    /**
     * One decoder serves every piece position of this file. It is created once in onPieceImagePath
     * and dropped only by clearRegionDecoder.
     */
    private var regionDecoder: BitmapRegionDecoder? = null
    /**
     * Set while a piece path request is in flight, so that binds of other piece positions in the
     * meantime send no second request.
     */
    private var hasRequestedPieceImagePath = false
    private var listener: PageStateListener? = null
    /**
     * Grows only when docType is 16, because setInSampleSize forces 1 otherwise. The decode
     * handlers multiply it by calcSampleSize, so it never shrinks until setInSampleSize is called
     * again.
     */
    private var inSampleSize: Int = 1
    private var docType: Int = 0

    // 根据image-size和docType计算需要占用多少内存（Mb）
    private fun estimateMemoryMb(width: Int, height: Int): Float {
        // The 4 bytes match the default ARGB_8888 decode used for docType 16, and the 2 bytes
        // match the RGB_565 decode used for the others. For example, 2000×1500 at 2 bytes is
        // 6,000,000 bytes, about 5.72 MB.
        val bytesPerPixel = if (docType == 16) {
            4
        } else {
            2
        }
        val totalBytes = (width.toLong() * height.toLong() * bytesPerPixel)
        return totalBytes.toFloat() / 1024F / 1024F
    }

    // 高32位为 position，低32位为 rate*10
    private fun packKey(position: Int, rate: Float): Long {
        // For example, position 3 and rate 1.4 give (3 shl 32) + 14. The rate is truncated, so
        // 1.25 would store 12.
        return (position.toLong() shl 32) + (rate * 10).toInt()
    }

    // 高32位: position
    private fun unpackPosition(userData: Long): Long {
        // Unsigned shift, so the high half comes back as a non-negative number; (3 shl 32) + 14
        // gives 3.
        return userData ushr 32
    }

    // 低32位: scale_t10
    private fun unpackScale(userData: Long): Long {
        // The mask keeps the low 32 bits, which hold the rate times ten from packKey. Callers use
        // it as the scale part of the cache key.
        return userData and (-0x1L ushr 32)
    }

    /**
     * For example "f_3_4_12". The get, put and remove calls must all build it from the same four
     * parts, or the entries cannot be found again.
     */
    private fun buildCacheKey(fileId: String, position: Int, vPageNumber: Int, scale: Int): String {
        return "${fileId}_${position}_${vPageNumber}_${scale}"
    }

    /**
     * Returns a cached bitmap, or null after starting an asynchronous request. The decoded result
     * arrives later through an adapter notify, and that rebind calls this again and hits the
     * cache.
     */
    fun requestImage(position: Int, vPageNumber: Int, rate: Float): Bitmap? {
        DocsLogger.log("KEY_MANAGER", "requestImage()", 86, fileId, "position = $position, vPageNumber = $vPageNumber, rate = $rate")

        val adapter = adapterRef?.get() ?: return null
        // 1: 普通页, 2: 分片页
        when (adapter.getItemViewType(position)) {
            1 -> {
                val sizeItem = adapter.getItem(position) as PageSizeConfig.SizeItem
                val size = sizeItem.size()

                // The pixels grow with the square of the scale, so the cap is the square root of
                // buffer bytes over 4 bytes per pixel over the page pixel count. For example, a
                // 16777216-byte buffer and a 1000×1000 page give about 2.05.
                val maxScale = sqrt(sdkImageMaxBuffer.toFloat() / 4 / size.width / size.height)
                // The page is checked against the maximum width and the maximum height in both
                // orientations; the smallest of the four ratios bounds the scale.
                val widthToMaxWidth = PageSizeConfig.DEFAULT.maxWidth().toFloat() / size.width
                val heightToMaxWidth = PageSizeConfig.DEFAULT.maxWidth().toFloat() / size.height

                val widthToMaxHeight = PageSizeConfig.DEFAULT.maxHeight().toFloat() / size.width
                val heightToMaxHeight = PageSizeConfig.DEFAULT.maxHeight().toFloat() / size.height

                val needScale = min(rate * outerScale, min(maxScale, min(widthToMaxWidth, min(heightToMaxWidth, min(widthToMaxHeight, heightToMaxHeight)))))

                // Rounds up to an even number of tenths, so nearby rates share a cache key. For
                // example, needScale 1.23 gives ceil(6.15) = 7, then 14, and the request uses rate
                // 1.4.
                val needScale_t10 = ceil(needScale * 10 / 2).toInt() * 2
                // 已有缓存则直接返回
                val preBitmap = imageCache?.get(buildCacheKey(fileId, position, vPageNumber, needScale_t10))
                DocsLogger.log("KEY_MANAGER", "requestImage()", 107, "", "requestImage preBitmap:$preBitmap pos:$position virtualPageNumber:$vPageNumber needScale_t10:$needScale_t10")
                if (preBitmap != null) {
                    return preBitmap
                }

                requestSdkVirtualPage(vPageNumber, position, needScale_t10 / 10F)
            }

            2 -> {
                // Piece pages are always keyed and requested at scale 1.0, because their regions
                // are cut from the full image.
                val needScale_t10 = 10
                val preBitmap = imageCache?.get(buildCacheKey(fileId, position, vPageNumber, needScale_t10))
                if (preBitmap != null) {
                    return preBitmap
                }

                requestSdkVirtualPage(vPageNumber, position, needScale_t10 / 10F)
            }
        }

        return null
    }

    private fun requestSdkVirtualPage(virtualPageNumber: Int, position: Int, rate: Float) {
        // Requires setAdapter to have been called; a collected adapter ends the request quietly.
        val adapter = adapterRef!!.get() ?: return

        // 分片类型
        val pieceType = adapter.getItemViewType(position) == 2

        DocsLogger.log("KEY_MANAGER", "requestSdkVirtualPage()", 122, fileId, "virtualPageNumber = $virtualPageNumber, position = $position, " +
                "rate = $rate,\n" +
                "isPieceType:$pieceType," +
                "mCurRegionDecoder = ${regionDecoder}, mHasRequestPieceImagePath = $hasRequestedPieceImagePath")
        // For a piece page the SDK reply only supplies the file path used to open the region
        // decoder. Once the decoder exists, no SDK call is made and the region is decoded
        // directly.
        if (pieceType) {
            // 已有分片解码器，直接解码区域
            if (regionDecoder != null) {
                decodePieceImage(adapter, position)
                return
            }

            if (hasRequestedPieceImagePath) {
                // 已经在请求分片路径了
                return
            }

            // 分片没有 imagePath ，不需要重复请求
            hasRequestedPieceImagePath = true
        }

        // The packed user data lets the callback rebuild the cache key that this request was made
        // for.
        ZegoDocsSDK.getInstance().requestPageImage(fileId, virtualPageNumber, rate, packKey(position, rate)) { seq, err, status, source, replyModel, userData ->
            // The piece path request ends with its reply; without a decoder from it, a later bind asks again.
            if (pieceType) hasRequestedPieceImagePath = false
            onPageImageResult(virtualPageNumber, position, seq, err, status, source, replyModel, userData)
        }
    }

    /**
     * Sorts the SDK reply into a reload, an unavailable page, a silent drop, or one of the four
     * decode handlers.
     */
    private fun onPageImageResult(virtualPageNumber: Int, position: Int, seq: Int, err: Int, status: Int, source: Int, replyModel: ZegoDocsPageReply?, userData: Any?) {
        val adapter = adapterRef!!.get() ?: return

        // The cast relies on userData being the Long from packKey passed in
        // requestSdkVirtualPage.
        val userDataL = userData as Long
        val pos = unpackPosition(userDataL).toInt()
        val scale = unpackScale(userDataL).toInt()

        DocsLogger.log("KEY_MANAGER", "getPageImage()", 150, fileId,
            "getPageImage callback seq:$seq err:$err status:$status source:$source fileId:$fileId pos:$pos virtualPageNumber:$virtualPageNumber")
        // After the page files are reloaded, the stale entry is removed and position pos is
        // notified with payload 1. The rebind then misses the cache and requests the image again.
        if (err == ErrorCodes.CACHE_NOT_EXIST) {
            // cache 不存在，重新请求页面文件
            DocsLogger.log("KEY_MANAGER", "()", 154, fileId, "reload for CacheNotExist")
            ZegoDocsSDK.getInstance().requestPageFiles(fileId, fileAccessToken) { seq, err, status, fileName, subfiles ->
                val currentAdapter = adapterRef!!.get()
                if (currentAdapter != null && err == 0) {
                    if (replyModel != null) {
                        // The unpacked scale is the one the reply handlers write into the key.
                        imageCache?.remove(buildCacheKey(fileId, position, replyModel.virtualPageNumber(), scale))
                    }
                    currentAdapter.notifyItemChanged(pos, 1)
                }
            }
            return
        }

        if (err == ErrorCodes.PAGE_UNAVAILABLE || err == ErrorCodes.PAGE_NOT_EXIST) {
            // 页面不可用
            listener?.onPageUnavailable(pos)
            return
        }

        // Other errors are dropped without a retry; the item stays without a bitmap until it is
        // bound again.
        if (err != 0) {
            // 其它错误
            return
        }

        val itemViewType = adapter.getItemViewType(pos)

        // A limit in MB, compared against estimateMemoryMb in every handler.
        val freeMemory = DocsMemoryConfig.maxMemoryMb()
        DocsLogger.log("KEY_MANAGER", "()", 171, fileId, "source:$source,itemViewType:$itemViewType,replyModel:$replyModel")
        if (replyModel == null) {
            DocsLogger.log("KEY_MANAGER", "()", 173, fileId, "getPageI**** ret ignore position:$pos fileId:$fileId reply model null")
            return
        }
        // source: 0 渲染数据, 2 预览图, 1 原图
        if (source == 0 && replyModel.bytes() != null && itemViewType == 1) {
            onRenderReply(adapter, pos, replyModel, userDataL, freeMemory)
        } else if (source == 2 && !replyModel.imagePath().isNullOrEmpty() && itemViewType == 1) {
            onPreviewImageReply(adapter, pos, replyModel, userDataL, freeMemory)
        } else if (source == 1 && !replyModel.imagePath().isNullOrEmpty()) {
            when (itemViewType) {
                1 -> {
                    onOrgImageReply(adapter, pos, replyModel, userDataL, freeMemory)
                }

                2 -> {
                    onPieceImagePath(adapter, pos, replyModel, userDataL, freeMemory)
                }
            }
        }
        // Releases the reply's byte data once the handler has finished with it.
        replyModel.setBytes(null)
    }

    /**
     * Unlike the other handlers, this one notifies without a payload, so the whole item rebinds.
     */
    private fun onRenderReply(adapter: PageAdapter, pos: Int, replyModel: ZegoDocsPageReply, userDataL: Long, freeMemory: Int) {
        val targetScale: Int = unpackScale(userDataL).toInt()

        // 解码 bitmap
        val options = BitmapFactory.Options()
        // A bounds-only pass gives the image size without allocating pixels, so the sample size
        // and the memory check can be decided first.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(replyModel.bytes()!!, 0, replyModel.byteLength(), options)
        if (docType == 16) {
            // The current sample size is applied before calcSampleSize runs and then multiplied by
            // its result, so repeated replies can only raise it.
            setInSampleSize(inSampleSize * calcSampleSize(options.outWidth / inSampleSize, options.outHeight / inSampleSize), docType)
        }
        // When the estimate reaches the limit, nothing is cached and the listener is told, so the
        // next bind of this item requests the image again.
        if (estimateMemoryMb(options.outWidth / inSampleSize, options.outHeight / inSampleSize) >= freeMemory) {
            // 内存不足
            listener?.onSkipped()
            return
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = inSampleSize
        if (docType != 16) {
            // RGB_565 uses 2 bytes per pixel, which matches the estimate made for docType values
            // other than 16.
            options.inPreferredConfig = Bitmap.Config.RGB_565
        }
        val bitmap = BitmapFactory.decodeByteArray(replyModel.bytes(), 0, replyModel.byteLength(), options)

        if (bitmap != null) {
            imageCache?.put(buildCacheKey(fileId, pos, replyModel.virtualPageNumber(), targetScale), bitmap)
            adapter.notifyItemChanged(pos)
        } else {
            DocsLogger.log("KEY_MANAGER", "onRspRender()", 286, fileId, "getPageI**** ret position:$pos decode fail")
        }
    }

    /**
     * Checks the cache first, because a reply for the same key may already have filled it; in that
     * case the later reply is ignored.
     */
    private fun onPreviewImageReply(adapter: PageAdapter, pos: Int, replyModel: ZegoDocsPageReply, userDataL: Long, freeMemory: Int) {
        val targetScale: Int = unpackScale(userDataL).toInt()

        // 已经下载好图片的情况，直接走解码逻辑
        // 判断是否已经被解码过了
        val cachedBitmap = imageCache?.get(buildCacheKey(fileId, pos, replyModel.virtualPageNumber(), targetScale))
        if (cachedBitmap != null) {
            // 已经有缓存了
            DocsLogger.log("KEY_MANAGER", "onRspPreviewImage()", 297, fileId, "getPageI**** ret position:$pos late")
            return
        }

        // 解码 bitmap
        val options = BitmapFactory.Options()

        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(replyModel.imagePath(), options)
        if (docType == 16) {
            setInSampleSize(inSampleSize * calcSampleSize(options.outWidth / inSampleSize, options.outHeight / inSampleSize), docType)
        }
        if (estimateMemoryMb(options.outWidth / inSampleSize, options.outHeight / inSampleSize) >= freeMemory) {
            // 内存不足
            listener?.onSkipped()
            return
        }

        options.inJustDecodeBounds = false
        options.inSampleSize = inSampleSize
        if (docType != 16) {
            options.inPreferredConfig = Bitmap.Config.RGB_565
        }
        val bitmap = BitmapFactory.decodeFile(replyModel.imagePath(), options)

        if (bitmap != null) {
            imageCache?.put(buildCacheKey(fileId, pos, replyModel.virtualPageNumber(), targetScale), bitmap)
            adapter.notifyItemChanged(pos, 1)
        } else {
            DocsLogger.log("KEY_MANAGER", "onRspPreviewImage()", 306, fileId, "getPageI**** ret position:$pos decode fail")
        }
    }

    /**
     * Stores under the same key as the preview image, without checking the cache first, so the
     * original image replaces a preview bitmap already cached for this page and scale.
     */
    private fun onOrgImageReply(adapter: PageAdapter, pos: Int, replyModel: ZegoDocsPageReply, userDataL: Long, freeMemory: Int) {
        val targetScale: Int = unpackScale(userDataL).toInt()

        // 解码 bitmap
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(replyModel.imagePath(), options)

        if (docType == 16) {
            setInSampleSize(inSampleSize * calcSampleSize(options.outWidth / inSampleSize, options.outHeight / inSampleSize), docType)
        }
        if (estimateMemoryMb(options.outWidth / inSampleSize, options.outHeight / inSampleSize) >= freeMemory) {
            // 内存不足
            listener?.onSkipped()
            return
        }

        options.inSampleSize = inSampleSize
        options.inJustDecodeBounds = false
        if (docType != 16) {
            options.inPreferredConfig = Bitmap.Config.RGB_565
        }
        val bitmap = BitmapFactory.decodeFile(replyModel.imagePath(), options)

        if (bitmap != null) {
            imageCache?.put(buildCacheKey(fileId, pos, replyModel.virtualPageNumber(), targetScale), bitmap)
            adapter.notifyItemChanged(pos, 1)
        } else {
            DocsLogger.log("KEY_MANAGER", "onRspOrgImage()", 322, fileId, "getPageI**** ret position:$pos decode fail")
        }
    }

    /**
     * Opens the region decoder only once. notifyDataSetChanged then rebinds every item, so each
     * piece position calls requestImage again and reaches decodePieceImage.
     */
    private fun onPieceImagePath(adapter: PageAdapter, pos: Int, replyModel: ZegoDocsPageReply, userDataL: Long, freeMemory: Int) {
        DocsLogger.log("KEY_MANAGER", "onRspNeedPieceImage()", 317, fileId, "imagePath:${replyModel.imagePath()}")

        if (regionDecoder == null) {
            try {
                // 加载到内存
                regionDecoder = FileInputStream(replyModel.imagePath()).use { BitmapRegionDecoder.newInstance(it, true) }
            } catch (e: Exception) {
                DocsLogger.log("KEY_ERROR", "BitmapRegionDecoder()", 332, fileId, e.toString())
                // Notifying now would ask for the path again at once; the page is reported instead.
                listener?.onPageUnavailable(pos)
                return
            }
        }

        // 通知adapter
        adapter.notifyDataSetChanged()
    }

    /**
     * True above 48 MB at the current bytes per pixel, so the result depends on docType.
     */
    private fun isLargeImage(xPixel: Int, yPixel: Int): Boolean {
        // 大于 48Mb
        return estimateMemoryMb(xPixel, yPixel) > 48F
    }

    /**
     * Doubles the factor while the halved size is still above the threshold. For example,
     * 8000×8000 at 4 bytes is about 244 MB; the half, 4000×4000, is about 61 MB, so the factor
     * becomes 2. The next half, 2000×2000, is about 15 MB, and 2 is returned. 5000×4000, about 76
     * MB, returns 1, because its half is only about 19 MB.
     */
    private fun calcSampleSize(xPixel: Int, yPixel: Int): Int {
        var sampleSize = 1

        if (isLargeImage(xPixel, yPixel)) {
            var halfX = xPixel / 2
            var halfY = yPixel / 2

            while (isLargeImage(halfX, halfY)) {
                sampleSize *= 2
                halfX /= 2
                halfY /= 2
            }
        }

        return sampleSize
    }

    fun setOuterScale(outerScale: Float) {
        this.outerScale = outerScale
    }

    fun getFileAccessToken(): String {
        return fileAccessToken
    }

    /**
     * Creates a cache only if none is set, so a cache passed to setImageCache earlier is kept.
     */
    fun initImageCache(context: Context) {
        if (imageCache == null) {
            imageCache = DocsMemoryConfig.createImageCache(context)
        }
    }

    /**
     * Passing null first evicts this file's bitmaps from the current cache and only then drops the
     * cache.
     */
    fun setImageCache(cache: DocsViewDelegate.ImageCache?) {
        if (cache == null) {
            evictImage()
        }
        imageCache = cache
    }

    fun setAdapter(adapter: PageAdapter) {
        adapterRef = WeakReference(adapter)
    }

    fun setListener(listener: PageStateListener?) {
        this.listener = listener
    }

    fun getFileId(): String {
        return fileId
    }

    fun getListener(): PageStateListener? {
        return listener
    }

    fun getSdkImageMaxBuffer(): Long {
        return sdkImageMaxBuffer
    }

    /**
     * Any docType other than 16 forces a sample size of 1, whatever value is passed.
     */
    fun setInSampleSize(inSampleSize: Int, docType: Int) {
        DocsLogger.log("KEY_MANAGER", "setInSampleSize()", 360, fileId, "inSample:$inSampleSize,docType:$docType")
        this.inSampleSize = when (docType) {
            16 -> inSampleSize
            else -> 1
        }
        this.docType = docType
    }

    /**
     * Receives the cases where no bitmap will come: a page the SDK reports as unavailable or
     * missing, and a decode skipped for memory.
     */
    interface PageStateListener {
        fun onPageUnavailable(position: Int)
        fun onSkipped()
    }

    // region decode
    class RegionDecodeTask(val inSampleSize: Int) : AsyncTask<Rect?, Void?, Bitmap?>() {

        /**
         * Must be set before execute. doInBackground reads the decoder through it on a worker
         * thread, and onPostExecute hands the result back on the main thread.
         */
        var callback: RegionDecoderSource? = null

        override fun doInBackground(vararg params: Rect?): Bitmap? {
            val regionDecoder: BitmapRegionDecoder? = callback?.getRegionDecoder()
            val options = BitmapFactory.Options()
            options.inSampleSize = inSampleSize
            options.inJustDecodeBounds = false
            // Only the first rect is decoded; with no callback or no decoder the result is null.
            return regionDecoder?.decodeRegion(params[0], options)
        }

        override fun onPostExecute(result: Bitmap?) {
            super.onPostExecute(result)
            callback?.onDecoded(result)
        }

        interface RegionDecoderSource {
            fun getRegionDecoder(): BitmapRegionDecoder?
            fun onDecoded(bitmap: Bitmap?)
        }
    }

    private fun decodePieceImage(adapter: PageAdapter, position: Int) {
        val pieceItem = adapter.getItem(position) as PageSizeConfig.PieceItem
        // The memory check uses the piece rect reduced by the sample size, against the same limit
        // that the SDK reply handlers use.
        if (estimateMemoryMb(pieceItem.rect().width() / inSampleSize, pieceItem.rect().height() / inSampleSize) >= DocsMemoryConfig.maxMemoryMb()) {
            // 内存不足
            listener?.onSkipped()
            return
        }

        val decodeTask = RegionDecodeTask(inSampleSize)
        decodeTask.callback = object : RegionDecodeTask.RegionDecoderSource {
            override fun getRegionDecoder(): BitmapRegionDecoder? {
                return regionDecoder
            }

            override fun onDecoded(bitmap: Bitmap?) {
                // If the adapter has been collected by the time the decode ends, the bitmap is
                // dropped without caching.
                if (adapterRef?.get() == null) {
                    return
                }

                if (bitmap != null && imageCache != null) {
                    // Scale 10 matches the key that requestImage builds for piece pages, so the
                    // rebind finds this bitmap.
                    imageCache?.put(buildCacheKey(fileId, position, pieceItem.virtualPageNumber(), 10), bitmap)
                    adapter.notifyItemChanged(position, 1)
                }
            }
        }
        DocsLogger.log("KEY_DOCSVIEW", "decodePieceImage", 220, fileId, "rect = ${pieceItem.rect()}, position = $position")
        // 解码图片
        decodeTask.execute(pieceItem.rect())
    }

    // endregion

    fun clearRegionDecoder() {
        // With the decoder dropped and the flag cleared, the next piece request asks the SDK for
        // the image path again.
        regionDecoder = null
        hasRequestedPieceImagePath = false
    }

    /**
     * Removes every cached bitmap of this file id; does nothing when no cache is set.
     */
    fun evictImage() {
        imageCache ?: return
        imageCache?.removeFile(fileId)
    }
}

package im.zego.zegodocs.cache.memory

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import im.zego.zegodocs.docview.DocsViewDelegate

object DocsMemoryConfig {
    /** Heap still free for decoding, in MB. */
    fun maxMemoryMb() = Runtime.getRuntime().run { (maxMemory() - totalMemory() + freeMemory()) shr 20 }.toInt()

    /**
     * Page bitmaps in memory, up to an eighth of the app's memory class but never less than the 48 MB
     * page PageImageLoader accepts, so a page it stores stays; keys start with "<fileId>_".
     */
    fun createImageCache(context: Context): DocsViewDelegate.ImageCache = object : DocsViewDelegate.ImageCache {
        private val lru = object : LruCache<String, Bitmap>(maxOf(((context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass shl 20) / 8, 48 shl 20)) {
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount
        }

        override fun get(key: String): Bitmap? = lru.get(key)
        override fun put(key: String, bitmap: Bitmap) {
            lru.put(key, bitmap)
        }
        override fun remove(key: String) {
            lru.remove(key)
        }
        override fun removeFile(fileId: String) = lru.snapshot().keys.filter { it.startsWith("${fileId}_") }.forEach { lru.remove(it) }
    }
}

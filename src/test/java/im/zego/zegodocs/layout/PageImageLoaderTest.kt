/*
 * Loads sample documents through ZegoDocsSDK and drives PageImageLoader over a map-backed image
 * cache. The tests check the rate each page is cached under, how type 16 documents are sampled
 * down, and which error codes reach the listeners. setUp points the SDK at the sample folder and
 * opens "report" before each test. A request only hands an image to the cache once idle() runs the
 * main looper, so each check that reads the cache comes after an idle().
 */
package im.zego.zegodocs.layout

import android.graphics.Bitmap
import android.os.Looper
import im.zego.zegodocs.DocsExample
import im.zego.zegodocs.IZegoDocsViewListener
import im.zego.zegodocs.docview.DocsViewDelegate
import im.zego.zegodocs.sdk.ZegoDocsSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The rules page images rest on: scale cap and cache key, sample size, the service's error codes. */
@RunWith(RobolectricTestRunner::class)
class PageImageLoaderTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own sample folder, cache and
     * event list.
     */
    private val dir = DocsExample.makeDocs()
    /**
     * The tests read this map to see what the loader stored, under keys of the form
     * <id>_<position>_<page>_<rate in tenths>. removeFile does nothing, so entries are never
     * dropped by file.
     */
    private val cache = object : DocsViewDelegate.ImageCache {
        val map = HashMap<String, Bitmap>()
        override fun get(key: String) = map[key]
        override fun put(key: String, bitmap: Bitmap) { map[key] = bitmap }
        override fun remove(key: String) { map.remove(key) }
        override fun removeFile(fileId: String) {}
    }
    /**
     * Holds both the loader's page callbacks and the docs listener's error codes, in arrival
     * order, so the last test can check their interleaving.
     */
    private val events = ArrayList<Any>()
    private lateinit var adapter: PageAdapter

    @Before
    fun setUp() {
        System.setProperty("zegodocs.dir", dir.path)
        open("report")
    }

    private fun open(id: String) {
        ZegoDocsSDK.loadDocument(id, null) { _, _, _, _, _ -> }
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The budget 16L shl 20 is 16,777,216 bytes, and it caps the rate in the first test.
     */
    private fun loader(id: String, docType: Int, vararg items: PageSizeConfig.Item) = PageImageLoader(id, "key", 16L shl 20).apply {
        setImageCache(cache)
        setInSampleSize(1, docType)
        adapter = PageAdapter(this).also { it.items = items.toList() }
        setAdapter(adapter)
        setListener(object : PageImageLoader.PageStateListener {
            override fun onPageUnavailable(position: Int) { events += "unavailable $position" }
            override fun onSkipped() { events += "skipped" }
        })
    }

    @Test
    fun rateIsCappedRoundedUpToEvenTenthsAndKeysTheCache() {
        val l = loader("report", 8, PageSizeConfig.SizeItem(1, 1, 1000, 1000), PageSizeConfig.SizeItem(2, 2, 500, 500))
        // Returns null because nothing is cached yet; the loaded image only reaches the cache
        // after idle().
        assertNull(l.requestImage(0, 1, 5f)) // 16 MB at 4 bytes a pixel caps 5 at 2.048 on each side: 2.2
        l.requestImage(1, 2, 1.13f) // 1.2
        idle()
        assertNotNull(cache.get("report_0_1_22"))
        // A repeat request at the same rate returns the cached bitmap itself, with no new load.
        assertSame(cache.get("report_0_1_22"), l.requestImage(0, 1, 5f))
        assertNotNull(cache.get("report_1_2_12"))
        // For the 500 x 500 page, 2.4 needs 1200 x 1200 x 4 = 5,760,000 bytes, which is under the
        // budget, so only the rounding applies.
        l.setOuterScale(2f)
        assertNull(l.requestImage(1, 2, 1.13f)) // 2.26: 2.4
        idle()
        assertNotNull(cache.get("report_1_2_24"))
    }

    @Test
    fun type16SampleSizeHalvesLargeImagesAndCompounds() {
        File(dir, "big").mkdirs()
        File(dir, "big/doc.properties").writeText("type=16")
        DocsExample.png(File(dir, "big/1.png"), 3000, 3000)
        // At 4 bytes a pixel, 3000 x 3000 is 36,000,000 bytes, 7200 x 7200 is 207,360,000 bytes
        // and its half (3600 x 3600) is 51,840,000 bytes.
        DocsExample.png(File(dir, "big/2.png"), 7200, 7200)
        open("big")
        val big = loader("big", 16, PageSizeConfig.SizeItem(1, 1, 300, 300), PageSizeConfig.SizeItem(2, 2, 400, 400), PageSizeConfig.SizeItem(1, 1, 100, 100))
        // Positions 0, 1 and 2 ask for pages 1, 2 and 1 at rate 1, which gives key suffix 10. The
        // widths read back follow the PNG files, not the item sizes.
        val widths = (0..2).map { big.requestImage(it, it % 2 + 1, 1f); idle(); cache.get("big_${it}_${it % 2 + 1}_10")!!.width }
        // 7200 x 7200 x 4 bytes: its half is still over 48 MB, so it is halved; the 3000 x 3000 page after it too
        assertEquals(listOf(3000, 3600, 1500), widths)
    }

    @Test
    fun releasedFileIsOpenedAgainMissingPagesAreUnavailable() {
        // Error codes go into the same list as the page callbacks.
        ZegoDocsSDK.addDocsViewListener("report", object : IZegoDocsViewListener {
            override fun onError(errorCode: Int) { events += errorCode }
            override fun onScroll(isScrollFinish: Boolean) {}
        })
        val l = loader("report", 8, PageSizeConfig.SizeItem(1, 1, 300, 400), PageSizeConfig.SizeItem(9, 9, 300, 400))
        ZegoDocsSDK.releaseFile("report")
        l.requestImage(0, 1, 1f) // -112: the file is opened again
        idle()
        assertNull(cache.get("report_0_1_10"))
        l.requestImage(0, 1, 1f)
        File(dir, "report/1.png").delete()
        l.requestImage(0, 1, 2f) // -113: the page's image is gone
        l.requestImage(1, 9, 1f) // -102: no page 9
        idle()
        assertNotNull(cache.get("report_0_1_10"))
        // -112 adds nothing to the list, and onSkipped never appears. -113 and -102 each reach the
        // docs listener as 2030002, followed by onPageUnavailable for their position.
        assertEquals(listOf(2030002, "unavailable 0", 2030002, "unavailable 1"), events)
    }
}

/*
 * Robolectric tests of ZegoDocsViewImpl covering loading, scrolling, flipping and stepping pages,
 * scaling, reloading, sheet switching, cache clearing and unloading. Every listener appends what
 * it reports to one seen list. check settles pending work, compares the full ordered sequence
 * logged since the last check, and then clears it. Some steps log several entries, so the expected
 * lists interleave result codes, completions, step changes, animations, size changes and errors.
 */
package im.zego.zegodocs

import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.MotionEvent
import android.widget.FrameLayout
import im.zego.zegodocs.DocsExample.Companion.drawn
import im.zego.zegodocs.DocsExample.Companion.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The view's jobs, in an activity over DocsExample's documents. */
@RunWith(RobolectricTestRunner::class)
class ZegoDocsViewImplTest {
    /**
     * Ordered log shared by every listener: load adds result codes (0 on success), and done adds
     * true or false.
     */
    private val seen = ArrayList<Any>()
    private val load = IZegoDocsViewLoadListener { seen += it }
    private val done = IZegoDocsViewScrollCompleteListener { seen += it }
    private lateinit var box: FrameLayout
    private lateinit var v: ZegoDocsViewImpl

    @Before
    fun open() {
        DocsExample.open().let { box = it.first; v = it.second }
        v.setDocsViewListener(object : IZegoDocsViewListener {
            override fun onError(errorCode: Int) { seen += "error $errorCode" }
            override fun onScroll(isScrollFinish: Boolean) {}
        })
        // Size changes are logged as old -> new, steps as page.step, and animations as their JSON.
        v.setVisibleSizeChangedListener { old, new -> seen += "$old -> $new" }
        v.setStepChangeListener { page, step -> seen += "$page.$step" }
        v.setAnimationListener { seen += it }
    }

    private fun load(id: String) {
        v.loadFile(id, "key", load)
        settle()
    }

    private fun check(vararg expected: Any) {
        settle()
        assertEquals(expected.toList(), seen)
        seen.clear()
    }

    @Test
    fun loadsScrollingDocument() {
        load("report")
        check(0)
        assertEquals(listOf(3, "report.pdf", 8, 1, 1, 1), listOf(v.getPageCount(), v.fileName, v.fileType, v.currentPage, v.currentPageAtTop, drawn(v)))
        val w = v.contentSize.width
        // The content height is two pages of w * 4 / 3 plus one of w * 3 / 4; with w = 300 that is
        // 400 + 400 + 225 = 1025.
        assertEquals(Size(w, w * 4 / 3 * 2 + w * 3 / 4), v.contentSize)
    }

    @Test
    fun loadsPptDocument() {
        load("deck")
        check(0)
        // A deck reports type 512 and starts on step 1; page 2 has no notes.
        assertEquals(listOf(3, "deck.pptx", 512, 1, 1, 1), listOf(v.getPageCount(), v.fileName, v.fileType, v.currentPage, v.currentStep, drawn(v)))
        assertEquals(listOf("Welcome", null, "Thanks"), (1..3).map { v.getPPTNotes(it) })
        assertEquals(listOf("1.png", "2.png", "3.png"), v.getThumbnailUrlList()!!.map { File(it!!).name })
    }

    @Test
    fun loadFailsOnEmptyUnknownAndPagelessIds() {
        for (id in listOf("", "nope", "empty")) load(id)
        // Codes in load order: empty id 2000002, unknown id 2030001, no pages 2000001. Nothing is
        // left loaded afterwards.
        check(2000002, 2030001, 2000001)
        assertEquals(listOf(0, "", 0), listOf(v.getPageCount(), v.fileName, drawn(v)))
    }

    @Test
    fun flipsAndScrollsWithinTheDocument() {
        load("report")
        v.flipPage(3, done)
        v.flipPage(9, done)
        // Flipping to page 3 completes, while page 9 is out of range and reports false. Afterwards
        // currentPage is 3 while page 2 is at the top.
        check(0, true, false)
        assertEquals(listOf(3, 2), listOf(v.currentPage, v.currentPageAtTop))
        v.scrollTo(0.5f, done)
        // A percent above 1 is refused.
        v.scrollTo(1.5f, done)
        check(true, false)
        assertEquals(listOf(0.5f, 2, 2, 2), listOf(v.getVerticalPercent(), v.currentPage, v.currentPageAtTop, drawn(v)))
        // The first pixel row lies on page 1 and the last on page 3.
        assertEquals(listOf(1, 3), listOf(v.getPageIndex(0), v.getPageIndex(v.contentSize.height - 1)))
    }

    @Test
    fun aHandScrollMovesThePositionAndReloadKeepsIt() {
        load("report")
        repeat(3) { // a finger drags up from the bottom, three times: the list ends at the last page
            val t = SystemClock.uptimeMillis()
            for ((i, y) in listOf(400f, 300f, 200f, 100f, 10f, 10f).withIndex()) {
                val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 5) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, action, 100f, y, 0))
            }
            settle()
        }
        // Fully scrolled down: content height less view height, divided by content height.
        val percent = (v.contentSize.height - v.height).toFloat() / v.contentSize.height
        assertEquals(listOf(percent, 3, 2), listOf(v.getVerticalPercent(), v.currentPage, v.currentPageAtTop))
        v.reloadFile(load)
        // The first 0 is from the initial load, which was not checked until now; the second is the
        // reload, which keeps the position.
        check(0, 0)
        assertEquals(listOf(percent, 3, 2), listOf(v.getVerticalPercent(), v.currentPage, v.currentPageAtTop))
    }

    @Test
    fun pagesBiggerThanTheOldCacheShowAndTheLooperGoesIdle() {
        val dir = File(System.getProperty("zegodocs.dir"), "scan")
        dir.mkdirs()
        File(dir, "doc.properties").writeText("name=scan.pdf\ntype=8")
        for (page in 1..2) DocsExample.png(File(dir, "$page.png"), 1240, 1754) // 4.3 MB a page in RGB_565
        val looper = shadowOf(Looper.getMainLooper())
        fun drains(): Boolean { // settle() would never end while pages are asked for again and again
            // True once no task is due, after running at most 1000 tasks one at a time.
            repeat(1000) { if (looper.nextScheduledTaskTime == Duration.ZERO) return true else looper.runOneTask() }
            return false
        }
        v.loadFile("scan", "key", load)
        assertTrue(drains())
        v.scrollTo(0.25f, done) // the end of page 1 and the start of page 2
        assertTrue(drains())
        // Both pages around 0.25 are drawn once the queue drains.
        check(0, true)
        assertEquals(2, drawn(v))
    }

    @Test
    fun stepsThroughPptPages() {
        load("deck")
        repeat(3) { v.nextStep(done) }
        v.previousStep(done)
        // From 1.1, next gives 1.2, then 1.3, then 2.1 after page 1's last step, and previous
        // returns to 1.3. Each step logs a completion, a step change and its animation JSON.
        check(0, true, "1.2", """{"page":1,"step":2}""", true, "1.3", """{"page":1,"step":3}""", true, "2.1", """{"page":2,"step":1}""",
            true, "1.3", """{"page":1,"step":3}""")
        v.flipPage(3, 2, done)
        v.flipPage(2, 2, done)
        v.nextStep(done)
        v.playAnimation("""{"page":1,"step":2}""")
        // Flipping to page 2 step 2 and stepping past 3.2 are both refused. playAnimation then
        // moves to 1.2 and logs only the step change.
        check(true, "3.2", """{"page":3,"step":2}""", false, false, "1.2")
        assertEquals(listOf(1, 2, 1), listOf(v.currentPage, v.currentStep, drawn(v)))
    }

    @Test
    fun scalesAndPinchesUpToTheCap() {
        load("report")
        // Scale 2 halves each visible dimension, and the pinch ends at a third.
        val full = v.getVisibleSize()!!
        val part = { k: Int -> Size(full.width / k, full.height / k) }
        v.scaleDocsView(2f, 0f, 0f)
        check(0, "$full -> ${part(2)}")
        v.scaleDocsView(1f, 0f, 0f)
        DocsExample.pinch(v)
        check("${part(2)} -> ${part(3)}") // the scale ends once, after the pinch
    }

    @Test
    fun reloadsAndFollowsSizeChanges() {
        load("report")
        v.scrollTo(0.5f, done)
        val old = Size(v.width, v.height)
        v.reloadFile(load)
        box.layoutParams = FrameLayout.LayoutParams(240, 300)
        // Logged in order: the initial load, the scroll, the reload, then one size change from the
        // old size to 240x300. The content width follows the new size and the 0.5 position stays.
        check(0, true, 0, "$old -> 240x300")
        assertEquals(listOf(240, 0.5f, Size(240, 300)), listOf(v.contentSize.width, v.getVerticalPercent(), v.getVisibleSize()))
    }

    @Test
    fun switchesSheets() {
        load("budget")
        assertEquals(listOf("Q1", "Q2"), v.getSheetNameList())
        assertEquals(2, v.getPageCount())
        v.switchSheet(1, load)
        v.switchSheet(5, load)
        // Sheet 1 loads with one page, while sheet 5 does not exist and reports 2000002.
        check(0, 0, 2000002)
        assertEquals(listOf(1, 1), listOf(v.getPageCount(), drawn(v)))
    }

    @Test
    fun clearsCacheUnloadsAndRefusesReloadAfter() {
        load("report")
        File(System.getProperty("zegodocs.dir"), "report/1.png").delete()
        // With a page image gone, clearing the cache reports 2030002 and no page is drawn.
        v.clearCache()
        check(0, "error 2030002")
        assertEquals(0, drawn(v))
        v.unloadFile()
        // After unloading, reload has nothing to load and reports 2000002.
        v.reloadFile(load)
        check(2000002)
        assertEquals(listOf(0, 0), listOf(v.getPageCount(), v.childCount))
        v.loadFile("budget", "key", load)
        // Unloading before the load answers turns that load into 2000002 and leaves no child
        // views.
        v.unloadFile() // before the service answers
        check(2000002)
        assertEquals(listOf(0, 0), listOf(v.getPageCount(), v.childCount))
    }

    @Test
    fun aPosterImageThatComesLaterIsDrawnOnTheNextRequest() {
        val image = File(System.getProperty("zegodocs.dir"), "poster/1.png")
        v.loadFile("poster", "key", load)
        image.delete() // not there yet when its pieces are asked for
        check(0, "error 2030002")
        // Once the image exists, clearing the cache lets the next request draw it.
        DocsExample.png(image, 100, 4000)
        v.clearCache()
        settle()
        assertEquals(1, drawn(v))
    }
}

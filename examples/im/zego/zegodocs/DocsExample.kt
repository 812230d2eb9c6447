// Example: ZegoDocsViewImpl in an activity under Robolectric, on documents made here.
// mvn -q test-compile exec:java -Dexec.mainClass=im.zego.zegodocs.DocsExample
package im.zego.zegodocs

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/**
 * One test walks ZegoDocsViewImpl through a fixed script. After each call, show() settles the
 * looper and prints the view's page, step, sizes and number of drawn images.
 */
@RunWith(RobolectricTestRunner::class)
class DocsExample {
    @Test
    fun run() {
        val (box, v) = open()
        // The same listeners are reused by every load, flip and scroll, so each printed callback
        // follows the call that caused it.
        val loaded = IZegoDocsViewLoadListener { println("  load listener: $it") }
        val done = IZegoDocsViewScrollCompleteListener { println("  scroll listener: $it") }
        // Only errors are printed, and scroll progress is ignored.
        v.setDocsViewListener(object : IZegoDocsViewListener {
            override fun onError(errorCode: Int) = println("  onError $errorCode")
            override fun onScroll(isScrollFinish: Boolean) {}
        })
        v.setVisibleSizeChangedListener { old, new -> println("  visible size $old -> $new") }
        v.setStepChangeListener { page, step -> println("  step change: page $page step $step") }
        v.setAnimationListener { println("  animation info $it") }
        // Prints the label, runs the block, then settles and prints the state, so each state line
        // reflects the state after posted work has run.
        fun call(what: String, block: () -> Unit) {
            println(what)
            block()
            show(v)
        }
        // "" and "nope" have no folder, "empty" has properties but no pages, and "report" has
        // three pages.
        for (id in listOf("", "nope", "empty", "report")) call("loadFile('$id')") { v.loadFile(id, null, loaded) }
        // "report" has three pages, so page 9 is beyond the end.
        call("flipPage(3), flipPage(9)") { v.flipPage(3, done); v.flipPage(9, done) }
        // 1.5 lies outside the 0 to 1 range of a scroll fraction.
        call("scrollTo(0.5), scrollTo(1.5)") { v.scrollTo(0.5f, done); v.scrollTo(1.5f, done) }
        println("  page info ${v.currentPageInfo}, page at y 500: ${v.getPageIndex(500)}, aspect ${v.aspectRadio}")
        println("  notes ${v.getPPTNotes(1)}, thumbnails ${v.getThumbnailUrlList()}, sheets ${v.getSheetNameList()}")
        call("scaleDocsView(2, 40, 0)") { v.scaleDocsView(2f, 40f, 0f) }
        // The scale is reset and settled first, so the pinch starts from 1x.
        call("scaleDocsView(1, 0, 0), then a pinch: fingers 40 px apart spread to 120 px") { v.scaleDocsView(1f, 0f, 0f); settle(); pinch(v) }
        // The new layout params shrink the box, and show() then settles the resulting layout.
        call("reloadFile, then the box shrinks to 240 x 300") { v.reloadFile(loaded); settle(); box.layoutParams = FrameLayout.LayoutParams(240, 300) }
        call("clearCache") { v.clearCache() }
        // Deletes page 2's image from the documents folder before the cache is cleared.
        call("report/2.png deleted, clearCache") { File(System.getProperty("zegodocs.dir"), "report/2.png").delete(); v.clearCache() }
        // "budget" has sheet Q1 with two pages and sheet Q2 with one.
        call("loadFile('budget')") { v.loadFile("budget", "key", loaded) }
        println("  sheets ${v.getSheetNameList()}")
        // "budget" has only two sheets, so 5 is beyond them.
        call("switchSheet(1), switchSheet(5)") { v.switchSheet(1, loaded); v.switchSheet(5, loaded) }
        // "poster" is a single 100x4000 page, far taller than the view.
        call("loadFile('poster')") { v.loadFile("poster", "key", loaded) }
        call("scrollTo(0.48)") { v.scrollTo(0.48f, done) }
        // "deck" has steps 3, 1 and 2 per page and notes on pages 1 and 3 only.
        call("loadFile('deck')") { v.loadFile("deck", "key", loaded) }
        println("  notes 1 '${v.getPPTNotes(1)}', 2 '${v.getPPTNotes(2)}', thumbnails ${v.getThumbnailUrlList()?.map { File(it!!).name }}")
        // Page 1 has three steps, so three nextStep calls reach its end before previousStep.
        call("nextStep x 3, previousStep") { repeat(3) { v.nextStep(done) }; v.previousStep(done) }
        call("flipPage(3, 2), flipPage(2, 2), nextStep, scrollTo(1.5)") { v.flipPage(3, 2, done); v.flipPage(2, 2, done); v.nextStep(done); v.scrollTo(1.5f, done) }
        println("  page info ${v.currentPageInfo}, page at y 500: ${v.getPageIndex(500)}")
        call("playAnimation({page 1, step 2})") { v.playAnimation("{\"page\":1,\"step\":2}") }
        call("unloadFile, reloadFile, clearCache") { v.unloadFile(); v.reloadFile(loaded); v.clearCache() }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(DocsExample::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }

        /** An activity holding a box holding the view, over documents made in a new zegodocs.dir. */
        fun open(): Pair<FrameLayout, ZegoDocsViewImpl> {
            // Each call makes a new folder and sets the property before the view is created.
            System.setProperty("zegodocs.dir", makeDocs().path)
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val box = FrameLayout(activity)
            val view = ZegoDocsViewImpl(activity)
            activity.setContentView(box)
            box.addView(view)
            // Settles so the view is laid out inside the box before it is returned.
            settle()
            return box to view
        }

        /** report.pdf (3 pages), budget.xlsx (sheets Q1, Q2), poster.png (one tall page), deck.pptx (3 pages with steps, notes), empty. */
        fun makeDocs(): File {
            val dir = Files.createTempDirectory("zegodocs").toFile()
            // Writes the folder, its doc.properties and one PNG per page at the given relative
            // path, creating subfolders such as Q1 as needed.
            fun doc(id: String, props: String, vararg pages: Pair<String, IntArray>) {
                File(dir, id).mkdirs()
                File(dir, "$id/doc.properties").writeText(props)
                for ((path, wh) in pages) png(File(dir, "$id/$path").also { it.parentFile.mkdirs() }, wh[0], wh[1])
            }
            // 300x400 for portrait pages and 400x300 for landscape pages.
            val a4 = intArrayOf(300, 400)
            val wide = intArrayOf(400, 300)
            doc("report", "name=report.pdf\ntype=8", "1.png" to a4, "2.png" to a4, "3.png" to wide)
            doc("budget", "name=budget.xlsx\ntype=4", "Q1/1.png" to wide, "Q1/2.png" to wide, "Q2/1.png" to wide)
            doc("poster", "name=poster.png\ntype=16", "1.png" to intArrayOf(100, 4000))
            doc("deck", "name=deck.pptx\ntype=512\nsteps=3,1,2\nnote.1=Welcome\nnote.3=Thanks", "1.png" to wide, "2.png" to wide, "3.png" to wide)
            // This document gets properties but no page images.
            doc("empty", "name=empty.pdf\ntype=8")
            return dir
        }

        /** A grey 8-bit PNG. */
        fun png(file: File, w: Int, h: Int) {
            // Each row is a filter byte of 0 followed by w bytes of 0x80. For w=300 and h=400,
            // that is 301*400 = 120400 bytes.
            val raw = ByteArray((w + 1) * h) { if (it % (w + 1) == 0) 0 else 0x80.toByte() }
            // DeflaterOutputStream writes zlib-format data, which is what the PNG IDAT chunk
            // holds.
            val idat = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(raw) } }.toByteArray()
            DataOutputStream(file.outputStream()).use { out ->
                out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
                // IHDR holds width and height, then bit depth 8 and colour type 0 (greyscale),
                // then compression, filter and interlace methods of 0.
                for ((type, data) in listOf("IHDR" to ByteArrayOutputStream().also { DataOutputStream(it).run { writeInt(w); writeInt(h); write(byteArrayOf(8, 0, 0, 0, 0)) } }.toByteArray(),
                        "IDAT" to idat, "IEND" to ByteArray(0))) {
                    // The PNG CRC covers the chunk type and data but not the length.
                    val crc = CRC32().apply { update(type.toByteArray()); update(data) }
                    // Each chunk is written as its length, type, data and CRC, in that order.
                    out.writeInt(data.size); out.write(type.toByteArray()); out.write(data); out.writeInt(crc.value.toInt())
                }
            }
        }

        /** Runs the main looper (service answers, deferred reloads, layout) and lets region decodes finish. */
        fun settle() = repeat(8) {
            // Eight rounds advance the looper 1200 ms in all, and the short real sleeps let other
            // threads finish their work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
            Thread.sleep(20)
        }

        /**
         * Counts ImageViews anywhere under v that hold a bitmap.
         */
        fun drawn(v: View): Int = when (v) {
            is ImageView -> if ((v.drawable as? BitmapDrawable)?.bitmap != null) 1 else 0
            is ViewGroup -> (0 until v.childCount).sumOf { drawn(v.getChildAt(it)) }
            else -> 0
        }

        fun show(v: ZegoDocsViewImpl) = settle().also { println("  '${v.fileName}' type ${v.fileType}: page ${v.currentPage} (top ${v.currentPageAtTop}) of ${v.getPageCount()}, " +
                "step ${v.currentStep}, content ${v.contentSize}, visible ${v.getVisibleSize()}, percent ${v.getVerticalPercent()}, drawn ${drawn(v)}") }

        /** Two fingers at x 100 and 140 spread to 60 and 180 (a 3x pinch). */
        fun pinch(v: View) {
            fun send(action: Int, vararg xs: Float) {
                // Pointer ids are 0 up to n-1, and all pointers sit at y 100.
                val p = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
                val c = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 100f; pressure = 1f; size = 1f } }
                val t = SystemClock.uptimeMillis()
                // The down time equals the event time, and no meta state, buttons or edge flags
                // are set.
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs.size, p, c, 0, 0, 1f, 1f, 0, 0, 0, 0))
            }
            send(MotionEvent.ACTION_DOWN, 100f)
            // Pointer index 1 goes in the action's index bits, shifted by 8.
            send(MotionEvent.ACTION_POINTER_DOWN or (1 shl 8), 100f, 140f)
            // The fingers move from 40 px apart to 120 px apart, a ratio of 3.
            send(MotionEvent.ACTION_MOVE, 60f, 180f)
            // The second pointer lifts first, and the first pointer ends the gesture with
            // ACTION_UP.
            send(MotionEvent.ACTION_POINTER_UP or (1 shl 8), 60f, 180f)
            send(MotionEvent.ACTION_UP, 60f)
        }
    }
}

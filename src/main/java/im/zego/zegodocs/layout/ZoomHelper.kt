package im.zego.zegodocs.layout

import android.graphics.Matrix
import android.view.MotionEvent
import im.zego.zegodocs.ZegoDocsViewImpl
import kotlin.math.hypot

/** The view's zoom: scale from 1 to PageSizeConfig's cap, and how far the scaled document's top-left lies left of and above the view's. */
class ZoomHelper(private val view: ZegoDocsViewImpl) {
    private var scale = 1f
    private var transX = 0f
    private var transY = 0f
    private var width = 0
    private var height = 0
    private var span = 0f
    private val draw = Matrix()
    private val touch = Matrix()

    fun getScale() = scale
    fun getDrawMatrix() = draw
    fun getTouchMatrix() = touch

    fun setViewSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        setScale(scale, transX, transY)
    }

    fun setScale(scale: Float, transX: Float, transY: Float) {
        this.scale = scale.coerceIn(1f, PageSizeConfig.maxScale)
        this.transX = transX.coerceIn(0f, width * (this.scale - 1))
        this.transY = transY.coerceIn(0f, height * (this.scale - 1))
        draw.setScale(this.scale, this.scale)
        draw.postTranslate(-this.transX, -this.transY)
        draw.invert(touch)
        view.invalidate()
    }

    /** A pinch (two pointers) scales the view through scaleDocsView, keeping the point between the fingers in place. */
    fun onTouchEvent(event: MotionEvent) {
        if (event.pointerCount < 2 || event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
            span = 0f
            return
        }
        val s = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
        if (span > 0f) {
            val fx = (event.getX(0) + event.getX(1)) / 2
            val fy = (event.getY(0) + event.getY(1)) / 2
            val k = (scale * s / span).coerceIn(1f, PageSizeConfig.maxScale) / scale
            view.scaleDocsView(scale * k, (fx + transX) * k - fx, (fy + transY) * k - fy)
        }
        span = s
    }
}

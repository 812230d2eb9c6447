package im.zego.zegodocs

import android.util.Size

interface IZegoDocsViewListener {
    fun onError(errorCode: Int)
    fun onScroll(isScrollFinish: Boolean)
}

fun interface IZegoDocsViewLoadListener {
    fun onLoadFile(errorCode: Int)
}

fun interface IZegoDocsViewScrollCompleteListener {
    fun onScrollComplete(result: Boolean)
}

fun interface IZegoDocsViewCurrentStepChangeListener {
    fun onStepChange(page: Int, step: Int)
}

/** Told of each local page or step change of a PPT, as the info playAnimation takes elsewhere. */
fun interface IZegoDocsViewAnimationListener {
    fun onPlayAnimation(animationInfo: String)
}

fun interface IZegoDocsViewVisibleSizeChangedListener {
    fun onVisibleSizeChanged(oldSize: Size, newSize: Size)
}

package im.zego.zegodocs.layout

object ScrollSettings {
    /** Told where a scrolling document stands after each scroll by hand. */
    fun interface Callback {
        fun onScrolled(verticalPercent: Float)
    }
}

package im.zego.zegodocs

import android.os.Handler
import android.os.Looper
import android.os.Message

/** Runs the reloads reloadFile queues: each queued load listener goes to reloadFileInner. */
internal class MainHandler(private val view: ZegoDocsViewImpl, looper: Looper) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        if (msg.what != view.reloadMessage) return
        val queued = ArrayList(view.loadListeners)
        view.loadListeners.clear()
        queued.forEach { view.reloadFileInner(it) }
        view.reloading = false
    }
}

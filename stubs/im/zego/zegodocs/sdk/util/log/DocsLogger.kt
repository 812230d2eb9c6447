// Stands in for the document service core's logger (not served): lines go to android.util.Log.
package im.zego.zegodocs.sdk.util.log

import android.util.Log

object DocsLogger {
    fun info(key: String, method: String, line: Int, fileId: String?, msg: String) = Log.i(key, "$method:$line [$fileId] $msg")
    fun error(key: String, method: String, line: Int, fileId: String?, msg: String) = Log.e(key, "$method:$line [$fileId] $msg")
    fun log(key: String, method: String, line: Int, fileId: String?, msg: String) = Log.d(key, "$method:$line [$fileId] $msg")
    fun log(tag: String, msg: String) = Log.d(tag, msg)
}

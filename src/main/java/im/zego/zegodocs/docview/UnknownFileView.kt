package im.zego.zegodocs.docview

import android.content.Context

/** The delegate while no file (or a file of an unknown type) is loaded: DocsViewDelegate's failure answers. */
class UnknownFileView(context: Context) : DocsViewDelegate(context, "", 0, null)

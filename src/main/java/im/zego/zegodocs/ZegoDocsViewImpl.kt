/*
 * A FrameLayout that shows one document loaded through ZegoDocsSDK and hands nearly all document
 * work to a delegate held in currentView. That delegate is UnknownFileView until a load succeeds,
 * then a ScrollDelegate or PptDelegate chosen from the document type the SDK reports. loadFile
 * fixes the SDK split size, registers a forwarding listener and starts the SDK load. Its callback
 * builds the delegate, copies in the listeners stored so far, and posts the delegate's load and
 * child-view swap to the main looper. Zoom runs through ZoomHelper: its draw matrix is applied
 * when drawing, its touch matrix maps touch events, and a debounced message reports the final
 * scale to scrolling delegates.
 */
package im.zego.zegodocs

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import im.zego.zegodocs.docview.DocsViewDelegate
import im.zego.zegodocs.docview.PptDelegate
import im.zego.zegodocs.docview.ScrollDelegate
import im.zego.zegodocs.docview.UnknownFileView
import im.zego.zegodocs.layout.PageSizeConfig
import im.zego.zegodocs.layout.ScrollSettings
import im.zego.zegodocs.layout.ZoomHelper
import im.zego.zegodocs.sdk.ErrorCodes
import im.zego.zegodocs.sdk.ZegoDocsSDK
import im.zego.zegodocs.sdk.ZegoSize
import im.zego.zegodocs.sdk.util.log.DocsLogger
import im.zego.zegodocs.sdk.model.ZegoDocsViewPage
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONException

class ZegoDocsViewImpl : FrameLayout {

  /**
   * Listeners are kept here as well as on the delegate, because loadFile builds a new delegate on
   * every successful load and passes these stored values to it.
   */
  private var docsViewListener: IZegoDocsViewListener? = null
  private var scrollCompleteListener: IZegoDocsViewScrollCompleteListener? = null
  private var stepChangeListener: IZegoDocsViewCurrentStepChangeListener? = null
  private var animationListener: IZegoDocsViewAnimationListener? = null
  private var visibleSizeListener: IZegoDocsViewVisibleSizeChangedListener? = null
  private var whiteboardId: Long = 0
  private var fileId: String? = null

  private val sdk: ZegoDocsSDK = ZegoDocsSDK.getInstance()

  /**
   * 业务接口回调监听列表
   */
  internal val loadListeners: MutableList<IZegoDocsViewLoadListener?> = ArrayList()

  /**
   * 判断文件是否处于解析中状态
   */
  internal var reloading: Boolean = false

  /**
   * What code reloadFile sends to mainHandler; the listener is appended to loadListeners first,
   * and unloadFile clears both the list and any queued message.
   */
  internal val reloadMessage = 1
  private val pendingMessage = 2
  private val tag = "ZegoDocsView"

  /**
   * Shared placeholder delegate: loadFile and unloadFile reset currentView to this same instance,
   * and reloadFileInner treats it as nothing loaded.
   */
  private val unknownFileView = UnknownFileView(context)
  private var currentView: DocsViewDelegate = unknownFileView

  /**
   * Bound to the main looper, so work posted here, including the delegate load from the SDK
   * callback in loadFile, runs on the UI thread whatever thread the callback used.
   */
  private val mainHandler: MainHandler = MainHandler(this, Looper.getMainLooper())

  /**
   * Read only by dispatchTouchEvent: when false, gestures are not fed to ZoomHelper for scrolling
   * documents and multi-pointer events are swallowed for PPT documents; scaleDocsView still
   * scales.
   */
  private var scaleEnabled = true
  var isScaleEnable: Boolean
    get() {
      return this.scaleEnabled
    }
    set(enable) {
      scaleEnabled = enable
    }

  var associatedWhiteboardID: Long
    get() {
      return this.whiteboardId
    }
    set(whiteboardID) {
      DocsLogger.info("KEY_DOCSVIEW", "setAssociatedWhiteboardID()", 112, this.fileID, "whiteboardID = $whiteboardID")
      this.whiteboardId = whiteboardID
    }

  val fileID: String?
    get() {
      return this.fileId
    }


  /**
   * Created lazily in applyScale on the looper of the view's attached handler; it delivers the
   * debounced scale-end message to ScaleCallback.
   */
  private var scaleHandler: Handler? = null

  /**
   * Registered with the SDK per file ID in loadFile and removed in unloadFile; it reads
   * docsViewListener at call time, so replacing that listener needs no re-registration.
   */
  private val listenerProxy = object : IZegoDocsViewListener {
    override fun onError(errorCode: Int) {
      docsViewListener?.onError(errorCode)
    }

    override fun onScroll(isScrollFinish: Boolean) {
      docsViewListener?.onScroll(isScrollFinish)
    }
  }

  private val zoomHelper = ZoomHelper(this)

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  /**
   * Prefers the parent's size, then this view's own size, and falls back to the SDK split size
   * when either side is 0. Example: a parent measured 1080x0 before layout yields sdk.splitSize.
   */
  private val containerSize: ZegoSize
    get() {
      return (this.parentSize ?: ZegoSize(width, height)).takeIf {
        it.width != 0 && it.height != 0
      } ?: sdk.splitSize
    }

  private val outerSize: ZegoSize
    get() = this.containerSize

  /**
   * Non-null whenever the parent is a View, even a zero-sized one, so this view's own width and
   * height are consulted only when there is no View parent.
   */
  private val parentSize: ZegoSize?
    get() {
      (parent as? View)?.let { view ->
        return ZegoSize(view.width, view.height)
      }
      return null
    }

  /**
   * 开发者设置缩放比例上限
   */
  private fun setContentMaxScaleFactor(factor: Float) {
    PageSizeConfig.setMaxScaleFactor(factor)
  }

  /**
   * @param scaleFactor 缩放比例
   * @param transX      文档左上角x坐标偏移量
   * @param transY      文档左上角y坐标偏移量
   */

  private fun applyScale(scaleFactor: Float, transX: Float, transY: Float) {
    // Only scrolling documents get a scale-end notice, and only when the factor differs from
    // ZoomHelper's current scale. The View handler is null while detached; then nothing is
    // scheduled, but the scale below is still applied.
    if (currentView is ScrollDelegate && zoomHelper.getScale() != scaleFactor) {
      // 缩放停止一个点击超时后，再通知文档视图最终的缩放比例
      handler?.let {
        if (scaleHandler == null) {
          scaleHandler = Handler(it.looper, ScaleCallback())
        }
        // Removing the pending message before reposting restarts the wait on each call. Example:
        // with a 100 ms tap timeout, calls at 0, 50 and 120 ms yield one onScaleEnd at about 220
        // ms.
        scaleHandler?.removeMessages(scaleMessageWhat)
        scaleHandler?.sendMessageAtTime(Message.obtain().apply {
          obj = this@ZegoDocsViewImpl
          what = scaleMessageWhat
        }, SystemClock.uptimeMillis() + ViewConfiguration.getTapTimeout())
      }
    }
    // The check above reads the scale before this update, so a call with the current factor
    // schedules nothing.
    zoomHelper.setScale(scaleFactor, transX, transY)
  }

  /**
   * Reports 2000002 without reloading when nothing is loaded or the delegate is scrolling;
   * otherwise the delegate reloads at the current outer size. reloading is set to true in every
   * case and is not cleared here.
   */
  internal fun reloadFileInner(listener: IZegoDocsViewLoadListener?) {
    val isScrolling = currentView.isScrolling()
    val outerSize = outerSize
    DocsLogger.info("KEY_DOCSVIEW", "reloadFileInner()", 600, fileID, "isScrolling():$isScrolling, outerSize = $outerSize, listener = $listener")
    reloading = true
    if (currentView is UnknownFileView) {
      // 当文件不存在或者无法加载，不应该调用reload
      DocsLogger.error("KEY_ERROR", "reloadFileInner()", 606, "", "reload failed:2000002, is UnknownFile")
      listener?.onLoadFile(2000002)
    } else if (!isScrolling) {
      currentView.reload(outerSize, listener)
    } else {
      DocsLogger.error("KEY_ERROR", "reloadFileInner()", 616, "", "reload failed:2000002, is scrolling")
      listener?.onLoadFile(2000002)
    }
  }


  fun clearCache() {
    DocsLogger.info("KEY_DOCSVIEW", "clearCache()", 749, fileID, "")
    currentView.clearCache()
  }

  /**
   * Children are drawn through ZoomHelper's draw matrix, so the scale and offset set by applyScale
   * or pinch gestures change only drawing; touch coordinates are mapped separately in
   * dispatchTouchEvent.
   */
  override fun dispatchDraw(canvas: Canvas) {
    canvas.concat(zoomHelper.getDrawMatrix())
    super.dispatchDraw(canvas)
  }

  /**
   * MotionEvent.transform changes the event in place. For PPT documents the mapped event reaches
   * the children, and when scaling is disabled multi-pointer events are consumed and go no
   * further.
   */
  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    (currentView as? PptDelegate)?.let {
      event.transform(zoomHelper.getTouchMatrix())
      if (!isScaleEnable and (event.pointerCount > 1)) {
        return true
      }
      return super.dispatchTouchEvent(event)
    } ?: run {
      // For scrolling documents the delegate and ZoomHelper see the raw screen coordinates; only
      // the children get the mapped event. With UnknownFileView the event passes through
      // unchanged.
      return (currentView as? ScrollDelegate)?.let {
        it.handleTouchEvent(event)
        if (isScaleEnable) {
          zoomHelper.onTouchEvent(event)
        }
        event.transform(zoomHelper.getTouchMatrix())
        super.dispatchTouchEvent(event)
      } ?: run {
        super.dispatchTouchEvent(event)
      }
    }
  }

  fun flipPage(targetPage: Int, targetStep: Int, flipListener: IZegoDocsViewScrollCompleteListener?) {
    DocsLogger.info("KEY_DOCSVIEW", "flipPage()", 197, this.fileID, "targetPage = $targetPage, targetStep = $targetStep, flipListener = $flipListener")
    currentView.flipToStep(targetPage, targetStep, flipListener)
  }

  fun flipPage(targetPage: Int, flipListener: IZegoDocsViewScrollCompleteListener?) {
    DocsLogger.info("KEY_DOCSVIEW", "flipPage()", 175, this.fileID, "targetPage = $targetPage, flipListener = $flipListener")
    currentView.flipPage(targetPage, flipListener)
  }

  /**
   * @return 文档的原始宽高比
   */
  val aspectRadio: Float
    get() = currentView.getAspectRatio()

  /**
   * 获取文档内容大小
   */
  val contentSize: Size
    get() = currentView.getContentSize()

  /**
   * 获取当前显示的页码
   *
   * @return 当前滚动的页码
   */
  val currentPage: Int
    get() = currentView.getCurrentPage()

  /**
   * 获取当前ScrollView中位于顶部的页码
   *
   * @return 当前位于顶部的页码
   */
  val currentPageAtTop: Int
    get() = currentView.getCurrentPageAtTop()

  /**
   * 获取当前显示的页码和页面坐标大小
   *
   * @return 与页面底图大小等价的ZegoDocsViewPage对象
   */
  val currentPageInfo: ZegoDocsViewPage
    get() = (currentView as? PptDelegate)?.let {
      // PPT pages are treated as stacked view-sized slots. Example: page 3 in an 800x500 view
      // gives RectF(0, 1000, 800, 1500).
      val pageNum = currentPage
      return ZegoDocsViewPage().apply {
        setRect(RectF(0f, (pageNum - 1) * height.toFloat(), width.toFloat(), ((pageNum - 1) * height + height).toFloat()))
      }
    } ?: let {
      return currentView.getCurrentPageInfo()
    }

  /**
   * 获取当前ppt页的当前步数，其他文档为1
   * @return
   */
  val currentStep: Int
    get() = (currentView as? PptDelegate)?.getCurrentStep() ?: 1

  /**
   * 通过 loadFile接口中获取的fileName字段值
   *
   * @return 返回文档名
   */
  val fileName: String
    get() = currentView.getFileName()

  /**
   * 获取文档类型
   * docType列表参考：[ZegoDocsViewConstants]
   *
   * @return int
   */
  val fileType: Int
    get() = currentView.getFileType()

  fun getPPTNotes(page: Int): String? = currentView.getPPTNotes(page)

  /**
   * 获取文档的总页数
   *
   * @return 文档的总页数
   */
  fun getPageCount(): Int = currentView.getPageCount()

  /**
   * 获取经过某个高度处位于视口中的业务页码
   * @param verticalOffset 页面垂直方向坐标
   * @return 位于verticalOffset处的业务页码
   */
  fun getPageIndex(verticalOffset: Int): Int = currentView.getPageIndex(verticalOffset)

  /**
   * 获取当前加载的Excel文件(仅限Excel)所有的sheet名称
   *
   * @return xls文件的所有sheet名称列表
   */
  fun getSheetNameList(): ArrayList<String>? = currentView.getSheetNameList()

  /**
   * 获取PPTX所有页面的缩略图地址
   *
   * @return pptx所有页面的缩略图地址
   */
  fun getThumbnailUrlList(): ArrayList<String?>? = currentView.getThumbnailUrlList()

  /**
   * @return 当前左上角在文档内容总高度中的纵向的百分比
   */
  fun getVerticalPercent(): Float = currentView.getVerticalPercent()

  /**
   * 获取在当前View显示上下文文档内容可见宽高
   *
   * @return 当前View显示上下文文档内容可见宽高
   */
  fun getVisibleSize(): Size? = currentView.getVisibleSize()

  /**
   * 加载文件，获取文件基本信息，转码服务准备就绪后会触发转码回调
   *
   * @param fileID         文件id
   * @param authKey        房间token
   * @param listener       文件加载回调
   */
  fun loadFile(fileID: String?, authKey: String?, listener: IZegoDocsViewLoadListener?) {
    // authKey is written out only when blank; any other value is logged as "***".
    DocsLogger.info("KEY_DOCSVIEW", "loadFile()", 419, this.fileID, "fileId = $fileID, authKey = ${if (authKey.isNullOrBlank()) authKey else "***"}" +
            ",visible = ${visibility == View.VISIBLE},isAttached:${isAttachedToWindow},listener = $listener")
    // The fileID check comes before the listener check, so an empty fileID with a listener gets
    // 2000002, while a null listener ends the call with only a log line.
    if (fileID.isNullOrEmpty()) {
      DocsLogger.log(tag, "loadFile() call failed, invalid parameter: fileID")
      listener?.onLoadFile(2000002)
      return
    }
    if (listener == null) {
      DocsLogger.log(tag, "loadFile() call failed, invalid parameter: listener")
      return
    }
    val splitSize = sdk.splitSize
    val size = parentSize ?: ZegoSize(width, height)
    DocsLogger.info("KEY_DOCSVIEW", "loadFile()", 435, "", "size=$size")
    // The first branch uses a measured size, the second keeps an existing positive split size, and
    // the last falls back to the screen size. Example: a 0x0 view with split size 0x0 gets the
    // screen size.
    when {
      size.width > 0 && size.height > 0 -> {
        sdk.setSplitSize(size.width, size.height)
      }
      splitSize.width > 0 && splitSize.height > 0 -> {}
      else -> {
        context.let {
          val pageSize = PageSizeConfig.getScreenSize(it)
          sdk.setSplitSize(pageSize.width, pageSize.height)
          DocsLogger.info("KEY_ERROR", "loadFile()", 424, "", "can't get valid view size, use screenSize instead: $pageSize")
        }
      }
    }

    // Set before the SDK call so the load callback can see, through this.fileID, whether
    // unloadFile ran in between.
    this.fileId = fileID
    // The view is reset to the unknown-file view until the SDK answers. Until then,
    // reloadFileInner fails with 2000002.
    currentView = unknownFileView
    var token = authKey
    // 未提供authKey时使用默认占位值
    if (authKey.isNullOrBlank()) {
      token = "123"
    }
    // Registers the proxy before loading, so errors raised during the load already reach
    // docsViewListener.
    sdk.addDocsViewListener(fileID, listenerProxy)
    sdk.loadDocument(fileID, token) { seq, errCode, docType, fileName, subFiles ->
      DocsLogger.info("KEY_DOCSVIEW", "load()", 822, this.fileID,
              "SDK load callback :seq:${seq},errCode:$errCode docType:$docType fileName:$fileName subFiles.size:${subFiles?.size ?: 0}")
      // This code is logged separately, then still reported through the general error branch
      // below.
      if (errCode == 2030005) {
        DocsLogger.error("KEY_ERROR", "loadFile()", 848, "", "load failed,FreeSpaceLimit")
      }
      if (errCode != 0) {
        DocsLogger.error("KEY_ERROR", "loadFile()", 852, "", "load failed:$errCode")
        listener.onLoadFile(ErrorCodes.toDocsErrorCode(errCode))
        return@loadDocument
      }
      // A successful load with no sub-files cannot be shown and is reported as 2000001.
      if (subFiles == null || subFiles.isEmpty()) {
        DocsLogger.error("KEY_ERROR", "loadFile()", 837, this.fileID, "load failed,subFiles.isNullOrEmpty():$errCode")
        listener.onLoadFile(2000001)
        return@loadDocument
      }
      if (this.fileID.isNullOrEmpty()) {
        DocsLogger.error("KEY_ERROR", "loadFile()", 843, "", "load failed:2000002, unloadfile called before load callback")
        listener.onLoadFile(2000002)
        return@loadDocument
      }
      // 按文档类型选择滚动式或PPT式的展示方式
      currentView = when (docType) {
        // Types 1, 2, 4, 8, 16 and 32 scroll vertically, 512 and 4096 use step-based PPT display,
        // and any other type stays on UnknownFileView, so a later reload reports 2000002.
        1, 2, 4, 8, 16, 32 -> {
          ScrollDelegate(context, fileID, docType, fileName, subFiles).apply {
            setDocsViewListener(docsViewListener)
          }
        }
        512, 4096 -> {
          PptDelegate(context, fileID, docType, fileName, subFiles).apply {
            setAnimationListener(animationListener)
            setStepChangeListener(stepChangeListener)
            setDocsViewListener(docsViewListener)
          }
        }
        else -> unknownFileView
      }
      // Applied to whatever delegate was chosen, UnknownFileView included.
      currentView.setVisibleSizeChangedListener(visibleSizeListener)
      // outerSize is read when the posted runnable runs, not when the SDK answered.
      mainHandler.post {
        currentView.load(outerSize, token, sdk.getConfig(), listener)
        // Old children are replaced only when the delegate supplies a view; otherwise the current
        // children stay.
        currentView.getView()?.let {
          removeAllViews()
          addView(it)
        }
      }
    }
  }

  /**
   * Step navigation applies only to PPT documents; for other types this does nothing and the
   * listener is never called. The same holds for previousStep, playAnimation, stopPlay and
   * setOperationAuth.
   */
  fun nextStep(listener: IZegoDocsViewScrollCompleteListener?) {
    DocsLogger.info("KEY_DOCSVIEW", "nextStep()", 206, this.fileID, "flipListener = $listener")
    (currentView as? PptDelegate)?.let {
      it.nextStep(listener)
    }
  }

  /**
   * Drops a pending scale-end so onScaleEnd is not delivered after detach.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    scaleHandler?.removeMessages(scaleMessageWhat)
  }

  /**
   * ZoomHelper gets the new size at once, while the reload is posted so it runs after this
   * callback returns. The visible-size listener then receives the old and new sizes once the
   * delegate reports back, whatever result it reports.
   */
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    DocsLogger.info("KEY_DOCSVIEW", "onSizeChanged()", 676, this.fileID, "w = $w, h = $h, oldw = $oldw, oldh = $oldh")
    zoomHelper.setViewSize(w, h)
    post {
      currentView.reload(outerSize) {
        visibleSizeListener?.onVisibleSizeChanged(Size(oldw, oldh), Size(w, h))
      }
    }
  }

  /**
   * Only this view's own visibility reaches the scrolling delegate; changes of an ancestor go
   * straight to super. Showing calls super before the delegate, and hiding calls the delegate
   * before super.
   */
  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    DocsLogger.info("KEY_DOCSVIEW", "onVisibilityChanged()", 676, this.fileID, "visibility = $visibility")
    if (changedView == this) {
      if (visibility == View.VISIBLE) {
        super.onVisibilityChanged(changedView, visibility)
        (currentView as? ScrollDelegate)?.let {
          it.setViewVisible(true)
        }
        return
      } else {
        (currentView as? ScrollDelegate)?.let {
          it.setViewVisible(false)
        }
      }
    }
    super.onVisibilityChanged(changedView, visibility)
  }

  fun playAnimation(animationInfo: String?) {
    DocsLogger.info("KEY_DOCSVIEW", "playAnimation()", 1351, this.fileID, "animationInfo:$animationInfo")
    (currentView as? PptDelegate)?.let {
      it.playAnimation(animationInfo)
    }
  }

  fun previousStep(listener: IZegoDocsViewScrollCompleteListener?) {
    DocsLogger.info("KEY_DOCSVIEW", "previousStep()", 213, this.fileID, "flipListener = $listener")
    (currentView as? PptDelegate)?.let {
      it.previousStep(listener)
    }
  }

  /**
   * 重新加载文档内容
   *
   * @param listener 加载结果回调
   */
  fun reloadFile(listener: IZegoDocsViewLoadListener?) {
    DocsLogger.info("KEY_DOCSVIEW", "reloadFile()", 763, this.fileID, "listener = $listener")
    // Nothing reloads here: each call queues its listener, null included, and sends one more
    // reload message to the main handler.
    this.loadListeners.add(listener)
    this.mainHandler.sendEmptyMessage(reloadMessage)
  }

  /**
   * @param scaleFactor 缩放比例
   * @param scaleOffsetX      文档左上角x坐标偏移量
   * @param scaleOffsetY      文档左上角y坐标偏移量
   */
  fun scaleDocsView(scaleFactor: Float, scaleOffsetX: Float, scaleOffsetY: Float) {
    DocsLogger.info("KEY_DOCSVIEW", "scaleDocsView()", 104, this.fileID, "scaleFactor = $scaleFactor, transX = $scaleOffsetX, transY = $scaleOffsetY")
    applyScale(scaleFactor, scaleOffsetX, scaleOffsetY)
  }

  /**
   * @param verticalPercent 距离顶部距离占可视文档区域百分比（0-1.f）
   * @param scrollListener  滚动完成事件监听
   */
  fun scrollTo(verticalPercent: Float, scrollListener: IZegoDocsViewScrollCompleteListener?) {
    DocsLogger.info("KEY_DOCSVIEW", "scrollTo()", 160, this.fileID, "verticalPercent = $verticalPercent,getContentSize():$contentSize, scrollListener = $scrollListener")
    // The range is inclusive. Example: 1.0 scrolls, while 1.2 is rejected and the listener gets
    // onScrollComplete(false).
    if (verticalPercent < 0 || verticalPercent > 1) {
      DocsLogger.log(tag, "scrollTo() call failed, invalid parameter: verticalPercent")
      scrollListener?.onScrollComplete(false)
      return
    }
    currentView.scrollTo(verticalPercent, scrollListener)
  }

  /**
   * Stored for delegates built by later loads and also applied to the current one if it is a PPT
   * delegate; setStepChangeListener works the same way.
   */
  fun setAnimationListener(listener: IZegoDocsViewAnimationListener) {
    DocsLogger.info("KEY_DOCSVIEW", "setDocsViewListener()", 747, this.fileID, "listener = $listener")
    this.animationListener = listener
    (currentView as? PptDelegate)?.let {
      it.setAnimationListener(listener)
    }
  }

  /**
   * Applied to any current delegate and stored so loadFile passes it to the next one.
   */
  fun setDocsViewListener(listener: IZegoDocsViewListener?) {
    DocsLogger.info("KEY_DOCSVIEW", "setDocsViewListener()", 723, this.fileID, "listener = $listener")
    this.docsViewListener = listener
    currentView.setDocsViewListener(listener)
  }

  /**
   * This split size is what containerSize falls back to and what loadFile keeps when the view has
   * no measured size.
   */
  fun setEstimatedSize(width: Int, height: Int) {
    DocsLogger.info("KEY_DOCSVIEW", "setEstimatedSize()", 412, this.fileID, "width = $width, height = $height")
    sdk.setSplitSize(width, height)
  }

  fun setManualScrollEnable(enable: Boolean) {
    DocsLogger.info("KEY_DOCSVIEW", "setManualScrollEnable()", 145, this.fileID, "enable = $enable")
    currentView.setManualScrollEnable(enable)
  }

  /**
   * 设置权限校验数据
   * @param authInfo
   * @throws JSONException
   */
  @Throws(JSONException::class)
  fun setOperationAuth(authInfo: HashMap<String, Int>) {
    DocsLogger.info("KEY_DOCSVIEW", "setOperationAuth()", 1112, this.fileID, "authInfo = $authInfo")
    (currentView as? PptDelegate)?.let {
      it.setOperationAuth(authInfo)
    }
  }

  fun setScrollCompleteListener(listener: IZegoDocsViewScrollCompleteListener) {
    DocsLogger.info("KEY_DOCSVIEW", "setScrollCompleteListener()", 739, this.fileID, "listener = $listener")
    this.scrollCompleteListener = listener
  }

  /**
   * Not stored, so it reaches only the current scrolling delegate; a delegate built by a later
   * load does not get it.
   */
  fun setScrollDefaultCallback(callback: ScrollSettings.Callback?) {
    DocsLogger.info("KEY_DOCSVIEW", "setScrollDefaultCallback()", 131, this.fileID, "callback = $callback")
    (currentView as? ScrollDelegate)?.let {
      it.setScrollDefaultCallback(callback)

    }
  }

  fun setStepChangeListener(listener: IZegoDocsViewCurrentStepChangeListener?) {
    DocsLogger.info("KEY_DOCSVIEW", "setStepChangeListener()", 731, this.fileID, "listener = $listener")
    this.stepChangeListener = listener
    (currentView as? PptDelegate)?.let {
      it.setStepChangeListener(listener)
    }
  }

  /**
   * Stored so loadFile passes it to each new delegate, and onSizeChanged also calls it directly.
   */
  fun setVisibleSizeChangedListener(listener: IZegoDocsViewVisibleSizeChangedListener) {
    visibleSizeListener = listener
    currentView.setVisibleSizeChangedListener(visibleSizeListener)
  }

  /**
   * 停止指定页码的动画播放
   * @param pageNumber
   */
  fun stopPlay(pageNumber: Int) {
    DocsLogger.info("KEY_DOCSVIEW", "stopPlay()", 1104, this.fileID, "pageNumber = $pageNumber")
    (currentView as? PptDelegate)?.let {
      it.stopPlay(pageNumber)
    }
  }

  /**
   * 切换Excel工作表
   *
   * @param sheetIndex 工作表的index
   * @param loadListener 回调函数
   */
  fun switchSheet(sheetIndex: Int, loadListener: IZegoDocsViewLoadListener?) {
    DocsLogger.info("KEY_DOCSVIEW", "switchSheet()", 496, this.fileID, "sheetIndex = $sheetIndex, loadListener = $loadListener")
    // The new sheet is laid out at the current outer size, as for load and reload.
    currentView.switchSheet(sheetIndex, outerSize, loadListener)
  }

  fun unloadFile() {
    DocsLogger.info("KEY_DOCSVIEW", "unloadFile()", 755, this.fileID, "")
    // The delegate is unloaded before the SDK file is released and the proxy is unregistered.
    // fileId is cleared, so a load callback still due reports 2000002 and shows nothing.
    currentView.unload()
    currentView = unknownFileView
    removeAllViews()
    this.fileId?.let {
      sdk.releaseFile(it)
      sdk.removeDocsViewListener(it, listenerProxy)
    }
    this.fileId = null
    this.loadListeners.clear()
    // Drops queued reload messages and any delegate load still posted from an earlier SDK
    // callback, so no view is installed after the unload.
    mainHandler.removeCallbacksAndMessages(null)
  }

  /**
   * Receives the debounced message from applyScale and passes ZoomHelper's scale at delivery time
   * to the current delegate. Returning false lets the plain Handler's own handleMessage run
   * afterwards, which adds nothing.
   */
  inner class ScaleCallback : Handler.Callback {

    override fun handleMessage(msg: Message): Boolean {
      if (msg.what == scaleMessageWhat) {
        currentView.onScaleEnd(zoomHelper.getScale())
      }
      return false
    }
  }

  companion object {
    /**
     * Message code shared by applyScale, ScaleCallback and onDetachedFromWindow, so removal and
     * delivery refer to the same pending message.
     */
    private val scaleMessageWhat = 888
  }
}

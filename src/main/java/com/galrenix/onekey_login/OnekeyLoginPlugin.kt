/*
 * Bridges Flutter's method and event channels to the Getui one-key login SDK. Every channel call
 * is handled on the main thread and starts one of two kinds of work: a single SDK operation
 * (initialize, prelogin, token request), or a full authorization-page attempt. A single operation
 * runs through beginOperation and finishOperation, matched by a random UUID and guarded by a timer
 * that can answer Dart early. A page attempt is an AuthorizationState plus the activities
 * registered for it. Internal methods keyed by request id take page events; close finishes those
 * pages, and finishCloseIfReady delivers the final payload once pages and SDK calls have settled.
 * Companion fields hold the owning instance, the app id and the prelogin cache for every engine in
 * the process.
 */
package com.galrenix.onekey_login

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import com.g.gysdk.EloginActivityParam
import com.g.gysdk.GYManager
import com.g.gysdk.GYResponse
import com.g.gysdk.GyCallBack
import com.g.gysdk.GyConfig
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.URI
import java.util.UUID

/**
 * Serializes SDK operations and the authorization page across all plugin instances, so only one
 * instance drives the SDK at a time.
 */
class OnekeyLoginPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * The active page attempt. While it is non-null, canStart reports busy. Only
     * finishCloseIfReady clears it.
     */
    private var attempt: AuthorizationState? = null
    /**
     * Dart result of the pending login call. It is answered once, by the tokenReady reply, the
     * final payload or the dismiss timeout, and is nulled after each of these.
     */
    private var requestResult: MethodChannel.Result? = null
    private var events: EventChannel.EventSink? = null
    private var host: Activity? = null
    private var config: AuthPageConfig? = null
    /**
     * Payload chosen for the attempt's end. The first value passed to close wins; later close
     * calls keep it.
     */
    private var terminal: Map<String, Any>? = null
    /**
     * SDK timeout in milliseconds for the current login. It is reused for eAccountLogin and the
     * token timer.
     */
    private var requestTimeout = 5000
    /**
     * Set only after startActivity returns. While it is false, close treats the launch as settled,
     * because no page is coming.
     */
    private var launchRequested = false
    /**
     * Request id of an in-flight requestToken, so that quit can match and answer it.
     */
    private var credentialRequestId: String? = null
    /**
     * Ensures the pageShown event is emitted at most once per attempt.
     */
    private var pageShown = false
    /**
     * Quit calls waiting for the close to complete. They succeed in finishCloseIfReady or fail on
     * the dismiss timeout.
     */
    private val quitResults = mutableListOf<MethodChannel.Result>()
    private lateinit var application: Application
    private var methods: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    private var engineBinding: FlutterPlugin.FlutterPluginBinding? = null
    private var attached = false
    /**
     * App id this engine initialized with. configured() compares it with the process-wide
     * configuredAppId, so an initialize with another id leaves other engines uninitialized.
     */
    private var engineAppId: String? = null
    /**
     * All timers and SDK callbacks are posted to this handler, so the unsynchronized fields are
     * only touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Dart result of the current single operation. The timeout timer nulls it while operationId
     * stays set.
     */
    private var operationResult: MethodChannel.Result? = null
    private var operationId: UUID? = null
    private var operationTimer: Runnable? = null

    private var presentationTimer: Runnable? = null
    private var tokenTimer: Runnable? = null
    private var closeTimer: Runnable? = null

    /**
     * Activities registered for the current attempt. A close cannot finish until canFinishClose
     * accepts the count left here.
     */
    private val pages = mutableSetOf<Activity>()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        application = binding.applicationContext as Application
        engineBinding = binding
        attached = true
        methods = MethodChannel(binding.binaryMessenger, "onekey_login/methods").also {
            it.setMethodCallHandler(this)
        }
        eventChannel = EventChannel(binding.binaryMessenger, "onekey_login/events").also {
            it.setStreamHandler(this)
        }
    }

    /**
     * attached is cleared first so that emit stays silent during teardown. Then a pending
     * operation is answered with detached and any attempt is closed as cancelled.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        attached = false
        events = null
        methods?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        engineBinding = null
        host = null
        operationResult?.error("detached", "The Flutter engine is detached.", null)
        operationResult = null
        attempt?.let { close(it, payload(it, "cancelled", "detached")) }
    }

    /**
     * A configuration change only swaps the host activity and keeps the attempt. A full detach
     * below closes it.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) { host = binding.activity }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { host = binding.activity }
    override fun onDetachedFromActivityForConfigChanges() { host = null }
    override fun onDetachedFromActivity() {
        host = null
        attempt?.let { close(it, payload(it, "cancelled", "detached")) }
    }

    override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
        events = sink
    }
    override fun onCancel(arguments: Any?) {
        events = null
    }

    /**
     * Calls arriving off the main thread are re-posted so that all state handling is serialized on
     * the main looper.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { onMethodCall(call, result) }
            return
        }
        if (!attached) {
            result.error("detached", "The Flutter engine is detached.", null)
            return
        }
        // A non-map argument is treated as empty, so the required keys then fail their own
        // validation.
        val arguments = call.arguments as? Map<*, *> ?: emptyMap<String, Any>()
        try {
            when (call.method) {
                "initialize" -> initialize(arguments, result)
                "preload" -> timeout(arguments, result)?.let { prelogin(it, result, false) }
                "checkEnvironment" -> prelogin(5000, result, true)
                "getPreLoginResult" -> getPreLoginResult(result)
                "requestToken" -> requestToken(arguments, result)
                "preview" -> result.error("unsupported", "Getui Android has no credential-free native UI preview.", null)
                "login" -> login(arguments, result)
                "quit" -> quit(arguments, result)
                else -> result.notImplemented()
            }
        } catch (_: LinkageError) {
            failInvocation(result, "sdk_unavailable")
        } catch (_: Exception) {
            failInvocation(result, "sdk_error")
        }
    }

    /**
     * If the failing call already owns the running operation, that operation is finished with the
     * code. If it owns the login, the SDK call is marked returned and the attempt is closed as
     * failed. Otherwise the result is answered directly.
     */
    private fun failInvocation(result: MethodChannel.Result, code: String) {
        val authorization = attempt
        when {
            operationResult === result -> operationId?.let { finishOperation(it, error = code) }
            authorization != null && requestResult === result -> {
                authorization.sdkReturned()
                if (!launchRequested) authorization.launchSettled = true
                close(authorization, payload(authorization, "failed", code))
            }
            else -> result.error(code, "The native operation failed.", null)
        }
    }

    /**
     * Reports busy if this instance has an attempt or operation, or if another plugin instance is
     * the owner.
     */
    private fun canStart(result: MethodChannel.Result): Boolean {
        if (attempt != null || operationId != null || owner != null && owner !== this) {
            result.error("busy", "An SDK operation or authorization page is still active.", null)
            return false
        }
        return true
    }

    private fun configured(result: MethodChannel.Result): Boolean {
        val current = engineAppId
        // An engine counts as initialized only while its own app id equals the last one applied to
        // the SDK.
        if (current == null || current != configuredAppId) {
            result.error("not_initialized", "Initialize this engine before authentication.", null)
            return false
        }
        return true
    }

    private fun initialize(args: Map<*, *>, result: MethodChannel.Result) {
        // The type check runs before the busy check, so a bad argument is rejected even while
        // busy.
        if (args["appId"] != null && args["appId"] !is String) {
            result.error("invalid_arguments", "appId must be a string.", null)
            return
        }
        if (!canStart(result)) return
        val metadata = application.packageManager.getApplicationInfo(
            application.packageName,
            PackageManager.GET_META_DATA,
        ).metaData
        // GY_APP_ID is preferred over GETUI_APPID, and blank values are ignored.
        val configured = metadata?.getString("GY_APP_ID")?.takeIf { it.isNotBlank() }
            ?: metadata?.getString("GETUI_APPID")?.takeIf { it.isNotBlank() }
        val appId = try {
            AppIdConfiguration.resolve(args["appId"] as? String, configured)
        } catch (error: IllegalArgumentException) {
            // AppIdConfiguration.resolve signals missing_app_id by its exception message; any
            // other IllegalArgumentException is reported as a mismatch.
            if (error.message == "missing_app_id") {
                result.error("missing_app_id", "Configure GETUI_APPID in the host manifest.", null)
            } else {
                result.error("app_id_mismatch", "appId must match GY_APP_ID or GETUI_APPID in the host manifest.", null)
            }
            return
        }
        // Re-initializing with the same id on an already configured engine succeeds without
        // calling the SDK.
        if (engineAppId == appId && configuredAppId == appId) { result.success(null); return }
        // The engine id and prelogin cache are reset before SDK init, so a failed or timed-out
        // init leaves this engine uninitialized.
        engineAppId = null
        cachedMaskedNumber = null
        preloginConsumed = false
        val id = beginOperation(result, 15000)
        GYManager.getInstance().init(
            GyConfig.with(application)
                .debug(false)
                .eLoginDebug(false)
                .preLoginUseCache(true)
                .channel("flutter")
                .callBack(callback { reply ->
                    if (operationId != id) return@callback
                    // The ids are recorded only while the Dart result is still pending. After the
                    // 15 s timer has answered timeout, a late success does not mark the engine
                    // configured.
                    if (reply.success && operationResult != null && attached) {
                        configuredAppId = appId
                        engineAppId = appId
                    }
                    finishOperation(id, error = if (reply.success) null else reply.code,
                        nativeCode = reply.nativeCode)
                })
                .build(),
        )
    }

    /**
     * environment selects the reply shape: an availability map for checkEnvironment, or null / an
     * error for preload.
     */
    private fun prelogin(timeout: Int, result: MethodChannel.Result, environment: Boolean) {
        if (!canStart(result) || !configured(result)) return
        // A prelogin that is still valid is reused only when its masked number was cached, so
        // getPreLoginResult can report it.
        if (hasValidPrelogin() && cachedMaskedNumber != null) {
            result.success(if (environment) mapOf("available" to true, "code" to "cached_prelogin") else null)
            return
        }
        cachedMaskedNumber = null
        // The timer runs 2 s beyond the SDK timeout, so the SDK normally reports first. For
        // example, 5000 ms gives a 7000 ms timer.
        val id = beginOperation(result, timeout + 2000L)
        GYManager.getInstance().ePreLogin(timeout, callback { reply ->
            if (operationId != id) return@callback
            recordPrelogin(reply)
            if (environment) finishOperation(id, mapOf("available" to reply.success, "code" to reply.code, "nativeCode" to reply.nativeCode))
            else finishOperation(id, error = if (reply.success) null else reply.code, nativeCode = reply.nativeCode)
        })
    }

    private fun hasValidPrelogin(): Boolean {
        // A consumed prelogin overrides the SDK's own validity flag. Token requests and logins set
        // it because they use the prelogin up.
        if (preloginConsumed) return false
        return GYManager.getInstance().isPreLoginResultValid
    }

    private fun recordPrelogin(reply: GetuiReply) {
        cachedMaskedNumber = if (reply.success) reply.maskedNumber else null
        // A failed prelogin is marked consumed, so the next check forces a fresh prelogin.
        preloginConsumed = !reply.success
    }

    /**
     * Makes no SDK call and only reads the SDK's cached prelogin result. Operators outside the
     * three known codes are omitted, and they get no slogan.
     */
    private fun getPreLoginResult(result: MethodChannel.Result) {
        if (!canStart(result) || !configured(result)) return
        if (!hasValidPrelogin()) {
            cachedMaskedNumber = null
            result.success(mapOf("isValid" to false))
            return
        }
        val reply = GYManager.getInstance().preLoginResult
        if (reply == null || !reply.isValid) {
            cachedMaskedNumber = null
            result.success(mapOf("isValid" to false))
            return
        }
        val operator = reply.operator.takeIf { it in listOf("CM", "CU", "CT") }
        val slogan = when (operator) {
            "CM" -> "中国移动提供认证服务"
            "CU" -> "认证服务由联通统一认证提供"
            "CT" -> "天翼账号提供认证服务"
            else -> null
        }
        result.success(buildMap {
            put("isValid", true)
            cachedMaskedNumber?.let { put("maskedNumber", it) }
            operator?.let { put("operator", it) }
            slogan?.let { put("slogan", it) }
            reply.privacyName?.takeIf { it.isNotBlank() }?.let { put("privacyName", it) }
            // The privacy URL is included only if it passes validUrl, meaning https with a host
            // and no user info.
            reply.privacyUrl.takeIf(::validUrl)?.let { put("privacyUrl", it) }
        })
    }

    /**
     * Sets the static owner so that other instances are kept out. The timer answers Dart with
     * timeout but leaves operationId set, so this instance stays busy until the SDK callback
     * reaches finishOperation.
     */
    private fun beginOperation(result: MethodChannel.Result, timeout: Long): UUID {
        val id = UUID.randomUUID()
        owner = this
        operationId = id
        operationResult = result
        val timer = Runnable {
            if (operationId == id) {
                operationResult?.error("timeout", "The SDK callback is still pending.", null)
                operationResult = null
            }
        }
        main.postDelayed(timer, timeout)
        operationTimer = timer
        return id
    }

    private fun finishOperation(id: UUID, value: Any? = null, error: String? = null, nativeCode: String? = null) {
        // Callbacks for a stale id are ignored. After a timeout the result is null, so the late
        // reply is dropped while the state is still cleared.
        if (operationId != id) return
        operationTimer?.let(main::removeCallbacks)
        operationTimer = null
        operationId = null
        credentialRequestId = null
        val result = operationResult
        operationResult = null
        if (owner === this) owner = null
        if (error == null) result?.success(value) else result?.error(error, "The SDK operation failed.",
            nativeCode?.let { mapOf("nativeCode" to it) })
    }

    private fun requestToken(args: Map<*, *>, result: MethodChannel.Result) {
        if (!canStart(result) || !configured(result)) return
        val requestId = (args["requestId"] as? String)?.takeIf { it.isNotBlank() }
            ?: run { result.error("invalid_arguments", "requestId is required.", null); return }
        val timeout = timeout(args, result) ?: return
        // An expired prelogin is reported as a successful reply with status failed and code
        // preload_expired, not as a channel error.
        if (!hasValidPrelogin()) {
            result.success(mapOf("requestId" to requestId, "status" to "failed", "code" to "preload_expired"))
            return
        }
        val id = beginOperation(result, timeout + 2000L)
        credentialRequestId = requestId
        cachedMaskedNumber = null
        // The prelogin is marked consumed before the SDK call, so even a failed token request
        // forces a new prelogin.
        preloginConsumed = true
        GYManager.getInstance().login(timeout, null, callback { reply ->
            if (operationId != id) return@callback
            val output = mutableMapOf<String, Any?>("requestId" to requestId, "nativeCode" to reply.nativeCode)
            // Success needs both token and gyuid. A success missing either one becomes failed with
            // code invalid_token. A failure is cancelled only for the code cancelled and failed
            // otherwise, and keeps the SDK code.
            if (reply.success && !reply.token.isNullOrBlank() && !reply.gyuid.isNullOrBlank()) {
                output += mapOf("status" to "tokenReady", "token" to reply.token, "gyuid" to reply.gyuid)
            } else {
                output["status"] = if (reply.success) "failed" else if (reply.code == "cancelled") "cancelled" else "failed"
                output["code"] = if (reply.success) "invalid_token" else reply.code
            }
            finishOperation(id, output)
        })
    }

    private fun login(args: Map<*, *>, result: MethodChannel.Result) {
        if (!canStart(result) || !configured(result)) return
        val requestId = (args["requestId"] as? String)?.takeIf { it.isNotBlank() }
        val ui = args["ui"] as? Map<*, *>
        if (requestId == null || ui == null) {
            result.error("invalid_arguments", "requestId and ui are required.", null)
            return
        }
        val timeout = timeout(args, result) ?: return
        val owner = host
        // The host must be alive, focused and attached to its window. Otherwise no page launch is
        // attempted.
        if (owner == null || owner.isFinishing || owner.isDestroyed || !owner.hasWindowFocus() || !owner.window.decorView.isAttachedToWindow) {
            result.error("no_presenter", "A visible Flutter Activity is required.", null)
            return
        }
        // makeConfig answers the result itself when validation fails.
        val pageConfig = makeConfig(owner, ui, result) ?: return
        val state = AuthorizationState(requestId)
        OnekeyLoginPlugin.owner = this
        attempt = state
        config = pageConfig
        requestTimeout = timeout
        requestResult = result
        terminal = null
        pageShown = false
        launchRequested = false
        pages.clear()
        // Fails the attempt with timeout unless pageVisible stops this timer first. For example, a
        // 5000 ms timeout gives an 8000 ms deadline.
        val timer = Runnable {
            if (attempt === state) close(state, payload(state, "failed", "timeout"))
        }
        main.postDelayed(timer, timeout + 3000L)
        presentationTimer = timer
        // With a valid prelogin the page launches at once. Otherwise a prelogin runs first and is
        // tracked by beginSdkCall, so a close waits for its callback.
        if (hasValidPrelogin()) { launchPage(state); return }
        state.beginSdkCall()
        GYManager.getInstance().ePreLogin(timeout, callback { reply ->
            if (attempt !== state) return@callback
            recordPrelogin(reply)
            state.sdkReturned()
            // If the attempt began closing while prelogin ran, the callback only tries to complete
            // that close.
            if (state.closing) { finishCloseIfReady(state); return@callback }
            if (reply.success) launchPage(state) else close(
                state, payload(state, "failed", reply.code, reply.nativeCode),
            )
        })
    }

    /**
     * The host is checked again because this can run after an asynchronous prelogin. launchSettled
     * is set on failure so that close does not wait for a page.
     */
    private fun launchPage(state: AuthorizationState) {
        if (attempt !== state || state.closing) return
        val owner = host
        if (owner == null || owner.isFinishing || owner.isDestroyed) {
            state.launchSettled = true
            close(state, payload(state, "failed", "no_presenter"))
            return
        }
        try {
            owner.startActivity(
                Intent(owner, GetuiAuthActivity::class.java)
                    .putExtra("requestId", state.requestId),
            )
            launchRequested = true
        } catch (_: Exception) {
            state.launchSettled = true
            close(state, payload(state, "failed", "presentation_failed"))
        }
    }

    internal fun pageConfig(id: String): AuthPageConfig? = config.takeIf { attempt?.owns(id) == true }

    /**
     * A primary page settles the launch and ends any wait for recreation. A page registered during
     * closing is finished at once but stays in pages, so the close waits for its destruction.
     */
    internal fun registerPage(id: String, page: Activity, primary: Boolean): Boolean {
        val state = attempt?.takeIf { it.owns(id) } ?: return false
        pages += page
        if (primary) {
            state.launchSettled = true
            state.awaitingRecreation = false
        }
        if (state.closing) { page.finish(); return false }
        return true
    }

    internal fun pageVisible(id: String) {
        val state = attempt?.takeIf { it.owns(id) && !it.closing } ?: return
        // A visible page cancels the presentation deadline.
        stopPresentationTimer()
        if (!pageShown) {
            pageShown = true
            emit("pageShown", state)
        }
    }

    internal fun bindAuthorization(id: String, param: EloginActivityParam) {
        val state = attempt?.takeIf { it.owns(id) } ?: return
        // beginSdkCall refusing means the attempt will not take another SDK call, so the page is
        // not bound twice.
        if (!state.beginSdkCall()) return
        try {
            GYManager.getInstance().eAccountLogin(param, requestTimeout, callback { reply ->
                if (attempt !== state || owner !== this) return@callback
                state.sdkReturned()
                stopTokenTimer()
                if (state.closing) { finishCloseIfReady(state); return@callback }
                if (state.resultDelivered) return@callback
                if (!reply.success) {
                    if (reply.code == "cancelled") emit("cancelled", state, reply.nativeCode)
                    close(state, payload(state, if (reply.code == "cancelled") "cancelled" else "failed",
                        reply.code, reply.nativeCode))
                    return@callback
                }
                if (reply.token.isNullOrBlank() || reply.gyuid.isNullOrBlank()) {
                    close(state, payload(state, "failed", "invalid_token", reply.nativeCode))
                    return@callback
                }
                // deliverToken refusing means a result was already delivered, so the token is not
                // delivered a second time.
                if (!state.deliverToken()) return@callback
                cachedMaskedNumber = null
                preloginConsumed = true
                // The login result is answered with the token while the attempt stays open. The
                // pages are told that the token is ready, and the final payload is handled by a
                // later close.
                pages.filterIsInstance<GetuiAuthActivity>().forEach { it.tokenReady() }
                requestResult?.success(payload(state, "tokenReady", nativeCode = reply.nativeCode) +
                    mapOf("token" to reply.token, "gyuid" to reply.gyuid))
                requestResult = null
                emit("tokenReady", state, reply.nativeCode)
            })
        } catch (_: Exception) {
            state.sdkReturned()
            close(state, payload(state, "failed", "sdk_error"))
        } catch (_: LinkageError) {
            state.sdkReturned()
            close(state, payload(state, "failed", "sdk_unavailable"))
        }
    }

    /**
     * Returns false when the state refuses a token request, such as one already in flight.
     * Otherwise it arms a timer of requestTimeout plus 2 s that fails the attempt if the token has
     * not arrived.
     */
    internal fun loginTapped(id: String): Boolean {
        val state = attempt?.takeIf { it.owns(id) } ?: return false
        if (!state.tokenRequested()) return false
        val timer = Runnable {
            if (attempt === state && state.tokenInFlight) {
                close(state, payload(state, "failed", "timeout"))
            }
        }
        main.postDelayed(timer, requestTimeout + 2000L)
        tokenTimer = timer
        emit("loginTapped", state)
        return true
    }

    /**
     * Forwards the page's event type to Dart unchanged while the attempt is open.
     */
    internal fun uiEvent(id: String, type: String) {
        val state = attempt?.takeIf { it.owns(id) && !it.closing } ?: return
        emit(type, state)
    }

    internal fun uiFailure(id: String) {
        val state = attempt?.takeIf { it.owns(id) && !it.closing } ?: return
        close(state, payload(state, "failed", "ui_unavailable"))
    }

    /**
     * The event type doubles as the final status, so a switch gives status switchOther with code
     * switch_other.
     */
    internal fun exitPage(id: String, other: Boolean = false) {
        val state = attempt?.takeIf { it.owns(id) } ?: return
        val type = if (other) "switchOther" else "cancelled"
        emit(type, state)
        close(state, payload(state, type, if (other) "switch_other" else "cancelled"))
    }

    /**
     * Only pages registered for the attempt count. Destroying the primary page outside a close,
     * such as by back navigation or a configuration change, cancels the attempt;
     * page.isChangingConfigurations is recorded on the state.
     */
    internal fun pageDestroyed(id: String, page: Activity, primary: Boolean) {
        val state = attempt?.takeIf { it.owns(id) } ?: return
        if (!pages.remove(page)) return
        if (primary) {
            state.launchSettled = true
            state.awaitingRecreation = page.isChangingConfigurations
            if (!state.closing) { close(state, payload(state, "cancelled", "cancelled")); return }
        }
        finishCloseIfReady(state)
    }

    /**
     * For an in-flight token request with the same id, Dart gets cancelled / hostQuit at once. The
     * operation stays registered until its SDK callback, whose answer is then dropped.
     */
    private fun quit(args: Map<*, *>, result: MethodChannel.Result) {
        val credentialId = credentialRequestId
        if (credentialId != null && credentialId == args["requestId"] && owner === this) {
            val pending = operationResult
            operationResult = null
            pending?.success(mapOf("requestId" to credentialId, "status" to "cancelled", "code" to "hostQuit"))
            result.success(null)
            return
        }
        val state = attempt?.takeIf { it.owns(args["requestId"] as? String) && owner === this }
        // A quit that matches nothing here succeeds as a no-op.
        if (state == null) { result.success(null); return }
        quitResults += result
        close(state, payload(state, "cancelled", "cancelled"))
    }

    /**
     * Can be called repeatedly. Only the first call stops the timers and arms the 10 s dismiss
     * timer. Every call finishes any open pages and tries to complete.
     */
    private fun close(state: AuthorizationState, value: Map<String, Any>) {
        if (attempt !== state) return
        if (terminal == null) terminal = value
        if (state.beginClose()) { stopPresentationTimer(); stopTokenTimer() }
        if (!launchRequested) state.launchSettled = true
        if (closeTimer == null) {
            // If cleanup has not settled in 10 s, Dart is told dismiss_timeout and closePending is
            // emitted. The attempt stays set, so the plugin stays busy until finishCloseIfReady
            // runs.
            val timer = Runnable {
                if (attempt !== state) return@Runnable
                closeTimer = null
                val loginResult = requestResult; requestResult = null
                if (state.deliverTerminal()) loginResult?.success(payload(state, "failed", "dismiss_timeout"))
                val pendingQuits = quitResults.toList(); quitResults.clear()
                pendingQuits.forEach { it.error("dismiss_timeout", "Native cleanup is still pending.", null) }
                emit("closePending", state)
            }
            main.postDelayed(timer, 10_000)
            closeTimer = timer
        }
        // Iterates a copy because pageDestroyed may remove entries from pages.
        pages.toList().forEach { if (!it.isFinishing) it.finish() }
        finishCloseIfReady(state)
    }

    /**
     * All state is cleared before any result is answered, so Dart code reacting to the answer
     * finds the plugin idle. Replies go in order: login result, pageClosed event, then the waiting
     * quits.
     */
    private fun finishCloseIfReady(state: AuthorizationState) {
        if (attempt !== state || !state.canFinishClose(pages.size)) return
        stopPresentationTimer()
        stopTokenTimer()
        closeTimer?.let(main::removeCallbacks)
        closeTimer = null
        val value = terminal ?: payload(state, "cancelled", "cancelled")
        val login = requestResult; val quits = quitResults.toList()
        attempt = null; config = null; requestResult = null; terminal = null
        quitResults.clear(); pages.clear()
        if (owner === this) owner = null
        if (state.deliverTerminal()) login?.success(value)
        emit("pageClosed", state)
        quits.forEach { it.success(null) }
    }

    private fun stopPresentationTimer() { presentationTimer?.let(main::removeCallbacks); presentationTimer = null }
    private fun stopTokenTimer() { tokenTimer?.let(main::removeCallbacks); tokenTimer = null }

    private fun emit(type: String, state: AuthorizationState, nativeCode: String? = null) {
        // After engine detach, events are dropped even if a sink is still set.
        if (!attached) return
        events?.success(buildMap {
            put("type", type); put("requestId", state.requestId)
            nativeCode?.let { put("nativeCode", it) }
        })
    }

    /**
     * Success and failure replies share one path. The action is posted to the main handler because
     * the SDK callback thread is not guaranteed.
     */
    private fun callback(action: (GetuiReply) -> Unit) = object : GyCallBack {
        override fun onSuccess(response: GYResponse) = dispatch(response)
        override fun onFailed(response: GYResponse) = dispatch(response)
        private fun dispatch(response: GYResponse) {
            val reply = GetuiReply.from(response)
            main.post { action(reply) }
        }
    }
    private fun timeout(args: Map<*, *>, result: MethodChannel.Result): Int? {
        // A missing value defaults to 5000 ms. Accepted values run from 1000 to 60000 inclusive,
        // and fractions are truncated, so 1500.9 gives 1500.
        val milliseconds = (args["timeoutMs"] as? Number)?.toDouble() ?: 5000.0
        if (milliseconds.isInfinite() || milliseconds.isNaN() || milliseconds < 1000 || milliseconds > 60_000) {
            result.error("invalid_arguments", "timeoutMs must be between 1000 and 60000.", null)
            return null
        }
        return milliseconds.toInt()
    }

    private fun makeConfig(owner: Activity, ui: Map<*, *>, result: MethodChannel.Result): AuthPageConfig? {
        val appName = ui["appName"] as? String
        val privacyName = ui["privacyName"] as? String
        val termsName = ui["termsName"] as? String
        val privacyUrl = ui["privacyUrl"] as? String
        val termsUrl = ui["termsUrl"] as? String
        val actionName = ui["loginButtonText"] as? String ?: "本机号码一键登录"
        // Both agreements need names and validUrl-approved URLs, and the two names must differ.
        // The button text must contain one of the two accepted words.
        if (appName.isNullOrBlank() || privacyName.isNullOrBlank() || termsName.isNullOrBlank() ||
            privacyName == termsName || privacyUrl == null || termsUrl == null ||
            !validUrl(privacyUrl) || !validUrl(termsUrl) ||
            (!actionName.contains("登录") && !actionName.contains("注册"))) {
            result.error("invalid_arguments", "Provide valid agreements and a button labelled 登录 or 注册.", null)
            return null
        }
        // Returns null when the requested orientation conflicts with the host's locked
        // orientation, as judged by OrientationPolicy.
        val requested = OrientationPolicy.resolve(
            ui["orientation"] as? String ?: "followHost",
            owner.requestedOrientation,
            owner.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE,
        )
        if (requested == null) {
            result.error("orientation_unsupported", "The host does not allow this orientation.", null)
            return null
        }
        val logoKey = (ui["logoAsset"] as? String)?.takeIf { it.isNotBlank() }
        // The logo key is resolved through Flutter's asset lookup, and the file is decoded once to
        // prove it is an image. The stream is closed by use.
        val logoPath = logoKey?.let { engineBinding?.flutterAssets?.getAssetFilePathByName(it) }
        if (logoKey != null) {
            val decodable = try {
                logoPath != null && application.assets.open(logoPath)
                    .use { Drawable.createFromStream(it, null) != null }
            } catch (_: Exception) { false }
            if (!decodable) {
                result.error("invalid_arguments", "logoAsset must resolve to a Flutter image asset.", null)
                return null
            }
        }
        return AuthPageConfig(appName, privacyName, privacyUrl, termsName, termsUrl,
            requested, actionName, (ui["primaryColor"] as? Number)?.toLong()?.toInt() ?: 0xFF2563EB.toInt(), logoPath)
    }
    private fun payload(state: AuthorizationState, status: String, code: String? = null, nativeCode: String? = null) =
        buildMap { put("requestId", state.requestId); put("status", status)
            code?.let { put("code", it) }; nativeCode?.let { put("nativeCode", it) } }

    companion object {
        /**
         * These fields are shared by every engine in the process, so only one instance can own the
         * SDK and the prelogin cache at a time.
         */
        private var owner: OnekeyLoginPlugin? = null
        private var configuredAppId: String? = null
        private var cachedMaskedNumber: String? = null
        private var preloginConsumed = false

        /**
         * Returns the owner only when its current attempt matches the id. A null id never matches.
         */
        internal fun ownerFor(requestId: String?): OnekeyLoginPlugin? =
            owner?.takeIf { instance -> requestId != null && instance.attempt?.owns(requestId) == true }

        internal fun validUrl(value: String?): Boolean = try {
            val uri = URI(value.orEmpty())
            uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrEmpty() &&
                uri.userInfo == null
        } catch (_: Exception) { false }
    }
}

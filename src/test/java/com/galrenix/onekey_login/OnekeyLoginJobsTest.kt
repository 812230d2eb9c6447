/*
 * Before each test, the Dart side is set to record the type of every event sent on
 * onekey_login/events and to answer it with null. listen is then sent so the plugin starts its
 * event stream. send returns a getter for the reply, so a test can see that a login is still
 * unanswered while its page is open; call instead idles first and reads the first entry. ready
 * sets a SIM operator and number and initializes, page opens the auth activity the plugin started,
 * and tap and gone drive that page.
 */
package com.galrenix.onekey_login

import android.app.AlertDialog
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import com.fenlarix.tigoenglish.parent.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** The jobs of onekey_login/methods, called as Dart calls them on the engine the app's host activity makes. */
@RunWith(RobolectricTestRunner::class)
class OnekeyLoginJobsTest {
    /** The app's host activity, whose configureFlutterEngine runs GeneratedPluginRegistrant. */
    private val host = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
    private val looper = shadowOf(Looper.getMainLooper())
    private val phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java))
    private val events = mutableListOf<Any?>()
    /**
     * The valid login UI map: dropping termsUrl or adding any other key is refused as
     * invalid_arguments.
     */
    private val ui = mapOf("appName" to "Tigo", "privacyName" to "隐私政策", "termsName" to "用户协议",
        "privacyUrl" to "https://example.com/privacy", "termsUrl" to "https://example.com/terms")

    @Before
    fun listen() {
        DartExecutor.setDartSide { channel, message, reply ->
            if (channel == "onekey_login/events") events += ((message as List<*>)[0] as Map<*, *>)["type"]
            reply.reply(null)
        }
        send("listen", null, "onekey_login/events")
    }

    /** The reply envelope: [value], [code, message, details], or null while unanswered. */
    private fun send(method: String, args: Any?, channel: String = "onekey_login/methods"): () -> List<*>? {
        var reply: List<*>? = null
        host.get().flutterEngine.dartExecutor.dispatchFromDart(channel, MethodCall(method, args)) { reply = it as List<*> }
        return { reply }
    }

    /** The value of a success, or the code of an error. */
    private fun call(method: String, args: Any? = null): Any? = send(method, args).also { settle() }()!![0]
    /**
     * One second of looper time runs posted work and any delays up to that length.
     */
    private fun settle() = looper.idleFor(Duration.ofSeconds(1))
    /**
     * This number is what getPreLoginResult later shows masked as 130****5678.
     */
    private fun ready(operator: String = "46000") { phone.setSimOperator(operator); phone.setLine1Number("+8613012345678"); call("initialize") }
    private fun page(): ActivityController<GetuiAuthActivity> =
        Robolectric.buildActivity(GetuiAuthActivity::class.java, shadowOf(host.get()).nextStartedActivity).setup()
    private fun ActivityController<GetuiAuthActivity>.tap(tag: String) =
        get().window.decorView.findViewWithTag<View>(tag).performClick().also { settle() }
    /**
     * Destroying the page is what sends pageClosed and lets a waiting quit answer.
     */
    private fun ActivityController<GetuiAuthActivity>.gone() { assertTrue(get().isFinishing); pause().stop().destroy(); settle() }

    @Test
    fun initializeTakesTheManifestAppId() {
        // preload is refused until initialize has run.
        assertEquals("not_initialized", call("preload"))
        // The app's own id is accepted, as is no appId at all; any other id is refused.
        assertEquals("app_id_mismatch", call("initialize", mapOf("appId" to "another-app")))
        assertNull(call("initialize", mapOf("appId" to "tigoenglish-parent")))
        assertNull(call("initialize"))
    }

    @Test
    fun environmentAndPreloadFollowTheSim() {
        // This operator is not supported, so the environment check reports unavailable with an
        // unsupported-carrier code.
        ready("31026")
        assertEquals(mapOf("available" to false, "code" to "unsupported_carrier", "nativeCode" to "-20203"), call("checkEnvironment"))
        phone.setSimState(TelephonyManager.SIM_STATE_ABSENT)
        // A missing SIM makes preload fail; with a ready SIM on a supported operator it succeeds,
        // and the environment check then reports the cached prelogin.
        assertEquals("no_sim", call("preload"))
        phone.setSimState(TelephonyManager.SIM_STATE_READY)
        phone.setSimOperator("46000")
        assertNull(call("preload"))
        assertEquals(mapOf("available" to true, "code" to "cached_prelogin"), call("checkEnvironment"))
    }

    @Test
    fun preLoginResultIsValidUntilItExpires() {
        ready("46001")
        call("preload")
        assertEquals(mapOf("isValid" to true, "maskedNumber" to "130****5678", "operator" to "CU", "slogan" to "认证服务由联通统一认证提供",
            "privacyName" to "联通统一认证服务条款", "privacyUrl" to "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html"),
            call("getPreLoginResult"))
        // Three minutes later the result no longer holds, and only isValid false is returned.
        looper.idleFor(Duration.ofMinutes(3))
        assertEquals(mapOf("isValid" to false), call("getPreLoginResult"))
    }

    @Test
    fun requestTokenSpendsThePreload() {
        ready("46011")
        call("preload")
        val token = call("requestToken", mapOf("requestId" to "r1")) as Map<*, *>
        assertEquals("tokenReady", token["status"])
        assertTrue(token["token"] is String && token["gyuid"] is String)
        // The token uses up the preload, so a second request without a new preload fails as
        // expired.
        assertEquals(mapOf("requestId" to "r2", "status" to "failed", "code" to "preload_expired"), call("requestToken", mapOf("requestId" to "r2")))
    }

    @Test
    fun loginAsksForTheAgreementThenDeliversTheToken() {
        ready()
        val login = send("login", mapOf("requestId" to "L1", "ui" to ui)).also { settle() }
        val page = page()
        page.tap("login")
        // After the tap, the call is still unanswered; the token comes only once the alert's
        // positive button is pressed.
        assertNull(login())
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("tokenReady", (login()!![0] as Map<*, *>)["status"])
        page.gone()
        assertEquals(listOf("pageShown", "privacyAlertShown", "loginTapped", "tokenReady", "pageClosed"), events)
    }

    @Test
    fun loginIsCancelledByBackAndSwitchedByTheOtherWay() {
        ready()
        val back = send("login", mapOf("requestId" to "L1", "ui" to ui)).also { settle() }
        // Pressing back cancels the login, and the answer keeps the requestId.
        page().apply { get().onBackPressed(); settle(); gone() }
        assertEquals(mapOf("requestId" to "L1", "status" to "cancelled", "code" to "cancelled"), back()!![0])
        val other = send("login", mapOf("requestId" to "L2", "ui" to ui)).also { settle() }
        // The other-way button answers switchOther.
        page().apply { tap("other"); gone() }
        assertEquals(mapOf("requestId" to "L2", "status" to "switchOther", "code" to "switch_other"), other()!![0])
    }

    @Test
    fun aRunningLoginMakesOthersBusyUntilQuit() {
        ready()
        val login = send("login", mapOf("requestId" to "L1", "ui" to ui)).also { settle() }
        val page = page()
        // While a login page is open, another login is refused as busy.
        assertEquals("busy", call("login", mapOf("requestId" to "L2", "ui" to ui)))
        val quit = send("quit", mapOf("requestId" to "L1")).also { settle() }
        // quit waits for the page to be destroyed, then succeeds with a null value, and the first
        // login ends as cancelled.
        assertNull(quit())
        page.gone()
        assertEquals(listOf(null), quit())
        assertEquals(mapOf("requestId" to "L1", "status" to "cancelled", "code" to "cancelled"), login()!![0])
    }

    @Test
    fun badArgumentsAndPreviewAreRefused() {
        ready()
        assertEquals("unsupported", call("preview"))
        assertEquals("invalid_arguments", call("login", mapOf("requestId" to "L1", "ui" to ui - "termsUrl")))
        assertEquals("invalid_arguments", call("login", mapOf("requestId" to "L1", "ui" to ui + ("loginButtonText" to "继续"))))
        // A timeout of 1000 ms passes, while 999, 60001 and NaN are refused.
        for (bad in listOf(999, 60_001, Double.NaN)) assertEquals("invalid_arguments", call("preload", mapOf("timeoutMs" to bad)))
        assertNull(call("preload", mapOf("timeoutMs" to 1000)))
    }
}

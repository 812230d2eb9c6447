// Stand-in for the one-key login service's SDK (com.g.gysdk, not served): answers are computed from
// the device state (SIM state, operator, line number); a page's token only after its login is tapped.
package com.g.gysdk

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.json.JSONObject
import java.util.UUID

class GYResponse(val isSuccess: Boolean, val code: Int, val gyuid: String?, val msg: String?)

interface GyCallBack {
    fun onSuccess(response: GYResponse)
    fun onFailed(response: GYResponse)
}

class GyConfig private constructor(val context: Context, val useCache: Boolean, val callBack: GyCallBack?) {
    class Builder(private val context: Context) {
        private var useCache = false
        private var callBack: GyCallBack? = null
        /**
         * In this stub, debug, eLoginDebug and channel drop their arguments and return the builder
         * unchanged, while the one-key login SDK's builder uses them to switch on its logging and
         * to tag the app's channel.
         */
        fun debug(on: Boolean) = this
        fun eLoginDebug(on: Boolean) = this
        fun channel(name: String) = this
        fun preLoginUseCache(on: Boolean) = apply { useCache = on }
        fun callBack(callBack: GyCallBack) = apply { this.callBack = callBack }
        fun build() = GyConfig(context.applicationContext, useCache, callBack)
    }

    companion object {
        @JvmStatic fun with(context: Context) = Builder(context)
    }
}

/** The operator's answer to a pre-login: valid for two minutes and for one token. */
class GyPreloginResult internal constructor(val operator: String, internal val number: String) {
    private val expires = SystemClock.elapsedRealtime() + 120_000
    internal var used = false
    val isValid get() = !used && SystemClock.elapsedRealtime() < expires
    val privacyName: String? get() = GYManager.AGREEMENTS[operator]?.first
    val privacyUrl: String? get() = GYManager.AGREEMENTS[operator]?.second
}

/** The views of the app's own authorization page that the SDK fills and listens to. */
class EloginActivityParam {
    internal var page: Activity? = null
    internal var number: TextView? = null
    internal var slogan: TextView? = null
    internal var login: View? = null
    internal var agreement: CheckBox? = null
    internal var onLogin: View.OnClickListener? = null
    fun setActivity(activity: Activity) = apply { page = activity }
    fun setNumberTextview(view: TextView) = apply { number = view }
    fun setSloganTextview(view: TextView) = apply { slogan = view }
    fun setLoginButton(view: View) = apply { login = view }
    fun setPrivacyCheckbox(view: CheckBox) = apply { agreement = view }
    /** Called on each login tap, before the SDK looks at the agreement box and asks for a token. */
    fun setLoginOnClickListener(listener: View.OnClickListener) = apply { onLogin = listener }
}

class GYManager private constructor() {
    private val main = Handler(Looper.getMainLooper())
    private val gyuid = UUID.randomUUID().toString().replace("-", "")
    private var config: GyConfig? = null
    private var cached: GyPreloginResult? = null

    /** The operator's round trip, in ms: the setting gysdk.latencyMs (default 200). */
    private val latency get() = System.getProperty("gysdk.latencyMs", "200").toLong()

    val isPreLoginResultValid get() = cached?.isValid == true
    val preLoginResult get() = cached

    /** Reads GETUI_APPID from the host manifest; a new init drops the previous pre-login. */
    fun init(config: GyConfig) {
        val context = config.context
        val appId = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("GETUI_APPID")
        cached = null
        if (!appId.isNullOrBlank()) this.config = config
        answer(Int.MAX_VALUE, config.callBack ?: return) {
            if (appId.isNullOrBlank()) failure(-20101, "GETUI_APPID is missing") else success(JSONObject().put("appId", appId))
        }
    }

    fun ePreLogin(timeout: Int, callBack: GyCallBack) {
        val config = config ?: return answer(timeout, callBack, 0) { failure(-10001, "not initialized") }
        cached?.takeIf { config.useCache && it.isValid }?.let { return answer(timeout, callBack, 0) { prelogin(it) } }
        answer(timeout, callBack) {
            cached = null
            val phone = config.context.getSystemService(TelephonyManager::class.java)!!
            val mccMnc = phone.simOperator.orEmpty()
            val operator = OPERATORS.entries.firstOrNull { mccMnc.length == 5 && mccMnc.startsWith("460") &&
                mccMnc.substring(3) in it.value.split(' ') }?.key
            val digits = phone.line1Number.orEmpty().filter(Char::isDigit).takeLast(11)
            when {
                phone.simState != TelephonyManager.SIM_STATE_READY -> failure(-20201, "no SIM card")
                operator == null -> failure(-20203, "carrier $mccMnc is not supported")
                digits.length < 11 -> failure(-20202, "the operator cannot see the line number")
                else -> prelogin(GyPreloginResult(operator, digits.take(3) + "****" + digits.takeLast(4)).also { cached = it })
            }
        }
    }

    /** A token from the valid pre-login, without a page (the theme is the SDK's own page; unused). */
    fun login(timeout: Int, theme: Any?, callBack: GyCallBack) = answer(timeout, callBack) { token() }

    /** Fills the page's number and slogan; a token follows a login tap with the agreement checked. */
    fun eAccountLogin(param: EloginActivityParam, timeout: Int, callBack: GyCallBack) {
        var open = true
        val once = { response: GYResponse -> if (open) { open = false; deliver(callBack, response) } }
        val gate = object : GyCallBack {
            override fun onSuccess(response: GYResponse) = once(response)
            override fun onFailed(response: GYResponse) = once(response)
        }
        val prelogin = cached?.takeIf { it.isValid } ?: return answer(timeout, gate, 0) { failure(-20104, "pre-login expired") }
        param.number?.text = prelogin.number
        param.slogan?.text = SLOGANS[prelogin.operator]
        var requesting = false
        param.login?.setOnClickListener { view ->
            if (open && !requesting) {
                param.onLogin?.onClick(view)
                if (param.agreement?.isChecked == true) { requesting = true; answer(timeout, gate) { token() } }
            }
        }
        (param.page as LifecycleOwner).lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) main.post { once(failure(-20301, "the page was closed")) }
        })
    }

    private fun token(): GYResponse {
        val prelogin = cached?.takeIf { it.isValid } ?: return failure(-20104, "pre-login expired")
        prelogin.used = true
        val token = UUID.randomUUID().toString().replace("-", "")
        return GYResponse(true, 30000, gyuid, JSONObject().put("operatorType", prelogin.operator)
            .put("data", JSONObject().put("token", token)).toString())
    }

    private fun prelogin(result: GyPreloginResult) =
        success(JSONObject().put("operatorType", result.operator).put("number", result.number))

    private fun success(json: JSONObject) = GYResponse(true, 30000, null, json.toString())

    private fun failure(code: Int, text: String) =
        GYResponse(false, 30001, null, JSONObject().put("errorCode", code).put("errorMsg", text).toString())

    /** Answers after the round trip, or with the timeout failure once timeout ms have passed first. */
    private fun answer(timeout: Int, callBack: GyCallBack, delay: Long = latency, work: () -> GYResponse) {
        main.postDelayed({
            deliver(callBack, if (delay > timeout) failure(-10003, "timed out") else work())
        }, minOf(delay, timeout.toLong()))
    }

    private fun deliver(callBack: GyCallBack, response: GYResponse) =
        if (response.isSuccess) callBack.onSuccess(response) else callBack.onFailed(response)

    companion object {
        private val instance = GYManager()
        @JvmStatic fun getInstance() = instance
        private val OPERATORS = mapOf("CM" to "00 02 04 07 08 13", "CU" to "01 06 09 10", "CT" to "03 05 11 12")
        private val SLOGANS = mapOf("CM" to "中国移动提供认证服务", "CU" to "认证服务由联通统一认证提供", "CT" to "天翼账号提供认证服务")
        internal val AGREEMENTS = mapOf(
            "CM" to ("中国移动认证服务条款" to "https://wap.cmpassport.com/resources/html/contract.html"),
            "CU" to ("联通统一认证服务条款" to "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html"),
            "CT" to ("天翼账号服务与隐私协议" to "https://e.189.cn/sdk/agreement/detail.do"),
        )
    }
}

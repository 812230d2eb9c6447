/*
 * Turns an SDK response into a reply with a normalized code, exposing the token, gyuid and masked
 * number only on success. parse reads the message as JSON and, on failure, prefers a numeric
 * errorCode from it over the SDK code. toString redacts the credentials so that logging a reply
 * does not print them.
 */
package com.galrenix.onekey_login

import com.g.gysdk.GYResponse
import org.json.JSONObject

internal class GetuiReply(
    val success: Boolean,
    val nativeCode: String,
    val token: String?,
    val gyuid: String?,
    val maskedNumber: String? = null,
) {
    /**
     * Any code not listed maps to sdk_error, and this includes failure codes taken from errorCode;
     * both "0" and "30000" count as success.
     */
    val code: String
        get() = when (nativeCode) {
            "0", "30000" -> "success"; "-20301" -> "cancelled"; "-10006" -> "busy"
            "-10003" -> "timeout"; "-20200" -> "network_unavailable"; "-20201" -> "no_sim"
            "-20202" -> "no_cellular_network"; "-20203" -> "unsupported_carrier"
            "-20104" -> "preload_expired"
            "-10000", "-10001" -> "not_initialized"
            "-20100" -> "invalid_arguments"
            "-20101", "-20102" -> "invalid_app_id"; else -> "sdk_error"
        }

    override fun toString(): String =
        "GetuiReply(success=$success, nativeCode=$nativeCode, credentials=<redacted>)"

    companion object {
        /** 只接受带 * 的脱敏手机号。 */
        fun maskedNumber(value: Any?): String? {
            // Requires an asterisk plus a leading 1 followed by 9 to 18 digits, asterisks or
            // spaces, so "138****1234" passes and an unmasked number returns null.
            val number = value as? String ?: return null
            return number.takeIf {
                '*' in it && it.matches(Regex("^1[0-9* ]{9,18}$"))
            }
        }

        fun from(response: GYResponse): GetuiReply =
            parse(response.isSuccess, response.code, response.gyuid, response.msg)

        fun parse(
            success: Boolean,
            sdkCode: Int,
            gyuid: String?,
            message: String?,
        ): GetuiReply {
            // A null or non-JSON message leaves parsed null, so only sdkCode and gyuid remain
            // usable.
            val parsed = try {
                JSONObject(message ?: "")
            } catch (e: Exception) {
                null
            }
            val errorCode = parsed?.opt("errorCode")
            val nativeCode = when {
                // Example: a failed reply with errorCode -20301 yields "-20301", which code maps
                // to cancelled; a non-numeric errorCode falls back to sdkCode.
                !success && errorCode is Number -> errorCode.toInt().toString()
                else -> sdkCode.toString()
            }
            val data = parsed?.optJSONObject("data")
            // 只有成功时才取凭据与号码。
            val token = if (success) {
                (data?.opt("token") as? String)?.takeIf(String::isNotBlank)
            } else null
            // Blank values become null, so a successful reply may still carry no token or gyuid.
            val issuedGyuid = if (success) gyuid?.takeIf(String::isNotBlank) else null
            val issuedNumber = if (success) maskedNumber(parsed?.opt("number")) else null
            return GetuiReply(success, nativeCode, token, issuedGyuid, issuedNumber)
        }
    }
}

/*
 * Plain JUnit checks of the plugin's rule functions. Each test drives one rule directly with
 * literal inputs and compares what it returns. The rules cover the authorization state that gates
 * SDK calls, token delivery and closing, the parsing of the SDK reply, app id resolution,
 * safe-area padding, privacy alert sizing and URL acceptance.
 */
package com.galrenix.onekey_login

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class OnekeyLoginRulesTest {
    @Test
    fun authorizationAllowsOneSdkCallOneTokenAndClosesOnlyWhenSettled() {
        val state = AuthorizationState("r")
        assertTrue(state.owns("r") && !state.owns(null))
        // Only the first SDK call and the first token request are granted; a second attempt at
        // either returns false.
        assertTrue(state.beginSdkCall())
        assertFalse(state.beginSdkCall())
        assertTrue(state.tokenRequested())
        assertFalse(state.tokenRequested())
        // Token delivery is tried only after sdkReturned; once a token is delivered, neither a
        // second delivery nor a new SDK call is allowed.
        state.sdkReturned()
        assertTrue(state.deliverToken())
        assertFalse(state.deliverToken() || state.beginSdkCall())
        assertTrue(state.beginClose())
        // Closing begins only once, and even with 0 passed it cannot finish until launchSettled is
        // set.
        assertFalse(state.beginClose() || state.canFinishClose(0))
        state.launchSettled = true
        // With launch settled, 1 still blocks finishing and only 0 lets it finish.
        assertFalse(state.canFinishClose(1))
        assertTrue(state.canFinishClose(0))
        // A state that already delivered a token has no terminal result left to deliver.
        assertFalse(state.deliverTerminal())
        // A state closed before any token refuses both the token request and delivery, but still
        // delivers its terminal result.
        val closing = AuthorizationState("c").apply { beginClose() }
        assertFalse(closing.tokenRequested() || closing.deliverToken())
        assertTrue(closing.deliverTerminal())
    }

    @Test
    fun replyReadsCredentialsOnlyOnSuccessAndPrefersTheMessageErrorCode() {
        // On success the token comes from data.token, the masked number from number and gyuid from
        // the argument, with code success.
        val ok = GetuiReply.parse(true, 30000, "g1", """{"number":"130****5678","data":{"token":"t1"}}""")
        assertEquals(listOf("success", "t1", "g1", "130****5678"), listOf(ok.code, ok.token, ok.gyuid, ok.maskedNumber))
        // On failure the body's errorCode -20201 wins over the call's 30001 as nativeCode and maps
        // to no_sim, and the token and gyuid are dropped.
        val failed = GetuiReply.parse(false, 30001, "g1", """{"errorCode":-20201,"data":{"token":"t1"}}""")
        assertEquals(listOf("-20201", "no_sim", null, null), listOf(failed.nativeCode, failed.code, failed.token, failed.gyuid))
        // A failure whose body is not JSON falls back to sdk_error.
        assertEquals("sdk_error", GetuiReply.parse(false, 30001, null, "not json").code)
        // With no body, the call's own code -20301 is mapped to cancelled.
        assertEquals("cancelled", GetuiReply.parse(false, -20301, null, null).code)
        // A blank token and gyuid come back null, and an unmasked number is not kept as the masked
        // number.
        assertNull(GetuiReply.parse(true, 30000, " ", """{"number":"13012345678","data":{"token":" "}}""").let { it.maskedNumber ?: it.token ?: it.gyuid })
    }

    @Test
    fun appIdMustBeDeclaredAndMayOnlyBeRepeated() {
        // Surrounding spaces are trimmed. A missing or blank first value takes the second, and an
        // equal repeat is accepted.
        assertEquals("id", AppIdConfiguration.resolve(null, " id "))
        assertEquals("id", AppIdConfiguration.resolve(" ", "id"))
        assertEquals("id", AppIdConfiguration.resolve("id ", "id"))
        // A different first value throws app_id_mismatch, and a blank second value throws
        // missing_app_id even when the first is set.
        assertEquals("app_id_mismatch", assertThrows(IllegalArgumentException::class.java) { AppIdConfiguration.resolve("x", "id") }.message)
        assertEquals("missing_app_id", assertThrows(IllegalArgumentException::class.java) { AppIdConfiguration.resolve("id", " ") }.message)
    }

    @Test
    fun safeAreaPadsTheUncoveredInsetButKeepsTheOriginalPadding() {
        // Top: the inset of 80 less the 30 already covered gives 50. Bottom: 40 less 60 clamps to
        // 0. The left and right padding of 8 stay.
        assertEquals(SafeAreaEdges(8, 50, 8, 0),
            safeAreaPadding(SafeAreaEdges(0, 80, 0, 40), SafeAreaEdges(0, 30, 0, 60), SafeAreaEdges(8, 0, 8, 0)))
    }

    @Test
    fun privacyAlertKeepsMarginsWithinItsCapAndNeedsRoom() {
        // 800 by 600 hits the caps of 480 by 280, while 320 by 264 leaves 16 on each side, giving
        // 288 by 232.
        assertEquals(PrivacyAlertSize(480, 280), privacyAlertSize(800f, 600f))
        assertEquals(PrivacyAlertSize(288, 232), privacyAlertSize(320f, 264f))
        // 271 wide or 231 tall is too little room, so no size is returned.
        assertNull(privacyAlertSize(271f, 600f))
        assertNull(privacyAlertSize(600f, 231f))
    }

    @Test
    fun onlyHttpsUrlsWithAHostAndNoUserInfoAreValid() {
        // The scheme matches regardless of case, and a path and query are allowed.
        assertTrue(OnekeyLoginPlugin.validUrl("HTTPS://example.com/p?q=1"))
        // Rejected: null, plain http, no host, user info, and a space in the host.
        for (bad in listOf(null, "http://example.com", "https:///p", "https://u:p@example.com", "https://exa mple.com"))
            assertFalse(bad, OnekeyLoginPlugin.validUrl(bad))
    }
}

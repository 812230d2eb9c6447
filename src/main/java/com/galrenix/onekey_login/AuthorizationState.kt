/*
 * Tracks one authorization request so that overlapping SDK calls and token requests are refused, a
 * result is delivered at most once, and no new work starts after closing begins. The guard methods
 * return false instead of throwing when a step is not allowed.
 */
package com.galrenix.onekey_login

/** 授权会话生命周期纯模型，不接触 SDK、UI 或凭据。 */
internal class AuthorizationState(val requestId: String) {
    var launchSettled = false
    var awaitingRecreation = false
    var closing = false
        private set
    var sdkPending = false
        private set
    var tokenInFlight = false
        private set
    var resultDelivered = false
        private set

    fun owns(id: String?): Boolean = requestId == id

    fun beginSdkCall(): Boolean {
        if (closing || sdkPending || resultDelivered) return false
        return true.also { sdkPending = true }
    }

    /**
     * Also clears tokenInFlight, so a token request counts as finished once the SDK call returns.
     */
    fun sdkReturned() {
        sdkPending = false
        tokenInFlight = false
    }

    fun tokenRequested(): Boolean {
        if (closing || resultDelivered || tokenInFlight) return false
        return true.also { tokenInFlight = true }
    }

    fun tokenReturned() {
        tokenInFlight = false
    }

    fun deliverToken(): Boolean {
        if (closing || resultDelivered) return false
        return true.also { resultDelivered = true }
    }

    fun beginClose(): Boolean {
        if (closing) return false
        closing = true
        return true
    }

    /**
     * Example: closing with launch settled but one live activity still gives false.
     */
    fun canFinishClose(activityCount: Int): Boolean =
        closing && launchSettled && !awaitingRecreation && !sdkPending && !tokenInFlight && activityCount == 0

    /**
     * Unlike deliverToken, this ignores closing, so a terminal result can still go out during
     * closing; it refuses only once a result was delivered.
     */
    fun deliverTerminal(): Boolean {
        if (resultDelivered) return false
        resultDelivered = true
        return true
    }
}

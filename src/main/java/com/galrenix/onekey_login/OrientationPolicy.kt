/*
 * Chooses the authorization page orientation from a policy name and the host's requested
 * orientation. It returns null when the policy is unknown or conflicts with the host. A host
 * orientation in the matching family is kept as it is; other host values get the sensor
 * orientation of the target family.
 */
package com.galrenix.onekey_login

import android.content.pm.ActivityInfo

object OrientationPolicy {
    private val portrait = setOf(
        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT,
    )
    private val landscape = setOf(
        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE,
    )
    private val currentOnly = setOf(
        ActivityInfo.SCREEN_ORIENTATION_BEHIND,
        ActivityInfo.SCREEN_ORIENTATION_NOSENSOR,
        ActivityInfo.SCREEN_ORIENTATION_LOCKED,
    )

    fun resolve(policy: String, hostRequested: Int, currentLandscape: Boolean): Int? {
        val targetLandscape = when (policy) {
            "portrait" -> false
            "landscape" -> true
            "followHost" -> currentLandscape
            else -> return null
        }
        // Conflicting families yield null; e.g. a PORTRAIT host with policy "landscape".
        if (hostRequested in portrait && targetLandscape) return null
        if (hostRequested in landscape && !targetLandscape) return null
        // 只有授权页目标方向等于当前方向时才继承这类取当前状态的方向。
        if (hostRequested in currentOnly && targetLandscape != currentLandscape) return null
        if (hostRequested in portrait || hostRequested in landscape) return hostRequested
        // BEHIND, NOSENSOR and LOCKED hosts become LOCKED, which keeps the current orientation;
        // this line is reached only when the target equals the current one.
        if (hostRequested in currentOnly) return ActivityInfo.SCREEN_ORIENTATION_LOCKED
        // Any other host value, such as unspecified, gets the sensor variant; e.g. followHost
        // while in landscape gives SENSOR_LANDSCAPE.
        return if (targetLandscape) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }
}

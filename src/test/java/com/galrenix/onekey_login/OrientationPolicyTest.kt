/*
 * Checks how OrientationPolicy.resolve turns a policy name, the host activity's declared
 * orientation and a flag into the orientation to request, or null when none applies.
 */
package com.galrenix.onekey_login

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OrientationPolicyTest {
    @Test
    fun unknownPolicyAndConflictingHostGiveNoOrientation() {
        // Null comes back for an unknown name and for a fixed policy that conflicts with a
        // portrait, landscape or nosensor host.
        assertNull(OrientationPolicy.resolve("sideways", SCREEN_ORIENTATION_UNSPECIFIED, false))
        assertNull(OrientationPolicy.resolve("landscape", SCREEN_ORIENTATION_PORTRAIT, false))
        assertNull(OrientationPolicy.resolve("portrait", SCREEN_ORIENTATION_LANDSCAPE, true))
        assertNull(OrientationPolicy.resolve("landscape", SCREEN_ORIENTATION_NOSENSOR, false))
    }

    @Test
    fun matchingHostIsKeptCurrentOnlyIsLockedFreeHostFollowsSensor() {
        // A host that already matches the policy keeps its value, and followHost on a nosensor
        // host locks the current orientation. A free host gets the sensor variant of landscape or
        // portrait.
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, OrientationPolicy.resolve("portrait", SCREEN_ORIENTATION_PORTRAIT, true))
        assertEquals(SCREEN_ORIENTATION_LOCKED, OrientationPolicy.resolve("followHost", SCREEN_ORIENTATION_NOSENSOR, true))
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, OrientationPolicy.resolve("followHost", SCREEN_ORIENTATION_UNSPECIFIED, true))
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, OrientationPolicy.resolve("portrait", SCREEN_ORIENTATION_UNSPECIFIED, true))
    }
}

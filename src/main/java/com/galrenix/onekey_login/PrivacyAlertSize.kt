/*
 * Sizes the privacy dialog 32 dp smaller than the available space, capped at 480 by 280.
 */
package com.galrenix.onekey_login

import kotlin.math.min

/** 可用空间不足时返回 null。 */
fun privacyAlertSize(availableWidthDp: Float, availableHeightDp: Float): PrivacyAlertSize? {
    val width = min(480f, availableWidthDp - 32f).toInt()
    val height = min(280f, availableHeightDp - 32f).toInt()
    // Example: 300 by 500 dp available gives 268 by 280, while anything under 240 wide or 200 tall
    // returns null.
    return if (width >= 240 && height >= 200) PrivacyAlertSize(width, height) else null
}

/** 隐私弹窗尺寸（dp）。 */
data class PrivacyAlertSize(val width: Int, val height: Int)

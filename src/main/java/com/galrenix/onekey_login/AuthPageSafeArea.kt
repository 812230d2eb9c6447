/*
 * Pads the authorization page so its content clears system bars and display cutouts, and styles
 * the hosting window white with dark bar icons. attach wraps the first child of the activity's
 * content view. That instance then recomputes the padding on each global layout: it takes the
 * insets, subtracts the gap the page already has to the decor view, and never goes below the
 * padding the page started with. dispose unregisters the listener.
 */
package com.galrenix.onekey_login

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.max

/**
 * For each edge, keeps the larger of the original padding and the part of the inset the gap does
 * not already cover; e.g. top inset 80, gap 24 and original 0 give 56, while a gap larger than the
 * inset gives the original padding.
 */
fun safeAreaPadding(
    systemInsets: SafeAreaEdges,
    pageGaps: SafeAreaEdges,
    originalPadding: SafeAreaEdges,
) = SafeAreaEdges(
    left = max(originalPadding.left, systemInsets.left - pageGaps.left),
    top = max(originalPadding.top, systemInsets.top - pageGaps.top),
    right = max(originalPadding.right, systemInsets.right - pageGaps.right),
    bottom = max(originalPadding.bottom, systemInsets.bottom - pageGaps.bottom),
)

internal class AuthPageSafeArea private constructor(
    private val decor: View,
    private val page: View,
) : ViewTreeObserver.OnGlobalLayoutListener {
    // Captured once at construction, so later passes compare against the page's own padding and
    // never add to padding this class set.
    private val originalPadding =
        SafeAreaEdges(page.paddingLeft, page.paddingTop, page.paddingRight, page.paddingBottom)
    // Reused for every getLocationInWindow call instead of allocating new arrays on each layout
    // pass.
    private val pageLocation = IntArray(2)
    private val decorLocation = IntArray(2)

    init {
        page.setBackgroundColor(Color.WHITE)
        page.viewTreeObserver.addOnGlobalLayoutListener(this)
        ViewCompat.requestApplyInsets(page)
        // Runs one pass right away; if the page is not yet attached or measured, the early return
        // leaves the work to later layout callbacks.
        onGlobalLayout()
    }

    override fun onGlobalLayout() {
        // Skipped until the page is attached and both views have a width, since gaps computed from
        // zero sizes would be meaningless.
        if (!page.isAttachedToWindow || page.width == 0 || decor.width == 0) return
        val insetsCompat = ViewCompat.getRootWindowInsets(page) ?: return
        val systemInsets = insetsCompat.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
        )
        page.getLocationInWindow(pageLocation)
        decor.getLocationInWindow(decorLocation)
        // These are the page's offsets inside the decor view; the right and bottom gaps below are
        // derived from the widths and heights.
        val left = pageLocation[0] - decorLocation[0]
        val top = pageLocation[1] - decorLocation[1]
        // 页面与DecorView四边的间距抵消掉的系统栏部分不再重复留白。
        val padding = safeAreaPadding(
            SafeAreaEdges(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom),
            SafeAreaEdges(
                left = left,
                top = top,
                right = decor.width - left - page.width,
                bottom = decor.height - top - page.height,
            ),
            originalPadding,
        )
        // Sets padding only when a value changed, because setting it can start another layout pass
        // that calls this method again.
        if (page.paddingLeft != padding.left || page.paddingTop != padding.top ||
            page.paddingRight != padding.right || page.paddingBottom != padding.bottom
        ) {
            page.setPadding(padding.left, padding.top, padding.right, padding.bottom)
        }
    }

    fun dispose() {
        // Removing a listener from an observer that is no longer alive throws, hence the check.
        if (page.viewTreeObserver.isAlive) {
            page.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    companion object {
        fun styleWindow(activity: Activity) {
            val window = activity.window
            window.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.isAppearanceLightStatusBars = true
            controller.isAppearanceLightNavigationBars = true
            // isNavigationBarContrastEnforced exists from API 29; turning it off stops the system
            // from drawing a contrast scrim behind the navigation bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                @Suppress("DEPRECATION")
                window.isNavigationBarContrastEnforced = false
            }
        }

        fun attach(activity: Activity): AuthPageSafeArea? {
            // Returns null when there is no content view or it has no child yet, so callers must
            // handle a missing safe area.
            val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return null
            val page = content.getChildAt(0) ?: return null
            return AuthPageSafeArea(activity.window.decorView, page)
        }
    }
}

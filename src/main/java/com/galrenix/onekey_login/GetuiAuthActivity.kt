/*
 * Builds in code the authorization screen for one pending one-key login, identified by the
 * intent's requestId. onCreate finds the OnekeyLoginPlugin that owns the request, takes its page
 * config and registers this activity with it. It then hands the number view, slogan view, login
 * button and agreement checkbox to the login SDK through EloginActivityParam. Taps, back presses,
 * resume and destroy are all forwarded to the owner with the same requestId.
 */
package com.galrenix.onekey_login

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.g.gysdk.EloginActivityParam

/**
 * The authorization page of one login attempt ("requestId"): the SDK fills in the masked number and
 * the operator's slogan and asks for the token when login is tapped with the agreement checked.
 */
class GetuiAuthActivity : ComponentActivity() {
    /**
     * Set before any early finish, so onResume and onDestroy still reach the owner. It stays null
     * when no owner is found.
     */
    private var plugin: OnekeyLoginPlugin? = null
    private var safeArea: AuthPageSafeArea? = null
    private lateinit var requestId: String
    private lateinit var config: AuthPageConfig
    private lateinit var agree: CheckBox
    private lateinit var login: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty id rather than null, so requestId is always set before
        // onDestroy reads it.
        requestId = intent.getStringExtra("requestId").orEmpty()
        val owner = OnekeyLoginPlugin.ownerFor(requestId)
        plugin = owner
        // If there is no owner or no config for this request, the page finishes before any view is
        // built. return finish() returns Unit from onCreate.
        config = owner?.pageConfig(requestId) ?: return finish()
        // A refused registration also finishes the page, so views are bound only for registered
        // pages.
        if (!owner.registerPage(requestId, this, true)) return finish()
        requestedOrientation = config.orientation
        AuthPageSafeArea.styleWindow(this)
        // Local builders: text() makes a centred padded label with an optional tag, and link()
        // wraps a name in 《》 and opens its URL in a viewer on tap.
        fun text(value: String, size: Float, tag: String? = null) = TextView(this).apply {
            text = value; textSize = size; gravity = Gravity.CENTER; this.tag = tag; setPadding(0, 24, 0, 24)
        }
        fun link(name: String, url: String) = text("《$name》", 12f).apply {
            setTextColor(config.primaryColor)
            setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
        val number = text("", 24f)
        val slogan = text("", 12f)
        login = Button(this).apply {
            text = config.buttonText; tag = "login"; setTextColor(Color.WHITE); setBackgroundColor(config.primaryColor)
        }
        agree = CheckBox(this).apply { text = "我已阅读并同意"; tag = "agree" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 24)
            // Close and the other-login option both leave through exitPage. other = true tells the
            // owner that the other-login option was chosen.
            addView(text("×", 24f, "close").apply { gravity = Gravity.START; setOnClickListener { owner.exitPage(requestId) } })
            // The logo is optional and is read from the app's assets at the configured path.
            config.logoPath?.let { path ->
                addView(ImageView(context).apply { setImageDrawable(assets.open(path).use { Drawable.createFromStream(it, null) }) })
            }
            addView(text(config.appName, 18f))
            addView(number)
            addView(slogan)
            addView(login)
            addView(text("其他方式登录", 14f, "other").apply { setOnClickListener { owner.exitPage(requestId, other = true) } })
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(agree)
                addView(link(config.privacyName, config.privacyUrl))
                addView(link(config.termsName, config.termsUrl))
            })
        })
        safeArea = AuthPageSafeArea.attach(this)
        // The SDK fills number and slogan. The login listener checks the checkbox: when it is
        // checked the tap goes to loginTapped, and otherwise it opens the agreement prompt.
        owner.bindAuthorization(requestId, EloginActivityParam().setActivity(this).setNumberTextview(number)
            .setSloganTextview(slogan).setLoginButton(login).setPrivacyCheckbox(agree)
            .setLoginOnClickListener { if (agree.isChecked) owner.loginTapped(requestId) else askAgreement(owner) })
    }

    /** Login tapped before the agreement was checked: the agreement alert, or a failure without room for it. */
    private fun askAgreement(owner: OnekeyLoginPlugin) {
        val screen = resources.configuration
        // privacyAlertSize works in dp from the screen size. A null result means the alert is not
        // shown, and the attempt is reported through uiFailure instead.
        val size = privacyAlertSize(screen.screenWidthDp.toFloat(), screen.screenHeightDp.toFloat())
            ?: return owner.uiFailure(requestId)
        val density = resources.displayMetrics.density
        // The dialog's size in dp is scaled by density to pixels, so a 300 dp width at density 2.0
        // becomes 600 px. Agreeing checks the box and clicks login again, which now passes the
        // checkbox test.
        AlertDialog.Builder(this)
            .setTitle("请阅读并同意以下协议")
            .setMessage("《${config.privacyName}》《${config.termsName}》")
            .setPositiveButton("同意并登录") { _, _ -> agree.isChecked = true; login.performClick() }
            .setNegativeButton("取消", null)
            .show().window?.setLayout((size.width * density).toInt(), (size.height * density).toInt())
        owner.uiEvent(requestId, "privacyAlertShown")
    }

    override fun onResume() {
        super.onResume()
        plugin?.pageVisible(requestId)
    }

    override fun onBackPressed() {
        // Back does not call super, so the page closes only when the owner acts on exitPage.
        plugin?.exitPage(requestId)
    }

    /** The token reached Dart: the page closes. */
    internal fun tokenReady() = finish()

    override fun onDestroy() {
        safeArea?.dispose()
        // Reported before super.onDestroy(), with the same true flag that registerPage received,
        // so the owner can drop this page for the request.
        plugin?.pageDestroyed(requestId, this, true)
        super.onDestroy()
    }
}

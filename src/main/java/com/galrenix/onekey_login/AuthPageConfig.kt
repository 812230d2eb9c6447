/*
 * Holds the authorization page settings as read-only values; only logoPath may be null.
 */
package com.galrenix.onekey_login

data class AuthPageConfig(
    val appName: String,
    val privacyName: String,
    val privacyUrl: String,
    val termsName: String,
    val termsUrl: String,
    val orientation: Int,
    val buttonText: String,
    val primaryColor: Int,
    val logoPath: String?,
)

/*
 * Returns the trimmed declared app id, throwing when it is absent or blank, or when a non-blank
 * requested id differs from it.
 */
package com.galrenix.onekey_login

internal object AppIdConfiguration {
    fun resolve(requested: String?, declared: String?): String {
        val bundled = declared?.trim()?.takeIf(String::isNotEmpty)
            ?: throw IllegalArgumentException("missing_app_id")
        val explicit = requested?.trim()?.takeIf(String::isNotEmpty)
        require(explicit == null || explicit == bundled) { "app_id_mismatch" }
        return bundled
    }
}

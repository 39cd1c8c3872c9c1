/*
 * Immutable record of an index, a state, and a nullable expiry and source.
 */
package app.core

data class ProfileEntitlement(val index: Int, val state: String, val expiresAt: Long?, val source: String?)

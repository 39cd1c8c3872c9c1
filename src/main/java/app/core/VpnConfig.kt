/*
 * Holds one VPN configuration entry: its id, display name and optional endpoint.
 */
package app.core

data class VpnConfig(@JvmField val id: String, val name: String, val endpoint: String?)

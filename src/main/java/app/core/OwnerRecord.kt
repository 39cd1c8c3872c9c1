/*
 * Immutable record of a nullable key, username and numeric user id.
 */
package app.core

data class OwnerRecord(val key: String?, val username: String?, val userId: Long?)

/*
 * Outcome of an account request: a failure (with flags for a rejected login and an ended
 * profile), a success carrying the saved account state, or an error reaching the server.
 */
package app.core

sealed class AccountResult

data class Failure(
    val message: String,
    val authFailed: Boolean = false,
    val profileExpired: Boolean = false
) : AccountResult()

data class SuccessResult(val state: AccountState, val message: String?) : AccountResult()

data class AccountError(val message: String) : AccountResult()

/*
 * Authentication answer that holds only the token.
 */
package responses

data class AuthResponse(val token: String)

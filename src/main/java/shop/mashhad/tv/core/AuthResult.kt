/*
 * Carries one auth outcome as an immutable value; its expiry may be null.
 */
package shop.mashhad.tv.core

data class AuthResult(val ok: Boolean, val code: String, val expiryEpochSeconds: Long?)

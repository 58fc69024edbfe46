/*
 * Key selector that accepts any value and always returns null.
 */
package shop.mashhad.tv.ui

private val CinematicDefaultKey = { _: Any -> null }

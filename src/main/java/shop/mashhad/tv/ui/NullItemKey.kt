/*
 * Supplies a key function that ignores its argument and always returns null.
 */
package shop.mashhad.tv.ui

internal val NullItemKey: (Any?) -> Nothing? = { _ -> null }

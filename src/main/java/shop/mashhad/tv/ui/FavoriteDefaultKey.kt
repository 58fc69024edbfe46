/*
 * Key selector for favorite rows that always returns null.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.FavoriteEntity

private val FavoriteDefaultKey = { _: FavoriteEntity -> null }

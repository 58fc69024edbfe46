/*
 * Key selector for category entities that always returns null.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.CategoryEntity

private val CinemaBrowseDefaultKey = { _: CategoryEntity -> null }

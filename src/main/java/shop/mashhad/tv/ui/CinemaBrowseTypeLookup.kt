/*
 * Turns a genre content-type selector into an index-based lookup over genres.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.CategoryEntity

private fun CinemaBrowseTypeLookup(genres: List<CategoryEntity>, contentType: (CategoryEntity) -> Any?) = { index: Int -> contentType(genres[index]) }

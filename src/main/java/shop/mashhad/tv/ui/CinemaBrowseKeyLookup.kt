/*
 * Turns a genre key selector into an index-based lookup over genres.
 */
package shop.mashhad.tv.ui

import shop.mashhad.tv.data.CategoryEntity

private fun CinemaBrowseKeyLookup(genres: List<CategoryEntity>, genre: (CategoryEntity) -> Any) = { index: Int -> genre(genres[index]) }

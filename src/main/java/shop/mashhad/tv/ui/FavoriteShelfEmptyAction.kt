/*
 * Action that does nothing when invoked, usable wherever a no-op callback is needed.
 */
package shop.mashhad.tv.ui

internal val FavoriteShelfEmptyAction = {}

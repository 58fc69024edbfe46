/*
 * A focus callback that does nothing, used by the progress shelf posters.
 */
package shop.mashhad.tv.ui

internal object ProgressShelfNoopAction : () -> Unit {
    override fun invoke() {
    }
}

/*
 * Wraps the session view model's logout as a plain no-argument callback.
 */
package shop.mashhad.tv.ui

private class SettingsLogoutAction(private val viewModel: SessionViewModel) : () -> Unit {
    override fun invoke() = viewModel.logout()
}

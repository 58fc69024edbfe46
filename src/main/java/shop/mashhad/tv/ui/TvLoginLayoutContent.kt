/*
 * Builds a composable lambda that passes the server, user, password, error text, pairing address
 * and change callbacks unchanged to TvLoginContent.
 */
package shop.mashhad.tv.ui

import androidx.compose.runtime.Composable

import shop.mashhad.tv.core.pair.PairServer

private fun tvLoginLayoutContent(
    server: String,
    user: String,
    pass: String,
    error: String,
    address: PairServer.Address,
    onServer: (String) -> Unit,
    onUser: (String) -> Unit,
    onPass: (String) -> Unit,
    onLogin: () -> Unit,
): @Composable () -> Unit = {
    TvLoginContent(server, user, pass, error, address, onServer, onUser, onPass, onLogin)
}

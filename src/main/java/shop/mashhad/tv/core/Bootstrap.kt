/*
 * Derives the forced-update and playback-blocking decisions from a parsed bootstrap configuration.
 */
package shop.mashhad.tv.core

fun BootstrapConfig.needsUpdate(versionCode: Int) =
    forceUpdate && versionCode < minSupportedVersionCode

fun BootstrapConfig.blocksPlayback() =
    serviceStatus == "maintenance" || serviceStatus == "disabled"

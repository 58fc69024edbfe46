/*
 * Closed set of assistant states for exhaustive when checks; only Ready, Downloading and
 * WaitingForWifi carry data: a version, a progress value and a megabyte count.
 */
package shop.mashhad.tv.ai

/** States of the on-device assistant. */
sealed interface AssistantState {
    data object Off : AssistantState
    data object Starting : AssistantState
    data object Unsupported : AssistantState
    data class Ready(val version: Int) : AssistantState
    data class Downloading(val progress: Float) : AssistantState
    data class WaitingForWifi(val megabytes: Int) : AssistantState
    data object Failed : AssistantState
    data object Offline : AssistantState
    data object NoSpace : AssistantState
}

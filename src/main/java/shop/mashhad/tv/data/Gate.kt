package shop.mashhad.tv.data

/**
 * Startup gate state: loading, blocked, login required, or ready.
 */
sealed interface Gate {
    /**
     * Loading and Ready carry no data, so each is one shared instance.
     */
    data object Loading : Gate
    data class Blocked(val code: String, val detail: String) : Gate
    data class NeedLogin(val error: String?) : Gate
    data object Ready : Gate
}

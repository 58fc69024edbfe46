package shop.mashhad.tv.ui

import android.content.Context
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import shop.mashhad.tv.core.FeatureFlags
import shop.mashhad.tv.data.AppGraph

/**
 * Holds the values captured for building the navigation graph. Each invoke hands them, followed by
 * the builder it receives, to buildNavGraph.
 */
class AppScreensNavGraphLambda(
    private val graph: AppGraph,
    private val flags: FeatureFlags,
    private val navController: NavHostController,
    private val enabled: Boolean,
    private val context: Context,
    private val firstAction: (String) -> Unit,
    private val secondAction: (String) -> Unit,
    private val thirdAction: (String) -> Unit,
    private val fourthAction: (String) -> Unit,
    private val sessionViewModel: SessionViewModel,
) : Function1<NavGraphBuilder, Unit> {
    override fun invoke(receiver: NavGraphBuilder) {
        buildNavGraph(
            graph,
            flags,
            navController,
            enabled,
            context,
            firstAction,
            secondAction,
            thirdAction,
            fourthAction,
            sessionViewModel,
            receiver,
        )
    }
}

package shop.mashhad.tv.ui

import androidx.compose.runtime.Composer
import shop.mashhad.tv.data.AppGraph

// Restarts the content with the captured arguments on recomposition.
class AppScreensContentLambda(
    private val graph: AppGraph,
    private val text: String,
    private val callback: () -> Unit,
    private val firstHandler: (String) -> Unit,
    private val secondHandler: (VodType) -> Unit,
    private val pairHandler: (String, String) -> Unit,
    private val thirdHandler: (String) -> Unit,
    private val fourthHandler: (String) -> Unit,
    private val changedFlags: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * changedFlags is fixed when this object is built, while changed comes from each call. Both
     * reach buildContent, the captured value first.
     */
    override fun invoke(composer: Composer, changed: Int) {
        buildContent(
            graph,
            text,
            callback,
            firstHandler,
            secondHandler,
            pairHandler,
            thirdHandler,
            fourthHandler,
            changedFlags,
            composer,
            changed,
        )
    }
}

package shop.mashhad.tv

import android.app.Application
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import shop.mashhad.tv.data.AppGraph
import shop.mashhad.tv.ui.AppRoot
import shop.mashhad.tv.ui.MashhadBackdrop
import shop.mashhad.tv.ui.MashhadTheme

/** The process: Android makes one per process, so it holds the one [AppGraph]. */
class MashhadApp : Application() {
    val graph: AppGraph by lazy { AppGraph(this) }
}

/** The launcher activity, on TV and phone alike. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val graph = (application as MashhadApp).graph
        setContent { MashhadTheme { MashhadBackdrop { AppRoot(graph) } } }
    }
}

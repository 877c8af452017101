/*
 * Runs the app's first screen: it saves an Xtream, an M3U and a Stalker source, all pointing at
 * the StandInRule server, then starts MainActivity. It waits for the home header that counts three
 * sources, prints every text in the semantics tree and checks that the three source names appear.
 * It then draws the window into a PNG file. The Config fixes a 960×540 dp landscape screen, and
 * native graphics mode makes the drawing produce real pixels.
 */
package fr.brariro.soufflytv

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import fr.brariro.soufflytv.data.SourceRepository
import fr.brariro.soufflytv.model.Source
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, as the README runs it: MainActivity under Robolectric with the stand-in's three
 * sources, the texts of the first screen printed and a screenshot written to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class StartTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Walks the tree depth first, taking a node's own texts before its children's; the caller uses
     * the unmerged tree, so each child keeps its own text.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    @Test
    fun mainActivityShowsTheSourcesHome() {
        val base = standIn.server.base
        runBlocking {
            SourceRepository().saveAll(
                listOf(
                    Source.Xtream("xtream", "Xtream (stand-in)", base, "demo", "s3cret"),
                    Source.M3u("m3u", "M3U (stand-in)", "$base/playlist.m3u"),
                    Source.Stalker("stalker", "Portail (stand-in)", "$base/stalker_portal/c/", "00:1A:79:12:34:56"),
                ),
            )
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The header text counting three sources shows that all saved sources have been read.
        idleUntil { compose.onAllNodes(androidx.compose.ui.test.hasText("MES SOURCES · 3")).fetchSemanticsNodes().isNotEmpty() }
        val shown = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Premier écran :\n" + shown.joinToString("\n") { "  $it" })
        assertTrue(shown.containsAll(listOf("Xtream (stand-in)", "M3U (stand-in)", "Portail (stand-in)")))
        val view = activity.window.decorView.rootView
        // The bitmap is sized to the decor view, which has been laid out by the time the header
        // appears.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The relative path is resolved against the test's working directory; PNG is lossless, so
        // the quality argument has no effect.
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Capture : ${png.absolutePath}")
    }
}
